/*
 * Draws a vertical scroll bar: a frame, a filled segment placed and sized by percentages from
 * setProgress, and two 5x3 image strips above and below. All state is static, so constructing one
 * replaces the geometry for every user, and paint needs no instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar {

    public static short x;

    public static short y;

    public static short width;

    public static short height;

    public static short border;

    public static short insetX;

    public static short insetY;

    public static int frameColor;

    public static int barColor;

    public static int emptyFrac;

    public static int filledFrac;

    public static Image image = null;

    public ScrollBar(short x, short y, short width, short height, short border, short insetX, short insetY, int backgroundColor, int frameColor, int barColor) {
        ScrollBar.x = x;
        ScrollBar.y = y;
        ScrollBar.width = width;
        ScrollBar.height = height;
        ScrollBar.border = border;
        ScrollBar.insetX = insetX;
        ScrollBar.insetY = insetY;
        ScrollBar.frameColor = frameColor;
        ScrollBar.barColor = barColor;
        try {
            image = Image.createImage("/varrows.png");
        } catch (Exception e) {
        }
    }

    /**
     * start is the share of the track before the window and size the visible share, both from 0 to
     * 100.
     */
    public static void setProgress(int start, int size) {
        emptyFrac = start;
        filledFrac = size;
    }

    public static void paint(Graphics graphics) {
        graphics.setColor(frameColor);
        graphics.drawRect(x - border, y - border, width + border, height + border);
        graphics.setColor(barColor);
        // Example: height 100, insetY 1, start 30 and size 70 put the bar 29 px down and make it
        // 69 px long.
        graphics.fillRect(x + insetX, y + insetY + (((height - insetY) * emptyFrac) / 100), width - (insetX << 1), ((height - insetY) * filledFrac) / 100);
        graphics.setClip(x + ((width - 5) / 2), ((y - border) - 3) - 2, 5, 3);
        graphics.drawImage(image, x + ((width - 5) / 2), ((y - border) - 3) - 2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + ((width - 5) / 2), y + height + border + 2, 5, 3);
        // The image is drawn 3 px above this clip, so the next 3-pixel band of the image shows.
        graphics.drawImage(image, x + ((width - 5) / 2), (y + height + border + 2) - 3, Graphics.TOP | Graphics.LEFT);
    }
}

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Clase para manejar imágenes en varias partes
public final class SpriteSheet {

    public Image image = null;  // Imagen
    public byte[][] frames;  // Ancho y origen de cada subimagen del sprite sheet
    public int height, baseline, rows, spaceWidth, charSpacing;  // Datos adicionales
    public boolean invB; // Indicador leído del fichero .bin
    public String imageName;

    // Constructor
    public SpriteSheet(String nombreSS) {
        this.imageName = nombreSS;
    }

    // Lee los datos e imagenes de un sprite sheet
    public final boolean loadImage() {
        // The .bin data is read again on every call, but the image is only created the first time.
        if (!readData()) return false;
        try {
            if (image == null) {
                // Absolute path from the jar root. The .bin in readData is opened with a relative
                // name, which resolves against this class's package.
                image = Image.createImage("/" + this.imageName + ".png");
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Lee los datos del fichero .bin; devuelve si se leyeron correctamente
    private boolean readData() {
        try {
            // The .bin layout is seven signed header bytes: height, baseline, rows, spaceWidth,
            // charSpacing, the invB flag (1 means true) and the frame count. Three bytes per frame
            // follow: width, origin X, origin Y. Values above 127 come back negative.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(this.imageName + ".bin"));
            height = dis.readByte();
            baseline = dis.readByte();
            rows = dis.readByte();
            spaceWidth = dis.readByte();
            charSpacing = dis.readByte();
            invB = (dis.readByte() == 1);
            int numFrames = dis.readByte();
            // A negative frame count throws here and ends in the catch below, returning false.
            frames = new byte[numFrames][3];
            for (int i = 0; i < numFrames; i++) {
                for (int j = 0; j < 3; j++) {
                    frames[i][j] = dis.readByte();
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
        System.gc();
        return true;
    }

    // Devuelve el ancho del frame
    public final short getFrameWidth(int n) {
        return frames[n][0];
    }

    // Devuelve origenX
    private short getFrameOriginX(int n) {
        return frames[n][1];
    }

    // Devuelve origenY
    private short getFrameOriginY(int n) {
        return frames[n][2];
    }

    // Pinta un frame (sin centrado)
    public final void draw(Graphics g, int x, int y, int frame) {
        // With alto 0 no centering is done, so the last argument is never read.
        drawCentered(g, x, y, frame, 0, 0);
    }

    // Dibuja el sprite centrado
    public final void drawCentered(Graphics g, int x, int y, int frame, int alto, int frameVacio) {
        int frameX = getFrameOriginX(frame);
        int frameY = getFrameOriginY(frame);
        int frameWidth = getFrameWidth(frame);
        int frameHeight = this.height;
        int posX = x, posY = y;
        if (alto > 0) {
            int anchoFrameVacio = getFrameWidth(frameVacio);
            // Shifts the frame right by half the width difference from frameVacio. For example,
            // widths 20 and 12 give x + 4.
            posX = x + (anchoFrameVacio - frameWidth) / 2;
            // Moves up by alto * (rows - 1). For example, rows 3 and alto 10 give y - 20.
            posY = y - ((this.rows * alto) - alto);
        }
        // The clip is replaced and stays set after return. Only the frame's rectangle of the sheet
        // shows.
        g.setClip(posX, posY, frameWidth, frameHeight);
        // Offsetting by the frame origin puts that sheet region at posX, posY.
        g.drawImage(image, posX - frameX, posY - frameY, 0);
    }
}

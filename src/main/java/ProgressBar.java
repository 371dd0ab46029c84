/*
 * Draws a horizontal progress bar whose position, size, colours and fill percent live in static
 * fields, so every instance and every call share one bar. The constructor sets that shared state
 * and resets the percent to 0, drawBar paints the fill, the optional empty remainder and the
 * optional border, and addPercent moves the fill.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Progress Bar Renderer
 */

public final class ProgressBar
{
	public static int left;         // X position
	public static int top;          // Y position
	public static int width;        // Total Progress Bar width
	public static int height;       // total height
	public static byte percent;   // Current percent
	
	public static int borderColor;
	public static int progressColor;
	public static int emptyColor;

	public ProgressBar (final int left, final int top, final int width, final int height, final int borderColor,
		final int progressColor, final int emptyColor)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		percent = 0;

		this.borderColor = borderColor;
		this.progressColor = progressColor;
		this.emptyColor = emptyColor;
	}

	public static final void drawBar (final Graphics graphics, final boolean clip, final boolean drawEmpty, final boolean drawBorder)
	{
		// The clip is one pixel wider and taller than the bar because drawRect covers width+1 by
		// height+1 pixels.
		if (clip) graphics.setClip (left, top, width + 1, height + 1);

		graphics.setColor (progressColor);
		// The fill starts one pixel inside the border and is percent*width/100 - 1 wide: width 100
		// at 50 percent gives 49 pixels.
		graphics.fillRect (left + 1, top + 1, (percent * width / 100) - 1, height - 1);

		if (drawEmpty)
		{
			graphics.setColor (emptyColor);
			// The empty part starts where the fill ends and takes the rest of the inner width:
			// with the numbers above it starts at left+50 and is 100-49-1 = 50 wide.
			graphics.fillRect (left + 1 + ((percent * width / 100) - 1), top + 1, width - ((percent * width / 100) - 1) - 1, height - 1);
		}

		if (drawBorder)
		{
			graphics.setColor (borderColor);
			graphics.drawRect (left, top, width, height);
		}
	}

	public static final void addPercent (final byte delta)
	{
		// The bar stops at 100 percent.
		percent = (byte) Math.min(100, percent + delta);
	}
}

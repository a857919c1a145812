/*
 * Holds one shared Painter whose Graphics is replaced on each wrap() call. A returned Painter
 * therefore only draws to the Graphics of the most recent wrap, and images are anchored at their
 * top-left corner.
 */
package mlib2.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter
{
	private static Painter instance = new Painter();

	public Graphics graphics;
	
	public static Painter wrap(Graphics g)
	{
		// The same instance is returned every time, so no Painter object is allocated per frame.
		instance.graphics = g;
		return instance;
	}

	public final void drawImage(Image image, int x, int y)
	{
		this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void setClip(int x, int y, int width, int height)
	{
		this.graphics.setClip(x, y, width, height);
	}
}

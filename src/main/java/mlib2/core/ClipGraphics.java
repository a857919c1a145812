/*
 * Wraps a Graphics in one shared static instance, so each call to wrap replaces the target of
 * every reference handed out earlier.
 */
package mlib2.core;

import javax.microedition.lcdui.Graphics;

public final class ClipGraphics {
	   public Graphics graphics;
	   private static ClipGraphics instance = new ClipGraphics();

	   public static ClipGraphics wrap(Graphics target) {
	      instance.graphics = target;
	      return instance;
	   }

	   public final void setClipRect(int x, int y, int width, int height) {
	      this.graphics.setClip(x, y, width, height);
	   }
}

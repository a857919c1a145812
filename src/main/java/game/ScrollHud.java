/*
 * The base for scrolling screens, with two soft-key arrow icons cut from one image strip.
 * Subclasses supply init and paint. update caps the frame time, stores it as a fixed-point
 * fraction of a second in scrollSpeed, applies the velocity rule for the current mode and marks
 * the framework dirty on every call. drawPanel fills a box with a three-line border and restores
 * the caller's clip.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mlib2.core.Painter;
import mlib2.core.Settings;
import mlib2.utility.FixedPoint;

public abstract class ScrollHud {
	GameContext game;
	protected int mode;
	public int leftArrow;
	public int rightArrow;
	int arrowSize = 0;
	int arrowY = 0;
	protected int velocity;
	protected int scrollSpeed;
	
	public ScrollHud(GameContext ctx) {
		game = ctx;
		// softkeyImage is treated as five square cells, and the +2 changes how the width rounds,
		// e.g. a width of 78 gives 16.
		arrowSize = (game.softkeyImage.getWidth() + 2) / 5;
		arrowY = game.getCanvasHeight() - arrowSize;
	}
	
	protected static void drawPanel(final Graphics g, final int x, final int y, final int width, final int height) {
		// The caller's clip is saved here and restored at the end, so drawing a panel leaves it
		// unchanged.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		g.setColor(30092);
		g.fillRect(x, y, width, height);
		g.setColor(7301384);
		g.drawRect(x, y, width - 1, height - 1);
		g.drawRect(x + 2, y + 2, width - 5, height - 5);
		g.setColor(16711680);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	public abstract void init();
	
	public void onExit() {
	}
	
	public void keyPressed(int keyCode) {
	}
	
	public abstract void paint(Painter painter, boolean full);
	
	public void keyReleased(int keyCode) {
	}
	
	public void onResume() {
	}
	
	public void onHide() {
	}
	
	public void update(int elapsed) {
		// Elapsed time is capped at 100 ms and stored in seconds, e.g. 50 becomes toFixed(50)/1000.
		if(elapsed > 100) {
			elapsed = 100;
		}
		
		scrollSpeed = FixedPoint.toFixed(elapsed) / 1000;
		// Mode -3 keeps velocity at toFixed(100) or more. Mode -2 zeroes a moving velocity, and on
		// a later call with velocity already 0 it switches to mode -1.
		switch(mode) {
		case -3:
			if(velocity < FixedPoint.toFixed(100)) {
				velocity = FixedPoint.toFixed(100);
			}
			break;
		case -2:
			if(velocity != 0) {
				velocity = 0;
				break;
			}

			mode = -1;
		}
		
		game.getGameRoot().getFramework().markDirty();
	}
	
	protected final void drawArrows(Graphics g) {
		// With Settings.swapSoftKeys, the two arrows swap sides.
		boolean mirrored = Settings.swapSoftKeys;
		// An index of -1 or less hides an arrow; otherwise it picks a cell, e.g. index 2 shifts
		// the strip by 2 * arrowSize so the third cell lies under the clip.
		if(leftArrow > -1) {
			if(!mirrored) {
				g.setClip(0, arrowY, arrowSize, arrowSize);
				g.drawImage(game.softkeyImage, (0 - leftArrow) * arrowSize, arrowY, 0);
			} else {
				g.setClip(game.getCanvasWidth() - arrowSize, arrowY, arrowSize, arrowSize);
				g.drawImage(game.softkeyImage, game.getCanvasWidth() - arrowSize - (leftArrow - 0) * arrowSize, arrowY, 0);
			}
		}
		
		if(rightArrow > -1) {
			if(!mirrored) {
				g.setClip(game.getCanvasWidth() - arrowSize, arrowY, arrowSize, arrowSize);
				g.drawImage(game.softkeyImage, game.getCanvasWidth() - arrowSize - (rightArrow - 0) * arrowSize, arrowY, 0);
			} else {
				g.setClip(0, arrowY, arrowSize, arrowSize);
				g.drawImage(game.softkeyImage, (0 - rightArrow) * arrowSize, arrowY, 0);
			}
		}
		
	}
	
	final void setArrows(int left, int right) {
		leftArrow = left;
		rightArrow = right;
	}
}

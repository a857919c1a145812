/*
 * Tracks one frame of a SpriteSheet and the time spent on it, advances frames by consuming
 * per-frame durations, and tells an optional listener each time a frame ends. Drawing clips to the
 * frame's rectangle and uses the sheet's source, mirrored or rotated image. The two flip flags
 * exclude each other, and each is set only when its image exists.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation resource.
 * Holds a {@link SpriteSheet} and tracks the current frame index
 * and elapsed time for frame advancement.
 */
public final class Animation {
	AnimationListener listener;
	int frame;
	SpriteSheet sheet;
	/** Mirror drawing flag. */
	boolean flipX;
	boolean flipY;
	/** Elapsed time toward next frame advance. */
	int elapsed;

	/** Initializes mirror drawing flags to off. */
	public Animation() {
		elapsed = 0;
		listener = null;
		flipX = false;
		flipY = false;
	}

	/** Clears the animation listener. */
	public final void clearListener() {
		listener = null;
	}

	public final void setListener(AnimationListener a) {
		listener = a;
	}

	final void draw(Graphics g, int x, int y) {
		int clipX = getScreenX(x);
		int clipY = getScreenY(y);
		Image img = null;
		Graphics g2 = g;

		if (flipX) {
			g2.setClip(clipX, clipY, sheet.getWidth(frame), sheet.getHeight(frame));
			img = sheet.getFlippedImage();
			// In the mirrored image the frame starts at imageWidth - trimLeft - width; for example
			// 100 - 10 - 20 = 70, so the image is shifted left by 70.
			clipX -= sheet.getFlippedImage().getWidth() - sheet.getTrimLeft(frame) - sheet.getWidth(frame);
		} else if (flipY) {
			int rotatedOffset = sheet.getRotatedImage().getHeight() - sheet.getWidth(frame);
			g2.setClip(clipX, clipY, sheet.getHeight(frame), sheet.getWidth(frame));
			img = sheet.getRotatedImage();
			clipY = clipY - rotatedOffset + sheet.getTrimLeft(frame);
		} else {
			g2.setClip(clipX, clipY, sheet.getWidth(frame), sheet.getHeight(frame));
			img = sheet.getSourceImage();
			clipX -= sheet.getTrimLeft(frame);
		}
		
		g2.drawImage(img, clipX, clipY, 0);
	}

	final int getHeight2() {
		return sheet.getHeight(frame);
	}

	final int getScreenX(int x) {
		// When mirrored, the anchor is measured from the frame's right edge: width 20 and offsetX
		// 5 give x - 14.
		return flipX ? x - (sheet.getWidth(frame) - sheet.getOffsetX(frame) - 1) : x - sheet.getOffsetX(frame);
	}

	final int getScreenY(int y) {
		return y - sheet.getOffsetY(frame);
	}

	final int getWidth2() {
		return sheet.getWidth(frame);
	}

	final void setFlipX(boolean flag) {
		if(sheet.getFlippedImage() != null) {
			flipX = flag;
			if(flipX) flipY = false;
		}
	}

	final void setFrame(int v) {
		frame = v;
		elapsed = 0;
	}

	final void setFlipY(boolean flag) {
		if(sheet.getRotatedImage() != null) {
			flipY = flag;
			if(flipY) flipX = false;
		}
	}

	final void advance(int delta) {
		// A large delta can pass several frames in one call; the listener gets each finished frame
		// before it is replaced, and leftover time stays in elapsed.
		for(elapsed += delta; elapsed >= sheet.getDuration(frame); frame = sheet.getNextFrame(frame)) {
			elapsed -= sheet.getDuration(frame);
			if (listener != null)
				listener.onFrameAdvanced(this, frame);
		}
	}
}

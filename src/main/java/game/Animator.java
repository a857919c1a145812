/*
 * Tracks the current frame of a FrameSet and draws it by clipping to the frame's size and
 * offsetting the whole strip image so only that frame shows. advance follows the frame set's
 * next-frame links as time passes and tells an optional listener about each frame it leaves.
 * mirrored and rotated pick the flipped or rotated strip; their setters keep at most one of them
 * on and change nothing when the frame set lacks that image.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Animator {
  FrameSet frameSet;
  FrameListener listener;
  boolean mirrored;
  boolean rotated;
  int frameIndex;
  int elapsed = 0;

  public Animator() {
    this.listener = null;
    this.mirrored = false;
    this.rotated = false;
  }

  public final void setListener(FrameListener listener) {
    this.listener = listener;
  }

  final void draw(Graphics graphics, int x, int y) {
    int screenX = toScreenX(x);
    int screenY = toScreenY(y);
    if (this.mirrored) {
      graphics.setClip(screenX, screenY, this.frameSet.getFrameWidth(this.frameIndex), this.frameSet.getFrameHeight(this.frameIndex));
      // In the flipped strip the frame starts at image width minus offset minus width; with a
      // 100-pixel strip, offset 20 and width 10 it starts at 70, so the strip is drawn at screenX
      // - 70.
      graphics.drawImage(this.frameSet.getFlippedImage(), screenX - (this.frameSet.getFlippedImage().getWidth() - this.frameSet.getFrameOffsetX(this.frameIndex) - this.frameSet.getFrameWidth(this.frameIndex)), screenY, 0);
    } else if (this.rotated) {
      int padding = this.frameSet.getRotatedImage().getHeight() - this.frameSet.getFrameWidth(this.frameIndex);
      graphics.setClip(screenX, screenY, this.frameSet.getFrameHeight(this.frameIndex), this.frameSet.getFrameWidth(this.frameIndex));
      graphics.drawImage(this.frameSet.getRotatedImage(), screenX, (screenY - padding) + this.frameSet.getFrameOffsetX(this.frameIndex), 0);
    } else {
      graphics.setClip(screenX, screenY, this.frameSet.getFrameWidth(this.frameIndex), this.frameSet.getFrameHeight(this.frameIndex));
      graphics.drawImage(this.frameSet.getMainImage(), screenX - this.frameSet.getFrameOffsetX(this.frameIndex), screenY, 0);
    }
  }

  final int getFrameHeight() {
    return this.frameSet.getFrameHeight(this.frameIndex);
  }

  /**
   * Mirroring reflects the anchor inside the frame: anchor 3 in a 16-pixel frame moves the left
   * edge to x - 12 instead of x - 3.
   */
  final int toScreenX(int x) {
    return this.mirrored
        ? x - (this.frameSet.getFrameWidth(this.frameIndex) - this.frameSet.getFrameAnchorX(this.frameIndex) - 1)
        : x - this.frameSet.getFrameAnchorX(this.frameIndex);
  }

  final int toScreenY(int y) {
    return y - this.frameSet.getFrameAnchorY(this.frameIndex);
  }

  final int getFrameWidth() {
    return this.frameSet.getFrameWidth(this.frameIndex);
  }

  final void setMirrored(boolean v) {
    if (this.frameSet.getFlippedImage() != null) {
      this.mirrored = v;
      if (mirrored) {
        this.rotated = false;
      }
    }
  }

  final void setFrame(int index) {
    this.frameIndex = index;
    this.elapsed = 0;
  }

  final void setRotated(boolean v) {
    if (this.frameSet.getRotatedImage() != null) {
      this.rotated = v;
      if (rotated) {
        this.mirrored = false;
      }
    }
  }

  final void advance(int tickMs) {
    this.elapsed += tickMs;
    int frameDuration = this.frameSet.getFrameDuration(this.frameIndex);
    // One tick can pass several frames: with 100 ms frames, 30 ms elapsed and a 250 ms tick,
    // elapsed goes 280, 180, 80 and the frame steps twice.
    while (this.elapsed >= frameDuration) {
      this.elapsed -= frameDuration;
      if (this.listener != null) {
        this.listener.onFrameChanged(this, this.frameIndex);
      }
      this.frameIndex = this.frameSet.getFrameNext(this.frameIndex);
      frameDuration = this.frameSet.getFrameDuration(this.frameIndex);
    }
  }
}

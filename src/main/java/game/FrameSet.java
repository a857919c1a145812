/*
 * Holds a sprite strip image plus per-frame tables read from a data resource: strip x offset,
 * spacing, size, duration in milliseconds, index of the following frame and anchor point. Both
 * constructors load the main image, one as is and one recolored through ImageLoader, then read the
 * tables. The flipped and rotated strips stay null until a load method sets them, and Animator
 * checks for null before allowing mirroring or rotation. Getters index the tables directly, so a
 * frame index outside 0 to frameCount - 1 throws.
 */
package game;

import javax.microedition.lcdui.Image;

import mlib2.core.DataReader;
import mlib2.utility.Color;
import mlib2.utility.ImageLoader;

public final class FrameSet {
  private Image mainImage;
  private Image flippedImage = null;
  private Image rotatedImage = null;
  private short[] frameWidths, frameHeights;
  private short[] frameOffsetsX, frameSpacing;
  private short[] frameDurations;
  /**
   * Index of the frame that follows each frame; Animator.advance follows these links, so a frame
   * may point back to an earlier one to loop.
   */
  private short[] frameNext;
  private short[] frameAnchorY;
  private short[] frameAnchorX;
  private int frameCount;

  public FrameSet(GameContext sceneContext, String imagePath, String dataPath, boolean flipped) {
    mainImage = ImageLoader.loadImage(imagePath);
    loadFrames(sceneContext, dataPath);
  }

  public FrameSet(GameContext sceneContext, String imagePath, String dataPath, Color[] mappings, int red, int green, int blue) {
    mainImage = ImageLoader.recolorImage(imagePath, mappings, red, green, blue);
    loadFrames(sceneContext, dataPath);
  }

  /**
   * The resource holds a short frame count, then eight shorts per frame in the order read below; a
   * 3-frame set holds 25 shorts.
   */
  private void loadFrames(GameContext sceneContext, String datPath) {
    DataReader dr = sceneContext.getResourceLoader().open(datPath);

    this.frameCount = dr.readShort();
    this.frameOffsetsX = new short[this.frameCount];
    this.frameSpacing = new short[this.frameCount];
    this.frameWidths = new short[this.frameCount];
    this.frameHeights = new short[this.frameCount];
    this.frameDurations = new short[this.frameCount];
    this.frameNext = new short[this.frameCount];
    this.frameAnchorX = new short[this.frameCount];
    this.frameAnchorY = new short[this.frameCount];
    for (int i = 0; i < this.frameCount; i++) {
      this.frameOffsetsX[i] = dr.readShort();
      this.frameSpacing[i] = dr.readShort();
      this.frameWidths[i] = dr.readShort();
      this.frameHeights[i] = dr.readShort();
      this.frameDurations[i] = dr.readShort();
      this.frameNext[i] = dr.readShort();
      this.frameAnchorX[i] = dr.readShort();
      this.frameAnchorY[i] = dr.readShort();
    }
    System.gc();
  }

  public final int getFrameHeight(int index) {
    return this.frameHeights[index];
  }

  public final int getFrameWidth(int index) {
    return this.frameWidths[index];
  }

  public final int getFrameOffsetX(int index) {
    return this.frameOffsetsX[index];
  }

  public final int getFrameDuration(int index) {
    return this.frameDurations[index];
  }

  public final Image getFlippedImage() {
    return this.flippedImage;
  }

  public final int getFrameNext(int index) {
    return this.frameNext[index];
  }

  public final int getFrameAnchorX(int index) {
    return this.frameAnchorX[index];
  }

  public final int getFrameAnchorY(int index) {
    return this.frameAnchorY[index];
  }

  public final Image getRotatedImage() {
    return this.rotatedImage;
  }

  public final Image getMainImage() {
    return this.mainImage;
  }

  public final void loadFlipped(String basePath, boolean flipped) {
    // The base name is everything before the first ".png", so "/guard.png" gives
    // "/guard_flipped.png"; a path without ".png" makes substring throw.
    String baseName = basePath.substring(0, basePath.indexOf(".png"));
    this.flippedImage = ImageLoader.loadImage(baseName + "_flipped.png");
  }

  public final void loadFlippedRegion(String basePath, Color[] mappings, int red, int green, int blue) {
    String baseName = basePath.substring(0, basePath.indexOf(".png"));
    this.flippedImage = ImageLoader.recolorImage(baseName + "_flipped.png", mappings, red, green, blue);
  }

  public final void loadRotated(String basePath, boolean rotated) {
    String baseName = basePath.substring(0, basePath.indexOf(".png"));
    this.rotatedImage = ImageLoader.loadImage(baseName + "_rotated.png");
  }

  public final void loadRotatedRegion(String basePath, Color[] mappings, int red, int green, int blue) {
    String baseName = basePath.substring(0, basePath.indexOf(".png"));
    this.rotatedImage = ImageLoader.recolorImage(baseName + "_rotated.png", mappings, red, green, blue);
  }
}

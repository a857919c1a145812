package game;

import javax.microedition.lcdui.Image;

import mlib2.core.DataReader;
import mlib2.utility.ImageLoader;

/**
 * Sprite sheet containing multiple frames with their metadata.
 * <p>
 * Manages the source image, flipped/rotated variants, and per-frame
 * sheet positions, sizes, offsets, durations, and next-frame indices.
 * Loaded from a companion data resource file.
 */
public final class SpriteSheet {
	private int[] trimLeft;
	private int frameCount;
	private Image flippedImage;
	private int[] widths;
	private int[] heights;
	private int[] durations;
	private Image rotatedImage;
	/**
	 * Next frame index for each frame.
	 */
	private int[] nextFrames;
	private Image sourceImage;
	private int[] offsetX;
	private int[] offsetY;	
	private int trimTop[];

	/**
	 * Constructs a sprite sheet by loading the image and frame data
	 * from the specified resources.
	 *
	 * @param m         game context providing the storage
	 * @param imagePath path to the sprite sheet image resource
	 * @param dataPath  path to the frame data resource file
	 * @param flipX     not used by this constructor
	 */
	public SpriteSheet(GameContext m, String imagePath, String dataPath, boolean flipX) {
		// The flipped and rotated images stay null until loadFlipped or loadRotated runs.
		// Animation ignores flip requests while they are null.
		flippedImage = null;
		rotatedImage = null;
		sourceImage = ImageLoader.loadImageSafe(imagePath);
		// The data resource holds one short frame count followed by eight shorts per frame, read
		// in this order. A sheet of 3 frames holds 1 + 24 shorts.
		DataReader reader = m.getStorage().loadData(dataPath);
		
		/**
		 * Number of frames in the sheet.
		 */
		frameCount = reader.readShort();
		
		trimLeft = new int[frameCount];
		trimTop = new int[frameCount];
		widths = new int[frameCount];
		heights = new int[frameCount];
		durations = new int[frameCount];
		nextFrames = new int[frameCount];
		offsetX = new int[frameCount];
		offsetY = new int[frameCount];
		
		for (int i = 0; i < frameCount; i++) {
			trimLeft[i] = reader.readShort();
			trimTop[i] = reader.readShort();
			widths[i] = reader.readShort();
			heights[i] = reader.readShort();
			durations[i] = reader.readShort();
			nextFrames[i] = reader.readShort();
			offsetX[i] = reader.readShort();
			offsetY[i] = reader.readShort();
		}
	}

	/**
	 * After release every per-frame getter throws NullPointerException, so no Animation may still
	 * draw from this sheet.
	 */
	public final void release() {
		sourceImage = null;
		flippedImage = null;
		rotatedImage = null;
		trimLeft = null;
		trimTop = null;
		widths = null;
		heights = null;
		durations = null;
		nextFrames = null;
		offsetX = null;
		offsetY = null;
		System.gc();
	}

	public final int getHeight(int i) {
		return heights[i];
	}
	
	public final int getWidth(int i) {
		return widths[i];
	}

	public final int getTrimLeft(int frame) {
		return trimLeft[frame];
	}
	
	public final int getDuration(int i) {
		return durations[i];
	}
	
	public final Image getFlippedImage() {
		return flippedImage;
	}
	
	public final int getNextFrame(int i) {
		return nextFrames[i];
	}
	
	public final int getOffsetX(int i) {
		return offsetX[i];
	}
	
	public final Image getRotatedImage() {
		return rotatedImage;
	}
	
	public final int getOffsetY(int i) {
		return offsetY[i];
	}
	
	public final Image getSourceImage() {
		return sourceImage;
	}
	
	public final void loadFlipped(String base, boolean opacity) {		
		// base must contain ".png", otherwise indexOf returns -1 and substring throws. For
		// example, "/hero.png" loads "/hero_flipped.png".
		String baseToFlip = base.substring(0, base.indexOf(".png"));
		
		flippedImage = ImageLoader.loadImageSafe(baseToFlip + "_flipped.png");
	}
	
	public final void loadRotated(String base, boolean opacityRotated) {	
		// Same naming rule as loadFlipped: "/hero.png" loads "/hero_rotated.png".
		String baseToRotate = base.substring(0, base.indexOf(".png"));
		
		rotatedImage = ImageLoader.loadImageSafe(baseToRotate + "_rotated.png");
	}
}

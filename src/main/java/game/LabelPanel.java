package game;

import javax.microedition.lcdui.Graphics;

/**
 * Two-part text label widget.
 * <p>
 * Draws a left-aligned top text and a right-aligned bottom text,
 * on one line when both fit, otherwise on two lines.
 */
public final class LabelPanel implements Lifecycle {
	/** Font metrics for text measurement. */
	BitmapFont font;
	/** Dirty flag for lazy repaint. */
	boolean dirty;
	/** Widget height (measured after text assignment). */
	int height;
	/** Left-aligned text. {@code null} if hidden. */
	String topText;
	/** Right-aligned text. {@code null} if hidden. */
	String bottomText;
	/** Widget width. */
	int width;
	/** Horizontal position. */
	int paddingX;
	/** Vertical position. */
	int paddingY;
	
	/**
	 * Constructs a LabelPanel using the screen width of the given context.
	 * The texts are empty until set explicitly.
	 *
	 * @param context reference to the host context
	 */
	LabelPanel(GameContext context) {
		font = null;
		topText = null;
		bottomText = null;
		paddingX = 0;
		paddingY = 0;
		width = context.getScreenWidth();
		dirty = true;
		height = 0;
	}
	
	/**
	 * Marks the label for repaint.
	 */
	public final void reset() {
		dirty = true;
	}
	
	/**
	 * Returns whether both texts fit on one line.
	 *
	 * @return {@code true} if the combined width plus spacing fits the widget width
	 */
	private boolean fitsOneLine() {
		int topTextWidth = 0;
		if(topText != null) {
			topTextWidth = font.stringWidth(topText);
		}		
		int bottomTextWidth = 0;
		if(bottomText != null) {
			bottomTextWidth = font.stringWidth(bottomText);
		}
		
		// Reserves 10 pixels of spacing between the texts. For width 176, text widths 100 and 70
		// need 180, so they go on two lines.
		if(topTextWidth + bottomTextWidth + 10 > width) {
			return false;
		} else {
			return true;
		}
	}
	
	public final boolean isActive() {
		return false;
	}
	
	public final void onShow() {
	}
	
	/**
	 * Renders the texts to the graphics context at the current position.
	 *
	 * @param g     the graphics context to draw into
	 * @param arena forces a repaint even when not dirty
	 */
	public final void paint(Graphics g, boolean arena) {
		if(!arena && !dirty) return;
		
		int ty = paddingY;
		
		// The bottom text moves down one font height only when both texts do not fit on one line.
		if(topText != null)
			font.drawString(g, topText, paddingX, paddingY);
		
		if(!fitsOneLine())
			ty += font.getHeight();
		
		// Right-aligned, so the bottom text ends at paddingX + width.
		if(bottomText != null)
			font.drawString(g, bottomText, paddingX + (width - font.stringWidth(bottomText)), ty);
		
		dirty = false;		
	}
	
	public final void onHide() {
		dirty = true;
	}
	
	public final int getCount() {
		return height;
	}

	/**
	 * Returns the vertical position.
	 */
	public final int getMode() {
		return paddingY;
	}
	
	/**
	 * Key press query; this widget never handles keys.
	 *
	 * @param keyCode the MIDP key code constant
	 * @return always {@code false}
	 */
	public final boolean isPressed(int keyCode) {
		return false;
	}
	
	/**
	 * Key hold query; this widget never handles keys.
	 *
	 * @param keyCode the MIDP key code constant
	 * @return always {@code false}
	 */
	public final boolean isKeyHeld(int keyCode) {
		return false;
	}
	
	/**
	 * One font height plus one pixel, or two font heights plus one when the texts need two lines.
	 */
	private void updateHeight() {
		if(fitsOneLine())
			height = font.getHeight() + 1;
		else
			height = font.getHeight()*2 + 1;
	}

	public final void dispose() {
		dirty = true;
	}

	public final void tick() {
	}
	
	/**
	 * Assigns the rendering font for this label.
	 *
	 * @param f the BitmapFont to use for text measurement and drawing
	 */
	public final void setFont(BitmapFont f) {
		// Must be set before setTopText or setBottomText, since both measure text through the
		// font.
		font = f;
	}
	
	public final void setTopText(String text) {
		topText = text;
		
		updateHeight();
		dirty = true;
	}
	
	public final void setBottomText(String text) {
		bottomText = text;
		
		updateHeight();
		dirty = true;
	}

	/**
	 * Changing the width triggers a repaint but does not recompute height; the next text setter
	 * does that.
	 */
	public final void setSpeed(int a) {
		if(width != a) {
			width = a;
			dirty = true;
		}
	}
	
	public final void setPosition(int a) {
		if(paddingX != a) {
			paddingX = a;
			dirty = true;
		}
	}

	public final void setOffset(int a) {
		if(paddingY != a) {
			paddingY = a;
			dirty = true;
		}
	}

	public final void setMode(int a) {
	}

	public final void onResume() {
		dirty = true;
	}
}

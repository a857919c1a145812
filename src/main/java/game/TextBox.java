package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text display component.
 * <p>
 * Text is word-wrapped to the available width and only the lines
 * inside the current clip are drawn.
 */
public final class TextBox implements Lifecycle {
	/** Horizontal scroll offset. */
	int scrollX;
	/** Vertical scroll offset. */
	int scrollY;
	/** Widget width. */
	int width;
	/** Horizontal padding. */
	int paddingX;
	/** Dirty flag for lazy repaint. */
	boolean dirty;
	/** Word-wrapped text lines. */
	Vector lines;
	/** Font used to measure and draw the lines. */
	BitmapFont font;
	/** Text anchor alignment flags. */
	int anchor;
	/** Cached line height from the font. */
	int lineHeight;
	public final void setMode(int a) {
	}

	/**
	 * Constructs a TextBox using the screen width of the given context.
	 *
	 * @param context reference to the host context
	 */
	TextBox(GameContext context) {
		scrollX = 0;
		scrollY = 0;
		width = context.getScreenWidth();
		paddingX = 0;
		dirty = true;
		lines = null;
		font = null;
		// 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
		anchor = 20;
		lineHeight = 0;
	}

	public final void reset() {

	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final void onResume() {
	}
	
	/**
	 * Renders the visible text lines to the graphics context.
	 *
	 * @param g     the graphics context to draw into
	 * @param arena forces a repaint even when not dirty
	 */
	public final void paint(Graphics g, boolean arena) {
		if (!arena && !dirty)
			return;

		if (lines == null)
			return;

		Vector lns = lines;
		int height = 0;
		if (font != null)
			height = font.getHeight();
		
		// Only lines overlapping the clip are drawn. With clipY 40, clipHeight 30, scrollY 0 and
		// height 10, first is 4 and last is 8, so lines 4 to 7 are drawn. The +1 keeps a partly
		// visible last line.
		int first = (g.getClipY() - scrollY) / height;

		if (first < 0)
			first = 0;
		
		int last = (g.getClipY() + g.getClipHeight() - scrollY) / height + 1;

		int n = last - first;
		// Keeps n within the lines that exist.
		if (n > lns.size() - first)
			n = lns.size() - first;

		int y = scrollY + height * first;

		if (font != null) {
			for (int i = 0; i < n; i++) {
				font.drawStringAligned(g, (String) lns.elementAt(i + first), scrollX + paddingX, y, anchor);
				y += lineHeight;
			}
		}

		dirty = false;
	}

	public final boolean isKeyHeld(int keyCode) {
		return false;
	}

	public final void tick() {
	}

	public final void dispose() {

	}

	/**
	 * Returns the total text height in pixels, not a line count.
	 */
	public final int getCount() {
		if (lines == null) {
			return 0;
		}

		if (font != null)
			return font.getHeight() * lines.size();
		else
			return 0;
	}

	public final void setSpeed(int a) {
		// The new width only takes effect on the next setText; current lines are not rewrapped.
		if (width != a) {
			width = a;
			dirty = true;
		}
	}

	public final boolean isActive() {
		return false;
	}

	/**
	 * Returns the vertical offset.
	 *
	 * @return the Y offset in pixels
	 */
	public final int getMode() {
		return scrollY;
	}

	/**
	 * Key press query; this component never handles keys.
	 *
	 * @param keyCode the MIDP key code constant
	 * @return always {@code false}
	 */
	public final boolean isPressed(int keyCode) {
		return false;
	}

	public final void setPosition(int a) {
		if (scrollX != a) {
			scrollX = a;
			dirty = true;
		}
	}

	public final void setOffset(int a) {
		if (scrollY != a) {
			scrollY = a;
			dirty = true;
		}
	}

	public final void setText(String text) {
		// setFont must come first, since wrapping uses the font. A null text keeps the previous
		// lines.
		if (text != null)
			lines = font.wrapText(text, width - paddingX);
		
		dirty = true;
	}

	public final void setFont(BitmapFont font) {
		this.font = font;
		lineHeight = this.font.getHeight();
	}

	public final void setAnchor(int a) {
		anchor = a;
	}
}

/*
 * Wraps text into lines with a BitmapFont and paints only the lines that meet the graphics clip,
 * one line height apart from originY. The Scene callbacks other than paint do nothing, and a
 * repaint happens only when forced or after a setter or setText marks the list dirty. setFont must
 * come before setText and paint, since setText wraps with the font and paint divides by its line
 * height.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws wrapped lines of text from an origin. setWidth, setX and setY store width, x and y and
 * mark the list for repaint.
 */
public final class ScrollingTextList implements Scene {
  int originX = 0;
  int originY = 0;
  int areaWidth;
  int lineHeight;
  int paddingX;
  boolean dirty;
  Vector lines;
  BitmapFont font;
  int align;

  ScrollingTextList(GameContext context) {
    this.areaWidth = context.getCanvasWidth();
    this.paddingX = 0;
    this.dirty = true;
    this.lines = null;
    this.font = null;
    this.align = 20;
    this.lineHeight = 0;
  }

  public final void onShow() {
  }

  public final void onHide() {
  }

  public final void onFocus() {
  }

  public final void onBlur() {
  }

  public final void update(int state) {
  }

  public final void paint(Graphics g, boolean force) {
    if (!force && !this.dirty) {
      return;
    }
    if (this.lines == null) {
      return;
    }
    Vector lines = this.lines;
    int lineHeight = this.font != null ? this.font.getLineHeight() : 0;
    // only the lines inside the clip area are drawn
    int startLine = (g.getClipY() - this.originY) / lineHeight;
    if (startLine < 0) {
      startLine = 0;
    }
    int endLine = (g.getClipY() + g.getClipHeight() - this.originY) / lineHeight + 1;
    int visibleLines = endLine - startLine;
    // Caps the count at the lines left after startLine, so a clip below the text draws nothing.
    if (visibleLines > lines.size() - startLine) {
      visibleLines = lines.size() - startLine;
    }
    int y = this.originY + lineHeight * startLine;
    if (this.font != null) {
      for (int i = 0; i < visibleLines; i++) {
        this.font.drawStringAnchored(g, (String) lines.elementAt(i + startLine), this.originX + this.paddingX, y, this.align);
        y += this.lineHeight;
      }
    }
    this.dirty = false;
  }

  public final boolean keyPressed(int keyBit) {
    return false;
  }

  public final boolean keyReleased(int keyBit) {
    return false;
  }

  public final void onPause() {
  }

  public final void invalidate() {
  }

  public final int getHeight() {
    if (this.lines == null) {
      return 0;
    }
    return this.font != null ? this.font.getLineHeight() * this.lines.size() : 0;
  }

  public final void setWidth(int width) {
    if (this.areaWidth != width) {
      this.areaWidth = width;
      this.dirty = true;
    }
  }

  public final int getY() {
    return this.originY;
  }

  public final void setX(int x) {
    if (this.originX != x) {
      this.originX = x;
      this.dirty = true;
    }
  }

  public final void setY(int y) {
    if (this.originY != y) {
      this.originY = y;
      this.dirty = true;
    }
  }

  public final boolean isFocusable() {
    return false;
  }

  /**
   * Wraps to the area width minus paddingX; a null text keeps the old lines but still marks the
   * list dirty.
   */
  public final void setText(String text) {
    if (text != null) {
      this.lines = this.font.wrapText(text, this.areaWidth - this.paddingX);
    }
    this.dirty = true;
  }

  public final void setFont(BitmapFont font) {
    this.font = font;
    this.lineHeight = font.getLineHeight();
  }

  public final void setAlign(int align) {
    this.align = align;
  }
}

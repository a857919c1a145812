/*
 * Draws a first line at the origin and a second line right-aligned to originX plus width, on the
 * same row when both fit and on the next row otherwise. The two text setters recompute height
 * through the font, so setFont must be called before them. The text and position setters and the
 * show, focus and blur callbacks mark the label dirty, so the next paint redraws it.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class TwoLineLabel implements Scene {
  BitmapFont font;
  int originX = 0;
  int originY = 0;
  int width;
  int height;
  String line1 = null;
  String line2 = null;
  boolean dirty;

  TwoLineLabel(GameContext context) {
    this.width = context.getCanvasWidth();
    this.dirty = true;
    this.font = null;
    this.height = 0;
  }

  public final void onShow() {
    this.dirty = true;
  }

  private boolean fitsWidth() {
    int w1 = 0;
    if (this.line1 != null) {
      w1 = this.font.stringWidth(this.line1);
    }
    int w2 = 0;
    if (this.line2 != null) {
      w2 = this.font.stringWidth(this.line2);
    }
    return w1 + w2 + 10 <= this.width;
  }

  public final boolean isFocusable() {
    return false;
  }

  public final void onHide() {
  }

  public final void paint(Graphics g, boolean force) {
    if (!force && !this.dirty) {
      return;
    }
    if (this.line1 != null) {
      this.font.drawString(g, this.line1, this.originX, this.originY);
    }
    // the second line moves below the first when both don't fit side by side
    int y = this.originY;
    if (!fitsWidth()) {
      y += this.font.getLineHeight();
    }
    if (this.line2 != null) {
      this.font.drawString(g, this.line2, (this.originX + this.width) - this.font.stringWidth(this.line2), y);
    }
    this.dirty = false;
  }

  public final void onFocus() {
    this.dirty = true;
  }

  public final int getHeight() {
    return this.height;
  }

  public final int getY() {
    return this.originY;
  }

  public final boolean keyPressed(int keyBit) {
    return false;
  }

  public final boolean keyReleased(int keyBit) {
    return false;
  }

  private void updateHeight() {
    // One line height when the lines fit side by side and two otherwise, plus one pixel; a
    // 12-pixel font gives 13 or 25.
    this.height = (!fitsWidth() ? this.font.getLineHeight() * 2 : this.font.getLineHeight()) + 1;
  }

  public final void invalidate() {
    this.dirty = true;
  }

  public final void setFont(BitmapFont font) {
    this.font = font;
  }

  public final void setFirstLine(String text) {
    this.line1 = text;
    updateHeight();
    this.dirty = true;
  }

  public final void setSecondLine(String text) {
    this.line2 = text;
    updateHeight();
    this.dirty = true;
  }

  public final void setWidth(int width) {
    if (this.width != width) {
      this.width = width;
      this.dirty = true;
    }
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

  public final void onPause() {
  }

  public final void onBlur() {
    this.dirty = true;
  }

  public final void update(int i) {
  }
}

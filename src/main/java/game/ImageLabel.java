/*
 * Draws a label made of an optional image and word-wrapped text lines, and turns a select key
 * press into a command sent through the host's clock. The setters store layout values and mark the
 * label dirty when a position or width changes; setImage and setText also recompute the label's
 * height. paint redraws only when forced or dirty and clears the flag afterwards. onHide and
 * onResume switch the highlighted look, which swaps in a highlight image and draws a marker beside
 * each text line.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLabel implements Lifecycle {
    /**
     * Wrap width for setText, starting at the screen width; text is wrapped to two pixels less
     * than this.
     */
    int maxWidth;
    /**
     * Wrapped text lines from the font, or null when no text has been set; a null text passed to
     * setText keeps the old lines.
     */
    Vector lines;
    int offsetX;
    int offsetY;
    BitmapFont font;
    GameContext host;
    int x;
    int y;
    int height;
    int boxHeight;
    int boxWidth;
    int textX;
    int index;
    /**
     * Set by any change that needs a redraw and cleared at the end of paint.
     */
    boolean dirty;
    boolean highlighted;
    Image image;
    Image highlightImage;
    int textAlign;
    /**
     * Anchor bits for the image box, tested against the MIDP Graphics anchor constants; the
     * starting value 0x14 is LEFT|TOP, so the box starts at the position unchanged.
     */
    int align;

    public ImageLabel(GameContext c) {
        align = 0x14;
        textAlign = 0x14;
        host = c;
        image = null;
        highlightImage = null;
        lines = null;
        x = 0;
        y = 0;
        maxWidth = host.getScreenWidth();
        dirty = true;
        textX = 0;
        offsetX = 0;
        highlighted = false;
        font = null;
        height = 0;
        index = -1;
    }

    public final void reset() { dirty = true; }

    public final boolean isActive() { return true; }

    public final void onShow() {}

    /**
     * A font must be set whenever lines is non-null, because the text pass calls it without a
     * check.
     */
    public final void paint(Graphics graphics, boolean force) {
        if (force || dirty) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();

            int drawX = x + offsetX;
            int drawY = y + offsetY;
            int w = boxWidth;
            int h = boxHeight;

            // Bit 8 (RIGHT) puts the right edge at the position and bit 1 (HCENTER) centres it;
            // for example, boxWidth 40 with HCENTER moves drawX 20 pixels left.
            if ((align & 8) == 8)
                drawX -= w;
            else if ((align & 1) == 1)
                drawX -= w >> 1;

            if ((align & 32) == 32)
                drawY -= h;
            else if ((align & 2) == 2)
                drawY -= h >> 1;

            // The image is drawn only when its box overlaps the current clip; the drawing is then
            // clipped to the intersection.
            if (image != null && clipX + clipW > drawX && drawX + w > clipX
                && clipY + clipH > drawY && drawY + h > clipY) {
                int ix1 = (clipX > drawX) ? clipX : drawX;
                int ix2 = (clipX + clipW < drawX + w) ? (clipX + clipW) : (drawX + w);
                int iy1 = (clipY > drawY) ? clipY : drawY;
                int iy2 = (clipY + clipH < drawY + h) ? (clipY + clipH) : (drawY + h);
                int iw = ix2 - ix1;
                int ih = iy2 - iy1;
                if (iw > 0 && ih > 0) {
                    graphics.setClip(ix1, iy1, iw, ih);
                    Image imgToDraw = (highlighted && highlightImage != null)
                        ? highlightImage : image;
                    graphics.drawImage(imgToDraw, drawX, drawY, 0x00);
                }
                // Restores the caller's clip, so later drawing is not limited to the image box.
                graphics.setClip(clipX, clipY, clipW, clipH);
            }

            if (lines != null) {
                // The first line is centred vertically on the height; for example, height 22 and
                // font height 10 start the text 6 pixels below y.
                int lineY = y + ((height - font.getHeight()) >> 1);
                Vector linesVec = lines;
                int lineCount = linesVec.size();
                for (int i = 0; i < lineCount; i++) {
                    String line = (String) linesVec.elementAt(i);
                    font.drawStringAligned(graphics, line, x + textX, lineY, textAlign);
                    if (highlighted) {
                        int drawTextX = x + textX;
                        // The marker goes 15 pixels left of where the line actually begins, so
                        // right-aligned or centred text first moves the start back by the full or
                        // half string width.
                        if ((textAlign & 8) == 8)
                            drawTextX -= font.stringWidth((String) linesVec.elementAt(i));
                        else if ((textAlign & 1) == 1)
                            drawTextX -= font.stringWidth((String) linesVec.elementAt(i)) / 2;
                        graphics.drawImage(host.hudImage06, drawTextX - 15, lineY, 0x00);
                    }
                    lineY += font.getHeight();
                }
            }
            dirty = false;
        }
    }

    /**
     * Both onHide and onResume force a redraw so the new highlight state shows up.
     */
    public final void onHide() { highlighted = true; dirty = true; }

    public final int getCount() { return height; }

    public final int getMode() { return y; }

    /**
     * Keys -7 and -5 both send this label's index as a command and count as handled; every other
     * key is left unhandled.
     */
    public final boolean isPressed(int key) {
        switch (key) {
            case -7:
            case -5:
                host.getClock().sendCommand(index);
                return true;
            default:
                return false;
        }
    }

    public final boolean isKeyHeld(int key) { return false; }

    /**
     * Takes the larger of the image height and the text height, with one spare pixel per image or
     * line. For example, a 20-pixel image gives 21 and two 10-pixel lines give 22, so the height
     * becomes 22.
     */
    private void updateHeight() {
        int imageHeight = 0;
        int textHeight = 0;

        if (image != null)
            imageHeight = image.getHeight() + 1;
        if (lines != null)
            textHeight = (font.getHeight() + 1) * lines.size();

        height = (imageHeight > textHeight) ? imageHeight : textHeight;
    }

    public final void dispose() { dirty = true; }

    public final void tick() {}

    public final void onResume() { highlighted = false; dirty = true; }

    public final void setIndex(int value) { index = value; }

    public final void setFont(BitmapFont value) { font = value; }

    /**
     * The height is recomputed even when the image is unchanged, which overwrites any value given
     * to setHeight.
     */
    public final void setImage(Image value) {
        if (image != value) {
            image = value;
            dirty = true;
        }
        updateHeight();
    }

    public final void setOffsetX(int value) { offsetX = value; }

    public final void setOffsetY(int value) { offsetY = value; }

    public final void setBoxHeight(int value) { boxHeight = value; }

    public final void setBoxWidth(int value) { boxWidth = value; }

    /**
     * setFont must be called first, since the text is wrapped with the font.
     */
    public final void setText(String text) {
        if (text != null)
            lines = font.wrapText(text, maxWidth - 2);
        updateHeight();
    }

    public final void setTextAlign(int value) { textAlign = value; }

    public final void setTextX(int value) { textX = value; }

    public final void setSpeed(int width) {
        if (maxWidth != width) {
            maxWidth = width;
            dirty = true;
        }
    }

    public final void setPosition(int value) {
        if (x != value) {
            x = value;
            dirty = true;
        }
    }

    public final void setOffset(int value) {
        if (y != value) {
            y = value;
            dirty = true;
        }
    }

    public final void setHeight(int value) { height = value; }

    public final void setMode(int mode) {}
}

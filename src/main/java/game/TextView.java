/*
 * Shows an image placed by an anchor and offsets, plus lines of text wrapped by a BitmapFont, with
 * alternate image and font while focused. setImage and setText recompute contentHeight, which
 * ScrollPanel reads through getHeight to stack this view. paint redraws only when forced or dirty;
 * focus changes, moves and a new image mark it dirty. Pressing either of two key codes reports
 * commandId through the owner's event channel.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Scene that draws an optional image and word-wrapped text. It repaints only when forced or
 * marked dirty. getHeight reports contentHeight, so a ScrollPanel can stack it.
 */
public final class TextView implements Scene
{
    GameContext owner;

    int commandId;
    int x;
    int y;
    boolean dirty;
    boolean focused;

    /**
     * Graphics anchor flags for the image; 20 is TOP | LEFT, so the image starts at x + offsetX, y
     * + offsetY.
     */
    int anchor;
    /**
     * Image box size set by setImageHeight and setImageWidth, used for anchoring and clipping
     * rather than the image's own size.
     */
    int height;
    int width;
    BitmapFont font;
    BitmapFont focusFont;
    Vector lines;
    /**
     * Width the text is wrapped to, less 2 pixels; it starts at the canvas width and changes
     * through setWidth.
     */
    int maxWidth;
    int textAlign;
    int offsetX;
    int offsetY;
    int textOffsetX;
    Image image;
    Image focusImage;
    int contentHeight;

    public TextView(GameContext owner)
    {
        this.owner = owner;
        
        image = null;
        focusImage = null;
        lines = null;
        x = 0;
        y = 0;
        maxWidth = owner.getCanvasWidth();
        dirty = true;
        textOffsetX = 0;
        offsetX = 0;
        focused = false;
        font = null;
        focusFont = null;
        contentHeight = 0;
        commandId = -1;
        anchor = 20;
        textAlign = 20;
    }

    public final void onShow()
    {
        dirty = true;
    }

    public final boolean isFocusable()
    {
        return true;
    }

    public final void onHide()
    {
    }

    public final void paint(Graphics g, boolean forceRedraw)
    {
        if (forceRedraw || dirty)
        {
            int origClipX = g.getClipX();
            int origClipY = g.getClipY();
            int origClipW = g.getClipWidth();
            int origClipH = g.getClipHeight();
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            int imgW = width;
            int imgH = height;

            // Example: HCENTER with a box width of 40 at drawX 100 draws the image from 80.
            if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            {
                drawX -= imgW;
            }
            else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            {
                drawX -= imgW >> 1;
            }

            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            {
                drawY -= imgH;
            }
            else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            {
                drawY -= imgH >> 1;
            }

            // The image is drawn only when its box overlaps the current clip.
            if (image != null
                    && origClipX + origClipW > drawX
                    && drawX + imgW > origClipX
                    && origClipY + origClipH > drawY
                    && drawY + imgH > origClipY)
            {
                // Clip the image to the intersection with the current clip
                int intersectX = origClipX > drawX ? origClipX : drawX;
                // intersectW and intersectH hold the right and bottom edges of the overlap, the
                // smaller of the clip's and the box's, and become widths below. Example: clip
                // 0..100 and box 80..120 give edge 100 and width 20.
                int intersectW = (origClipX + origClipW < drawX + imgW ? origClipX : drawX)
                        + (origClipX + origClipW < drawX + imgW ? origClipW : imgW);
                int intersectY = origClipY > drawY ? origClipY : drawY;
                int intersectH = (origClipY + origClipH < drawY + imgH ? origClipY : drawY)
                        + (origClipY + origClipH < drawY + imgH ? origClipH : imgH);

                int clipW = intersectW - intersectX;
                int clipH = intersectH - intersectY;

                if (clipW > 0 && clipH > 0)
                {
                    g.setClip(intersectX, intersectY, clipW, clipH);

                    if (focused && focusImage != null)
                    {
                        g.drawImage(focusImage, drawX, drawY, 0);
                    }
                    else
                    {
                        g.drawImage(image, drawX, drawY, 0);
                    }
                }

                g.setClip(origClipX, origClipY, origClipW, origClipH);
            }

            if (lines != null)
            {
                // Subtraction binds before the shift, so the first line's top sits half the spare
                // height below y. Example: contentHeight 30 and line height 13 give 8.
                int lineY = y + (contentHeight - font.getLineHeight() >> 1);
                Vector drawLines = lines;
                int lineCount = drawLines.size();

                for (int li = 0; li < lineCount; li++)
                {
                    BitmapFont drawFont = font;
                    if (focused && focusFont != null)
                    {
                        drawFont = focusFont;
                    }
                    // Text ignores anchor, offsetX and offsetY; it uses textOffsetX and textAlign
                    // only.
                    drawFont.drawStringAnchored(g, (String)drawLines.elementAt(li), x + textOffsetX, lineY, textAlign);
                    lineY += drawFont.getLineHeight();
                }
            }

            dirty = false;
        }
    }

    public final void onFocus()
    {
        focused = true;
        dirty = true;
    }

    public final int getHeight()
    {
        return contentHeight;
    }

    public final int getY()
    {
        return y;
    }

    /**
     * Key codes -5 and -7 report commandId and are consumed; other keys return false, so an
     * enclosing ScrollPanel can scroll on them.
     */
    public final boolean keyPressed(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -5:
                owner.getEvents().notifyEvent(commandId);
                return true;
            default:
                return false;
        }
    }

    public final boolean keyReleased(int keyCode)
    {
        return false;
    }

    /**
     * Takes the taller of the image plus 1 and the text at line height plus 1 per line. Example:
     * three lines with ascent 12 give 3 * 14 = 42.
     */
    private void updateContentHeight()
    {
        int imageH = 0;
        int textH = 0;

        if (image != null)
        {
            imageH = image.getHeight() + 1;
        }
        if (lines != null)
        {
            textH = (font.getLineHeight() + 1) * lines.size();
        }

        contentHeight = imageH > textH ? imageH : textH;
    }

    public final void invalidate()
    {
        dirty = true;
    }

    public final void setCommandId(int id)
    {
        commandId = id;
    }

    public final void setFont(BitmapFont f)
    {
        font = f;
    }

    /**
     * Overrides the computed height until the next setImage or setText recomputes it.
     */
    public final void setContentHeight(int h)
    {
        contentHeight = h;
    }

    public final void setFocusFont(BitmapFont f)
    {
        focusFont = f;
    }

    public final void setImage(Image img)
    {
        if (image != img)
        {
            image = img;
            dirty = true;
        }
        updateContentHeight();
    }

    public final void setOffsetX(int val)
    {
        offsetX = val;
    }

    public final void setOffsetY(int val)
    {
        offsetY = val;
    }

    public final void setImageHeight(int h)
    {
        height = h;
    }

    public final void setImageWidth(int w)
    {
        width = w;
    }

    /**
     * Wraps once, with the font and maxWidth current at the call, so setFont must come first and a
     * later setWidth does not rewrap. A null text keeps the previous lines.
     */
    public final void setText(String text)
    {
        if (text != null)
        {
            lines = font.wrapText(text, maxWidth - 2);
        }
        updateContentHeight();
    }

    public final void setTextAlign(int align)
    {
        textAlign = align;
    }

    public final void setTextOffsetX(int val)
    {
        textOffsetX = val;
    }

    /**
     * Changes the wrap width for later setText calls only.
     */
    public final void setWidth(int w)
    {
        if (maxWidth != w)
        {
            maxWidth = w;
            dirty = true;
        }
    }

    public final void setX(int newX)
    {
        if (x != newX)
        {
            x = newX;
            dirty = true;
        }
    }

    public final void setY(int newY)
    {
        if (y != newY)
        {
            y = newY;
            dirty = true;
        }
    }

    public final void onPause()
    {
    }

    public final void onBlur()
    {
        focused = false;
        dirty = true;
    }

    public final void update(int val)
    {
    }
}

/*
 * Draws text from a single glyph-sheet image, using per-character source positions and advances
 * read from a data record. Each constructor loads the image and then the metrics, which the
 * drawing and measuring methods only read. drawStringAnchored shifts the start point by the anchor
 * flags, then draws each glyph by clipping the graphics context to the glyph's rectangle and
 * offsetting the whole sheet under it. stringWidth and charWidth measure with the same spacing the
 * drawing uses, and wrapText relies on them to split text into lines that fit a pixel width.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mlib2.core.DataReader;
import mlib2.core.RecordStorage;
import mlib2.utility.ImageLoader;
import mlib2.utility.Color;

public final class BitmapFont
{
    Image image;
    /**
     * Glyph height in pixels; getLineHeight adds one to it, and descender letters are moved down
     * by a quarter of it.
     */
    int ascent;
    /**
     * Top-left corner of each glyph inside the sheet image, indexed by charIndex; 256 slots hold
     * any count an unsigned-byte glyphCount can give.
     */
    int[] charSrcX = new int[256];
    int[] charSrcY = new int[256];
    /**
     * Pixels a space advances; a space draws nothing and gets no charSpacing.
     */
    int spaceWidth;
    int charSpacing;
    /**
     * Per-glyph width, used both as the drawn width and as the advance before charSpacing is
     * added.
     */
    int[] charAdvance = new int[256];

    public BitmapFont(String imagePath, String dataPath)
    {
        try
        {
            image = ImageLoader.loadImage(imagePath);

            // Data layout: four unsigned bytes (glyph count, space width, spacing, ascent), then
            // for each glyph a signed short x, a signed short y and an unsigned byte advance.
            DataReader r = new RecordStorage().open(dataPath);

            int glyphCount = r.readUnsignedByte();
            spaceWidth = r.readUnsignedByte();
            charSpacing = r.readUnsignedByte();
            ascent = r.readUnsignedByte();

            // Glyphs fill slots from 0 in order, so slot i belongs to character 33 + i, and slot
            // 95 is also where charIndex sends code point 65533.
            for (int i = 0; i < glyphCount; i++)
            {
                charSrcX[i] = r.readShort();
                charSrcY[i] = r.readShort();
                charAdvance[i] = r.readUnsignedByte();
            }
        }
        catch (RuntimeException e)
        {
            // A runtime failure while loading is printed and swallowed, leaving the font with
            // whatever fields were filled before it.
            e.printStackTrace();
        }
    }

    /**
     * Same loading as the other constructor, but the image comes from
     * ImageLoader.loadRecoloredImage with the given palettes, and exceptions reach the caller.
     */
    public BitmapFont(String imagePath, String dataPath, Color[] palettes)
    {
        image = ImageLoader.loadRecoloredImage(imagePath, palettes);

        DataReader r = new RecordStorage().open(dataPath);

        int glyphCount = r.readUnsignedByte();
        spaceWidth = r.readUnsignedByte();
        charSpacing = r.readUnsignedByte();
        ascent = r.readUnsignedByte();

        for (int i = 0; i < glyphCount; i++)
        {
            charSrcX[i] = r.readShort();
            charSrcY[i] = r.readShort();
            charAdvance[i] = r.readUnsignedByte();
        }
    }

    public final void drawString(Graphics g, String text, int x, int y)
    {
        // Anchor 0 matches none of the tested flags, so x, y is the top-left of the text.
        drawStringAnchored(g, text, x, y, 0);
    }

    public final void drawStringAnchored(Graphics g, String text, int x, int y, int halign)
    {
        int drawX = x;
        int drawY = y;

        // Only RIGHT, HCENTER, BOTTOM and VCENTER move the origin; other flags leave it. Example:
        // a 40-pixel string with HCENTER at x 100 starts drawing at 80.
        if ((halign & Graphics.RIGHT) == Graphics.RIGHT)
        {
            drawX -= stringWidth(text);
        }
        else if ((halign & Graphics.HCENTER) == Graphics.HCENTER)
        {
            drawX -= stringWidth(text) >> 1;
        }

        if ((halign & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            // Vertical anchoring uses getLineHeight, so it places a single line.
            drawY -= getLineHeight();
        }
        else if ((halign & Graphics.VCENTER) == Graphics.VCENTER)
        {
            drawY -= getLineHeight() >> 1;
        }

        int len = text.length();
        for (int ci = 0; ci < len; ci++)
        {
            char ch = text.charAt(ci);
            int glyphIdx = -1;

            // A space advances without drawing; glyphIdx stays -1 so the glyph block below is
            // skipped.
            if (ch == 32)
            {
                drawX += spaceWidth;
            }
            else
            {
                // A tab gets -1 here and is skipped with no advance.
                glyphIdx = charIndex(ch);
            }

            if (glyphIdx != -1)
            {
                int glyphSrcX = charSrcX[glyphIdx];
                int glyphSrcY = charSrcY[glyphIdx];
                int glyphWidth = charAdvance[glyphIdx];
                int glyphHeight = ascent;
                // flags holds the glyph's top y for the rest of this iteration.
                int flags = drawY;
                // glyphX keeps the untrimmed x for the advance at the end of the iteration.
                int glyphX = drawX;

                int origClipX = g.getClipX();
                int origClipY = g.getClipY();
                int origClipW = g.getClipWidth();
                int origClipH = g.getClipHeight();

                // Trim the glyph rectangle to the current clip
                if (drawX < origClipX)
                {
                    // Trimming on the left also moves the source x, so the visible part stays
                    // aligned with its place in the sheet.
                    int offset = origClipX - drawX;
                    drawX += offset;
                    glyphWidth -= offset;
                    glyphSrcX += offset;
                }

                if (drawX + glyphWidth > origClipX + origClipW)
                {
                    int offset = drawX + glyphWidth - origClipX - origClipW;
                    glyphWidth -= offset;
                }

                if (glyphWidth > 0)
                {
                    // Characters with descenders are drawn lower
                    int descIdx = "gjpqy\ufffd".indexOf(ch, 0);
                    if (descIdx >= 0)
                    {
                        // Applied before trimming, so the clip window stays inside the caller's
                        // clip. Ascent 12 puts these glyphs 3 pixels lower.
                        flags += glyphHeight >> 2;
                    }

                    if (flags < origClipY)
                    {
                        int offset = origClipY - flags;
                        flags += offset;
                        glyphHeight -= offset;
                        glyphSrcY += offset;
                    }

                    if (flags + glyphHeight > origClipY + origClipH)
                    {
                        int offset = flags + glyphHeight - origClipY - origClipH;
                        glyphHeight -= offset;
                    }

                    if (glyphHeight > 0)
                    {
                        // Clipping to the glyph rectangle and drawing the whole sheet offset by
                        // the source corner shows only that glyph; the caller's clip is put back
                        // after each glyph.
                        g.setClip(drawX, flags, glyphWidth, glyphHeight);
                        g.drawImage(image, drawX - glyphSrcX, flags - glyphSrcY, 0);
                        g.setClip(origClipX, origClipY, origClipW, origClipH);
                    }
                }

                // Advance from the untrimmed position by the untrimmed width, so clipping never
                // changes spacing.
                drawX = glyphX + charAdvance[glyphIdx] + charSpacing;
            }
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at spaces and newlines. wordWidth
     * holds the start index of the line being built, breakPos its end, and scanStart where the
     * next line's scan begins. Spaces before a newline or the end of text are left off the line,
     * and the newline itself is consumed.
     */
    public final Vector wrapText(String text, int maxWidth)
    {
        Vector wrappedLines = new Vector();

        int scanStart = 0;
        while (scanStart < text.length())
        {
            int wordEnd = scanStart;
            int wordWidth = scanStart;
            int breakPos = scanStart;

            // Measures the line's first word on its own.
            while (scanStart < text.length() && !isWhitespace(text.charAt(scanStart)))
            {
                scanStart++;
            }

            int remainWidth;
            // Example with 5-pixel characters and maxWidth 20: "abcdef" is 30 wide; removing "f"
            // leaves 25 and "e" leaves 20, so the line is "abcd" and the next scan starts at "e".
            if ((remainWidth = stringWidth(text.substring(wordEnd, scanStart))) > maxWidth)
            {
                // A single word is too wide: cut it character by character
                do
                {
                    scanStart--;
                }
                while ((remainWidth -= stringWidth(String.valueOf(text.charAt(scanStart)))) > maxWidth);
                breakPos = scanStart;
            }
            else
            {
                boolean done = false;
                do
                {
                    // wordEnd marks the end of the last word that fits, before any spaces.
                    wordEnd = scanStart;
                    while (scanStart < text.length() && text.charAt(scanStart) == 32)
                    {
                        scanStart++;
                    }

                    if (scanStart == text.length())
                    {
                        breakPos = wordEnd;
                        done = true;
                    }
                    else switch (text.charAt(scanStart))
                    {
                        case '\n':
                            breakPos = wordEnd;
                            scanStart++;
                            done = true;
                            break;
                        default:
                            // Width runs from the line start up to the next word, so the spaces
                            // between count toward the limit.
                            remainWidth = stringWidth(text.substring(wordWidth, scanStart));
                            if (remainWidth > maxWidth)
                            {
                                breakPos = wordEnd;
                                done = true;
                            }
                            break;
                    }

                    if (!done)
                    {
                        wordEnd = scanStart;
                        do
                        {
                            // Reads the next word; the do-while always takes at least one
                            // character.
                            scanStart++;
                        }
                        while (scanStart < text.length() && !isWhitespace(text.charAt(scanStart)));

                        // When the line through this word is too wide, scanning rewinds to the
                        // word's start and the line ends there, keeping the spaces before that
                        // word.
                        if (wordWidth <= scanStart
                                && (remainWidth = stringWidth(text.substring(wordWidth, scanStart))) > maxWidth)
                        {
                            int lineStart = wordEnd;
                            scanStart = wordEnd;

                            breakPos = lineStart;
                            done = true;
                        }
                    }
                }
                while (!done);
            }

            // A newline at the line start yields an empty string, so blank lines are kept.
            wrappedLines.addElement(text.substring(wordWidth, breakPos));
        }

        return wrappedLines;
    }

    /**
     * Agrees with how drawStringAnchored advances: space gives spaceWidth, tab nothing, and every
     * other character its advance plus charSpacing, so a measured string includes spacing after
     * its last glyph.
     */
    public final int charWidth(char ch)
    {
        if (ch == 32)
        {
            return spaceWidth;
        }
        else if (ch == 9)
        {
            return 0;
        }
        else
        {
            return charAdvance[charIndex(ch)] + charSpacing;
        }
    }

    /**
     * One pixel taller than the glyphs, which leaves a gap between stacked lines.
     */
    public final int getLineHeight()
    {
        return ascent + 1;
    }

    /**
     * Maps a character to its glyph slot: 33 gives 0, so "A" (65) gives 32; 65533 gives 95 and tab
     * gives -1. Space is handled by callers before this is reached.
     */
    private static int charIndex(char ch)
    {
        int idx = 0;

        switch (ch)
        {
            case 65533:
                idx = 95;
                break;
            case 9:
                // A tab has no glyph.
                idx = -1;
                break;
            default:
                idx = ch - 33;
                break;
        }

        return idx;
    }

    public final int stringWidth(String text)
    {
        int totalWidth = 0;
        int len = text.length();

        for (int i = 0; i < len; i++)
        {
            totalWidth += charWidth(text.charAt(i));
        }

        return totalWidth;
    }

    /**
     * Only space and newline count; a tab stays inside a word.
     */
    private static boolean isWhitespace(char ch)
    {
        if (ch == 32 || ch == '\n')
        {
            return true;
        }

        return false;
    }
}

package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game's font drawn into a black image: glyphs 5 wide, spacing 1, ascent 10. */
public class BitmapFontTest {
    private static boolean painted(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return (pixel[0] & 0xffffff) != 0;
    }

    @Test
    public void tabsDrawNothingAndClippedGlyphsKeepTheirPlaces() {
        Phone.start();
        BitmapFont font = new BitmapFont("/font_lilo.png", "/font_lilo.dat");
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 20);
        font.drawString(g, "a\tb", 0, 0);
        assertTrue(painted(image, 7, 1));
        assertFalse(painted(image, 12, 1));

        // a glyph cut at the clip's left edge moves the next one no further
        g.fillRect(0, 0, 40, 20);
        font.drawString(g, "ab", -2, 0);
        assertTrue(painted(image, 4, 1));
        assertFalse(painted(image, 9, 1));
    }
}

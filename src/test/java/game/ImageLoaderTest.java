package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import mlib2.utility.Color;
import mlib2.utility.ImageLoader;

import org.junit.Test;

/** Images need the phone, so the emulator is started first. */
public class ImageLoaderTest {
    @Test
    public void aRecolouredPalettePngDecodesWithTheNewColour() {
        // the emulator's PNG decoder refuses a PLTE chunk whose CRC is wrong
        Phone.start();
        Color color = new Color();
        color.set(10, 20, 30);
        Image image = ImageLoader.loadRecoloredImage("/font_lilo.png", new Color[] {color});
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x0a141e, pixel[0] & 0xffffff);
    }

    @Test
    public void aMissingPaletteImageGivesNoImage() {
        assertNull(ImageLoader.loadRecoloredImage("/missing.png", null));
    }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import mlib2.core.DataWriter;
import mlib2.core.RecordStorage;
import mlib2.utility.Color;
import mlib2.utility.ImageLoader;

import org.junit.Test;

/** Record stores and images need the phone, so the emulator is started first. */
public class RecordStorageTest {
    @Test
    public void aSavedRecordReadsBackAndAMissingOneFallsBackToTheBundledResource() {
        Phone.start();
        RecordStorage storage = new RecordStorage();
        DataWriter writer = new DataWriter();
        writer.writeShort((short) 42);
        writer.writeUtf("abc");
        assertTrue(RecordStorage.save("/test.dat", writer));
        writer = new DataWriter();
        writer.writeShort((short) 7);
        assertTrue(RecordStorage.save("/test.dat", writer));
        assertEquals(7, storage.open("/test.dat").readShort());
        assertEquals("Options", storage.open("/lilo_text_en.txt").readLine());
        assertNull(storage.open("/missing.dat"));
    }

    @Test
    public void aRecolouredPalettePngDecodesWithTheNewColour() {
        // the emulator's PNG decoder refuses a PLTE chunk whose CRC is wrong
        Phone.start();
        Color color = new Color();
        color.setRgb(10, 20, 30);
        Image image = ImageLoader.loadRecoloredImage("/font_lilo.png", new Color[] {color});
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x0a141e, pixel[0] & 0xffffff);
    }
}

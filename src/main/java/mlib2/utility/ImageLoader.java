/*
 * Loads MIDP images from resources or record storage, and rebuilds palette PNG images with a
 * changed palette. recolorImage reads the whole PNG into memory and skips the IHDR chunk to find
 * the PLTE chunk. It then replaces the palette entries either from a given Color array or by
 * moving chosen channels halfway towards target values. Finally it writes the new entries and a
 * recomputed CRC-32 back in place before decoding. The CRC helpers compute each table entry when
 * it is needed instead of keeping a table.
 */
package mlib2.utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import mlib2.core.RecordStorage;
import mlib2.core.DataReader;

public final class ImageLoader {
    /**
     * CRC-32 as PNG uses it: the register starts with all bits set and the result is inverted,
     * over the first length bytes only.
     */
    private static int crc32(byte[] data, int length) {
        return ~crcUpdate(-1, data, length);
    }

    public static Image loadImage(String path) {
        Image image;
        try {
            InputStream stream;
            // Looked up through String's class, so only absolute paths starting with '/' resolve;
            // failures fall back to RecordStorage.
            if ((stream = path.getClass().getResourceAsStream(path)) == null) {
                DataReader reader;
                // When no resource is found, the path is tried as a record store name; a null
                // reader means neither source exists.
                if ((reader = new RecordStorage().open(path)) == null) {
                    return null;
                }
                int length;
                // available() is taken as the full record size, and the bytes are then read one at
                // a time.
                byte[] data = new byte[length = reader.available()];
                for (int j = 0; j < length; j++) {
                    data[j] = (byte) reader.readUnsignedByte();
                }
                image = Image.createImage(data, 0, length);
            } else {
                image = Image.createImage(stream);
                stream.close();
            }
        } catch (Throwable t) {
            // Any failure, including a decode error, gives null rather than an exception.
            return null;
        }
        return image;
    }

    public static Image loadRecoloredImage(String path, Color[] colors) {
        // With -1 for every target channel no blending happens, so only the colors array is
        // applied; a null array writes the palette back unchanged.
        return recolorImage(path, colors, -1, -1, -1);
    }

    public static Image recolorImage(String path, Color[] colors, int targetRed, int targetGreen, int targetBlue) {
        int headerLength = 0;
        int paletteLength = 0;
        byte[] data = null;
        try {
            InputStream is;
            if ((is = ImageLoader.class.getResourceAsStream(path)) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int bytesRead = 0;
                while ((bytesRead = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, bytesRead);
                }
                is.close();
                data = null;
                System.gc();
                data = baos.toByteArray();
            }
        } catch (Exception e) {
        }
        // A missing or unreadable resource gives no image, as in loadImage.
        if (data == null) {
            return null;
        }
        // IHDR chunk length, right after the 8-byte PNG signature
        for (int j = 0; j < 4; j++) {
            // Builds the length from four bytes read in order; for example bytes 0, 0, 0, 13 give
            // 13.
            headerLength = (headerLength + (data[8 + j] & 255)) << 24 - (j << 3);
        }
        // skip the IHDR chunk to reach the PLTE chunk length
        int offset = 16 + headerLength + 4;
        for (int j = 0; j < 4; j++) {
            paletteLength = (paletteLength + (data[offset + j] & 255)) << 24 - (j << 3);
        }
        // Each palette entry is three bytes, so a 48-byte PLTE gives 16 colors.
        int colorCount = paletteLength / 3;
        // The copy holds the 4-byte chunk type plus the palette data, the bytes that a PNG chunk
        // CRC covers.
        byte[] paletteChunk = new byte[4 + paletteLength];
        Color[] colorArray = new Color[colorCount];
        for (int j = 0; j < colorCount; j++) {
            colorArray[j] = new Color();
        }
        // Steps past the PLTE length and type fields to the first palette entry.
        offset += 8;
        int paletteStart = offset;
        for (int j = 0; j < colorCount; j++) {
            colorArray[j].red = data[offset++] & 255;
            colorArray[j].green = data[offset++] & 255;
            colorArray[j].blue = data[offset++] & 255;
        }
        if (colors != null) {
            // Only as many entries as both arrays hold are replaced; the remaining palette entries
            // keep their original colors.
            int count = colorCount > colors.length ? colors.length : colorCount;
            for (int j = 0; j < count; ++j) {
                colorArray[j].set(colors[j].red, colors[j].green, colors[j].blue);
            }
        } else if ((targetRed + targetGreen + targetBlue) > -3) {
            // move each given channel halfway towards the requested value
            for (int j = 0; j < colorCount; j++) {
                // Example: red 100 with target 200 gives (100 >> 1) + 100 = 150, and red 200 with
                // target 100 gives -50 + 200 = 150; a channel given as -1 stays as it was.
                int red = (targetRed == -1) ? colorArray[j].red : ((targetRed - colorArray[j].red >> 1) + colorArray[j].red & 255);
                int green = (targetGreen == -1) ? colorArray[j].green : ((targetGreen - colorArray[j].green >> 1) + colorArray[j].green & 255);
                int blue = (targetBlue == -1) ? colorArray[j].blue : ((targetBlue - colorArray[j].blue >> 1) + colorArray[j].blue & 255);
                colorArray[j].set(red, green, blue);
            }
        }
        // chunkPos fills the CRC input copy while dataPos overwrites the palette bytes of the file
        // data in place, and both get the same values.
        int chunkPos = 0;
        int dataPos = paletteStart;
        chunkPos++;
        paletteChunk[0] = 80; // 'P'
        chunkPos++;
        paletteChunk[1] = 76; // 'L'
        chunkPos++;
        paletteChunk[2] = 84; // 'T'
        chunkPos++;
        paletteChunk[3] = 69; // 'E'
        for (int j = 0; j < colorCount; j++) {
            paletteChunk[chunkPos++] = (byte) (colorArray[j].red & 255);
            paletteChunk[chunkPos++] = (byte) (colorArray[j].green & 255);
            paletteChunk[chunkPos++] = (byte) (colorArray[j].blue & 255);
            data[dataPos++] = (byte) (colorArray[j].red & 255);
            data[dataPos++] = (byte) (colorArray[j].green & 255);
            data[dataPos++] = (byte) (colorArray[j].blue & 255);
        }
        // new CRC of the PLTE chunk, written right after its data
        int crc = crc32(paletteChunk, paletteChunk.length);
        for (int j = 0; j < 4; j++) {
            // The CRC is stored most significant byte first, over the old CRC that follows the
            // palette data.
            data[dataPos++] = (byte) (crc >> 24 - (j << 3) & 255);
        }
        Image img = null;
        try {
            // A decode failure leaves img null.
            img = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Computes one entry of the reflected CRC-32 table with polynomial 0xedb88320 through eight
     * shift-and-xor steps.
     */
    private static int crcTableEntry(int value) {
        int entry = value;
        for (int k = 0; k < 8; k++) {
            entry = (entry & 1) == 1 ? (entry >>> 1) ^ 0xedb88320 : entry >>> 1;
        }
        return entry;
    }

    private static int crcUpdate(int initialCrc, byte[] data, int length) {
        int crc = initialCrc;
        for (int k = 0; k < length; k++) {
            // The low byte of crc xor the data byte selects the table entry, and the rest of crc
            // shifts down by 8.
            crc = crcTableEntry((crc ^ data[k]) & 255) ^ (crc >>> 8);
        }
        return crc;
    }
}

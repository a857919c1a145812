/*
 * Checks that readLine ends lines at line feeds, drops carriage returns and tabs, keeps an empty
 * line and a final unterminated line, and gives null after them, and that reads past the written
 * data give 0, false and null.
 */
package mlib2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DataReaderTest {
    @Test
    public void readLineEndsAtLineFeedDropsBreaksAndTabsAndKeepsLastLine() {
        // The tab between tw and o is dropped, so the second line reads two.
        DataReader reader = new DataReader("one\r\ntw\to\n\nlast".getBytes());
        assertEquals("one", reader.readLine());
        assertEquals("two", reader.readLine());
        assertEquals("", reader.readLine());
        assertEquals("last", reader.readLine());
        assertNull(reader.readLine());
    }

    @Test
    public void readingPastTheEndGivesZeroValues() {
        DataWriter writer = new DataWriter();
        writer.writeShort((short) 7);
        writer.writeUtf("name");
        DataReader reader = new DataReader(writer.toByteArray());
        assertEquals(7, reader.readShort());
        assertEquals("name", reader.readUtf());
        assertEquals(0, reader.readShort());
        assertEquals(false, reader.readBoolean());
        assertNull(reader.readUtf());
    }
}

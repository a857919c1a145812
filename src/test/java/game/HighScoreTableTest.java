package game;

import static org.junit.Assert.assertEquals;

import mlib2.core.DataReader;
import mlib2.core.DataWriter;

import org.junit.Test;

public class HighScoreTableTest {
    @Test
    public void aFullTableReplacesItsLowestScoreAndSavesBestFirst() {
        HighScoreTable table = new HighScoreTable();
        for (int i = 1; i <= 10; i++) {
            table.add(i * 100, "p" + i);
        }
        assertEquals(10, table.getCount());
        assertEquals(-1, table.findSlot(50));
        table.add(50, "low");
        table.add(550, "mid");
        assertEquals(10, table.getCount());
        DataWriter writer = new DataWriter();
        table.save(writer);
        HighScoreTable loaded = new HighScoreTable();
        loaded.load(new DataReader(writer.toByteArray()));
        assertEquals(10, loaded.getCount());
        assertEquals("p10", loaded.getName(0));
        assertEquals("1000", loaded.getScore(0));
        assertEquals("mid", loaded.getName(5));
        assertEquals("200", loaded.getScore(9));
    }

    @Test
    public void loadingWithoutAStoreEmptiesTheTable() {
        HighScoreTable table = new HighScoreTable();
        table.add(10, "ab");
        table.load(null);
        assertEquals(0, table.getCount());
    }
}

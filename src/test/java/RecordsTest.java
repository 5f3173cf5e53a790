/*
 * Works record 1 through saveRecord, loadRecord and saveExists. Before any save there is nothing.
 * After a save, only the given number of bytes is kept. A record never written loads as null, and
 * a record whose first byte is -1 counts as none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void recordsAreSavedLoadedAndMinusOneMeansNone() throws Exception {
        GameDriver.start();
        assertFalse(GameCanvas.saveExists(1));
        assertNull(GameCanvas.loadRecord(1));
        assertTrue(GameCanvas.saveRecord(1, new byte[] { 0, 5, 9 }, 2));
        assertTrue(GameCanvas.saveExists(1));
        byte data[] = GameCanvas.loadRecord(1);
        assertEquals("only the given number of bytes is kept", 2, data.length);
        assertEquals(5, data[1]);
        assertNull(GameCanvas.loadRecord(3));
        assertTrue(GameCanvas.saveRecord(1, new byte[] { -1 }, 1));
        assertFalse("a record starting with -1 counts as none", GameCanvas.saveExists(1));
    }
}

/*
 * Starts level 0 with the cheat on, skips with '*' to level 2, removes its three ghosts by hand
 * and walks the hero into the final exit. It then checks the ending (state 9), then the credits
 * (7), then the menu (8). The record read before the skips must equal the one read at the end, so
 * finishing writes no new save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EndingTest {

    /**
     * Reads record 1 of the "MM" store; opening it with false makes a missing store throw instead
     * of being created.
     */
    static byte[] save() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MM", false);
        byte data[] = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void theFinalExitRunsTheEndingThenTheCreditsThenTheMenuAndTheSaveStays() throws Exception {
        GameDriver.playLevel(0);
        GameDriver.placeHero(6, 48, 3);
        GameDriver.frames(40);
        byte saved[] = save();
        GameDriver.press('*');
        GameDriver.until(2, 20);
        GameDriver.press('*');
        assertTrue("the cheat's * loads the next level", GameDriver.until(2, 20));
        assertEquals(2, WorldMap.currentLevel);
        GameDriver.frames(1);

        // the three ghosts leave as their code lets a beaten ghost leave
        for (int i = 0; i < 3; i++) {
            Sprite ghost = Sprite.ghosts[i];
            Sprite.ghosts[i] = null;
            ghost.release(true);
        }
        GameDriver.frames(2);
        assertNotNull("the switch brings out the final exit", GameDriver.object(8));
        GameDriver.placeHero(24, 36, 6);
        assertTrue("which runs the ending", GameDriver.until(9, 20));
        assertTrue("then the credits", GameDriver.until(7, 200));
        assertTrue(GameDriver.until(8, 400));
        assertArrayEquals("the saved game is where the last save left it", saved, save());
    }
}

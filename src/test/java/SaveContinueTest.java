/*
 * Opens the chest at 15,29 and uses the save point at 6,48. It then changes the hero's energy and
 * Sprite.mode, leaves through the pause menu and picks Continue from the main menu. The hero must
 * come back at the saved tile with energy 7 and mode 2. The chest must still be open, and the save
 * point must still be gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveContinueTest {

    @Test
    public void theSavePointSavesAndContinueResumesThere() throws Exception {
        GameDriver.newGame();
        Sprite hero = GameDriver.placeHero(15, 29, 6);
        GameDriver.frames(20);
        // FIRE opens the chest, which shows a message; closeMessage dismisses it so that play can
        // go on.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.closeMessage();
        hero.energy = 7;
        GameDriver.placeHero(6, 48, 3);
        GameDriver.frames(40);
        RecordStore store = RecordStore.openRecordStore("MM", false);
        assertEquals("the save point saved", 1, store.getNumRecords());
        store.closeRecordStore();
        assertNull("and is used up", GameDriver.object(10));
        // The tile after saving is kept to compare with where Continue puts the hero.
        int col = hero.tileCol;
        int row = hero.tileRow;

        // These changes come after the save, so Continue has to undo them.
        hero.energy = 3;
        Sprite.mode = -1;
        GameDriver.placeHero(30, 20, 6);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(15, GameCanvas.state);
        GameDriver.press('8');
        GameDriver.press('8');
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the pause menu's Main menu", 8, GameCanvas.state);
        GameDriver.press('8');
        assertEquals(19, GameCanvas.menuItems[GameCanvas.selIndex]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(2, 20));
        GameDriver.frames(1);
        hero = Sprite.player;
        assertEquals("the hero is back at the save", col, hero.tileCol);
        assertEquals(row, hero.tileRow);
        assertEquals("with its energy", 7, hero.energy);
        assertEquals("and its tool", 2, Sprite.mode);
        assertTrue(GameCanvas.gameData.isVisited(1));
        GameDriver.placeHero(15, 29, 6);
        GameDriver.frames(40);
        assertEquals("the opened chest stays open", 1, GameDriver.object(1).state);
        assertNull("the used save point stays used", GameDriver.object(10));
    }
}

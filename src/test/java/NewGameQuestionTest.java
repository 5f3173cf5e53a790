/*
 * Writes a 353-byte record into the "MM" store before the game reaches state 22, then checks the
 * menu offers Continue and that choosing New game asks first: the left soft key goes back to the
 * menu (state 8) and the right soft key starts the story (state 12).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameQuestionTest {

    @Test
    public void newGameAsksFirstWhenAGameIsSaved() throws Exception {
        GameDriver.start();
        RecordStore store = RecordStore.openRecordStore("MM", true);
        // Any record that does not start with -1 counts as a save (see RecordsTest), and a save is
        // what makes New game ask before starting.
        store.addRecord(new byte[353], 0, 353);
        store.closeRecordStore();
        GameDriver.until(22, 100);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(8, GameCanvas.state);
        assertFalse("a game is saved", GameCanvas.unlockedExtras);
        GameDriver.press('8');
        assertEquals("Continue is offered", 19, GameCanvas.menuItems[GameCanvas.selIndex]);
        GameDriver.press('2');
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, GameCanvas.state);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("No returns to the menu", 8, GameCanvas.state);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("Yes starts the story", 12, GameCanvas.state);
    }
}

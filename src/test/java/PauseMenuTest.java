/*
 * Walks the pause menu (state 15) item by item: Resume returns to play, Sound flips soundOn, Help
 * opens state 6, Exit asks in state 19, and Restart reloads the save. The steps must stay in this
 * order, because each '8' press moves selIndex on from where the last step left it. Restart is
 * offered only after a save point has been used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void eachPauseMenuItemDoesWhatItSays() throws Exception {
        GameDriver.newGame();
        GameCanvas.instance.hideNotify();
        assertEquals("an interruption pauses play", 15, GameCanvas.state);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Resume", 2, GameCanvas.state);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("the right soft key pauses", 15, GameCanvas.state);

        GameDriver.press('8');
        assertEquals("Restart is passed over without a save", 17, GameCanvas.optionItems[GameCanvas.selIndex]);
        GameDriver.press('8');
        boolean sound = GameCanvas.soundOn;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Sound", !sound, GameCanvas.soundOn);
        GameDriver.press('8');
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Help", 6, GameCanvas.state);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(15, GameCanvas.state);
        GameDriver.press('8');
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Exit asks", 19, GameCanvas.state);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(15, GameCanvas.state);

        GameDriver.press('8');
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameCanvas.state);
        // Standing at 6,48 for 40 frames lets the save point there save the game, which puts
        // Restart into optionItems; the hero then moves to 30,20 so that the reload can be seen.
        GameDriver.placeHero(6, 48, 3);
        GameDriver.frames(40);
        GameDriver.placeHero(30, 20, 6);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press('8');
        assertEquals(19, GameCanvas.optionItems[GameCanvas.selIndex]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("Restart loads the save", GameDriver.until(2, 20));
        GameDriver.frames(1);
        // The upper 16 bits of normalizeCell hold the column as a tile number 3 * cell + 2, so 3 *
        // 6 + 2 = 20 means the hero is back at column 6, where the save was made.
        assertEquals(3 * 6 + 2, WorldMap.normalizeCell(Sprite.player.tileCol, Sprite.player.tileRow) >> 16);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press('8');
        GameDriver.press('8');
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Main menu", 8, GameCanvas.state);
    }
}

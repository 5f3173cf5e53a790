/*
 * Calls hideNotify and showNotify directly on three screens. The menu (state 8) stays as it is,
 * and the story (state 12) moves to the interrupted screen (23) until the right soft key resumes
 * it. More games opens its box after the return.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterruptionTest {

    @Test
    public void hideAndShowDoWhatEachScreenSays() throws Exception {
        GameDriver.toMenu(GameDriver.RIGHT_SOFT);
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        GameDriver.frames(1);
        assertEquals("the menu stays", 8, GameCanvas.state);

        GameDriver.press(GameDriver.FIRE);
        assertEquals(12, GameCanvas.state);
        GameCanvas.instance.hideNotify();
        assertEquals("the story waits on the interrupted screen", 23, GameCanvas.state);
        GameCanvas.instance.showNotify();
        GameDriver.frames(3);
        assertEquals(23, GameCanvas.state);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(12, GameCanvas.state);

        // setState goes straight back to the menu, and three presses up then reach the More games
        // item, as in MoreGamesTest.
        GameCanvas.instance.setState(8);
        GameDriver.press('2');
        GameDriver.press('2');
        GameDriver.press('2');
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        GameDriver.frames(1);
        GameDriver.press('8');
        assertEquals("coming back to More games opens its box", 1, GameCanvas.adChoice);
    }
}

/*
 * From the menu reached with the right soft key, two presses of 2 select item 22 and fire opens
 * the credits (state 7), whose text carries the version; they still scroll after 50 frames and
 * reach state 8 within 200.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void creditsWithTheVersionScrollThenTheMenuReturns() throws Exception {
        GameDriver.toMenu(GameDriver.RIGHT_SOFT);
        GameDriver.press('2');
        GameDriver.press('2');
        assertEquals(22, GameCanvas.menuItems[GameCanvas.selIndex]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, GameCanvas.state);
        assertTrue(WorldMap.hints[1].indexOf("|VERSION 1.0.0|") > 0);
        GameDriver.frames(50);
        assertEquals("the credits are still scrolling", 7, GameCanvas.state);
        assertTrue(GameDriver.until(8, 200));
    }
}

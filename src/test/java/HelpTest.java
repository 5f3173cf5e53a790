/*
 * Opens the help screen (state 6) with its 20 text lines, two presses below the first menu item.
 * It checks that up and down turn its two pages with wrap-around, that left and right switch the
 * key layout and reset the page, and that the left soft key returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void pagesTurnLayoutsSwitchAndTheKeysFollowTheLayoutShown() throws Exception {
        GameDriver.toMenu(GameDriver.RIGHT_SOFT);
        GameDriver.press('8');
        GameDriver.press('8');
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameCanvas.state);
        assertEquals(20, GameCanvas.textLines.length);
        assertEquals(0, GameCanvas.keyLayout);
        GameDriver.press('8');
        assertEquals("down turns the page", 1, GameCanvas.selection);
        GameDriver.press('8');
        assertEquals("after the last page comes the first", 0, GameCanvas.selection);
        GameDriver.press('2');
        assertEquals("up from the first page goes to the last", 1, GameCanvas.selection);

        GameDriver.press('6');
        assertEquals("right shows the other key layout", 1, GameCanvas.keyLayout);
        assertEquals(0, GameCanvas.selection);
        // clearKeys and a bare keyPressed, with no frame painted, leave keys holding only what '2'
        // maps to in the current layout.
        GameCanvas.clearKeys();
        GameCanvas.instance.keyPressed('2');
        assertEquals("in layout 2 the key 2 walks up-left", 1, GameCanvas.keys);
        GameCanvas.instance.keyReleased('2');
        GameDriver.press('4');
        assertEquals(0, GameCanvas.keyLayout);
        GameCanvas.clearKeys();
        GameCanvas.instance.keyPressed('2');
        assertEquals("in layout 1 the key 2 walks up-right", 4, GameCanvas.keys);
        GameCanvas.instance.keyReleased('2');

        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(8, GameCanvas.state);
    }
}

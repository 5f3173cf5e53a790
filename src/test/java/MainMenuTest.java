/*
 * From the main menu with no save, checks that moving down and up passes over Continue and that
 * wrapping runs between the first item (18) and the last (23). It checks that fire on item 24
 * toggles soundOn. It also checks that the cheat code sets codeEntered, mode 2 and all seven bits
 * of params[0] while staying on the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void itemsWrapContinueIsPassedOverSoundFlipsAndTheCheatTurnsOn() throws Exception {
        GameDriver.toMenu(GameDriver.RIGHT_SOFT);
        assertTrue("yes to the sound question turns it on", GameCanvas.soundOn);
        assertEquals(8, GameCanvas.state);
        assertTrue("no game is saved", GameCanvas.unlockedExtras);
        assertEquals(18, GameCanvas.menuItems[GameCanvas.selIndex]);
        GameDriver.press('8');
        assertEquals("Continue is passed over", 24, GameCanvas.menuItems[GameCanvas.selIndex]);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameCanvas.soundOn);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameCanvas.soundOn);
        GameDriver.press('2');
        assertEquals("Continue is passed over going up too", 18, GameCanvas.menuItems[GameCanvas.selIndex]);
        GameDriver.press('2');
        assertEquals("up from the first item wraps to the last", 23, GameCanvas.menuItems[GameCanvas.selIndex]);
        GameDriver.press('8');
        assertEquals("down from the last item wraps to the first", 18, GameCanvas.menuItems[GameCanvas.selIndex]);

        assertFalse(GameCanvas.codeEntered);
        // Up, up, down, down, star, star, down, up, each pressed and released with a frame painted
        // after each.
        int code[] = { '2', '2', '8', '8', '*', '*', '8', '2' };
        for (int i = 0; i < code.length; i++) {
            GameDriver.press(code[i]);
        }
        assertTrue(GameCanvas.codeEntered);
        assertEquals(2, Sprite.mode);
        assertEquals(0x7f, Sprite.params[0]);
        assertEquals(8, GameCanvas.state);
    }
}

/*
 * Opens the confirm screen (state 19) of the menu's last item, 23. It checks that the left soft
 * key returns to the menu, and that the right soft key moves to state 3 and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noReturnsAndYesEndsTheMidlet() throws Exception {
        GameDriver.toMenu(GameDriver.RIGHT_SOFT);
        GameDriver.press('2');
        assertEquals(23, GameCanvas.menuItems[GameCanvas.selIndex]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(19, GameCanvas.state);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(8, GameCanvas.state);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(19, GameCanvas.state);
        assertTrue(MIDletBridge.getCurrentMIDlet() == GloftMMAG.midlet);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, GameCanvas.state);
        // Polls the emulator every 20 ms, up to about two seconds, until the game's MIDlet is no
        // longer the current one.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GloftMMAG.midlet; i++) {
            Thread.sleep(20);
        }
        assertTrue("the MIDlet ended", MIDletBridge.getCurrentMIDlet() != GloftMMAG.midlet);
    }
}

/*
 * Drives the More games screen (state 24) from the menu. It checks that entries take their URLs
 * from the properties loaded from the MIDlet's manifest, and that the box's two choices go back to
 * the entries or out to the menu. It checks the new badge blinks only before the first visit.
 * Choosing an entry with a URL must make one request and end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {

    /**
     * Texts of every message the emulator reports, filled by the listener added at the start of
     * the test.
     */
    static final Vector requests = new Vector();

    @Test
    public void entriesBrowseTheBoxGoesBackOrOutAndAUrlClosesTheMidlet() throws Exception {
        // The URL request is expected to reach this listener as one message whose text ends in the
        // games address.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.addElement(text);
            }
        });
        GameDriver.toMenu(GameDriver.RIGHT_SOFT);
        GameDriver.press('2');
        GameDriver.press('2');
        GameDriver.press('2');
        assertEquals(21, GameCanvas.menuItems[GameCanvas.selIndex]);
        assertTrue("the menu shows the new badge", GameCanvas.instance.shouldBlink());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(24, GameCanvas.state);
        GameDriver.frames(2);
        assertEquals("http://localhost:8080/games/brar", GameCanvas.urls[0]);
        assertNull("an entry set to NO has no URL", GameCanvas.urls[2]);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the box's first choice goes back to the entries", 24, GameCanvas.state);
        GameDriver.press('6');
        GameDriver.press('6');
        GameDriver.press(GameDriver.FIRE);
        assertEquals("fire on an entry without a URL does nothing", 24, GameCanvas.state);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // In the box, '8' moves to the second choice, index 1.
        GameDriver.press('8');
        assertEquals(1, GameCanvas.adChoice);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(1);
        assertEquals("the box's second choice goes out to the menu", 8, GameCanvas.state);
        assertFalse("after the first visit the badge is gone", GameCanvas.instance.shouldBlink());

        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        GameDriver.press('4');
        GameDriver.press(GameDriver.FIRE);
        // Polls up to 100 times, 20 ms apart, for the first reported message.
        for (int i = 0; i < 100 && requests.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(requests), requests.size() == 1 && ((String) requests.elementAt(0)).endsWith("http://localhost:8080/games"));
        assertTrue("the MIDlet closed", MIDletBridge.getCurrentMIDlet() != GloftMMAG.midlet);
    }
}

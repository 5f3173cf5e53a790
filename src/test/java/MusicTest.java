/*
 * Drives the game into its menu and then into the About screen, checking that
 * GameCanvas.players[1] holds the playing tune and midiTrack its track. Starting a new tune closes
 * the Player before it. hideNotify stops playback and showNotify does not restart it. With soundOn
 * false, playMusic leaves players[1] as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    @Test
    public void tunesStartAndReplaceEachOtherAndStopWhenHidden() throws Exception {
        GameDriver.toMenu(GameDriver.RIGHT_SOFT);
        Player title = GameCanvas.players[1];
        assertNotNull("the menu's tune", title);
        assertEquals(Player.STARTED, title.getState());
        assertEquals(7, GameCanvas.midiTrack);
        // Two presses of '2' move the selection down to the item that FIRE turns into state 7, the
        // About screen named in the assertion below.
        GameDriver.press('2');
        GameDriver.press('2');
        GameDriver.press(GameDriver.FIRE);
        assertEquals("About", 7, GameCanvas.state);
        Player confirm = GameCanvas.players[1];
        assertTrue("a new tune", confirm != title);
        assertEquals(0, GameCanvas.midiTrack);
        assertEquals("stops the one before", Player.CLOSED, title.getState());
        assertEquals(Player.STARTED, confirm.getState());

        GameCanvas.instance.hideNotify();
        assertTrue("hiding stops it", confirm.getState() != Player.STARTED);
        GameCanvas.instance.showNotify();
        assertTrue("nothing was playing to resume", confirm.getState() != Player.STARTED);

        // Sound is switched off directly, not through a menu, so the last check covers only
        // playMusic's own guard.
        GameCanvas.soundOn = false;
        GameCanvas.playMusic(6);
        assertSame("with sound off nothing starts", confirm, GameCanvas.players[1]);
    }
}

/*
 * Checks that effect 11 plays its slice of the shared effects track, and that painting one frame
 * after the slice has ended stops the track so its position no longer moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class EffectsTest {

    @Test
    public void anEffectPlaysItsPartOfTheSampledTrackAndPaintStopsItAtItsEnd() throws Exception {
        GameDriver.toMenu(GameDriver.RIGHT_SOFT);
        Player effects = GameCanvas.players[0];
        assertNotNull("the effects' track was built from sound.bin", effects);
        long before = System.currentTimeMillis();
        GameCanvas.playMusic(11);
        long time = effects.getMediaTime();
        // Elapsed milliseconds plus a 20 ms margin, in microseconds like getMediaTime: 5 ms
        // elapsed allows 2274000 to 2299000.
        long since = (System.currentTimeMillis() - before + 20) * 1000;
        assertTrue("from its start " + time, time >= 2274000 && time <= 2274000 + since);
        Thread.sleep(250);
        GameDriver.frames(1);
        time = effects.getMediaTime();
        assertTrue("paint stopped it past its end " + time, time > 2391000);
        Thread.sleep(100);
        assertEquals("and it stays stopped", time, effects.getMediaTime());
    }
}

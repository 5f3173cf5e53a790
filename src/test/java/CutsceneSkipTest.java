/*
 * Once the exit's scene has loaded, the right soft key clears its steps and goes straight to the
 * fade, state 16.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CutsceneSkipTest {

    @Test
    public void theRightSoftKeySkipsToTheEnd() throws Exception {
        GameDriver.newGame();
        CutsceneTest.toTheExit();
        for (int i = 0; i < 20 && !WorldMap.pendingLoad; i++) {
            GameDriver.frames(1);
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("skipped, the fade follows at once", 16, GameCanvas.state);
        assertEquals(null, WorldMap.stepDurations);
    }
}

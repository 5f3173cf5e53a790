/*
 * Starts the game and follows it from the logo (state 0) through loading (state 5) and the intro
 * (state 22) to the sound question (state 21). There the left soft key reaches the menu (state 8),
 * with soundOn false and the title art loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoLoadingIntroAndSoundQuestionLeadToTheMenu() throws Exception {
        GameDriver.start();
        assertEquals(0, GameCanvas.state);
        // After 45 frames the logo still shows, and it must end within 10 more, which matches its
        // 50-frame stay.
        GameDriver.frames(45);
        assertEquals("the logo stays 50 frames", 0, GameCanvas.state);
        assertTrue(GameDriver.until(5, 10));
        GameDriver.frames(6);
        assertEquals("the loading bar ran its five steps", 22, GameCanvas.state);
        assertEquals(46, WorldMap.frames.length);
        assertNotNull(GameCanvas.hudSprite);
        assertTrue(WorldMap.hints[1].indexOf("VERSION 1.0.0|") > 0);
        assertTrue("the intro text scrolls away by itself", GameDriver.until(21, 400));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(8, GameCanvas.state);
        assertFalse(GameCanvas.soundOn);
        assertNotNull("the menu shows its title art", GameCanvas.images[21]);
    }
}

/*
 * Plays the first exit scene through the real frame loop. The hero walks to the exit, the scene's
 * actors move, and a speech line and then a dialog appear, with the dialog holding the steps until
 * it is answered. The spinner, the fade (16), the scrolling message screen (18) and level 1's own
 * scene follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneTest {

    /**
     * Stops at 20, 50 for 20 frames before the hero is placed at 25, 79, then waits up to 40
     * frames for state 9; CutsceneSkipTest uses it too.
     */
    static void toTheExit() {
        GameDriver.placeHero(20, 50, 6);
        GameDriver.frames(20);
        GameDriver.placeHero(25, 79, 6);
        GameDriver.until(9, 40);
    }

    @Test
    public void theExitsSceneThenItsFadeMessageAndTheNextLevelsScene() throws Exception {
        GameDriver.newGame();
        toTheExit();
        assertEquals(9, GameCanvas.state);
        assertTrue("the hero walks to the exit first", WorldMap.pendingActor != null);
        for (int i = 0; i < 20 && !WorldMap.pendingLoad; i++) {
            GameDriver.frames(1);
        }
        Sprite spirit = WorldMap.sceneActors[1];
        int x = spirit.posX;
        GameDriver.frames(3);
        assertTrue("the scene's actors move", spirit.posX < x);
        assertTrue("its speech line shows", GameCanvas.showDialog);
        assertEquals(WorldMap.messages[6], GameCanvas.speechText);
        for (int i = 0; i < 30 && GameCanvas.dialogMode != 0; i++) {
            GameDriver.frames(1);
        }
        assertEquals("then its dialog", WorldMap.messages[7], GameCanvas.dialogText);
        assertEquals(2, GameCanvas.dialogAnswer);
        int step = WorldMap.sequenceIndex;
        GameDriver.frames(10);
        assertEquals("which holds the scene until it is read", step, WorldMap.sequenceIndex);
        // Two fire presses answer the dialog and close it.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 30 && !GameCanvas.showSpinner; i++) {
            GameDriver.frames(1);
        }
        assertTrue("and the spinner", GameCanvas.showSpinner);
        assertTrue("then the fade", GameDriver.until(16, 30));
        assertTrue("and the message screen", GameDriver.until(18, 30));
        GameDriver.frames(1);
        assertTrue(WorldMap.overlayShown);
        assertEquals("with its portrait", 1, GameCanvas.hudSprite.heading);
        GameDriver.frames(100);
        assertEquals("scrolling", 18, GameCanvas.state);
        assertTrue("then the next scene's level loads", GameDriver.until(1, 200));
        assertTrue(GameDriver.until(9, 20));
        assertEquals(1, WorldMap.currentLevel);
        assertEquals("and its scene plays there", 2, WorldMap.sceneActors[1].kind);
        assertTrue(GameDriver.until(2, 100) || GameCanvas.dialogMode == 0);
    }
}

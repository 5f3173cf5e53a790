/*
 * Loads scene 0 straight into the world and checks the header fields, scene actors and step tables
 * it reads. It then runs one step, fast-forwards to the end, and drives advanceFlow by hand
 * through the fade, the message screen, the next scene and the nextLevel cases -2 and a level
 * number.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneReaderTest {

    @Test
    public void loadLevelReadsTheSceneAndAdvanceFlowFollowsItsHeader() throws Exception {
        GameDriver.newGame();
        WorldMap world = GameCanvas.gameData;
        world.loadLevel(0);
        assertEquals("next cutscene", 1, WorldMap.nextScene);
        assertEquals(-1, WorldMap.nextLevel);
        assertEquals("message screen", 5, WorldMap.messageIndex);
        assertTrue(WorldMap.overlayShown && WorldMap.fadeOut);
        assertEquals(1, WorldMap.messagePortrait);
        assertEquals(2, WorldMap.actorsInScene);
        assertTrue("actor 0 is the hero's scene object", WorldMap.sceneActors[0] == Sprite.player);
        Sprite spirit = WorldMap.sceneActors[1];
        assertEquals(2, spirit.kind);
        assertEquals(396 << 8, spirit.posX);
        assertArrayEquals(new int[] { 20, 10, 15 }, WorldMap.stepDurations);
        assertEquals(6, WorldMap.pendingAction[0]);
        assertEquals(7, WorldMap.pendingText[1]);
        assertEquals("the spinner step", -2, WorldMap.animIds[2]);
        assertEquals(1, WorldMap.triggerIds[0][0]);
        assertEquals(2, WorldMap.stepHeadings[0][0]);
        assertEquals(3, WorldMap.triggerDelays[0][0]);

        // Clearing the pending actor lets advanceSequence run the steps; false means the step
        // still has ticks left.
        WorldMap.pendingActor = null;
        assertTrue("a step runs its ticks", !world.advanceSequence());
        assertEquals(1, WorldMap.frameCounter);
        assertEquals("the trigger turned the actor", 3, spirit.facing);
        world.fastForwardSequence();
        assertNull("fast-forward ends the scene", WorldMap.stepDurations);
        // The expected end is 640 × 20 left of the start: 101376 - 12800 = 88576.
        assertEquals("with its actors moved to their end", (396 << 8) - 640 * 20, spirit.posX);

        GameCanvas canvas = GameCanvas.instance;
        canvas.advanceFlow();
        assertEquals("the fade first", 16, GameCanvas.state);
        canvas.advanceFlow();
        assertEquals("then the message screen", 18, GameCanvas.state);
        assertEquals(5, GameCanvas.selection);
        canvas.advanceFlow();
        assertEquals("then the next cutscene, in another level", 1, GameCanvas.state);
        assertEquals(1, WorldMap.currentLevel);
        assertTrue(WorldMap.levelChanged);

        // With no next scene, nextLevel picks the flow: -2 leads to the credits in state 7, and a
        // level number loads that level in state 1.
        WorldMap.nextScene = -1;
        WorldMap.nextLevel = -2;
        canvas.advanceFlow();
        assertEquals("-2: the credits", 7, GameCanvas.state);
        WorldMap.nextLevel = 2;
        canvas.advanceFlow();
        assertEquals("a level number: that level", 2, WorldMap.currentLevel);
        assertEquals(1, GameCanvas.state);
    }
}

/*
 * Starts a new game and follows it from the story screen (state 12) through loading level 0 (state
 * 1) into play (state 2), then checks what the level loaded and that the hero, at 12 energy, is
 * drawn inside the view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void theStoryThenLevelZeroLoadsAndPlayStartsWithTheHeroInView() throws Exception {
        GameDriver.toMenu(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the story text", 12, GameCanvas.state);
        assertTrue(GameDriver.until(1, 600));
        assertEquals(0, WorldMap.currentLevel);
        assertTrue("the loading screen runs its steps", GameDriver.until(2, 10));
        assertEquals(42, WorldMap.mapWidth);
        assertEquals(8, WorldMap.messages.length);
        assertNotNull("the level's images are loaded", GameCanvas.images[WorldMap.frames[15].imageId]);
        GameDriver.frames(2);
        Sprite hero = Sprite.player;
        assertEquals(0, hero.kind);
        assertEquals(12, hero.energy);
        // Positions carry 8 fraction bits, so shifting by 8 gives pixels; taking away the camera
        // gives the screen point, which must fall within 240 by 264.
        int x = (hero.posX >> 8) - WorldMap.cameraX;
        int y = (hero.posY >> 8) - WorldMap.cameraY;
        assertTrue(x + "," + y, x > 0 && x < 240 && y > 0 && y < 264);
    }
}

/*
 * Holds keys to walk the hero. '6' must move it down-right with the camera following, and letting
 * go must stop it. A wall must stop the hero, and the map's edge must stop the camera. With
 * keyLayout 1, '6' must move it up-right instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {

    @Test
    public void holdingADirectionWalksWallsStopAndTheViewFollows() throws Exception {
        GameDriver.newGame();
        Sprite hero = GameDriver.placeHero(10, 40, 6);
        int x = hero.posX;
        int y = hero.posY;
        int cameraX = WorldMap.cameraX;
        GameDriver.hold('6', 30);
        // Positions carry 8 fraction bits, so 40 << 8 is 40 pixels.
        assertTrue("6 walks down-right", hero.posX > x + (40 << 8) && hero.posY > y + (20 << 8));
        assertTrue("the view follows", WorldMap.cameraX > cameraX);
        x = hero.posX;
        GameDriver.frames(5);
        assertEquals("letting go stops it", x, hero.posX);

        // From 8,42, '8' walks toward the left wall: the first 40 frames reach it, and the next 10
        // must not move the hero.
        GameDriver.placeHero(8, 42, 3);
        GameDriver.hold('8', 40);
        x = hero.posX;
        GameDriver.hold('8', 10);
        assertEquals("the left wall stops it", x, hero.posX);
        assertTrue((x >> 8) > 24 && (x >> 8) < 40);
        assertEquals("the view stops at the map's edge", 0, WorldMap.cameraX);

        GameCanvas.keyLayout = 1;
        x = hero.posX;
        y = hero.posY;
        GameDriver.hold('6', 10);
        assertTrue("in layout 2, 6 walks up-right", hero.posX > x && hero.posY < y);
    }
}

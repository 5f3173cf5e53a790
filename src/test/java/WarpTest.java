/*
 * Plays level 1, puts the hero on the warp at 30,79, and checks that level 2 loads with the hero
 * at tile 56,92 and at full energy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WarpTest {

    @Test
    public void theWarpLoadsTheNextLevelWithTheHeroWhereItSays() throws Exception {
        GameDriver.playLevel(1);
        GameDriver.placeHero(30, 79, 6);
        assertTrue(GameDriver.until(1, 60));
        assertEquals(2, WorldMap.currentLevel);
        assertTrue(GameDriver.until(2, 20));
        GameDriver.frames(1);
        assertEquals(56, Sprite.player.tileCol);
        assertEquals(92, Sprite.player.tileRow);
        assertEquals(Sprite.maxEnergy, Sprite.player.energy);
    }
}

/*
 * Drops the hero into the pit twice. With energy to spare it loses one point and goes back to
 * where it jumped from. With one energy left the game-over screen (state 4) follows: No leads to
 * the main menu, and Yes reloads the save with energy back at 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PitTest {

    /**
     * Puts the hero at 33,43, presses '1' to jump and waits up to 40 frames for the landing state,
     * 16.
     */
    static void jumpIntoThePit() {
        GameDriver.placeHero(33, 43, 6);
        GameDriver.press('1');
        GameDriver.until(16, 40);
    }

    @Test
    public void thePitCostsEnergyAndAtNoneTheGameIsOverWithItsTwoChoices() throws Exception {
        GameDriver.newGame();
        jumpIntoThePit();
        assertEquals("the hero lands in the pit", 16, GameCanvas.state);
        assertTrue(GameDriver.until(2, 20));
        Sprite hero = Sprite.player;
        assertEquals("it costs energy", 11, hero.energy);
        assertEquals("and puts the hero back where it jumped from", 3 * 33 + 2, hero.tileCol);
        assertEquals(3 * 43 + 2, hero.tileRow);

        hero.energy = 1;
        jumpIntoThePit();
        assertTrue("at no energy the game is over", GameDriver.until(4, 20));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("No: the main menu", 8, GameCanvas.state);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until(2, 20);
        GameDriver.frames(1);
        // The save point at 6,48 must be used before the second fall, so that Yes has a save to
        // reload.
        GameDriver.placeHero(6, 48, 3);
        GameDriver.frames(40);
        Sprite.player.energy = 1;
        jumpIntoThePit();
        assertTrue(GameDriver.until(4, 20));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("Yes: the level again from the save", GameDriver.until(2, 20));
        GameDriver.frames(1);
        assertEquals(3 * 6 + 2, WorldMap.normalizeCell(Sprite.player.tileCol, Sprite.player.tileRow) >> 16);
        assertEquals(12, Sprite.player.energy);
    }
}

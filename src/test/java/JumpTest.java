/*
 * Checks jumping on level 0. Walking up-right is stopped by a ledge that a jump with '1' reaches,
 * walking off the ledge drops the hero (state 4) to the floor, and a jump crosses a trench that
 * stops walking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JumpTest {

    @Test
    public void oneJumpsOntoTheLedgeAndAcrossTheTrenchAndWalkingOffDrops() throws Exception {
        GameDriver.newGame();
        Sprite hero = GameDriver.placeHero(20, 26, 12);
        GameDriver.hold('2', 5);
        // Fine row 3 * 24 + 2 = 74 is diamond row 24; starting on row 26, the hero's row must stay
        // above 74.
        assertTrue("walking up is stopped by the ledge", hero.tileRow > 3 * 24 + 2);
        GameDriver.placeHero(20, 26, 12);
        GameDriver.press('1');
        assertEquals(13, hero.state);
        GameDriver.frames(30);
        assertEquals(0, hero.state);
        assertTrue("the hero stands on the ledge " + hero.tileRow, hero.tileRow < 3 * 24 + 2);
        assertEquals(hero.targetY, hero.posY);

        GameDriver.placeHero(20, 22, 6);
        boolean dropped = false;
        for (int i = 0; i < 30; i++) {
            GameDriver.hold('6', 1);
            dropped |= hero.state == 4;
        }
        assertTrue("walking off the ledge drops the hero", dropped);
        assertTrue("to the floor below", hero.tileRow > 3 * 24 + 2);
        assertEquals(hero.targetY, hero.posY);

        GameDriver.placeHero(33, 45, 6);
        GameDriver.hold('6', 10);
        assertEquals("the trench stops walking", 3 * 45 + 2, WorldMap.normalizeCell(hero.tileCol, hero.tileRow) & 0xffff);
        GameDriver.press('1');
        GameDriver.frames(30);
        int cell = WorldMap.normalizeCell(hero.tileCol, hero.tileRow);
        // Blocked, the hero stays on (101, 137), whose sum is 238; the next cell down-right sums
        // to 244, so a larger sum means the jump landed past it.
        assertTrue("the jump crosses it", (cell >> 16) + (cell & 0xffff) > 3 * 80 + 4);
        assertEquals(2, GameCanvas.state);
    }
}

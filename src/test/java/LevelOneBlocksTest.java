/*
 * On level 1, carries blocks onto a target plate and checks that the plate counts the first block
 * and a chest appears. It also checks that the second block stacks on the first and that a jump
 * climbs a block. Finally a jump lands the hero on a moving platform, linking hero and platform
 * both ways.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelOneBlocksTest {

    // lifts the block ahead, carries it down-right until the hero stands on cell (a, b), puts it down ahead
    static void carry(Sprite hero, int a, int b) {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(30);
        assertEquals("the block is lifted", 8, hero.state);
        // Taps '6' one frame at a time, at most 80 times, until the snapped hero cell equals the
        // packed target: for (33, 19) that is (101 << 16) + 59.
        for (int i = 0; i < 80 && WorldMap.normalizeCell(hero.tileCol, hero.tileRow) != ((3 * a + 2) << 16) + 3 * b + 2; i++) {
            GameCanvas.instance.keyPressed('6');
            GameDriver.frames(1);
            GameCanvas.instance.keyReleased('6');
        }
        GameDriver.frames(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(30);
    }

    @Test
    public void blocksCountOnTheTargetPlateStackAndAreClimbedAndThePlatformIsRidden() throws Exception {
        GameDriver.playLevel(1);
        Sprite hero = GameDriver.placeHero(29, 15, 6);
        GameDriver.frames(40);
        Sprite block = GameDriver.object(11);
        assertNull("the chest is hidden", GameDriver.object(24));
        carry(hero, 33, 19);
        assertTrue("on the target plate the block counts", GameDriver.object(12).activated);
        GameDriver.frames(2);
        assertNotNull("and brings out the chest", GameDriver.object(24));

        GameDriver.placeHero(25, 11, 6);
        GameDriver.frames(10);
        Sprite second = GameDriver.object(25);
        carry(hero, 33, 19);
        assertEquals("the second block stands on the first", 1, second.subState);
        assertTrue(block.linked == second);

        GameDriver.placeHero(19, 11, 6);
        GameDriver.frames(10);
        GameDriver.press('1');
        GameDriver.frames(30);
        assertEquals("a jump climbs onto a block", 23, hero.state);
        assertTrue(hero.linked == GameDriver.object(26));
        // The climb linked the hero to the block; the link is cleared before the hero is placed
        // elsewhere.
        hero.linked = null;

        GameDriver.placeHero(38, 28, 6);
        GameDriver.frames(40);
        Sprite platform = GameDriver.object(13);
        // Waits up to 300 frames for the platform to rest, with heading's bits above bit 0 clear,
        // at fine column 122, diamond column 40, beside the cell the hero is put on next.
        for (int i = 0; i < 300 && ((platform.heading & 0xfe) != 0 || platform.tileCol != 3 * 40 + 2); i++) {
            GameDriver.frames(1);
        }
        GameDriver.placeHero(39, 29, 6);
        GameDriver.press('1');
        for (int i = 0; i < 30 && hero.state != 16; i++) {
            GameDriver.frames(1);
        }
        assertEquals("a jump onto the platform rides it", 16, hero.state);
        assertTrue(hero.linked == platform && platform.linked == hero);
    }
}

/*
 * Drives the three level-2 ghosts directly through handleQueue with made-up hit sources. It checks
 * which source kinds stun or strike each ghost, how the turn passes on through
 * Sprite.releaseCounter, and that the exit object appears once all three are released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossRulesTest {

    /**
     * Gives the ghost a bare Sprite of the given kind as its source and returns handleQueue's
     * answer, which is true when the hit struck.
     */
    static boolean hit(Sprite ghost, int kind) {
        Sprite source = new Sprite();
        source.kind = kind;
        ghost.sourceActor = source;
        return ghost.handleQueue();
    }

    @Test
    public void stunsTurnsPlacesAndTheSwitchsWatch() throws Exception {
        GameDriver.playLevel(2);
        Sprite ghost[] = { Sprite.ghosts[0], Sprite.ghosts[1], Sprite.ghosts[2] };
        // Waits up to 30 frames for ghost 0 to reach state 1, its turn.
        BossTest.frames(30, ghost[0], 1);

        // each ghost is stunned only by what its code names, and struck only while stunned
        assertFalse(hit(ghost[0], 0));
        assertFalse(hit(ghost[0], 41));
        assertEquals(1, ghost[0].state);
        assertFalse(hit(ghost[0], 29));
        assertEquals("the rock stuns ghost 0", 4, ghost[0].state);
        assertTrue("the hero strikes a stunned ghost", hit(ghost[0], 0));
        assertEquals(3, ghost[0].state);
        assertFalse("a waiting ghost ignores hits", hit(ghost[1], 41));
        assertEquals(0, ghost[1].state);
        ghost[1].setState(1);
        hit(ghost[1], 29);
        assertEquals(1, ghost[1].state);
        hit(ghost[1], 41);
        assertEquals("the fireball stuns ghost 1", 4, ghost[1].state);
        ghost[2].setState(1);
        hit(ghost[2], 41);
        assertFalse(ghost[2].hasFlag(10));
        hit(ghost[2], 45);
        assertTrue("its own shot marks ghost 2", ghost[2].hasFlag(10));

        // the turn passes on: the next ghost is placed at the front, the others behind
        ghost[0].energy = 3;
        ghost[0].setState(3);
        ghost[1].setState(0);
        ghost[2].setFlag(10, false);
        ghost[2].setState(0);
        BossTest.frames(20, ghost[1], 9);
        assertEquals("ghost 0's turn ended", 1, Sprite.releaseCounter);
        assertEquals(9, ghost[0].state);
        assertTrue("ghost 1 comes to the front", ghost[1].posY == 4096 || ghost[1].posY == 4352);
        assertTrue(ghost[1].posX == 90624 || ghost[1].posX == 30720);
        // Ghost 0's target lies more than 200 << 8 below it, which sends it behind.
        assertTrue(ghost[0].targetY > ghost[0].posY + (200 << 8));
        BossTest.frames(20, ghost[1], 7);
        assertEquals("and takes its turn", 7, ghost[1].state);
        assertEquals(0, ghost[0].state);

        // after ghost 2 the round starts again with the shaking and the falling rocks
        Sprite.releaseCounter = 3;
        for (int i = 0; i < 3; i++) {
            ghost[i].setState(8);
        }
        BossTest.frames(30, ghost[0], 6);
        assertEquals(0, Sprite.releaseCounter);
        assertEquals(6, ghost[0].state);
        GameDriver.frames(3);
        // BossTest counts any focusOffsetX other than 32 as shaking; here the offset is 5 off it
        // either way.
        assertTrue("the screen shakes", WorldMap.focusOffsetX == 27 || WorldMap.focusOffsetX == 37);

        // the switch watches the three: standing ones hold the exit back, used-up ones count
        Sprite.ghosts[1] = null;
        ghost[1].release(true);
        GameDriver.frames(2);
        assertNull("two still stand", GameDriver.object(8));
        for (int i = 0; i < 3; i += 2) {
            Sprite.ghosts[i] = null;
            ghost[i].release(true);
        }
        GameDriver.frames(2);
        assertNotNull("all three gone: the exit", GameDriver.object(8));
    }
}

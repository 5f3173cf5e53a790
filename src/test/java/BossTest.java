/*
 * Plays the level-2 boss fight through the real frame loop. The hero takes a tool from each of
 * three chests, then on each ghost's turn the ghost is stunned by the tool its code expects, or
 * for ghost 2 by its own shot sent back, and struck once, until all three are gone and the exit
 * appears. Each helper repeats placement and key presses in a bounded loop and keeps the hero's
 * energy at 12 so the fight cannot end early.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    /**
     * normalizeCell packs one coordinate in the high 16 bits and the other in the low; each is
     * mapped back with (v - 2) / 3, e.g. 11 gives 3, the form passed to placeHero.
     */
    static int cellA(Sprite s) {
        return ((WorldMap.normalizeCell(s.tileCol, s.tileRow) >> 16) - 2) / 3;
    }

    static int cellB(Sprite s) {
        return ((WorldMap.normalizeCell(s.tileCol, s.tileRow) & 0xffff) - 2) / 3;
    }

    /**
     * Steps one frame at a time until the ghost reaches the state or n frames pass, and reports
     * whether it got there.
     */
    static boolean frames(int n, Sprite ghost, int state) {
        for (int i = 0; i < n && ghost.state != state; i++) {
            GameDriver.frames(1);
            Sprite.player.energy = 12;
        }
        return ghost.state == state;
    }

    // the tool of the given mode, used from the given cells up-left of the ghost, until it is stunned
    static void stun(Sprite ghost, int mode, int back) {
        Sprite.mode = (byte) mode;
        // Each try places the hero back cells up-left of the ghost again and uses the tool with
        // key 3; 20 tries bound the loop.
        for (int i = 0; i < 20 && ghost.state != 4; i++) {
            GameDriver.placeHero(cellA(ghost) - back, cellB(ghost) - back, 6);
            GameDriver.press('3');
            frames(12, ghost, 4);
        }
    }

    // ghost 2 is stunned by its own shot, turned back by tool 2's actor
    static void stunWithItsOwnShot(Sprite ghost) {
        Sprite.mode = 2;
        for (int i = 0; i < 400 && ghost.state != 4; i++) {
            GameDriver.frames(1);
            Sprite.player.energy = 12;
            Sprite shot = Sprite.player.findByKind(45);
            // The hero sends the shot back only when it has flag 0, the hero is idle in state 0,
            // no kind-21 actor is out and the ghost has no mark yet.
            if (shot != null && shot.hasFlag(0) && Sprite.player.state == 0 && Sprite.player.findByKind(21) == null && !ghost.hasFlag(10)) {
                // Facing bits 4 and 2 pick the side three cells from the shot, and 15 - facing
                // turns the hero; e.g. facing 6 gives +3, +3 and facing 9.
                int da = (shot.facing & 4) != 0 ? 3 : -3;
                int db = (shot.facing & 2) != 0 ? 3 : -3;
                GameDriver.placeHero(cellA(shot) + da, cellB(shot) + db, 15 - shot.facing);
                GameDriver.press('3');
            }
        }
    }

    static void strike(Sprite ghost) {
        int energy = ghost.energy;
        for (int i = 0; i < 10 && ghost.energy == energy; i++) {
            GameDriver.placeHero(cellA(ghost) - 1, cellB(ghost) - 1, 6);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(6);
        }
    }

    @Test
    public void theGhostsAttackInTurnAreStunnedByWhatTheirCodeExpectsStruckAndLeave() throws Exception {
        GameDriver.playLevel(2);
        Sprite ghost[] = { Sprite.ghosts[0], Sprite.ghosts[1], Sprite.ghosts[2] };
        int tools[] = { 3, 4, 2 };
        for (int i = 0; i < 3; i++) {
            GameDriver.placeHero(7 + 4 * i, 31 + 2 * i, 6);
            GameDriver.press(GameDriver.FIRE);
            assertEquals("chest " + i + " gives its tool", tools[i], Sprite.mode);
            GameDriver.closeMessage();
        }
        assertTrue("ghost 0 enters first", frames(30, ghost[0], 1));
        assertEquals(0, ghost[1].state);
        boolean grabs = false;
        for (int i = 0; i < 30 && !grabs; i++) {
            GameDriver.frames(1);
            Sprite shot = Sprite.player.findByKind(25);
            // Masking the low bit accepts headings 14 and 15.
            grabs = shot != null && (shot.heading & 0xfe) == 14;
        }
        assertTrue("and sends its grabbing shots", grabs);
        int modes[] = { 3, 4 };
        boolean shook = false;
        for (int round = 0; round < 4; round++) {
            for (int g = 0; g < 3; g++) {
                // Ghosts whose slot the game has emptied are skipped in later rounds.
                if (ghost[g] == null || Sprite.ghosts[g] == null) {
                    continue;
                }
                assertTrue("ghost " + g + "'s turn", frames(400, ghost[g], 1));
                if (g < 2) {
                    stun(ghost[g], modes[g], g == 0 ? 2 : 3);
                } else {
                    stunWithItsOwnShot(ghost[g]);
                }
                assertEquals("ghost " + g + " is stunned", 4, ghost[g].state);
                int energy = ghost[g].energy;
                strike(ghost[g]);
                assertEquals("and loses energy when struck", energy - 1, ghost[g].energy);
                for (int i = 0; i < 60 && !shook; i++) {
                    GameDriver.frames(1);
                    Sprite.player.energy = 12;
                    shook = ghost[g].state == 6 || WorldMap.focusOffsetX != 32;
                }
            }
        }
        assertTrue("the ghosts shake the screen between rounds", shook);
        for (int i = 0; i < 60 && GameDriver.object(8) == null; i++) {
            GameDriver.frames(1);
        }
        assertNull(Sprite.ghosts[0]);
        assertNull(Sprite.ghosts[1]);
        assertNull(Sprite.ghosts[2]);
        assertNotNull("with all three gone the way to the ending opens", GameDriver.object(8));
    }
}

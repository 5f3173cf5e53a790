/*
 * Fights the first enemy of a new game, hitting it whenever the hero is idle. It checks the enemy
 * loses at most one energy per round, vanishes in a poof, and is not brought back when the hero
 * leaves and returns. It then stands the hero near a flying enemy and waits for that enemy's hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

    // puts the hero one cell up-left of the actor, facing it
    static Sprite besides(Sprite actor) {
        // normalizeCell packs the actor's centre fine cell as column << 16 plus row, and (c - 2) /
        // 3 turns a centre back into a diamond cell. A centre (32, 47) becomes (10, 15), so the
        // hero goes to (9, 14), facing 6, down-right, toward the actor.
        int cell = WorldMap.normalizeCell(actor.tileCol, actor.tileRow);
        return GameDriver.placeHero(((cell >> 16) - 2) / 3 - 1, ((cell & 0xffff) - 2) / 3 - 1, 6);
    }

    @Test
    public void hitsCostEnergyTheBeatenEnemyPoofsAndStaysGoneAndEnemiesHurt() throws Exception {
        GameDriver.newGame();
        GameDriver.placeHero(28, 44, 6);
        GameDriver.frames(40);
        Sprite enemy = GameDriver.object(3);
        assertEquals(3, enemy.kind);
        assertEquals(3, enemy.energy);
        int lowest = enemy.energy;
        boolean poof = false;
        for (int i = 0; i < 60 && GameDriver.object(3) != null; i++) {
            if (Sprite.player.state == 0) {
                besides(enemy);
                GameDriver.press(GameDriver.FIRE);
            }
            for (int f = 0; f < 8; f++) {
                GameDriver.frames(1);
                poof |= Sprite.player.findByKind(14) != null;
            }
            assertTrue("each hit costs one", enemy.energy >= lowest - 1);
            lowest = Math.min(lowest, enemy.energy);
        }
        assertNull("beaten, it is gone", GameDriver.object(3));
        assertTrue("in a poof", poof);
        GameDriver.placeHero(10, 80, 6);
        GameDriver.frames(40);
        GameDriver.placeHero(28, 44, 6);
        GameDriver.frames(40);
        assertNull("and stays gone", GameDriver.object(3));

        // the flying enemy behind the gate wakes and hurts the hero
        Sprite hero = GameDriver.placeHero(40, 68, 6);
        int energy = hero.energy;
        for (int i = 0; i < 300 && hero.energy == energy; i++) {
            GameDriver.frames(1);
        }
        assertEquals("an enemy's hit costs the hero energy", energy - 1, hero.energy);
        assertEquals(10, hero.sourceActor.kind);
        assertEquals("and the hero flinches", 1, hero.state);
    }
}

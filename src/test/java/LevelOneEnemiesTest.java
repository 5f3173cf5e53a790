/*
 * Visits level 1's enemies in turn, standing the hero at fixed diamond cells. For each it checks
 * the actor kind the enemy brings out or the motion it makes. It also checks that a shot lowers
 * the hero's energy, and that hits split one enemy and beat another.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelOneEnemiesTest {

    /**
     * Paints one frame at a time and returns true on the first frame where findByKind, searching
     * from the player, finds an actor of the kind; false after the given frames.
     */
    static boolean appears(int kind, int frames) {
        for (int i = 0; i < frames; i++) {
            GameDriver.frames(1);
            if (Sprite.player.findByKind(kind) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachEnemyDoesWhatItsCodeSaysHurtsTheHeroAndCanBeBeaten() throws Exception {
        GameDriver.playLevel(1);
        Sprite hero = GameDriver.placeHero(10, 38, 6);
        int energy = hero.energy;
        assertTrue("4 shoots", appears(38, 80));
        for (int i = 0; i < 600 && hero.energy == energy; i++) {
            GameDriver.frames(1);
        }
        assertTrue("its shots hurt the hero", hero.energy < energy);

        GameDriver.placeHero(40, 38, 6);
        assertTrue("5 spins its chain", appears(36, 80));

        GameDriver.placeHero(24, 62, 6);
        assertTrue("7 carries its load", appears(8, 80));

        Sprite walker = null;
        GameDriver.placeHero(36, 62, 6);
        GameDriver.frames(40);
        walker = GameDriver.object(10);
        int x = walker.posX;
        GameDriver.frames(30);
        assertTrue("17 follows its path", walker.posX != x);

        GameDriver.placeHero(10, 62, 6);
        GameDriver.frames(40);
        Sprite splitter = GameDriver.object(8);
        assertNotNull(splitter);
        boolean split = false;
        // Stops as soon as a kind 9 actor is seen; each round hits only when the hero is idle
        // (state 0).
        for (int i = 0; i < 40 && !split && GameDriver.object(8) != null; i++) {
            if (hero.state == 0) {
                FightTest.besides(splitter);
                GameDriver.press(GameDriver.FIRE);
            }
            for (int f = 0; f < 6 && !split; f++) {
                GameDriver.frames(1);
                split = hero.findByKind(9) != null;
            }
        }
        assertTrue("6 splits into 9s when the hero hits it", split);

        Sprite carrier = GameDriver.object(9);
        for (int i = 0; i < 80 && GameDriver.object(9) != null; i++) {
            if (hero.state == 0) {
                FightTest.besides(carrier);
                GameDriver.press(GameDriver.FIRE);
            }
            GameDriver.frames(6);
            // Energy is topped back to 12 every round, so the enemy's hits do not wear the hero
            // down over the 80 rounds.
            hero.energy = 12;
        }
        assertNull("7 is beaten", GameDriver.object(9));
    }
}

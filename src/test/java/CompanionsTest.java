/*
 * In level 1, key 0 hands control to the quick companion, and the test checks the view, HUD
 * portrait, walking, attack wave and jump before giving control back. Switch points on the map
 * then force control to the strong companion and back, checking its walk, its strike and its
 * second form through key 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompanionsTest {

    @Test
    public void zeroAndTheSwitchPointsHandControlToTheCompanionsWhoWalkAttackAndJump() throws Exception {
        GameDriver.playLevel(1);
        assertEquals(1, WorldMap.currentLevel);
        Sprite hero = Sprite.player;
        GameDriver.frames(30);
        Sprite quick = hero.findByKind(2);
        assertNotNull("the quick companion is in view", quick);

        GameDriver.press('0');
        assertTrue("0 hands control to it", Sprite.player == quick);
        assertTrue("the view follows it", WorldMap.focusActor == quick);
        GameDriver.frames(1);
        // The screen pixel at 10, 12 is compared with what HudTest.sheet returns for 74, 50.
        assertEquals("the HUD shows its portrait", HudTest.sheet(64 + 10, 50), GameDriver.pixel(10, 12));
        int heroX = hero.posX;
        int x = quick.posX;
        GameDriver.hold('6', 10);
        assertTrue("it walks", quick.posX > x);
        // Only the controlled actor answers the keys, so the hero's x stays put.
        assertEquals("the hero waits", heroX, hero.posX);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(6);
        assertNotNull("its attack sends its wave", hero.findByKind(32));
        GameDriver.frames(20);
        GameDriver.press('1');
        assertEquals("1 jumps", 13, quick.state);
        GameDriver.frames(30);
        assertEquals(0, quick.state);
        GameDriver.press('0');
        assertTrue("0 gives control back to the hero", Sprite.player == hero);

        // Standing on 18, 30, and later on 14, 30, is enough for a switch; two frames let it take
        // effect.
        GameDriver.placeHero(18, 30, 6);
        GameDriver.frames(2);
        Sprite strong = hero.findByKind(1);
        assertTrue("a switch point forces the switch", Sprite.player == strong);
        x = strong.posX;
        GameDriver.hold('6', 10);
        assertTrue("the strong one walks", strong.posX > x);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("and strikes", 2, strong.state);
        GameDriver.frames(10);
        GameDriver.press('3');
        assertEquals("3 changes to its unlocked second form", 2, strong.subState);
        GameDriver.frames(2);
        GameDriver.placeHero(14, 30, 6);
        GameDriver.frames(2);
        assertTrue("the switch point back to the hero", Sprite.player == hero);
    }
}

/*
 * Works through level 1's objects in order. It lifts and throws the throwable, jumps onto a
 * climbable, waits for a trap to stun, and hits a door until it breaks. It then checks that a gate
 * refuses to open until the key from a chest is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelOneObjectsTest {

    @Test
    public void throwableClimbableTrapDoorGateAndKeyDoWhatTheirCodeSays() throws Exception {
        GameDriver.playLevel(1);
        Sprite hero = Sprite.player;
        GameDriver.placeHero(23, 27, 6);
        GameDriver.frames(40);
        Sprite rock = GameDriver.object(17);
        int x = rock.posX;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(30);
        assertEquals("the throwable is lifted", 8, hero.state);
        assertEquals(0, rock.heading & 0xfe);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(30);
        // 20 << 8 is 20 pixels in the fixed-point position, so the throw must carry it more than
        // 20 pixels sideways.
        assertTrue("the throwable is lifted and thrown", Math.abs(rock.posX - x) > (20 << 8));
        assertEquals("and lands", 0, rock.heading & 0xfe);

        GameDriver.placeHero(44, 24, 6);
        GameDriver.frames(30);
        GameDriver.press('1');
        GameDriver.frames(3);
        assertEquals("a jump at the climbable climbs it", 24, hero.state);
        GameDriver.frames(20);

        GameDriver.placeHero(27, 37, 6);
        boolean stunned = false;
        for (int i = 0; i < 140 && !stunned; i++) {
            GameDriver.frames(1);
            stunned = hero.state == 19;
        }
        assertTrue("the trap's spark stuns", stunned);

        GameDriver.placeHero(19, 49, 6);
        GameDriver.frames(40);
        // Up to 10 rounds of 20 frames, hitting only when the hero is idle, until the door's actor
        // is gone.
        for (int i = 0; i < 10 && GameDriver.object(16) != null; i++) {
            if (hero.state == 0) {
                GameDriver.press(GameDriver.FIRE);
            }
            GameDriver.frames(20);
        }
        assertNull("the door breaks", GameDriver.object(16));

        // The cheat used by playLevel sets params[0] to 0x7f, which includes the key bit 0x40;
        // clearing it makes the gate start without the key.
        Sprite.params[0] &= ~0x40;
        GameDriver.placeHero(29, 54, 6);
        GameDriver.frames(40);
        Sprite gate = GameDriver.object(18);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        assertEquals("without the key the gate says so", WorldMap.hints[8], GameCanvas.dialogText);
        assertEquals(2, gate.state);
        GameDriver.closeMessage();
        GameDriver.placeHero(35, 47, 6);
        GameDriver.frames(40);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the chest holds the key", (Sprite.params[0] & 0x40) != 0);
        // The chest's reply is still open, so fire is pressed until dialogMode turns negative
        // before the hero is moved.
        GameDriver.closeMessage();
        GameDriver.placeHero(29, 54, 6);
        GameDriver.frames(40);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        assertEquals("the key opens it", WorldMap.hints[9], GameCanvas.dialogText);
        assertEquals(5, gate.state);
    }
}

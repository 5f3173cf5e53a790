/*
 * Holding fire for 40 frames fills Sprite.eatCount to 10, and the next fire press gives the
 * special-attack heading 46 and empties the meter; the press after that gives the plain heading
 * 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChargeTest {

    @Test
    public void holdingFireFillsTheEatMeterAndTheNextAttackIsSpecial() throws Exception {
        GameDriver.newGame();
        Sprite hero = GameDriver.placeHero(10, 40, 6);
        GameDriver.hold(GameDriver.FIRE, 10);
        assertTrue("a short hold only attacks", Sprite.eatCount < 10);
        GameDriver.hold(GameDriver.FIRE, 40);
        assertEquals("a long hold fills the meter", 10, Sprite.eatCount);
        GameDriver.frames(5);
        GameDriver.press(GameDriver.FIRE);
        // The low heading bit is masked off, so both headings of a pair match.
        assertEquals("the special attack", 46, hero.heading & 0xfe);
        assertEquals("empties the meter", 0, Sprite.eatCount);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("then attacks are plain again", 10, hero.heading & 0xfe);
    }
}

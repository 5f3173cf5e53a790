/*
 * Checks that the gate, object 7, stops the hero walking down-right from 24,54 until the plate,
 * object 5, is pressed. Once the gate is open the hero gets through, and the exit at 25,79 takes
 * the game to state 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleTest {

    /**
     * Undoes the 3 * cell + 2 tile layout on the row held in the low 16 bits of normalizeCell; for
     * example, tile row 164 gives (164 - 2) / 3 = 54.
     */
    static int row(Sprite hero) {
        return ((WorldMap.normalizeCell(hero.tileCol, hero.tileRow) & 0xffff) - 2) / 3;
    }

    @Test
    public void standingOnThePlateOpensTheGateAndTheExitBeyondTakesTheGameOn() throws Exception {
        GameDriver.newGame();
        Sprite hero = GameDriver.placeHero(24, 54, 6);
        GameDriver.frames(40);
        Sprite gate = GameDriver.object(7);
        GameDriver.hold('6', 30);
        assertTrue("the closed gate blocks the way", row(hero) < 56);
        assertEquals(false, GameDriver.object(5).activated);

        GameDriver.placeHero(20, 50, 6);
        GameDriver.frames(20);
        assertEquals("the plate is pressed", 0, GameDriver.object(5).heading & 0xfe);
        assertEquals("the switch opened the gate", -1, gate.state);
        assertTrue(GameCanvas.gameData.isVisited(7));

        GameDriver.placeHero(24, 54, 6);
        GameDriver.hold('6', 30);
        assertTrue("the way through is free", row(hero) > 57);

        GameDriver.placeHero(25, 79, 6);
        assertTrue("the exit beyond takes the game on to its cutscene", GameDriver.until(9, 40));
        assertTrue(GameCanvas.gameData.isVisited(11));
    }
}

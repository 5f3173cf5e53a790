/*
 * Sets the hero's tile and energy, several static Sprite fields and two visited marks, calls
 * saveGame, then clears those values and replaces saveBuffer with a fresh array before loadGame.
 * Every value must come back. Because the buffer is replaced, the values must be read from the
 * stored record rather than from memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveBufferTest {

    @Test
    public void saveGameWritesWhatLoadGameReadsBack() throws Exception {
        GameDriver.newGame();
        WorldMap world = GameCanvas.gameData;
        Sprite hero = GameDriver.placeHero(12, 34, 6);
        hero.energy = 5;
        Sprite.params[0] = 0x24;
        Sprite.mode = 5;
        Sprite.healingItems = 2;
        Sprite.maxEnergy = 14;
        Sprite.eatCount = 7;
        // The marks are made with -1 and with 2 as the second argument; after loading, mark 3 is
        // found on level 0 and mark 4 once currentLevel is 2.
        world.markVisited(3, -1);
        world.markVisited(4, 2);
        world.saveGame();
        assertFalse("a save exists", GameCanvas.unlockedExtras);

        Sprite.params[0] = 0;
        Sprite.mode = -1;
        Sprite.healingItems = 0;
        Sprite.maxEnergy = 12;
        Sprite.eatCount = 0;
        WorldMap.currentLevel = 1;
        WorldMap.saveBuffer = new byte[WorldMap.saveBuffer.length];
        world.loadGame();
        assertEquals(0, WorldMap.currentLevel);
        assertEquals(3 * 12 + 2, Sprite.pendingX[0]);
        assertEquals(3 * 34 + 2, Sprite.pendingY[0]);
        // The loaded position goes into slot 0 of pendingX and pendingY as tile numbers 3 * cell +
        // 2, and the loaded energy goes into pendingMode.
        assertEquals("the hero's energy", 5, Sprite.pendingMode);
        assertEquals(0x24, Sprite.params[0]);
        assertEquals(5, Sprite.mode);
        assertEquals(2, Sprite.healingItems);
        assertEquals(14, Sprite.maxEnergy);
        assertEquals(7, Sprite.eatCount);
        assertTrue("used-up objects of this level", world.isVisited(3));
        assertFalse(world.isVisited(5));
        WorldMap.currentLevel = 2;
        assertTrue("and of the others", world.isVisited(4));
        assertEquals("no companions were there", 0, Sprite.pendingX[1]);
    }
}

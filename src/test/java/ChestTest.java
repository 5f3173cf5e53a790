/*
 * Opens the first chest for a tool and a second one for food, checking the hold-up pose, the
 * message, the HUD tool and the chest state. Then key 3 uses the current tool, keys 7 and 9 cycle
 * the tools, and eating refills energy and removes the food.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChestTest {

    @Test
    public void chestsGiveItemsToolsCycleAndAreUsedAndFoodRefills() throws Exception {
        GameDriver.newGame();
        Sprite hero = GameDriver.placeHero(15, 29, 6);
        GameDriver.frames(20);
        Sprite chest = GameDriver.object(1);
        assertEquals(0, chest.state);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the hero holds the item up", 14, hero.state);
        assertEquals(30, Sprite.chestItem.kind);
        assertEquals(2, Sprite.chestItem.heading);
        assertEquals("its message shows", 0, GameCanvas.dialogMode);
        assertEquals(WorldMap.messages[0], GameCanvas.dialogText);
        // Sprite.mode equals the item's heading, as with the food's 5 below.
        assertEquals("the tool joins the HUD", 2, Sprite.mode);
        GameDriver.closeMessage();
        assertEquals("fire closes the message", -1, GameCanvas.dialogMode);
        // The chest's state turns to 1 only after these frames.
        GameDriver.frames(15);
        assertEquals("the chest is open", 1, chest.state);

        GameDriver.press('3');
        assertNotNull("3 uses the tool: its actor appears", hero.findByKind(21));
        assertEquals(42, hero.heading & 0xfe);
        GameDriver.frames(20);

        GameDriver.placeHero(39, 11, 6);
        GameDriver.frames(40);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, Sprite.chestItem.heading);
        GameDriver.closeMessage();
        assertEquals("the food is the current tool", 5, Sprite.mode);
        GameDriver.frames(5);
        GameDriver.press('7');
        assertEquals("7 cycles the tools", 2, Sprite.mode);
        GameDriver.press('9');
        assertEquals("9 cycles back", 5, Sprite.mode);
        // Energy is lowered to 4 so that the refill to 10 shows.
        hero.energy = 4;
        GameDriver.press('3');
        assertEquals("eating refills", 10, hero.energy);
        assertEquals("the food is used up", 2, Sprite.mode);
    }
}

/*
 * Walks the hero onto two trigger cells of level 0. One shows messages[1] as a speech line that
 * goes by itself within 45 frames. The other opens messages[2] in a dialog box that keeps the game
 * busy until fire pages through it and closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void triggersShowASpeechLineOrADialogBoxThatFirePagesAndCloses() throws Exception {
        GameDriver.newGame();
        GameDriver.placeHero(13, 43, 6);
        GameDriver.frames(2);
        assertTrue("the speech line shows", GameCanvas.showDialog);
        assertEquals(WorldMap.messages[1], GameCanvas.speechText);
        GameDriver.frames(45);
        assertEquals("and goes by itself", false, GameCanvas.showDialog);

        GameDriver.placeHero(23, 35, 6);
        GameDriver.frames(2);
        assertEquals("the dialog box shows", 0, GameCanvas.dialogMode);
        assertEquals(WorldMap.messages[2], GameCanvas.dialogText);
        assertEquals("with the hero as the speaker", 0, GameCanvas.dialogAnswer);
        assertEquals("whose portrait is shown", 1, GameCanvas.hudSprite.heading);
        assertTrue(GameCanvas.busy);
        GameDriver.press(GameDriver.FIRE);
        // textCursor past 60 shows the first fire advanced the text instead of closing the box;
        // two more fires close it.
        assertTrue("fire pages on", GameCanvas.textCursor > 60);
        assertEquals(0, GameCanvas.dialogMode);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("and closes it", -1, GameCanvas.dialogMode);
        assertEquals(false, GameCanvas.busy);
    }
}

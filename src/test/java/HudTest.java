/*
 * Compares screen pixels of the status bar with pixels of the sheet images[18], to check the
 * portrait, energy pips, eat meter and tool icon after their values are set directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HudTest {

    static int sheet(int x, int y) {
        int rgb[] = new int[1];
        Image sheet = GameCanvas.images[18];
        sheet.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void pipsPortraitEatMeterAndToolFollowTheirValues() throws Exception {
        GameDriver.newGame();
        GameDriver.frames(1);
        // Reference colours from the sheet: a full pip and the empty bar.
        int pip = sheet(160, 40);
        int bar = sheet(100, 20);
        assertEquals("the hero's portrait", sheet(10, 10), GameDriver.pixel(10, 10));
        assertEquals("12 energy: four pips in the first row", pip, GameDriver.pixel(105, 16));
        assertEquals("and two in the second", pip, GameDriver.pixel(85, 26));
        assertEquals(bar, GameDriver.pixel(95, 26));

        // Each pip is two energy, so 12 showed six pips and 9 shows four and a half; needsRedraw
        // makes the next frame draw the bar again.
        Sprite.player.energy = 9;
        Sprite.eatCount = 5;
        Sprite.mode = 2;
        GameCanvas.needsRedraw = true;
        GameDriver.frames(1);
        assertEquals("9 energy: a half pip starts the second row", pip, GameDriver.pixel(75, 26));
        assertEquals(bar, GameDriver.pixel(85, 26));
        assertEquals("the eat meter", 0x00ff00, GameDriver.pixel(140, 20));
        assertEquals(bar, GameDriver.pixel(160, 20));
        // Tool icons sit 16 pixels apart in row 120 of the sheet, so mode 2 is sampled at x 40 and
        // mode 5 at x 88.
        assertEquals("the current tool's icon", sheet(2 * 16 + 8, 120), GameDriver.pixel(196, 20));
        Sprite.mode = 5;
        GameCanvas.needsRedraw = true;
        GameDriver.frames(1);
        assertEquals(sheet(5 * 16 + 8, 120), GameDriver.pixel(196, 20));
        assertTrue(sheet(5 * 16 + 8, 120) != sheet(2 * 16 + 8, 120));
    }
}

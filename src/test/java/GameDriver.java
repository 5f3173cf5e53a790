import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator, headless, in this JVM, and plays it frame by frame.
public class GameDriver {

    /**
     * Negative key codes for the soft keys and fire, passed straight to keyPressed.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;

    static Image image;
    static Graphics g;

    static void start() throws Exception {
        // the canvas's own loop stays idle: the test paints each frame itself
        GameCanvas.paused = true;
        // With the system class loader, the MIDlet's GameCanvas is the same class the tests read;
        // the in-memory store starts every run with no saved game.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "src/main/midlet/MANIFEST.MF", "GloftMMAG" });
        // Waits at most 4 seconds; if the canvas never appears, later calls fail on a null
        // instance.
        for (int i = 0; i < 200 && GameCanvas.instance == null; i++) {
            Thread.sleep(20);
        }
        // Off-screen image that every frame is painted into and that pixel() reads.
        image = Image.createImage(240, 304);
        g = image.getGraphics();
        // the display paints once when it shows the canvas
        Thread.sleep(300);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.instance.paint(g);
        }
    }

    static void press(int key) {
        // A press costs two frames: one with the key down, one after the release.
        GameCanvas.instance.keyPressed(key);
        frames(1);
        GameCanvas.instance.keyReleased(key);
        frames(1);
    }

    // plays frames until the state is reached; false when it is not within the given frames
    static boolean until(int state, int max) {
        // Checked before each frame, so a state already reached costs no frame.
        for (int i = 0; i < max && GameCanvas.state != state; i++) {
            frames(1);
        }
        return GameCanvas.state == state;
    }

    // holds a key for the given frames, then lets it go
    static void hold(int key, int n) {
        GameCanvas.instance.keyPressed(key);
        frames(n);
        GameCanvas.instance.keyReleased(key);
        frames(1);
    }

    // from the start, a new game, until level 0 plays
    static void newGame() throws Exception {
        toMenu(LEFT_SOFT);
        press(FIRE);
        press(FIRE);
        until(2, 20);
        frames(1);
    }

    // fire until the message box is closed
    static void closeMessage() {
        // At most five presses; stops once dialogMode is negative.
        for (int i = 0; i < 5 && GameCanvas.dialogMode >= 0; i++) {
            press(FIRE);
        }
    }

    // with the menu's cheat on, a new game, then '*' skips to the given level
    static void playLevel(int level) throws Exception {
        toMenu(LEFT_SOFT);
        // The cheat's key sequence, typed on the main menu before the game starts.
        int code[] = { '2', '2', '8', '8', '*', '*', '8', '2' };
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        press(FIRE);
        press(FIRE);
        until(2, 20);
        frames(1);
        for (int i = 0; i < level; i++) {
            press('*');
            until(2, 20);
            frames(1);
        }
    }

    // puts the hero on the diamond cell (a, b), that is the fine cell (3a + 2, 3b + 2), facing as given
    static Sprite placeHero(int a, int b, int facing) {
        Sprite hero = Sprite.player;
        // The old cell's mark is cleared first, or it would stay occupied.
        WorldMap.clearCell(hero.tileCol, hero.tileRow);
        // Diamond (10, 6) is fine cell (32, 20).
        hero.setPositionFromTile(3 * a + 2, 3 * b + 2);
        // The height is snapped to its target so nothing is left to settle.
        hero.posY = hero.targetY;
        hero.updateTile();
        hero.facing = (byte) facing;
        hero.setState(0);
        frames(1);
        return hero;
    }

    // the live actor of a scene object, or null
    static Sprite object(int index) {
        return WorldMap.findActorBySlot(index);
    }

    static int pixel(int x, int y) {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    // from the start to the main menu, answering the sound question with the given soft key
    static void toMenu(int soundKey) throws Exception {
        start();
        // State 22 comes first; after fire, state 21 asks about sound.
        until(22, 100);
        press(FIRE);
        until(21, 10);
        press(soundKey);
    }
}

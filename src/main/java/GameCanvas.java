/*
 * Runs the whole game screen as a frame-paced state machine. run() repaints about every 66 ms, and
 * paint() turns the key bits kept by keyPressed/keyReleased into this frame's new presses, then
 * dispatches on the static state to draw and advance the logo, loading, menus, help, gameplay,
 * scripted scenes, messages, transitions and a link/ad browser. Most transitions go through
 * setState(), which records prevState, zeroes the shared frame and selection counters and loads or
 * frees per-state resources. Drawing helpers render through screenGraphics, which paint() sets
 * before dispatching and clears afterwards. Audio uses two players: a WAV built from sound.bin,
 * whose time segments serve as effects, and a MIDI player recreated per track; a small record
 * store and a packed resource archive back the ad screen and its badge.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Shared sprite for HUD pieces, pips and speaker portraits; callers pick the pose with
     * setDirection right before each draw.
     */
    static Sprite hudSprite = null;
    static Sprite titleSprite = null;
    /**
     * Graphics of the paint() call in progress; drawHud and drawArrow return early while it is
     * null.
     */
    static Graphics screenGraphics;
    static WorldMap gameData;
    /**
     * Bitmask of held keys: directions use bits 1, 2, 4 and 8 (assigned per keyLayout), while
     * digits, '*', '#' and the three special key groups use bits from 0x10 up to 0x2000.
     */
    public static int keys = 0;
    public static int prevKeys = 0;
    /**
     * Keys that went down since the previous frame; updateKeys recomputes it once per paint, and
     * confirmPressed/clearKeys consume it.
     */
    public static int pressedKeys = 0;
    /**
     * setState copies the outgoing state here so prompts, help and the pause screens can return to
     * where they were opened.
     */
    static int prevState = -1;
    static int state = -1;
    /**
     * Per-state frame counter zeroed by setState; it drives timeouts, scroll positions and the
     * transition bars.
     */
    static int frame = 0;
    /**
     * Zeroed by setState and reused per state: help page in state 6, message index in state 18,
     * "music started" flag in state 12 and fade flag in state 16.
     */
    static int selection;
    static boolean codeEntered = false;
    /**
     * 0 or 1; chooses which digit and game-action keys produce each direction bit, toggled from
     * the help screen.
     */
    static byte keyLayout = 0;
    /**
     * Index into whichever menu array is active, menuItems on the main menu or optionItems on the
     * pause menu.
     */
    static int selIndex = 0;
    /**
     * Entries are indices into WorldMap.hints; handleMenuInput acts on the entry value, not on its
     * position.
     */
    public static final int menuItems[] = { 18, 19, 24, 25, 21, 22, 23 };
    public static final int optionItems[] = { 28, 19, 17, 24, 25, 23 };
    static String textLines[];
    static int textColor = -1;
    static int highlightColor = 16766976;
    /**
     * While false, gameplay frames skip redrawing the HUD strip.
     */
    static boolean needsRedraw = true;
    static GameCanvas instance;
    static Image logoImage;
    public static boolean paused = false;
    /**
     * Last eight new-key values seen on the main menu, oldest first, compared slot by slot with
     * cheatCode.
     */
    static int keyHistory[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
    // key sequence checked on the main menu
    static final int cheatCode[] = { 4, 4, 8, 8, 512, 512, 8, 4 };
    static final Random random = new Random();
    /**
     * While true, gameplay paint skips gameData.refreshActors, so the scene stays frozen under
     * menus and dialogs.
     */
    public static boolean busy = false;
    public static boolean soundOn = true;
    public static boolean unlockedExtras = false;
    static Image splashImage = null;
    static int scrollOffset;
    /**
     * Media time in microseconds at which paint() stops the sampled player, ending the current
     * effect segment.
     */
    static long mediaStopTime = 0L;
    static String dialogText = "";
    /**
     * dialogStart and dialogPos bound the slice of dialogText being shown; dialogMode is -1 for
     * none, 0 for paged text and 1 for the boxed prompt.
     */
    static int dialogStart = 0;
    static int dialogPos = 0;
    static int dialogMode = -1;
    static Sprite dialogSprite = null;
    /**
     * Character offset of the current page inside textCurrent, moved forward by drawDialogText.
     */
    static int textCursor = 0;
    static boolean textPending = false;
    /**
     * While set, paint() draws black letterbox bars over the top and bottom 30 px of the view.
     */
    static boolean overlayActive = false;
    /**
     * The dir value given to showDialog; it selects the speaker title and portrait, or the sprite
     * pose in the boxed prompt.
     */
    static int dialogAnswer = -1;
    static String textCurrent;
    static boolean showDialog = false;
    static String speechText = "";
    /**
     * Frames left before drawSpeech hides the speech text; refilled to 40 when it runs out.
     */
    static int speechTimer = 40;
    static int blinkCounter = 0;
    static Image images[];
    static int maxTrack = 12;
    static int currentTrack = 0;
    static int midiTrack = 0;
    /**
     * players[0] holds the sampled WAV used for effect segments; players[1] holds the current MIDI
     * track and is recreated per playMusic call.
     */
    static Player players[] = new Player[2];
    static boolean musicPaused = false;
    static DataInputStream midiStream;
    /**
     * Particles drawn by moveStars: drift is the horizontal speed nudged at random, and type is
     * the drawn square size.
     */
    static final int starX[] = new int[60];
    static final int starY[] = new int[60];
    static final byte starSpeed[] = new byte[60];
    static final byte starDrift[] = new byte[60];
    static final int starType[] = new int[60];
    static int windSpeed;
    static int windTimer;
    static boolean showSpinner = false;
    static boolean actionHeld = false;
    static boolean specialActive = false;
    static int attackTimer = 0;
    static boolean viewShifted = false;
    /**
     * Graphics used by the ad screen helpers, set at the start of each paintAd.
     */
    private static Graphics overlayGraphics;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int tickCount;
    /**
     * Ad screen sub-mode set by setAdMode and setScreenSize: 1 browsing, 5 first entry, 7/8 arrow
     * feedback, 9 stay-or-leave choice, 4/6 leaving.
     */
    private static int screenMode;
    private static Image adImage;
    private static Image newBadge;
    private static Image adLeft;
    private static Image adRight;
    /**
     * Ad page 0..3; page 3 uses the tall layout with four text lines.
     */
    private static int adIndex;
    public static boolean adLoaded;
    /**
     * bounceUp and bounceOffset swing the side arrows between 0 and 3 px while browsing.
     */
    public static boolean bounceUp = false;
    public static int bounceOffset = 0;
    public static boolean adInitialized = false;
    public static String[] urls;
    public static int adChoice = 0;
    /**
     * When set, the next browsing paint uses the full canvas as clip instead of the text band.
     */
    public static boolean repaintAll = true;
    /**
     * Set by showNotify so the next ad paint opens the stay-or-leave choice.
     */
    public static boolean pendingAd = false;
    /**
     * In-memory copy of the archive read by loadArchive: entry count, byte offsets and the bytes
     * of each entry.
     */
    private static int dataCount;
    private static int dataOffsets[];
    private static byte dataChunks[][];
    static String recordStoreName = "IGAMMGL";

    /**
     * Registers the instance used by static helpers, seeds the particles, zeroes the three pending
     * slots on Sprite and enters state 0, which loads the logo.
     */
    public GameCanvas() {
        instance = this;
        initStars();
        setFullScreenMode(true);
        Sprite.pendingX = new int[3];
        Sprite.pendingY = new int[3];
        Sprite.params = new byte[3];
        for (int i = 0; i < 3; i++) {
            Sprite.pendingX[i] = Sprite.pendingY[i] = 0;
            Sprite.params[i] = 0;
        }
        setState(0);
    }

    protected void hideNotify() {
        // Remembers whether either player was STARTED (400) so showNotify can resume; audio then
        // stops, and gameplay moves to the pause menu.
        musicPaused = players != null
                && ((players[0] != null && players[0].getState() == 400) || (players[1] != null && players[1].getState() == 400));
        stopMusic();
        switch (state) {
            case 2:
                setState(15);
                break;

            case 9:
            case 12:
            case 16:
            case 18:
                // State is assigned directly instead of through setState, so frame and selection
                // survive and the interrupted state resumes mid-way when state 23 returns to it.
                prevState = state;
                state = 23;
                break;
        }
    }

    /**
     * On the ad screen, reloads the page images and queues the choice box. Otherwise it resumes
     * music and drops keys that changed while hidden, except before the game exists or during the
     * logo and loading states.
     */
    protected void showNotify() {
        if (state == 24) {
            setAdMode(1);
            repaintAll = true;
            pendingAd = true;
        }
        if (GloftMMAG.game == null || state == 5 || state == 1 || state == 0) {
            return;
        }
        if (musicPaused) {
            resumeMusic();
        }
        clearKeys();
        needsRedraw = true;
    }

    /**
     * Edge detection: keeps only bits set in k that were clear last frame. Example: prevKeys 0x4
     * and k 0x104 give pressedKeys 0x100; the same k next frame gives 0.
     */
    static void updateKeys(int k) {
        pressedKeys = ~prevKeys & k;
        prevKeys = k;
    }

    /**
     * keys is only set again by a new keyPressed, so a key still held after this is not reported
     * until it is pressed again.
     */
    static void clearKeys() {
        pressedKeys = 0;
        prevKeys = 0;
        keys = 0;
    }

    /**
     * Sets one bit in keys per key code. Directions are tried first as digits, then as Canvas game
     * actions (UP 1, LEFT 2, RIGHT 5, DOWN 6); layout 1 rotates them, e.g. '2' gives bit 1 instead
     * of bit 4. Only codes that are not directions reach the last switch.
     */
    protected void keyPressed(int key) {
        if (keyLayout == 0) {
            switch (key) {
                case 54: // '6'
                    keys |= 2;
                    return;

                case 52: // '4'
                    keys |= 1;
                    return;

                case 50: // '2'
                    keys |= 4;
                    return;

                case 56: // '8'
                    keys |= 8;
                    return;
            }

            switch (getGameAction(key)) {
                case 2:
                    keys |= 1;
                    return;

                case 5:
                    keys |= 2;
                    return;

                case 1:
                    keys |= 4;
                    return;

                case 6:
                    keys |= 8;
                    return;
            }
        } else {
            switch (key) {
                case 50: // '2'
                    keys |= 1;
                    return;

                case 54: // '6'
                    keys |= 4;
                    return;

                case 52: // '4'
                    keys |= 8;
                    return;

                case 56: // '8'
                    keys |= 2;
                    return;
            }

            switch (getGameAction(key)) {
                case 1:
                    keys |= 1;
                    return;

                case 5:
                    keys |= 4;
                    return;

                case 2:
                    keys |= 8;
                    return;

                case 6:
                    keys |= 2;
                    return;
            }
        }
        // Several codes share each of 0x400, 0x100 and 0x1000; states test 0x400 and 0x1000 for
        // the two answers on yes/no screens, and 0x100 together with 0x400 as confirm.
        switch (key) {
            case -22:
            case -7:
            case 22:
                keys |= 0x400;
                break;

            case 53: // '5'
            case -20:
            case -5:
            case 20:
                keys |= 0x100;
                break;

            case -21:
            case -6:
            case 21:
                keys |= 0x1000;
                break;

            case 49: // '1'
                keys |= 0x10;
                break;

            case 51: // '3'
                keys |= 0x40;
                break;

            case 55: // '7'
                keys |= 0x20;
                break;

            case 57: // '9'
                keys |= 0x80;
                break;

            case 48: // '0'
                keys |= 0x2000;
                break;

            case 42: // '*'
                keys |= 0x200;
                break;

            case 35: // '#'
                keys |= 0x800;
                break;

            default:
                break;
        }
    }

    /**
     * Clears the same bit that keyPressed set; each mask is the complement of that bit, e.g. -3 is
     * ~2. Releasing a 0x100 key also resets Sprite.escaping.
     */
    protected void keyReleased(int key) {
        if (keyLayout == 0) {
            switch (key) {
                case 54: // '6'
                    keys &= -3;
                    return;

                case 52: // '4'
                    keys &= -2;
                    return;

                case 50: // '2'
                    keys &= -5;
                    return;

                case 56: // '8'
                    keys &= -9;
                    return;
            }

            switch (getGameAction(key)) {
                case 2:
                    keys &= -2;
                    return;

                case 5:
                    keys &= -3;
                    return;

                case 1:
                    keys &= -5;
                    return;

                case 6:
                    keys &= -9;
                    return;
            }
        } else {
            switch (key) {
                case 50: // '2'
                    keys &= -2;
                    return;

                case 54: // '6'
                    keys &= -5;
                    return;

                case 52: // '4'
                    keys &= -9;
                    return;

                case 56: // '8'
                    keys &= -3;
                    return;
            }

            switch (getGameAction(key)) {
                case 1:
                    keys &= -2;
                    return;

                case 5:
                    keys &= -5;
                    return;

                case 2:
                    keys &= -9;
                    return;

                case 6:
                    keys &= -3;
                    return;
            }
        }
        switch (key) {
            case -22:
            case -7:
            case 22:
                keys &= -1025;
                break;

            case 53: // '5'
            case -20:
            case -5:
            case 20:
                keys &= -257;
                Sprite.escaping = false;
                break;

            case -21:
            case -6:
            case 21:
                keys &= -4097;
                break;

            case 49: // '1'
                keys &= -17;
                break;

            case 51: // '3'
                keys &= -65;
                break;

            case 55: // '7'
                keys &= -33;
                break;

            case 57: // '9'
                keys &= -129;
                break;

            case 48: // '0'
                keys &= -8193;
                break;

            case 42: // '*'
                keys &= -513;
                break;

            case 35: // '#'
                keys &= -2049;
                break;

            default:
                break;
        }
    }

    /**
     * Shifts the window left one slot through a temporary array and appends key, so keyHistory
     * keeps the last eight values.
     */
    static void pushKeyHistory(int key) {
        int buffer[] = new int[7];
        System.arraycopy(keyHistory, 1, buffer, 0, 7);
        System.arraycopy(buffer, 0, keyHistory, 0, 7);
        keyHistory[7] = key;
        buffer = null;
    }

    /**
     * True only when all eight slots equal cheatCode in order; a frame with two new keys records
     * their combined bits and breaks the match.
     */
    static boolean codeMatches() {
        for (int i = 0; i < 8; i++) {
            if (keyHistory[i] != cheatCode[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reloads through gameData.loadGame and restarts level loading in state 1.
     */
    static void returnToMenu() {
        overlayActive = false;
        gameData.loadGame();
        instance.setState(1);
    }

    /**
     * Each pass repaints, waits for serviceRepaints, then yields until 66 ms have passed since the
     * frame began; while paused it only yields. Reaching state 3 ends the loop and destroys the
     * MIDlet.
     */
    public void run() {
        while (state != 3) {
            if (paused) {
                Thread.yield();
            } else {
                long frameEnd;
                frameEnd = System.currentTimeMillis() + 66L;
                repaint();
                serviceRepaints();
                while (frameEnd > System.currentTimeMillis()) {
                    Thread.yield();
                    // If the clock jumps backwards, the remaining wait would exceed one frame, so
                    // the wait ends instead of stalling.
                    if (frameEnd - System.currentTimeMillis() > 66L) {
                        break;
                    }
                }
            }
        }
        GloftMMAG.midlet.destroyApp(true);
    }

    static void clearScreen() {
        // Resets the clip to the full 240x304 screen before filling it black.
        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);
    }

    /**
     * True when 0x100 or 0x400 went down this frame; it then clears all keys, so later checks in
     * the same frame see nothing.
     */
    static boolean confirmPressed() {
        if ((pressedKeys & 0x100) == 0 && (pressedKeys & 0x400) == 0) {
            return false;
        } else {
            clearKeys();
            return true;
        }
    }

    static void updateVersionString() {
        // Replaces the text between the "|VERSION" marker and the next '|' in hints[1] with the
        // MIDlet-Version property; pos + 9 keeps the marker plus the one character after it.
        // Example: "A|VERSION x|B" with version v becomes "A|VERSION v|B".
        String version = GloftMMAG.midlet.getAppProperty("MIDlet-Version");
        String str = WorldMap.hints[1];
        int pos = str.indexOf("|VERSION");
        int end = str.indexOf('|', pos + 1);
        str = str.substring(0, pos + 9) + version + str.substring(end);
        WorldMap.hints[1] = str;
    }

    /**
     * One frame: ends an effect once the sampled player passes mediaStopTime, computes this
     * frame's new keys, then runs the current state. Exceptions thrown by any state are swallowed,
     * so that frame's remaining drawing is skipped. The font is proportional, plain and small.
     */
    public void paint(Graphics g) {
        try {
            if (players[0] != null && players[0].getMediaTime() > mediaStopTime) {
                players[0].stop();
            }
        } catch (Exception _ex) {
        }
        try {
            updateKeys(keys);
            screenGraphics = g;
            g.setFont(Font.getFont(64, 0, 8));
            switch (state) {
                case 8:
                    clearScreen();
                    g.drawImage(images[21], 120, 142, 3);
                    g.drawImage(splashImage, 120, 290, 17);
                    String label = WorldMap.hints[menuItems[selIndex]];
                    // The sound entry gets an on/off suffix appended.
                    if (menuItems[selIndex] == 24) {
                        label += soundOn ? WorldMap.hints[29] : WorldMap.hints[30];
                    }
                    drawLabel(g, label);
                    drawArrow(false, 4);
                    if (pressedKeys != 0) {
                        pushKeyHistory(pressedKeys);
                        // A match sets the low seven bits of each of the three Sprite.params slots
                        // and stocks Sprite.mode and healingItems; codeEntered keeps them through
                        // a new game and lets a lone '*' skip levels during play.
                        if (codeMatches()) {
                            codeEntered = true;
                            for (int i = 0; i < 3; i++) {
                                Sprite.params[i] |= 0x7f;
                            }

                            Sprite.mode = 2;
                            Sprite.healingItems = 2;
                        }
                    }
                    handleMenuInput(menuItems);
                    break;

                // 0x1000 returns to the state that opened this prompt; 0x400 selects state 3,
                // which ends run().
                case 19:
                    clearScreen();
                    drawSoftKeys(8367357, WorldMap.hints[36], WorldMap.hints[39], WorldMap.hints[40]);
                    if ((pressedKeys & 0x1000) != 0) {
                        setState(prevState);
                    } else if ((pressedKeys & 0x400) != 0) {
                        setState(3);
                    }
                    break;

                // 0x1000 goes back to the main menu; 0x400 starts a new game through state 12.
                case 20:
                    clearScreen();
                    drawSoftKeys(8367357, WorldMap.hints[37], WorldMap.hints[39], WorldMap.hints[40]);
                    if ((pressedKeys & 0x1000) != 0) {
                        setState(8);
                    } else if ((pressedKeys & 0x400) != 0) {
                        setState(12);
                    }
                    break;

                // Scrolls hints[1] upward until confirm or until the text has left the top; frame
                // advances by 2, so the text moves 4 px per frame.
                case 7:
                    clearScreen();
                    if (confirmPressed() || isTextDone(WorldMap.hints[1])) {
                        setState(8);
                        clearKeys();
                    }
                    frame += 2;
                    drawArrow(false, 4);
                    break;

                // 0x1000 turns sound off and 0x400 turns it on; both go to the main menu.
                case 21:
                    clearScreen();
                    drawSoftKeys(8367357, WorldMap.hints[33], WorldMap.hints[39], WorldMap.hints[40]);
                    if ((pressedKeys & 0x1000) != 0) {
                        soundOn = false;
                        setState(8);
                    } else if ((pressedKeys & 0x400) != 0) {
                        soundOn = true;
                        setState(8);
                    }
                    break;

                case 22:
                    clearScreen();
                    if (confirmPressed() || isTextDone(WorldMap.hints[3])) {
                        setState(21);
                        clearKeys();
                    }
                    frame++;
                    drawArrow(false, 4);
                    break;

                case 6:
                    clearScreen();
                    // Down is bit 8 in layout 0 and bit 2 in layout 1, so paging follows the
                    // active layout.
                    if ((keyLayout == 0 && (pressedKeys & 8) != 0) || (keyLayout == 1 && (pressedKeys & 2) != 0)) {
                        if (++selection >= (textLines.length - 1 - 7) / 6 + (((textLines.length - 1) - 7) % 6 != 0 ? 1 : 0)) {
                            selection = 0;
                        }
                    } else if ((keyLayout == 0 && (pressedKeys & 4) != 0) || (keyLayout == 1 && (pressedKeys & 1) != 0)) {
                        if (--selection < 0) {
                            selection = ((textLines.length - 1 - 7) / 6 + ((textLines.length - 1 - 7) % 6 != 0 ? 1 : 0)) - 1;
                        }
                    } else if ((keyLayout == 0 && (pressedKeys == 1 || pressedKeys == 2)) || (keyLayout == 1 && (pressedKeys == 4 || pressedKeys == 8))) {
                        selection = 0;
                        keyLayout ^= 1;
                    } else if ((pressedKeys & 0x1000) != 0 || confirmPressed()) {
                        selection = 0;
                        // Help opened from state 25 returns to the pause menu instead.
                        if (prevState == 25) {
                            setState(15);
                        } else {
                            setState(prevState);
                        }

                        clearKeys();
                    }
                    screenGraphics.setColor(85);
                    screenGraphics.fillRoundRect(30, 80, 180, 170, 10, 10);
                    screenGraphics.setColor(16776960);
                    screenGraphics.drawRoundRect(30, 80, 180, 170, 10, 10);
                    drawOutlinedText(screenGraphics, 8367357, textLines[keyLayout * 7], 76222, 120, 17, 17);
                    screenGraphics.setColor(127, 172, 253);
                    screenGraphics.fillTriangle(59, 24, 65, 18, 65, 30);
                    screenGraphics.fillTriangle(175, 18, 175, 30, 181, 24);
                    screenGraphics.fillTriangle(120, 57, 114, 67, 125, 67);
                    screenGraphics.fillTriangle(120, 285, 115, 275, 126, 275);
                    drawSoftKeys(8367357, "", "", WorldMap.hints[43]);
                    g.setColor(0xffffff);
                    for (int i = 1; i < 7; i++) {
                        int msgIdx;
                        if (keyLayout == 1) {
                            msgIdx = i + selection * 6 + 7;
                        } else {
                            msgIdx = (i + selection * 6) < 7 ? (i + selection * 6) : (i + selection * 6) + 7;
                        }
                        if (msgIdx >= textLines.length) {
                            break;
                        }

                        g.drawString(textLines[msgIdx], 50, 25 * (2 + i) + 8, 0x14);
                    }

                    break;

                case 0:
                    clearScreen();
                    g.drawImage(logoImage, 120, 152, 3);
                    // The logo stays at least 20 frames; after that a confirm skips it, and
                    // otherwise it moves on at frame 50.
                    if (frame >= 20 && (confirmPressed() || frame >= 50)) {
                        setState(5);
                    }
                    frame++;
                    break;

                case 5:
                    clearScreen();
                    // The WorldMap built in setState runs one init stage per frame; the bar gains
                    // 28 px per stage and is full at 140 px, after which the intro text (state 22)
                    // starts.
                    gameData.runInitStage(frame);
                    if (frame >= 5) {
                        setState(22);
                    }
                    g.setColor(76222);
                    g.drawString(WorldMap.hints[6], 120, 175, 17);
                    g.fillRect(50, 201, 140, 3);
                    g.setColor(8367357);
                    g.fillRect(50, 201, frame * 28, 3);
                    frame++;
                    break;

                case 1:
                    // One load stage per frame; at frame 7 it themes the level and enters a
                    // scripted scene (9) when loading switched level, or play (2) otherwise.
                    frame++;
                    clearScreen();
                    titleSprite.advanceFrame(-120, -152);
                    drawOutlinedText(g, 8367357, WorldMap.hints[6], 76222, 120, 228, 17);
                    gameData.runLoadStage(frame);
                    if (frame >= 7) {
                        setupLevel();
                        if (WorldMap.levelChanged) {
                            gameData.loadLevel(WorldMap.pendingLevel);
                            setState(9);
                        } else {
                            setState(2);
                        }
                    }
                    break;

                case 15:
                    // Pause menu over the frozen scene; the view is drawn 40 px down, below the
                    // HUD strip.
                    busy = true;
                    g.translate(0, 40);
                    gameData.refreshView();
                    gameData.drawActors();
                    g.translate(0, -40);
                    drawHud();
                    g.setColor(16777215);
                    g.setClip(0, 0, 240, 304);
                    for (int i = 0; i < optionItems.length; i++) {
                        String opt = WorldMap.hints[optionItems[i]];
                        if (optionItems[i] == 24) {
                            opt += soundOn ? WorldMap.hints[29] : WorldMap.hints[30];
                        }
                        if (i == selIndex) {
                            drawOutlinedText(g, highlightColor, opt, 0, 120, 25 * (3 + i), 17);
                        } else {
                            drawOutlinedText(g, textColor, opt, 0, 120, 25 * (3 + i), 17);
                        }
                        g.setColor(16777215);
                    }

                    drawArrow(false, 4);
                    handleMenuInput(optionItems);
                    break;

                case 2:
                    // Holding only the 0x400 key pauses; with the code entered, a lone '*' press
                    // advances to the next level.
                    if (prevKeys == 1024) {
                        setState(15);
                        break;
                    }
                    if (codeEntered && pressedKeys == 512) {
                        WorldMap.currentLevel++;
                        setState(1);
                        return;
                    }
                    frame++;
                    g.translate(0, 40);
                    if (!busy) {
                        // refreshActors can start a scripted scene; when it switches to state 9,
                        // this frame ends without drawing.
                        gameData.refreshActors();
                        if (state == 9) {
                            break;
                        }
                    }
                    gameData.refreshView();
                    gameData.drawActors();
                    // Particles appear only on levels 8–10 and 14.
                    if (WorldMap.currentLevel >= 8 && WorldMap.currentLevel <= 10) {
                        moveStars();
                    } else if (WorldMap.currentLevel == 14) {
                        moveStars();
                    }
                    if (showDialog) {
                        drawSpeech();
                    }
                    if (dialogMode == 0) {
                        advanceDialog();
                    } else if (dialogMode == 1) {
                        drawDialog();
                    }
                    if (showSpinner) {
                        drawSpinner();
                    }
                    g.translate(0, -40);
                    drawArrow(false, 4);
                    if (needsRedraw) {
                        drawHud();
                        needsRedraw = false;
                    }
                    break;

                case 9:
                    // Scripted scene under letterbox bars; advanceSequence returns true when the
                    // scene is finished, and advanceFlow picks what follows.
                    overlayActive = true;
                    g.translate(0, 40);
                    if (gameData.advanceSequence()) {
                        overlayActive = false;
                        advanceFlow();
                    } else {
                        if (showDialog) {
                            drawSpeech();
                        }
                        if (dialogMode == 0) {
                            advanceDialog();
                        } else if (dialogMode == 1) {
                            drawDialog();
                        }
                    }
                    if (showSpinner) {
                        drawSpinner();
                    }
                    g.translate(0, -40);
                    if (needsRedraw) {
                        drawHud();
                    }
                    break;

                case 4:
                    // Game over: shows the player sprite centred; 0x1000 goes to the main menu and
                    // 0x400 reloads through returnToMenu.
                    clearScreen();
                    Sprite hero = Sprite.player.findByKind(0);
                    hero.posY = hero.posX = 0;
                    hero.setDirection(16, true);
                    hero.advanceFrame(-120, -152);
                    hero = null;
                    drawSoftKeys(8367357, WorldMap.hints[34], WorldMap.hints[39], WorldMap.hints[40]);
                    g.drawString(WorldMap.hints[20], 120, 182, 17);
                    if ((pressedKeys & 0x1000) != 0) {
                        setState(8);
                    } else if ((pressedKeys & 0x400) != 0) {
                        returnToMenu();
                    }
                    break;

                case 12:
                    clearScreen();
                    // selection starts at 0 after setState, so the story music starts only on the
                    // first frame; confirm or the end of the scroll then loads level 0.
                    if (selection == 0) {
                        playMusic(6);
                        selection = 1;
                    }
                    if (confirmPressed() || isTextDone(WorldMap.hints[0])) {
                        WorldMap.currentLevel = 0;
                        setState(1);
                    }
                    frame++;
                    break;

                case 16:
                    // Closing transition: frame grows by 10 per paint, so the black bars from each
                    // edge pass 120 px after 13 frames. With selection 1 (a fade set by
                    // advanceFlow) it only continues the flow; otherwise the scene keeps drawing
                    // and the end chooses between game over, respawn and a scene.
                    g.translate(0, 40);
                    if (selection > 0) {
                        if (frame > 120) {
                            advanceFlow();
                            g.translate(0, -40);
                            break;
                        }
                    } else {
                        gameData.refreshView();
                        gameData.drawActors();
                        if (frame > 120) {
                            if (Sprite.player.energy <= 0) {
                                setState(4);
                            } else if (Sprite.pendingMode < 0) {
                                Sprite.player.energy--;
                                Sprite.pendingMode = Sprite.player.energy;
                                if (Sprite.player.energy <= 0) {
                                    setState(4);
                                } else {
                                    Sprite.player.tileCol = Sprite.lastTileKey >> 16;
                                    Sprite.player.tileRow = Sprite.lastTileKey & 0xffff;
                                    Sprite.player.setPositionFromTile(Sprite.player.tileCol, Sprite.player.tileRow);
                                    Sprite.player.posY = Sprite.player.targetY;
                                    Sprite.player.setState(0);
                                    setState(2);
                                }
                            } else {
                                setState(9);
                            }
                        }
                    }
                    g.setClip(0, 0, 240, 304);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, frame);
                    g.fillRect(0, 0, frame, 264);
                    g.fillRect(0, 264 - frame, 240, frame);
                    g.fillRect(240 - frame, 0, frame, 264);
                    frame += 10;
                    g.translate(0, -40);
                    drawHud();
                    break;

                case 3:
                    break;

                case 25:
                    // Prompt over the frozen scene: 0x1000 resumes the previous state, and 0x400
                    // opens help, which later returns to the pause menu.
                    busy = true;
                    g.translate(0, 40);
                    gameData.refreshView();
                    gameData.drawActors();
                    g.translate(0, -40);
                    drawHud();
                    drawSoftKeys(16580736, WorldMap.hints[38], WorldMap.hints[39], WorldMap.hints[40]);
                    if ((pressedKeys & 0x1000) != 0) {
                        busy = false;
                        setState(prevState);
                    } else if ((pressedKeys & 0x400) != 0) {
                        setState(6);
                    }
                    break;

                case 23:
                    // Pause entered from hideNotify. A scene in progress is redrawn by calling
                    // advanceFrame on each sorted actor instead of advanceSequence, so the script
                    // does not step while paused.
                    busy = true;
                    if (prevState == 9) {
                        g.translate(0, 40);
                        gameData.refreshView();
                        for (int i = 0; i < WorldMap.actorsInScene; i++) {
                            WorldMap.sortedSceneActors[i].advanceFrame(WorldMap.cameraX, WorldMap.cameraY);
                        }

                        g.translate(0, -40);
                    }
                    drawHud();
                    label = WorldMap.hints[28];
                    drawOutlinedText(g, highlightColor, label, 0, 120, 125, 17);
                    if ((pressedKeys & 0x400) != 0) {
                        clearKeys();
                        // Direct assignment keeps frame and selection, so the interrupted state
                        // continues where it stopped; busy stays on while a paged dialog is open.
                        state = prevState;
                        if (dialogMode != 0) {
                            busy = false;
                        }
                    }
                    break;

                case 18:
                    clearScreen();
                    // Optional portrait: 1 picks one pose, any other positive value another. With
                    // overlayShown the text scrolls up from the bottom 2 px per frame until it has
                    // left the screen; otherwise it stays for 50 frames. scrollOffset is the top
                    // of the text clip.
                    if (WorldMap.messagePortrait > 0) {
                        if (WorldMap.messagePortrait == 1) {
                            hudSprite.setDirection(1, true);
                        } else {
                            hudSprite.setDirection(4, true);
                        }
                        hudSprite.advanceFrame(-5, -30);
                    }
                    frame++;
                    if (WorldMap.overlayShown) {
                        if (confirmPressed() || drawWrappedText(WorldMap.messages[selection], 0, 309 - frame * 2, 2, 1, scrollOffset, 304, false)) {
                            advanceFlow();
                            needsRedraw = true;
                        }
                    } else {
                        drawWrappedText(WorldMap.messages[selection], 0, 40, 2, 1, scrollOffset, 304, false);
                        if (confirmPressed() || frame >= 50) {
                            advanceFlow();
                            needsRedraw = true;
                        }
                    }
                    break;

                case 24:
                    paintAd(g);
                    handleAdInput();
                    break;
            }
            // The bars cover y 40–70 and 274–304, the top and bottom 30 px of the 264 px view.
            if (overlayActive && state != 6) {
                g.setClip(0, 0, 240, 304);
                g.setColor(0);
                g.fillRect(0, 40, 240, 30);
                g.fillRect(0, 274, 240, 30);
                if (state == 9 && WorldMap.pendingLoad || state == 23) {
                    drawArrow(false, 4);
                }
            }
            screenGraphics = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Picks what follows a scene, message or transition, in priority order: pending fade, pending
     * message, next scene, return to play (-1), the hints[1] scroll (-2), otherwise loading
     * nextLevel.
     */
    void advanceFlow() {
        if (WorldMap.fadeOut) {
            setState(16);
            // Set after setState has zeroed selection, so state 16 knows this is a fade and not a
            // respawn.
            selection = 1;
            WorldMap.fadeOut = false;
        } else if (WorldMap.messageIndex >= 0) {
            setState(18);
            // Portrait messages start their text clip 40 px lower.
            scrollOffset = WorldMap.messagePortrait == 0 ? 0 : 40;
            selection = WorldMap.messageIndex;
            WorldMap.messageIndex = -1;
        } else if (WorldMap.nextScene >= 0 && WorldMap.nextLevel != -5) {
            WorldMap.pendingActor = null;
            gameData.loadLevel(WorldMap.nextScene);
            // loadLevel can switch level by itself; the scene only starts when it did not.
            if (!WorldMap.levelChanged) {
                setState(9);
                needsRedraw = true;
            }
        } else if (WorldMap.nextLevel == -1) {
            WorldMap.setFocusActor(Sprite.player);
            // Flag 11 makes the player resume in its state 8 instead of 0.
            if (Sprite.player.hasFlag(11)) {
                Sprite.player.setState(8);
            } else {
                Sprite.player.setState(0);
            }
            setState(2);
        } else if (WorldMap.nextLevel == -2) {
            setState(7);
        } else {
            WorldMap.currentLevel = WorldMap.nextLevel;
            setState(1);
        }
    }

    /**
     * leftLabel is wrapped as a centred paragraph at y 105 in fillColor, centerLabel goes to the
     * bottom-left corner and rightLabel to the bottom-right. textColor is swapped temporarily
     * because drawParagraph reads it.
     */
    void drawSoftKeys(int fillColor, String leftLabel, String rightLabel, String centerLabel) {
        screenGraphics.setClip(0, 0, 240, 304);
        int savedColor = textColor;
        textColor = fillColor;
        drawParagraph(0, leftLabel, 120, 105, 17);
        screenGraphics.drawString(centerLabel, 4, 282, 20);
        screenGraphics.drawString(rightLabel, 214, 282, 20);
        textColor = savedColor;
    }

    /**
     * Exactly up or left steps back and exactly down or right steps forward, with wrap; combined
     * presses do nothing. With extras unlocked, entry 19 is skipped: in optionItems it sits at
     * index 1, so stepping back from 2 lands on 0. Keys are cleared on every call, so each action
     * needs a fresh press.
     */
    void handleMenuInput(int items[]) {
        if (pressedKeys == 4 || pressedKeys == 1) {
            if (--selIndex < 0) {
                selIndex = items.length - 1;
            }
            if (unlockedExtras && items[selIndex] == 19) {
                selIndex--;
            }
            playMusic(4);
        } else if (pressedKeys == 8 || pressedKeys == 2) {
            if (++selIndex > items.length - 1) {
                selIndex = 0;
            }
            if (unlockedExtras && items[selIndex] == 19) {
                selIndex++;
            }
            playMusic(4);
        } else if (confirmPressed()) {
            // Confirm unfreezes the scene only when no dialog is open.
            if (dialogMode == -1) {
                busy = false;
            }
            switch (items[selIndex]) {
                case 28:
                    setState(2);
                    break;

                case 21:
                    // Opens the ad screen and records in the store that it has been visited, which
                    // stops the menu badge from blinking.
                    setScreenSize(240, 304);
                    setAdMode(5);
                    setState(24);
                    saveFlag();
                    break;

                case 24:
                    soundOn = !soundOn;
                    break;

                case 25:
                    setState(6);
                    break;

                case 18:
                    if (!unlockedExtras) {
                        setState(20);
                    } else {
                        setState(12);
                    }
                    break;

                case 23:
                    setState(19);
                    break;

                case 22:
                    setState(7);
                    break;

                case 19:
                    selIndex = 0;
                    overlayActive = false;
                    returnToMenu();
                    break;

                case 17:
                    selIndex = 0;
                    overlayActive = false;
                    setState(8);
                    break;
            }
            playMusic(0);
        }
        clearKeys();
    }

    /**
     * Sets byte 0 of record 1 to 1, or creates that one-byte record when it is missing.
     */
    static void saveFlag() {
        int slot = 1;
        byte[] data = null;
        if (saveExists(slot)) {
            data = loadRecord(slot);
            if (data[0] == 0) {
                data[0] = 1;
                saveRecord(slot, data, 1);
            }
        } else {
            data = new byte[1];
            data[0] = 1;
            saveRecord(slot, data, 1);
        }

    }

    /**
     * Resets actors and focus, then chooses text and highlight colours from the theme bits: theme
     * 2 has its own pair, every other value uses the default pair.
     */
    void setupLevel() {
        gameData.resetActors();
        WorldMap.setFocusActor(null);
        // two bits per level select the colour theme
        long mask = 156232209408L;
        // Level n reads bits 2n and 2n+1, e.g. level 3 shifts by 6.
        int shift = WorldMap.currentLevel << 1;
        int theme = (int) ((mask >> shift) & 3L);
        if (theme == 0) {
            textColor = 9043966;
            highlightColor = 15990528;
        } else if (theme == 2) {
            textColor = 14184447;
            highlightColor = 16769828;
        } else {
            textColor = 9043966;
            highlightColor = 15990528;
        }
        needsRedraw = true;
        busy = false;
        System.gc();
    }

    /**
     * Draws a downward triangle of half-width size at the bottom-right corner, or bottom-left when
     * flipH, filled and then outlined in highlightColor. For size 4 the top edge runs from x 225
     * to 233 at y 293, with the tip at (229, 297).
     */
    void drawArrow(boolean flipH, int size) {
        if (screenGraphics == null || size < 1) {
            return;
        }
        int w = size, h = size;
        int x = flipH ? 7 + w : 233 - w;
        int y = 297 - h;
        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.setColor(8367357);
        screenGraphics.fillTriangle(x + w, y, x - w, y, x, y + h);
        screenGraphics.setColor(highlightColor);
        screenGraphics.drawLine(x + w, y, x - w, y);
        screenGraphics.drawLine(x + w, y, x, y + h);
        screenGraphics.drawLine(x - w, y, x, y + h);
    }

    /**
     * Records prevState and zeroes frame and selection, then frees the menu art when leaving the
     * menu or the new-game prompt for anything but those prompts. Music stops unless track 3 is
     * current, then per-state setup runs; callers that must keep their counters assign state
     * directly instead.
     */
    void setState(int newState) {
        prevState = state;
        state = newState;
        frame = 0;
        selection = 0;
        if ((prevState == 8 || prevState == 20) && state != 19 && state != 20) {
            splashImage = null;
            unloadImage(21);
        }
        if (currentTrack != 3) {
            stopMusic();
        }
        switch (state) {
            case 24:
                break;

            case 0:
                try {
                    logoImage = Image.createImage("/logo.png");
                } catch (Exception e) {
                }
                break;

            case 1:
                loadImage(18);
                showDialog = false;
                dialogMode = -1;
                showSpinner = false;
                needsRedraw = false;
                dialogPos = dialogStart = 0;
                textPending = false;
                textCursor = 0;
                overlayActive = false;
                break;

            case 2:
                clearKeys();
                break;

            case 4:
                playMusic(1);
                break;

            case 5:
                gameData = new WorldMap();
                break;

            case 6:
                // Splits hints[2] on '|' into textLines; the count is separators plus one, e.g.
                // "A|B|C" gives three lines.
                int count = 1;
                String text = WorldMap.hints[2];
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == '|') {
                        count++;
                    }
                }

                textLines = new String[count];
                int start = 0;
                int line = 0;
                int end = 0;
                while (end < text.length()) {
                    do {
                        if (end >= text.length() || text.charAt(end) == '|') {
                            break;
                        }
                        end++;
                    } while (true);
                    textLines[line] = text.substring(start, end);
                    end++;
                    line++;
                    start = end;
                }
                break;

            case 7:
                break;

            case 8:
                // Releases the logo, help text and every image, resets map tracking, then reloads
                // only the menu background and plays the title track (7 falls to the default
                // file).
                logoImage = null;
                WorldMap.hints[33] = null;
                if (textLines != null) {
                    for (int i = 0; i < textLines.length; i++) {
                        textLines[i] = null;
                    }

                    textLines = null;
                }
                for (int i = 0; i < images.length; i++) {
                    unloadImage(i);
                }

                WorldMap.currentMap = -1;
                WorldMap.lastTick = 0L;
                try {
                    splashImage = Image.createImage("/logo2004.png");
                } catch (Exception _ex) {
                }
                loadImage(21);
                playMusic(7);
                break;

            case 9:
                if (WorldMap.sceneMusic) {
                    playMusic(6);
                }
                break;

            case 12:
                // New game: clears the save buffer, slot types and pending positions; params, mode
                // and healingItems survive only when the code was entered.
                for (int i = 0; i < WorldMap.saveBuffer.length; i++) {
                    WorldMap.saveBuffer[i] = 0;
                }

                for (int i = 0; i < 3; i++) {
                    Sprite.pendingX[i] = Sprite.pendingY[i] = 0;
                    WorldMap.slotTypes[i] = 0;
                }

                Sprite.pendingMode = 0;
                if (!codeEntered) {
                    for (int i = 0; i < 3; i++) {
                        Sprite.params[i] = 0;
                    }

                    Sprite.mode = -1;
                    Sprite.healingItems = 0;
                }
                Sprite.eatCount = 0;
                Sprite.maxEnergy = 12;
                break;

            case 15:
                if (textLines != null) {
                    for (int i = 0; i < textLines.length; i++) {
                        textLines[i] = null;
                    }

                    textLines = null;
                }
                break;

            case 18:
                if (WorldMap.messageMusic) {
                    playMusic(6);
                }
                break;

            case 25:
            case 16:
            default:
                break;

            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                break;
        }
    }

    /**
     * Draws num right to left ending at x, one 6x8 clipped cell per digit. Image 16 holds 0–4 in
     * its top row and 5–9 in the row below. temp keeps the whole number, so single-digit values
     * step 12 px. Zero draws nothing. Example: 12 at x 226 puts '2' at 220 and '1' at 214.
     */
    static void drawNumber(int num, int x, int y) {
        Image img = images[16];
        int temp = num;
        for (int i = 0; num != 0; i++) {
            int w = 6;
            if (temp < 10) {
                w *= 2;
            }

            x -= w;
            screenGraphics.setClip(x, y, 6, 8);
            if (num % 10 < 5) {
                screenGraphics.drawImage(img, x - (num % 10) * 6, y, 4 | 0x10);
            } else {
                screenGraphics.drawImage(img, x - (num % 10 - 5) * 6, y - 8, 4 | 0x10);
            }

            num /= 10;
        }

    }

    /**
     * Opens a dialog: mode 0 pages the text through advanceDialog, mode 1 shows the boxed prompt.
     * busy freezes the actors until hideDialog, and dir becomes dialogAnswer.
     */
    static void showDialog(int mode, int dir, String text) {
        if (text == "") {
            return;
        }
        busy = true;
        dialogMode = mode;
        dialogText = text;
        dialogAnswer = dir;
        showDialog = showSpinner = false;
        textCursor = 0;
    }

    /**
     * Clears keys so the press that closed the dialog is not reused by gameplay.
     */
    static void hideDialog() {
        busy = false;
        clearKeys();
        dialogMode = -1;
        textPending = false;
    }

    /**
     * Boxed prompt with dialogSprite, posed by dialogAnswer, beside the text; confirm closes it.
     */
    static void drawDialog() {
        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.setColor(85);
        screenGraphics.fillRoundRect(18, 144, 138, 80, 10, 10);
        screenGraphics.setColor(16776960);
        screenGraphics.drawRoundRect(18, 144, 138, 80, 10, 10);
        screenGraphics.setColor(textColor);
        screenGraphics.drawString(dialogText, 88, 184, 17);
        dialogSprite.setDirection(dialogAnswer, true);
        dialogSprite.advanceFrame(-85, -182);
        if (confirmPressed()) {
            hideDialog();
        }
    }

    /**
     * Draws the current page of textCurrent under a speaker title chosen by dialogAnswer: 0, 1, 2,
     * 12 and 37 also draw a portrait, 4 and 6 give a title only, and other values give neither.
     */
    static void drawDialogText() {
        boolean drawing = true;
        screenGraphics.setColor(textColor);
        String title = "";
        switch (dialogAnswer) {
            case 12:
                hudSprite.setDirection(2, true);
                title = WorldMap.hints[11];
                break;

            case 1:
                hudSprite.setDirection(4, true);
                title = WorldMap.hints[12];
                break;

            case 2:
                hudSprite.setDirection(3, true);
                title = WorldMap.hints[13];
                break;

            case 0:
                hudSprite.setDirection(1, true);
                title = WorldMap.hints[10];
                break;

            case 37:
                hudSprite.setDirection(5, true);
                title = WorldMap.hints[15];
                break;

            case 6:
                drawing = false;
                title = WorldMap.hints[16];
                break;

            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            default:
                drawing = false;
                break;

            case 4:
                drawing = false;
                title = WorldMap.hints[14];
                break;
        }
        if (drawing) {
            hudSprite.advanceFrame(0, -145);
        }
        // Text is clipped to the band from y 136 to 226.
        screenGraphics.setClip(0, 136, 240, 90);
        screenGraphics.setColor(textColor);
        if (title.length() > 0) {
            screenGraphics.setColor(0);
            screenGraphics.drawString(title, 37, 137, 0x10 | 4);
            screenGraphics.setColor(textColor);
            screenGraphics.drawString(title, 36, 136, 0x10 | 4);
        }
        // drawParagraph returns where the page ended; any new key moves there, and reaching the
        // end clears textPending so advanceDialog closes the dialog next frame.
        int nextCursor = drawParagraph(textCursor, textCurrent, 36, 136, 0x10 | 4);
        if (pressedKeys != 0) {
            textCursor = nextCursor;
            if (textCursor >= textCurrent.length()) {
                textCursor = 0;
                textPending = false;
            }
        }
    }

    /**
     * While a text is pending it only draws it. The scan runs to the end, so the whole dialogText
     * becomes one text and dialogPos ends at length + 1; the next call sees that and closes.
     * Example: 12 chars give substring(0, 12) and dialogPos 13, then 13 == 12 + 1 closes.
     */
    static void advanceDialog() {
        if (textPending) {
            drawDialogText();
            return;
        }
        // Clears keys so the press that finished the last page does not also skip the next one.
        clearKeys();
        int max = dialogText.length();
        if (dialogPos == max + 1) {
            hideDialog();
            dialogStart = dialogPos = 0;
            return;
        }
        dialogStart = dialogPos;
        while (dialogPos < dialogText.length()) {
            dialogPos++;
        }
        textCurrent = dialogText.substring(dialogStart, dialogPos++);
        textPending = true;
    }

    static void drawSpeech() {
        screenGraphics.setClip(10, 139, 240, 120);
        screenGraphics.setColor(textColor);
        if (speechText.indexOf('|') != -1) {
            int start = 0;
            int end = 0;
            int y = 159;
            screenGraphics.setClip(0, 0, 240, 304);
            while (true) {
                while (end < speechText.length() && speechText.charAt(end) != '|') {
                    end++;
                }
                String line;
                line = speechText.substring(start, end);
                if (y <= 304 && y >= -21) {
                    screenGraphics.setColor(0);
                    screenGraphics.drawString(line, 10 + 1, y + 1, 20);
                    screenGraphics.setColor(textColor);
                    screenGraphics.drawString(line, 10, y, 20);
                }
                y += 18;
                end++;
                start = end;
                if (end >= speechText.length()) {
                    break;
                }
            }
        } else {
            drawParagraph(0, speechText, 10, 159, 0x10 | 4);
        }
        speechTimer--;
        if (speechTimer < 0) {
            speechTimer = 40;
            showDialog = false;
        }
    }

    /**
     * Fills the top 40 px strip: a background pose by player kind, then a kind-specific icon or a
     * meter, energy pips, and the selected item with its count.
     */
    static void drawHud() {
        if (screenGraphics == null) {
            return;
        }
        byte energy = 0;
        if (Sprite.player != null) {
            energy = Sprite.player.energy;
        }

        screenGraphics.setClip(0, 0, 240, 40);
        if (Sprite.player != null) {
            if (Sprite.player.kind == 0) {
                hudSprite.setDirection(0, true);
            } else {
                hudSprite.setDirection(9, true);
            }
        } else {
            hudSprite.setDirection(0, true);
        }
        hudSprite.advanceFrame(-120, -38);
        screenGraphics.setClip(0, 0, 240, 40);
        if (Sprite.player != null) {
            if (Sprite.player.kind == 2) {
                hudSprite.setDirection(3, true);
                hudSprite.advanceFrame(-2, -5);
            } else if (Sprite.player.kind == 1) {
                hudSprite.setDirection(4, true);
                hudSprite.advanceFrame(-2, -5);
            } else {
                screenGraphics.setColor(65280);
                // Integer width eatCount * 38 / 10, e.g. 5 gives 19 px.
                int percent = Sprite.eatCount * 38 / 10;
                screenGraphics.fillRect(135, 18, percent, 5);
            }
        }

        // Two energy per pip: 11 energy gives 5 full pips, four in the first row and one in the
        // second, then a half pip beside it.
        int fullPips = energy / 2;
        boolean halfPip = energy % 2 != 0;
        int perRow = 4;

        // full pips are drawn in rows of four, a half pip after them
        hudSprite.setDirection(6, false);
        int row = 0;
        while (fullPips >= perRow) {
            for (int pip = 0; pip < perRow; pip++) {
                hudSprite.advanceFrame(-74 - pip * 10, -13 - row * 10);
            }

            fullPips -= perRow;
            row++;
        }

        int pip;
        for (pip = 0; pip < fullPips; pip++) {
            hudSprite.advanceFrame(-74 - pip * 10, -13 - row * 10);
        }

        if (halfPip) {
            hudSprite.setDirection(7, false);
            hudSprite.advanceFrame(-74 - pip * 10, -13 - row * 10);
        }
        // The item icon shows only for player kind 0; mode 5 adds the count.
        if (Sprite.mode != -1 && Sprite.player.kind == 0) {
            dialogSprite.setDirection(Sprite.mode, true);
            dialogSprite.advanceFrame(-196, -28);
            if (Sprite.mode == 5) {
                drawNumber(Sprite.healingItems, 226, 18);
            }
        }
    }

    /**
     * Draws str centred, scrolling up from y 309 by 2 px per frame, and reports true once all of
     * it is above the screen. Example: a 3-line text ends 54 px below its start, so it is done
     * when 309 - 2 * frame + 54 < 0, at frame 182.
     */
    static boolean isTextDone(String str) {
        return drawWrappedText(str, 5, 309 - frame * 2, 2, 1, 0, 304, false);
    }

    static boolean drawWrappedText(String msgString, int x, int y, int alignment, int color, int minY, int maxY, boolean dryRun) {
        int start = 0;
        int end = 0;
        int lineY = y;
        int rgb = color == 1 ? 8957181 : color;
        screenGraphics.setColor(rgb);

        screenGraphics.setClip(0, minY, 240, maxY - minY);
        while (true) {
            while (end < msgString.length() && msgString.charAt(end) != '|') {
                end++;
            }
            String line;
            line = msgString.substring(start, end);
            if (lineY <= maxY && lineY >= -21) {
                if (alignment == 2) {
                    screenGraphics.drawString(line, 120, lineY, 17);
                } else if (alignment == 1) {
                    screenGraphics.drawString(line, x, lineY, 24);
                } else {
                    screenGraphics.drawString(line, x, lineY, 20);
                }
            }
            lineY += 18;
            end++;
            start = end;
            if (end >= msgString.length()) {
                return lineY < 0;
            }
        }
    }

    static int drawParagraph(int start, String str, int x, int y, int alignment) {
        int end = 0;
        int len = str.length();
        end = start;
        int offset = 28;
        int lines = 4;
        for (int i = 0; i < lines; i++) {
            end += offset;
            if (end < len) {
                while (end > start && str.charAt(end) != ' ') {
                    end--;
                }
                if (end > start) {
                    end++;
                }
            } else {
                end = len;
            }

            screenGraphics.setColor(0);
            screenGraphics.drawString(str.substring(start, end), x + 1, y + 1 + (i + 1) * 18, alignment);
            screenGraphics.setColor(textColor);
            screenGraphics.drawString(str.substring(start, end), x, y + (i + 1) * 18, alignment);

            start = end;
            if (end >= len) {
                break;
            }
        }

        return end;
    }

    /**
     * Selected menu label at y 231 with arrows either side at y 240, moved 10 px further out for
     * labels over 15 characters; entry 21 gets its own colours and the badge.
     */
    void drawLabel(Graphics g, String label) {
        g.setClip(0, 0, 240, 304);
        drawOutlinedText(g, menuItems[selIndex] == 21 ? 16777215 : 8367357, label,
                menuItems[selIndex] == 21 ? 0xff0000 : 76222, 120, 231, 17);
        g.setColor(127, 172, 253);
        int centerX = 120;
        int arrowY = 240;
        int off = 5 + (label.length() <= 15 ? 0 : 10);
        g.fillTriangle(centerX - off - 56, arrowY, centerX - off - 50, arrowY - 6, centerX - off - 50, arrowY + 6);
        g.fillTriangle(centerX + off + 50, arrowY - 6, centerX + off + 50, arrowY + 6, centerX + off + 56, arrowY);
        drawBlink(g);
    }

    /**
     * For entry 21 only, shows the badge while the store marks it unvisited, on 4 of every 7
     * frames (counter mod 7 below 4).
     */
    void drawBlink(Graphics g) {
        if (menuItems[selIndex] != 21) {
            return;
        }
        if (shouldBlink() && blinkCounter % 7 < 4) {
            loadNewBadge();
            drawNewBadge(g, 120, 220, 17);
        }
        blinkCounter++;
        if (blinkCounter > 10000) {
            blinkCounter++;
        }
    }

    /**
     * True when record 1 is missing or its first byte is 0; saveFlag sets that byte to 1. The
     * store is read on every call.
     */
    boolean shouldBlink() {
        byte[] data = null;
        boolean shouldBlink = false;
        int slot = 1;
        if (saveExists(slot)) {
            data = loadRecord(slot);
            shouldBlink = data[0] == 0;
        } else {
            shouldBlink = true;
        }
        data = null;

        return shouldBlink;
    }

    /**
     * Draws the border colour four times, offset 1 px left, right, up and down, then the fill on
     * top, giving a 1 px outline.
     */
    void drawOutlinedText(Graphics g, int fillColor, String text, int borderColor, int x, int y, int anchor) {
        g.setClip(0, 0, 240, 304);
        g.setColor(borderColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Packs two booleans: left only gives 2, right only 1, both 3, neither 0.
     */
    static int combineFlags(boolean left, boolean right) {
        if (!left && !right) {
            return 0;
        }
        if (left && !right) {
            return 2;
        }
        if (!left && right) {
            return 1;
        }

        return 3;
    }

    static void drawSprite(int id, int frameIdx, int x, int y) {
        screenGraphics.drawImage(images[id], x, y, 20);
    }

    static void drawSpriteRegion(int id, int frameIdx, int srcX, int srcY, int w, int h, int transform, int x, int y) {
        screenGraphics.drawRegion(images[id], srcX, srcY, w, h, transform, x, y, 20);
    }

    static void drawSpriteAt(Graphics g, int id, int x, int y) {
        g.drawImage(images[id], x, y, 20);
    }

    /**
     * cellCol and cellRow are pixel coordinates in the image; one tile-sized region is copied with
     * the transform flags.
     */
    static void drawFrame(Graphics g, int imageId, int cellCol, int cellRow, int flags, int dstX, int dstY) {
        g.drawRegion(images[imageId], cellCol, cellRow, WorldMap.TILE_W, WorldMap.TILE_H, flags, dstX, dstY, 20);
    }

    /**
     * Loads images[id] from gameData.labels[id] on first use and keeps it; id 12 is never loaded,
     * and a failure leaves the slot null. Returns id so the call can sit inside a draw call.
     */
    static int loadImage(int id) {
        try {
            if (images[id] != null) {
                return id;
            }
            if (id == 12) {
                return id;
            }
            System.gc();
            String s = "/" + gameData.labels[id];
            images[id] = Image.createImage(s);
            System.gc();
        } catch (Exception ex) {
        }
        return id;
    }

    static void unloadImage(int id) {
        if (images[id] != null) {
            images[id] = null;
        }
        System.gc();
    }

    static int imageWidth(int id) {
        return images[id].getWidth();
    }

    // builds an 8 kHz mono WAV from the clips in sound.bin, each followed by silence
    void loadSoundBin() {
        try {
            String path = "/sound.bin";
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));

            // The header gives the clip count and the gap length in microseconds; at 8000 samples
            // per second, 250000 µs gives 2000 silent bytes after each clip.
            int numSounds = dis.readInt();
            int dur = dis.readInt();
            long silentSamples = 8000L * dur / 1000000L;
            long BlankSize = silentSamples;
            // The 44-byte header, the gaps, and the clip bytes, which are the rest of the stream
            // minus each clip's 4-byte length.
            long totalSize = 44L + (numSounds * BlankSize) + dis.available() - (4 * numSounds);
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) totalSize);

            // RIFF/WAVE header with little-endian fields; the RIFF size excludes its first 8
            // bytes.
            baos.write("RIFF".getBytes());
            baos.write(toLittleEndian((int) (totalSize - 8L)));
            baos.write("WAVE".getBytes());
            baos.write("fmt ".getBytes());

            // fmt chunk of 16 bytes: format 1 (PCM) and 1 channel.
            baos.write(16);
            baos.write(0);
            baos.write(0);
            baos.write(0);
            baos.write(1);
            baos.write(0);
            baos.write(1);
            baos.write(0);

            // 8000 Hz sample rate and 8000 bytes per second, block align 1, 8 bits per sample.
            baos.write(toLittleEndian(8000));
            baos.write(toLittleEndian(8000));
            baos.write(1);
            baos.write(0);
            baos.write(8);
            baos.write(0);
            baos.write("data".getBytes());
            baos.write(toLittleEndian((int) (totalSize - 44L)));

            for (int i = 0; i < numSounds; i++) {
                int size = dis.readInt();
                for (int j = 0; j < size; j++) {
                    baos.write(dis.readByte());
                }

                // 128 is the midpoint of unsigned 8-bit PCM, i.e. silence.
                for (int j = 0; j < BlankSize; j++) {
                    baos.write(128);
                }

            }

            byte waveData[] = baos.toByteArray();
            ByteArrayInputStream waveStream = new ByteArrayInputStream(waveData);
            dis.close();
            dis = null;
            waveData = null;
            baos = null;
            // With one byte per sample at 8000 Hz, the media times in playMusic map to byte
            // offsets, e.g. 128000 µs is byte 1024.
            players[0] = Manager.createPlayer(waveStream, "audio/x-wav");
            waveStream = null;
            players[0].realize();
            players[0].prefetch();
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Little-endian bytes of i, e.g. 8000 (0x1F40) gives 40 1F 00 00.
     */
    private byte[] toLittleEndian(int i) {
        byte buffer[] = new byte[4];
        buffer[3] = (byte) (0xff & i >> 24);
        buffer[2] = (byte) (0xff & i >> 16);
        buffer[1] = (byte) (0xff & i >> 8);
        buffer[0] = (byte) (0xff & i);
        return buffer;
    }

    /**
     * Does nothing when sound is off or index is outside 0..maxTrack. Indices 0, 1, 2, 3, 6 and 7
     * are MIDI files: the sampled player is stopped and the previous MIDI player closed before a
     * new one starts. 4, 5 and 8–11 play a time segment of players[0] that paint() ends at
     * mediaStopTime, and are dropped while another segment still plays. Failures are swallowed.
     */
    static void playMusic(int index) {
        if (!soundOn) {
            return;
        }
        if (index > maxTrack || index < 0) {
            return;
        }

        try {
            if (index == 1 || index == 6 || index == 7 || index == 2 || index == 0 || index == 3) {
                if (players[0].getState() == 400) {
                    players[0].stop();
                }

                if (players[1] != null) {
                    if (midiTrack == index) {
                        players[1].start();
                    }
                    if (players[1].getState() == 400) {
                        players[1].stop();
                    }

                    players[1].close();
                    players[1] = null;
                    System.gc();
                }
                String path = "";
                switch (index) {
                    case 0:
                        path = "/menu_confirm.mid";
                        break;

                    case 1:
                        path = "/m_game_over.mid";
                        break;

                    case 6:
                        path = "/m_story.mid";
                        break;

                    case 2:
                        path = "/fx_pickup_item.mid";
                        break;

                    case 3:
                        path = "/fx_good_action.mid";
                        break;

                    default:
                        path = "/m_title.mid";
                        break;
                }
                midiStream = new DataInputStream(path.getClass().getResourceAsStream(path));
                players[1] = Manager.createPlayer(midiStream, "audio/midi");
                players[1].realize();
                players[1].start();
                midiTrack = index;
            } else if (index >= 8 || index == 4 || index == 5) {
                if (players[0].getState() == 400) {
                    return;
                }
                // effects are segments of the sampled sound track
                switch (index) {
                    case 8:
                        players[0].setMediaTime(1128000L);
                        mediaStopTime = 1274000L;
                        break;

                    case 9:
                        players[0].setMediaTime(0L);
                        mediaStopTime = 128000L;
                        break;

                    case 10:
                        players[0].setMediaTime(3391000L);
                        mediaStopTime = 3439250L;
                        break;

                    case 11:
                        players[0].setMediaTime(2274000L);
                        mediaStopTime = 2391000L;
                        break;

                    case 4:
                    case 5:
                        players[0].setMediaTime(4439250L);
                        mediaStopTime = 5108500L;
                        break;

                    // Indices with no segment (12) return without changing currentTrack.
                    default:
                        return;
                }
                players[0].start();
            }
            currentTrack = index;
        } catch (Exception ex) {
        }
    }

    /**
     * Stops whichever player is STARTED (400); failures are ignored.
     */
    static void stopMusic() {
        try {
            if (players[0] != null) {
                if (players[0].getState() == 400) {
                    players[0].stop();
                }
            }
            if (players[1] != null) {
                if (players[1].getState() == 400) {
                    players[1].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restarts only the sampled player, and only when the last track was an effect index 8 or
     * higher.
     */
    static void resumeMusic() {
        if (!soundOn) {
            return;
        }

        if (players == null) {
            return;
        }
        try {
            if (currentTrack >= 8) {
                players[0].start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * nextInt() % 100 ranges -99..99, so starting x spans about -237..237, speeds 1..11, drift
     * -1..7 and type -1..1.
     */
    static void initStars() {
        for (int i = 0; i < 60; i++) {
            starX[i] = (random.nextInt() % 100) * 240 / 100;
            starY[i] = (random.nextInt() % 100) * 264 / 100;
            starSpeed[i] = (byte) (6 + (random.nextInt() % 100) * 6 / 100);
            starDrift[i] = (byte) (3 + (random.nextInt() % 100) * 5 / 100);
            starType[i] = random.nextInt() % 2;
        }
    }

    /**
     * Moves the particles over the 240x264 view: each falls by its speed and drifts by its drift
     * plus a shared wind, wrapping at the edges.
     */
    static void moveStars() {
        int rnd = 0;
        screenGraphics.setClip(0, 0, 240, 264);
        screenGraphics.setColor(255, 255, 255);
        // Wind is re-rolled every 121–279 frames to a value in -9..9.
        if (windTimer > 1) {
            windTimer--;
        } else {
            windTimer = 200 + (random.nextInt() % 100) * 80 / 100;
            windSpeed = (random.nextInt() % 100) * 10 / 100;
        }

        for (int i = 0; i < 60; i++) {
            // One random int supplies a decimal digit per particle and is refreshed every nine
            // particles; digit 9 raises drift, below 2 (negative digits included) lowers it, then
            // drift is kept at 0 or above and set back to 4 above 5.
            if (i % 9 == 0) {
                rnd = random.nextInt();
            }

            starY[i] += starSpeed[i];
            if (starY[i] > 264) {
                starY[i] = 0;
            }

            starX[i] += starDrift[i] + windSpeed;
            if (starX[i] > 240) {
                starX[i] = 0;
            }
            if (starX[i] < 0) {
                starX[i] += 240;
            }

            int r = rnd % 10;
            rnd /= 10;

            if (r > 8) {
                starDrift[i]++;
            }
            if (r < 2) {
                starDrift[i]--;
            }
            if (starDrift[i] < 0) {
                starDrift[i] = 0;
            }
            if (starDrift[i] > 5) {
                starDrift[i] = 4;
            }

            screenGraphics.drawRect(starX[i], starY[i], starType[i], starType[i]);
        }

    }

    /**
     * Six 10° arcs of a 180 px circle centred 20 px above the focus actor, turning 10° per call;
     * positions carry 8 fraction bits. It also advances the shared frame counter.
     */
    static void drawSpinner() {
        frame++;
        int cx = Sprite.game.focusActor.posX;
        cx >>= 8;
        cx -= WorldMap.cameraX;
        int cy = Sprite.game.focusActor.posY;
        cy >>= 8;
        cy -= WorldMap.cameraY;
        cy -= 20;
        int arcs = 6;
        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.setColor(16777215);
        for (int i = 0; i < arcs; i++) {
            screenGraphics.fillArc(cx - 90, cy - 90, 180, 180, 30 + 360 * i / arcs + frame * 10, 10);
        }

    }

    /**
     * Prepares the ad screen: size, not loaded, tick reset and badge released; mode 5 makes the
     * first handleAdInput load page 0.
     */
    public static void setScreenSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        adLoaded = false;
        screenMode = 5;
        tickCount = 0;

        clearNewBadge();
    }

    /**
     * Reads the four link properties from the application descriptor, one per ad page in order; a
     * missing, blank or "NO" value becomes null, which hides that page's link prompt and makes
     * openUrl do nothing.
     */
    public static void loadUrls() {
        urls = new String[4];
        for (int i = 0; i < 4; i++) {
            String name = "";
            if (i == 0) {
                name = "URL-BRAR";
            } else if (i == 1) {
                name = "URL-ASP2";
            } else if (i == 2) {
                name = "URL-BBRK";
            } else {
                name = "URL-OPERATOR";
            }
            urls[i] = GloftMMAG.midlet.getAppProperty(name);
            if (urls[i] != null) {
                urls[i] = urls[i].trim();
                if (urls[i].toUpperCase().equals("NO") || urls[i].length() == 0) {
                    urls[i] = null;
                }
            }
        }
    }

    /**
     * Draws the current ad sub-mode. Except for a full repaint, drawing is clipped to a band from
     * y 127, 80 px tall for pages 0–2 and 170 for page 3.
     */
    public void paintAd(Graphics g) {
        if (!adInitialized) {
            loadUrls();
            adInitialized = true;
        }
        tickCount++;
        overlayGraphics = g;
        if (repaintAll && screenMode == 1) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            repaintAll = false;
        } else {
            g.setClip(0, 127, canvasWidth, (adIndex < 3 ? 80 : 170));
        }
        switch (screenMode) {
            case 7:
                // (tickCount % 4) >> 1 gives 0, 0, 1, 1, so the pressed arrow jitters by 1 px.
                g.drawImage(adLeft, 2 + ((tickCount % 4) >> 1), canvasHeight >> 1, 6);
                break;
            case 8:
                g.drawImage(adRight, canvasWidth - (2 + ((tickCount % 4) >> 1)), canvasHeight >> 1, 10);
                break;

            case 9:
                drawAdChoices();
                break;
            case 1:
            {
                drawGradient();
                int adcenter = canvasHeight >> 1;
                if (adIndex < 3) {
                    overlayGraphics.drawImage(adImage, canvasWidth >> 1, adcenter - 10, 3);
                } else {
                    overlayGraphics.drawImage(adImage, (canvasWidth >> 1) - 2, canvasHeight >> 3, 17);
                }
                // The bounce moves one step every third tick, turning at 3 and 0.
                if (tickCount % 3 == 0) {
                    if (bounceUp) {
                        bounceOffset--;
                    } else {
                        bounceOffset++;
                    }

                    if (bounceOffset == 3) {
                        bounceUp = true;
                    } else if (bounceOffset == 0) {
                        bounceUp = false;
                    }
                }
                overlayGraphics.drawImage(adLeft, 2 + bounceOffset, adcenter, 6);
                overlayGraphics.drawImage(adRight, canvasWidth - (2 + bounceOffset), adcenter, 10);
                if (adIndex < 3) {
                    // The link prompt is visible on 8 of every 16 ticks.
                    if (urls[adIndex] != null && tickCount % 16 > 7) {
                        overlayGraphics.setColor(16715792);
                        overlayGraphics.fillRect(70, 134, 100, 41);
                        drawOutlinedText(overlayGraphics, 16777215, WorldMap.hints[56], 0, 120, 136, 17);
                        drawOutlinedText(overlayGraphics, 16777215, WorldMap.hints[57], 0, 120, 153, 17);
                    }

                    // Two caption lines per page, e.g. page 1 uses hints 48 and 49.
                    drawOutlinedText(overlayGraphics, 16777215, WorldMap.hints[46 + adIndex * 2], 255, 120, 263, 17);

                    drawOutlinedText(overlayGraphics, 16777215, WorldMap.hints[47 + adIndex * 2], 255, 120, 280, 17);

                } else {
                    if (urls[adIndex] != null && tickCount % 16 > 7) {
                        overlayGraphics.setColor(16715792);
                        overlayGraphics.fillRect(60, 198, 120, 19);
                        drawOutlinedText(overlayGraphics, 16777215, WorldMap.hints[58], 0, 120, 198, 17);
                    }

                    drawOutlinedText(overlayGraphics, 16777215, WorldMap.hints[52], 255, 120, 118, 17);
                    drawOutlinedText(overlayGraphics, 16777215, WorldMap.hints[53], 255, 120, 136, 17);
                    drawOutlinedText(overlayGraphics, 16777215, WorldMap.hints[54], 255, 120, 154, 17);
                    drawOutlinedText(overlayGraphics, 16777215, WorldMap.hints[55], 255, 120, 172, 17);
                }
                drawArrow(false, 4);
                break;
            }
        }
        // Queued by showNotify: the choice box opens first, with the first option selected.
        if (pendingAd) {
            adChoice = 0;
            drawAdChoices();
            setAdMode(9);
            pendingAd = false;
        }
    }

    /**
     * Two options; the one at adChoice is drawn in the highlight colour.
     */
    private void drawAdChoices() {
        overlayGraphics.setColor(0);
        overlayGraphics.fillRect(65, 127, 110, 50);
        overlayGraphics.setColor(16777215);
        overlayGraphics.drawRect(65, 127, 110, 50);
        if (adChoice == 0) {
            overlayGraphics.setColor(16570368);
        } else {
            overlayGraphics.setColor(16777215);
        }
        overlayGraphics.drawString(WorldMap.hints[59], 120, 134, 17);
        if (adChoice == 1) {
            overlayGraphics.setColor(16570368);
        } else {
            overlayGraphics.setColor(16777215);
        }
        overlayGraphics.drawString(WorldMap.hints[60], 120, 149, 17);
    }

    /**
     * 16 bands mirrored above and below the centre, blue starting at 255 in the middle and falling
     * by 15 (255 / 16) per band. With height 304 each band is 20 px and the offsets step by 152 *
     * j / 16.
     */
    private static void drawGradient() {
        int startR = 0;
        int startG = 0;
        int startB = 255;
        int endR = 0;
        int endG = 0;
        int endB = 0;

        int stepR = (startR - endR) / 16;
        int stepG = (startG - endG) / 16;
        int stepB = (startB - endB) / 16;

        int gradR = startR;
        int gradG = startG;
        int gradB = startB;

        for (int j = 0; j < 16; j++) {
            int topY = canvasHeight >> 1;
            int bottomY = canvasHeight >> 1;
            overlayGraphics.setColor(gradR << 16 | gradG << 8 | gradB);
            overlayGraphics.fillRect(0, topY + bottomY * j / 16, canvasWidth, (canvasHeight / 16) + 1);
            overlayGraphics.fillRect(0, topY - bottomY * (j + 1) / 16, canvasWidth, (canvasHeight / 16) + 1);

            gradR = gradR - stepR;
            gradG = gradG - stepG;
            gradB = gradB - stepB;
        }

    }

    /**
     * Loads or releases the images a sub-mode needs, then stores it in screenMode. Mode 1 loads
     * arrow entries 0 and 1 plus the page image, 7 and 8 swap in highlighted arrows from entries 3
     * and 4, and 6 or 4 frees everything and returns to the main menu.
     */
    private void setAdMode(int newMode) {
        switch (newMode) {
            case 1:
                try {
                    adImage = null;
                    adLeft = null;
                    adRight = null;
                    System.gc();
                    loadArchive("/ad");

                    byte[] data = getArchiveEntry(0);
                    adLeft = Image.createImage(data, 0, data.length);
                    data = getArchiveEntry(1);
                    adRight = Image.createImage(data, 0, data.length);
                    clearArchive();
                    // e.g. page 2 loads "/ad2".
                    adImage = Image.createImage(new StringBuffer("/ad").append(adIndex).toString());
                    System.gc();
                    data = null;
                } catch (Throwable _ex) {
                    System.gc();
                }
                break;

            // Falls through to 4 after marking adLoaded.
            case 6:
                adLoaded = true;
            case 4:
                adImage = newBadge = adLeft = adRight = null;
                System.gc();
                for (int i = 0; i < 20; i++) {
                    Thread.yield();
                }
                setState(8);
                break;

            case 7:
                byte[] data = null;
                adLeft = null;
                System.gc();
                loadArchive("/ad");
                data = getArchiveEntry(3);
                adLeft = Image.createImage(data, 0, data.length);
                clearArchive();
                repaintAll = true;
                break;

            case 8:
                data = null;
                adRight = null;
                System.gc();
                loadArchive("/ad");
                data = getArchiveEntry(4);
                adRight = Image.createImage(data, 0, data.length);
                clearArchive();
                repaintAll = true;
                break;

            case 2:
            case 3:
            case 5:
            default:
                break;
        }
        screenMode = newMode;
    }

    /**
     * Browsing: fire opens the link, left and right cycle pages 0–3 with wrap and show a
     * highlighted arrow for one frame, and 0x400 opens the choice. Modes 7 and 8 restore normal
     * arrows on the next frame. In the choice, confirm keys act on adChoice (0 back to browsing, 1
     * leave) and directions toggle it.
     */
    public void handleAdInput() {
        switch (screenMode) {
            case 1:
                if (pressedKeys == 256) {
                    openUrl();
                } else if (pressedKeys == 1) {
                    adIndex--;
                    if (adIndex < 0) {
                        adIndex = 3;
                    }
                    setAdMode(7);
                } else if (pressedKeys == 2) {
                    adIndex++;
                    if (adIndex >= 4) {
                        adIndex = 0;
                    }
                    setAdMode(8);
                } else if (pressedKeys == 1024) {
                    setAdMode(9);
                }
                break;

            case 7:
            case 8:
                setAdMode(1);
                break;

            case 9:
                if (pressedKeys == 256 || pressedKeys == 1024) {
                    if (adChoice == 0) {
                        setAdMode(1);
                        break;
                    }
                    if (adChoice == 1) {
                        setAdMode(4);
                    }
                } else if (pressedKeys == 1 || pressedKeys == 4) {
                    adChoice--;
                    if (adChoice < 0) {
                        adChoice = 1;
                    }
                } else if (pressedKeys == 2 || pressedKeys == 8) {
                    adChoice++;
                    if (adChoice >= 2) {
                        adChoice = 0;
                    }
                }
                break;

            case 5:
                System.gc();
                adIndex = 0;
                adChoice = 0;
                setAdMode(1);
                repaintAll = true;
                break;

            case 2:
            case 3:
            case 4:
            case 6:
            default:
                break;
        }
    }

    /**
     * Asks the platform to open this page's link, then destroys the app; nothing happens without a
     * link.
     */
    public static void openUrl() {
        if (urls[adIndex] != null) {
            try {
                GloftMMAG.midlet.platformRequest(urls[adIndex]);
                GloftMMAG.midlet.destroyApp(true);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Format: 2-byte LE count, then count 4-byte LE offsets, then data. Entry i spans offsets i to
     * i + 1, so count offsets give count - 1 entries, e.g. offsets 0, 100, 250 give entries of 100
     * and 150 bytes. Zero-size entries stay null; any read error returns false.
     */
    public static boolean loadArchive(String inFile) {
        clearArchive();
        try {
            DataInputStream dataFile = new DataInputStream("".getClass().getResourceAsStream(inFile));
            dataCount = dataFile.read() & 0xff;
            dataCount += (dataFile.read() & 0xff) << 8;
            dataOffsets = new int[dataCount];
            for (int i = 0; i < dataCount; i++) {
                dataOffsets[i] = dataFile.read() & 0xff;
                dataOffsets[i] += (dataFile.read() & 0xff) << 8;
                dataOffsets[i] += (dataFile.read() & 0xff) << 16;
                dataOffsets[i] += (dataFile.read() & 0xff) << 24;
            }

            dataChunks = new byte[dataCount][];
            for (int i = 0; i < dataCount - 1; i++) {
                int size = dataOffsets[i + 1] - dataOffsets[i];
                if (size > 0) {
                    dataChunks[i] = new byte[size];
                    dataFile.readFully(dataChunks[i]);
                }
            }

            dataFile.close();
            dataFile = null;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static void clearArchive() {
        dataOffsets = null;
        dataChunks = (byte[][]) null;
        dataCount = 0;
    }

    /**
     * Valid indices are 0 to dataCount - 2; empty entries give null, others the array stored by
     * loadArchive.
     */
    public static byte[] getArchiveEntry(int item) {
        if (item < 0 || item >= dataCount - 1) {
            return null;
        }
        if (dataOffsets[item + 1] - dataOffsets[item] == 0) {
            return null;
        }
        return dataChunks[item];
    }

    /**
     * Loads the badge once; a failure leaves it null, and drawNewBadge then draws nothing.
     */
    public static void loadNewBadge() {
        if (newBadge == null) {
            try {
                newBadge = Image.createImage("/new");
            } catch (Throwable t) {
                System.gc();
            }
        }
    }

    public static void clearNewBadge() {
        newBadge = null;
    }

    public static void drawNewBadge(Graphics g, int x, int y, int anchor) {
        if (newBadge != null) {
            g.drawImage(newBadge, x, y, anchor);
        }
    }

    /**
     * True only when the store exists and recordID loads with a first byte other than -1; errors
     * are printed and give false.
     */
    public static boolean saveExists(int recordID) {
        boolean exist = false;
        try {
            String[] storeNames = RecordStore.listRecordStores();
            if (storeNames != null) {
                for (int i = 0; i < storeNames.length; i++) {
                    if (storeNames[i].compareTo(recordStoreName) == 0) {
                        byte[] record = loadRecord(recordID);

                        if (record != null && record[0] != -1) {
                            exist = true;
                        }
                    }
                }
            }
            storeNames = null;
        } catch (Exception e) {
            System.out.println("SaveExists Exception : " + e.toString());
        }
        return exist;
    }

    /**
     * Opens or creates the store and appends empty records until recordID exists; RMS ids start at
     * 1, so an empty store gets two records for id 1. The record is then overwritten. On failure
     * it tries to close the store and returns false.
     */
    public static boolean saveRecord(int recordID, byte[] dataToSave, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);

            while (store.getNumRecords() < recordID + 1) {
                store.addRecord(null, 0, 0);
            }

            store.setRecord(recordID, dataToSave, 0, length);
            store.closeRecordStore();
            store = null;
            return true;
        } catch (Exception e) {
            System.out.println("SaveSave failed : " + e.toString());
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            return false;
        }
    }

    /**
     * Returns null when the store is missing or recordID is beyond getNumRecords() - 1, matching
     * the padding saveRecord adds.
     */
    public static byte[] loadRecord(int recordID) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);

            if (recordID <= store.getNumRecords() - 1) {
                data = store.getRecord(recordID);
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            System.out.println("SaveLoad failed : " + e.toString());
        }
        return data;
    }

}

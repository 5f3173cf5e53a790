import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

// Writes every data file the game loads, in its plainest working form: flat-coloured placeholder art,
// short tunes, the strings, the animation table and the levels. Run by the build: MakeData <output folder>.
public class MakeData {

    static final int KINDS = 46;
    static final int HEADINGS = 60;
    static final int IMAGES = 64;
    // images the code names: 12 is never loaded, 16 the digit strip, 18 the sheet kept while playing,
    // 21 the menu title
    static final int NEVER_LOADED = 12;
    static final int DIGITS = 16;
    static final int SHEET = 18;
    static final int TITLE = 21;
    // kinds nothing draws: warps, the shadow, message triggers and switches
    static final int INVISIBLE[] = { 13, 22, 27, 31 };
    // the tileset stays loaded between levels (the code unloads images 0..23 only)
    static final int TILESET = 24;

    static File out;
    static int imageOfKind[] = new int[KINDS];
    static int imageWidth[] = new int[IMAGES];
    static int imageHeight[] = new int[IMAGES];
    static Kind kinds[] = new Kind[KINDS];

    public static void main(String args[]) throws Exception {
        out = new File(args[0]);
        out.mkdirs();
        // The order matters. Kinds take their images from assignImages, and size() records the
        // image sizes writeImages uses. The levels must exist before the masks, strings, maps and
        // scenes.
        assignImages();
        makeKinds();
        makeLevels();
        byte strings[][] = new byte[2 + levels.length][];
        byte maps[][] = new byte[levels.length][];
        byte scenes[][] = new byte[levels.length][];
        strings[0] = commonStrings();
        // Entry 1 stays empty. Level l's strings are entry 2 + l.
        strings[1] = new byte[0];
        for (int l = 0; l < levels.length; l++) {
            strings[2 + l] = levels[l].strings();
            maps[l] = lzma(levels[l].map());
            scenes[l] = levels[l].scene.toByteArray();
        }
        write("/str.bin", indexed(strings));
        write("/anim.lz", indexed(new byte[][] { lzma(animationTable()) }));
        write("/add.bin", indexed(new byte[][] { imageMasks() }));
        write("/map.lz", indexed(maps));
        write("/scn.bin", indexed(scenes));
        // WorldMap reads /t.bin whole into its buffer of 8585 bytes
        write("/t.bin", Arrays.copyOf(indexed(cutscenes()), 8585));
        write("/sound.bin", soundClips());
        writeTunes();
        writeImages();
        writeAds();
    }

    // one image per visible kind, from the indices the code leaves free
    static void assignImages() {
        int next = 0;
        for (int k = 0; k < KINDS; k++) {
            if (k == 19 || k == 30 || k == 43) {
                imageOfKind[k] = SHEET;
            } else if (isInvisible(k)) {
                // Invisible kinds still get a Kind, and makeKinds gives them a 16x16 frame 0. That
                // sets a size for image 12, so writeImages writes it as well.
                imageOfKind[k] = NEVER_LOADED;
            } else {
                // Skips the indices that have fixed roles. Kinds 0..11 take images 0..11, kind 12
                // takes 13, and kind 16 takes 17. The last visible kind, 45, gets 43, so the 39
                // visible kinds stay well under IMAGES.
                while (next == NEVER_LOADED || next == DIGITS || next == SHEET || next == TILESET || next == TITLE) {
                    next++;
                }
                imageOfKind[k] = next++;
            }
        }
        imageWidth[DIGITS] = 30;
        imageHeight[DIGITS] = 16;
        imageWidth[SHEET] = 240;
        imageHeight[SHEET] = 200;
        imageWidth[TILESET] = 16 * TILE_COLOURS.length;
        imageHeight[TILESET] = 8;
        imageWidth[TITLE] = 200;
        imageHeight[TITLE] = 140;
    }

    static boolean isInvisible(int kind) {
        for (int i = 0; i < INVISIBLE.length; i++) {
            if (INVISIBLE[i] == kind) {
                return true;
            }
        }
        return false;
    }

    // an actor kind's animation set, written as Frame.read reads it
    static class Kind {
        int image;
        int bounds[] = { -4, 4, 4, -4 };
        int rects[] = { 0, 0, 16, 16, -8, -16 };
        int steps[][] = new int[HEADINGS][];
        int motionBits[] = new int[HEADINGS];
        int motion[][] = new int[HEADINGS][4];

        // every heading stops the actor and shows frame 0 for 4 ticks, unless set otherwise
        Kind(int image) {
            this.image = image;
            for (int h = 0; h < HEADINGS; h++) {
                steps[h] = new int[] { 0, 4 };
                motionBits[h] = 15;
            }
        }

        // frame 0 fills the kind's image, drawn above the actor's point
        void size(int w, int h) {
            // This writes frame 0, so a custom frame 0 must come after size, as the ghost's does.
            frame(0, 0, 0, w, h, -w / 2, -h);
            imageWidth[image] = Math.max(imageWidth[image], w);
            imageHeight[image] = Math.max(imageHeight[image], h);
        }

        // hits reach r cells' worth of fine steps each way
        void reach(int r) {
            bounds = new int[] { -r, r, r, -r };
        }

        // heading h and its down-screen twin h + 1 show frame f, count steps of the given ticks
        void pose(int h, int f, int ticks, int count) {
            steps[h] = new int[count * 2];
            for (int i = 0; i < count; i++) {
                steps[h][i * 2] = f;
                steps[h][i * 2 + 1] = ticks;
            }
            // The twin shares the same array object, so a later change to steps[h] changes both
            // headings.
            steps[h + 1] = steps[h];
        }

        // heading h moves up-left (its twin down-left; a mirrored actor goes right)
        void move(int h, int vx, int vy) {
            motion[h] = new int[] { vx, vy, 0, 0 };
            // The twin mirrors the vertical part: -512, -256 becomes -512, 256.
            motion[h + 1] = new int[] { vx, -vy, 0, 0 };
        }

        void frame(int f, int x, int y, int w, int h, int dx, int dy) {
            // Grows the table to hold frame f. Frames skipped over stay all zero until they are
            // set.
            if (rects.length < f * 6 + 6) {
                int grown[] = new int[f * 6 + 6];
                System.arraycopy(rects, 0, grown, 0, rects.length);
                rects = grown;
            }
            int r[] = { x, y, w, h, dx, dy };
            System.arraycopy(r, 0, rects, f * 6, 6);
        }

        void write(DataOutputStream d) throws Exception {
            d.writeShort(0);
            d.writeByte(image);
            for (int i = 0; i < 4; i++) {
                d.writeShort(bounds[i]);
            }
            // Counts and step entries go out as single bytes. That allows at most 255 frames and
            // 255 steps per heading, and every frame number and tick count must fit in a byte.
            d.writeByte(rects.length / 6);
            for (int i = 0; i < rects.length; i++) {
                d.writeShort(rects[i]);
            }
            d.writeByte(HEADINGS);
            for (int h = 0; h < HEADINGS; h++) {
                d.writeByte(motionBits[h]);
                for (int i = 0; i < 4; i++) {
                    d.writeShort(motion[h][i]);
                }
                d.writeByte(steps[h].length / 2);
                for (int i = 0; i < steps[h].length; i++) {
                    d.writeByte(steps[h][i]);
                }
            }
        }
    }

    static void makeKinds() {
        for (int k = 0; k < KINDS; k++) {
            kinds[k] = new Kind(imageOfKind[k]);
            if (imageOfKind[k] != SHEET) {
                kinds[k].size(16, 16);
            }
        }
        // the sheet: the HUD bar (heading 0 for the hero, 9 for the others), portraits 1..5,
        // energy pips 6 (full) and 7 (half)
        Kind hud = kinds[19];
        hud.frame(0, 0, 0, 240, 40, -120, -38);
        for (int p = 1; p <= 5; p++) {
            hud.frame(p, (p - 1) * 32, 40, 32, 32, 0, 0);
            hud.steps[p] = new int[] { p, 4 };
        }
        hud.frame(6, 160, 40, 8, 8, 0, 0);
        hud.frame(7, 168, 40, 4, 8, 0, 0);
        hud.frame(8, 0, 72, 240, 40, -120, -38);
        hud.steps[6] = new int[] { 6, 4 };
        hud.steps[7] = new int[] { 7, 4 };
        hud.steps[9] = new int[] { 8, 4 };
        // items and tool icons: heading i shows icon i of the sheet's row of icons
        Kind items = kinds[30];
        for (int i = 0; i < 15; i++) {
            items.frame(i, i * 16, 112, 16, 16, -8, -16);
            items.steps[i] = new int[] { i, 4 };
        }
        // the title shown while a level loads
        kinds[43].frame(0, 0, 152, 160, 40, -80, -20);

        // the hero: 78 frames (heading 40 counts its steps as frames 60..64 and 73..77)
        Kind hero = kinds[0];
        hero.size(16, 24);
        hero.reach(8);
        for (int f = 1; f < 78; f++) {
            hero.frame(f, 0, 0, 16, 24, -8, -24);
        }
        // By the jump's numbers, 256 is a pixel. -512, -256 is 2 px across for 1 px up, the slope
        // of a 24 by 12 diamond.
        hero.move(4, -512, -256);
        hero.move(30, -512, -256);
        hero.pose(10, 0, 2, 3);
        hero.pose(46, 0, 2, 3);
        hero.pose(12, 0, 2, 4);
        hero.pose(18, 0, 2, 1);
        hero.pose(22, 0, 2, 1);
        hero.pose(42, 0, 2, 3);
        hero.pose(56, 0, 4, 4);
        // the jump: across, rising at 5 px a frame, falling back in 16 frames
        hero.motion[20] = new int[] { -512, -256, -1280, 160 };
        hero.motion[21] = new int[] { -512, 256, -1280, 160 };
        // dropping from a ledge keeps the walk and falls
        hero.motionBits[36] = hero.motionBits[37] = 12;
        hero.motion[36] = hero.motion[37] = new int[] { 0, 0, 0, 256 };
        hero.steps[40] = new int[] { 60, 3, 61, 3, 62, 3, 63, 3, 64, 3 };
        hero.steps[41] = new int[] { 73, 3, 74, 3, 75, 3, 76, 3, 77, 3 };
        // enemies: kind 3 walks its path or at the hero, kind 10 flies at it
        kinds[3].size(16, 20);
        kinds[3].reach(3);
        kinds[3].move(2, -256, -128);
        kinds[3].pose(4, 0, 3, 3);
        kinds[10].reach(3);
        kinds[10].move(0, -384, -192);
        kinds[10].pose(4, 0, 3, 3);
        kinds[10].pose(8, 0, 3, 2);
        // the poof, the tools' actors: 21 flies ahead, 29 drops, 41 burns a while
        kinds[14].size(20, 20);
        kinds[14].pose(0, 0, 2, 4);
        kinds[21].size(12, 12);
        kinds[21].reach(4);
        kinds[21].move(0, -768, -384);
        kinds[29].reach(4);
        kinds[41].reach(6);
        kinds[41].pose(0, 0, 3, 4);
        // chest: 2 closed, 0 opening, 4 open
        Kind chest = kinds[15];
        chest.size(20, 14);
        chest.frame(1, 0, 0, 20, 8, -10, -8);
        chest.pose(0, 0, 3, 3);
        chest.pose(4, 1, 4, 1);
        // gate: closed 0..13, opening 14..27, open 28..31
        Kind gate = kinds[16];
        gate.size(72, 24);
        gate.frame(1, 0, 0, 72, 4, -36, -2);
        // The step is 2 because pose also sets each twin, so 14..27 are all covered.
        for (int h = 14; h < 28; h += 2) {
            gate.pose(h, 0, 2, 3);
        }
        gate.pose(28, 1, 4, 1);
        gate.pose(30, 1, 4, 1);
        // pressure plate: 2 raised, 0 pressed
        Kind plate = kinds[34];
        plate.size(24, 8);
        plate.frame(1, 0, 0, 24, 3, -12, -2);
        plate.pose(0, 1, 4, 1);
        // save point and exit
        kinds[23].size(20, 6);

        // the companions: kind 1 walks in four forms (8, 10, 12, 14), strikes (24..) and flinches (16..);
        // kind 2 walks (2), throws its wave (18), jumps (8, 10/12 in the air, 16 landing) and flinches (20)
        Kind strong = kinds[1];
        strong.size(18, 24);
        strong.reach(6);
        // form is 0, 2, 4, 6. With twins this fills headings 8..15 walking, 16..23 flinching and
        // 24..31 striking.
        for (int form = 0; form < 8; form += 2) {
            strong.move(8 + form, -384, -192);
            strong.pose(16 + form, 0, 2, 4);
            strong.pose(24 + form, 0, 2, 3);
        }
        Kind quick = kinds[2];
        quick.size(14, 22);
        quick.move(2, -640, -320);
        quick.pose(18, 0, 3, 3);
        quick.pose(8, 0, 2, 1);
        quick.motion[10] = quick.motion[12] = new int[] { -512, -256, -1280, 160 };
        quick.motion[11] = quick.motion[13] = new int[] { -512, 256, -1280, 160 };
        quick.pose(20, 0, 2, 4);
        quick.motionBits[14] = quick.motionBits[15] = 12;
        quick.motion[14] = quick.motion[15] = new int[] { 0, 0, 0, 256 };
        kinds[32].size(12, 8);
        kinds[32].reach(4);
        kinds[32].move(0, -768, -384);
        // level 1's enemies: 4 shoots 38, 5 spins its chain of 36, 6 splits into 9, 7 carries 8, 17 follows its path
        kinds[4].pose(4, 0, 3, 3);
        kinds[4].pose(10, 0, 3, 3);
        kinds[4].pose(6, 0, 3, 3);
        kinds[4].pose(8, 0, 3, 3);
        kinds[38].size(8, 8);
        kinds[38].reach(3);
        kinds[38].move(2, -512, -256);
        kinds[5].reach(3);
        kinds[5].move(4, -256, -128);
        kinds[5].pose(6, 0, 3, 3);
        kinds[36].size(8, 8);
        kinds[36].reach(3);
        kinds[6].size(20, 18);
        kinds[6].move(0, -256, -128);
        kinds[6].pose(10, 0, 3, 3);
        kinds[6].pose(2, 0, 3, 3);
        kinds[9].size(10, 10);
        kinds[9].reach(3);
        kinds[9].move(2, -384, -192);
        kinds[7].size(18, 18);
        kinds[7].reach(3);
        kinds[7].move(2, -256, -128);
        kinds[7].pose(10, 0, 3, 3);
        kinds[7].pose(12, 0, 3, 3);
        kinds[7].pose(4, 0, 3, 3);
        kinds[39].reach(3);
        kinds[39].move(0, -384, -192);
        kinds[17].reach(3);
        kinds[17].move(0, -384, -192);
        kinds[17].move(2, -384, -192);
        // the block (heading = its form, 6.. carried, 12.. falling), the platform (4 moves), the throwable
        // (2 lifted, 4 thrown), the door (2 breaks), the climbable, the trap and the plates
        Kind block = kinds[11];
        block.size(20, 12);
        for (int h = 12; h < 18; h++) {
            block.motionBits[h] = 12;
            block.motion[h] = new int[] { 0, 0, 0, 256 };
        }
        kinds[18].size(30, 10);
        kinds[18].move(4, -256, -128);
        Kind rock = kinds[40];
        rock.size(14, 12);
        rock.motionBits[2] = rock.motionBits[3] = 12;
        rock.motion[2] = rock.motion[3] = new int[] { 0, 0, -512, 0 };
        rock.motion[4] = new int[] { -768, -384, -512, 64 };
        rock.motion[5] = new int[] { -768, 384, -512, 64 };
        rock.pose(10, 0, 3, 3);
        kinds[24].size(24, 28);
        kinds[24].pose(2, 0, 3, 3);
        kinds[26].size(12, 40);
        kinds[20].size(16, 6);
        kinds[33].size(24, 8);
        kinds[35].size(24, 10);
        kinds[12].size(20, 24);
        kinds[8].size(10, 10);

        // the boss: three ghosts (kind 44, heading + 2 x its number): 0.. placed, 6.. entering, 12.. waiting,
        // 18.. rising, 24.. hit, 30.. attacking on the move, 36 and 38 ghost 2's charge, 40.. stunned, 46.. shaking;
        // their shots 25 (14 grabbing, 16 spread, 10 falling rocks), 45 and its shadow 39
        Kind ghost = kinds[44];
        ghost.size(32, 40);
        // the ghosts fly at the top of the view: drawn around their point, not above it
        ghost.frame(0, 0, 0, 32, 40, -16, -8);
        ghost.reach(6);
        // g is twice the ghost's number, 0 to 2.
        for (int g = 0; g < 6; g += 2) {
            ghost.pose(0 + g, 0, 3, 3);
            ghost.pose(18 + g, 0, 3, 3);
            ghost.pose(24 + g, 0, 3, 3);
            ghost.move(30 + g, -384, -192);
        }
        ghost.pose(36, 0, 4, 4);
        ghost.pose(38, 0, 3, 3);
        Kind shot = kinds[25];
        shot.size(10, 10);
        shot.reach(3);
        shot.move(14, 0, 384);
        shot.move(16, -256, 256);
        shot.motionBits[10] = shot.motionBits[11] = 12;
        shot.motion[10] = shot.motion[11] = new int[] { 0, 0, 0, 128 };
        kinds[45].size(10, 10);
        kinds[45].reach(3);
        kinds[45].move(0, -640, -320);
        kinds[39].size(10, 4);
    }

    static byte[] animationTable() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(KINDS);
        for (int k = 0; k < KINDS; k++) {
            kinds[k].write(d);
        }
        return bytes.toByteArray();
    }

    // per level, the kinds whose images it loads
    static byte[] imageMasks() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // one more, empty: the save keeps 80 bytes a level, and what a level spawns (slots 100 to 129, a chest's
        // item) is marked past its 80, so the last level needs the room of one more
        d.writeByte(levels.length + 1);
        for (int l = 0; l < levels.length; l++) {
            d.writeByte(levels[l].kinds.length);
            for (int i = 0; i < levels[l].kinds.length; i++) {
                d.writeByte(levels[l].kinds[i]);
            }
        }
        // The extra level's entry lists no kinds.
        d.writeByte(0);
        return bytes.toByteArray();
    }

    // tileset: floor, wall, ledge, pit
    static final int TILE_COLOURS[] = { 0x3c7a3c, 0x6a5a4a, 0x9ac86a, 0x101018 };
    static final int FLOOR = 10;
    static final int WALL = 25;
    static final int PIT = 23;

    static Level levels[];

    // a level: its collision grid of diamond cells, its tiles drawn from it, its objects and messages.
    // Cell (a, b), with a + b even, is the fine cell (3a + 2, 3b + 2) at pixel (12a + 12, 6b + 6).
    static class Level {
        int cols;
        int rows;
        int cells[];
        int width;
        int height;
        int kinds[];
        String messages[] = {};
        ByteArrayOutputStream scene = new ByteArrayOutputStream();
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        int objectCount;

        Level(int width, int height) {
            this.width = width;
            this.height = height;
            // Only whole cells count. A width of 42 tiles is 672 px, and (672 - 12) / 24 gives 27
            // columns. A height of 72 is 576 px, and (576 - 6) / 12 gives 47 rows. Each column-row
            // pair holds two cells, hence cols * rows * 2.
            cols = (width * 16 - 12) / 24;
            rows = (height * 8 - 6) / 12;
            cells = new int[cols * rows * 2];
            for (int a = 0; a < cols * 2; a++) {
                // b starts at a's parity, so every cell set here has a + b even. Two half-columns
                // on each side and three half-rows at the top and bottom start as wall.
                for (int b = a & 1; b < rows * 2; b += 2) {
                    set(a, b, a < 2 || b < 3 || a > cols * 2 - 3 || b > rows * 2 - 4 ? WALL : FLOOR);
                }
            }
        }

        void set(int a, int b, int value) {
            // Two cells share each slot pair. a / 2 and b / 2 pick the pair, and b & 1 picks which
            // of the two. With a + b even, b & 1 equals a & 1, so (3, 1) lands at (1 + 0) * 2 + 1
            // = 3. An odd sum such as (2, 1) would land on that same slot, so callers keep a + b
            // even.
            cells[(a / 2 + b / 2 * cols) * 2 + (b & 1)] = value;
        }

        int get(int a, int b) {
            if (a < 0 || b < 0 || a >= cols * 2 || b >= rows * 2) {
                // Anything outside the grid reads as wall, so probes near the border need no range
                // check.
                return WALL;
            }
            return cells[(a / 2 + b / 2 * cols) * 2 + (b & 1)];
        }

        // the cell whose diamond holds the pixel
        int valueAt(int x, int y) {
            // Rounds to the nearest lattice point. When that point's a + b is odd it is not a
            // cell, so the pixel moves to the neighbour along the axis it is further out on. x is
            // weighted by 6 and y by 12 because a diamond is 24 wide and 12 tall. Ties go to b:
            // (30, 9) rounds to (2, 1), giving da = -6 and db = -3; 36 is not more than 36, so the
            // cell is (2, 0).
            int a = Math.round((x - 12) / 12f);
            int b = Math.round((y - 6) / 6f);
            if (((a + b) & 1) != 0) {
                int da = x - (12 * a + 12);
                int db = y - (6 * b + 6);
                if (Math.abs(da) * 6 > Math.abs(db) * 12) {
                    a += da > 0 ? 1 : -1;
                } else {
                    b += db > 0 ? 1 : -1;
                }
            }
            return get(a, b);
        }

        // an object at cell (a, b), spawned when the view reaches it; flags 8 hides it until something brings it out
        void add(int kind, int heading, int flags, int a, int b, int registers[]) throws Exception {
            int x = 12 * a + 12;
            int y = 6 * b + 6;
            DataOutputStream d = new DataOutputStream(objects);
            // The length excludes its own short. Kind, heading, flags and register count take 4
            // bytes, and the position and box take 12. With regs' 15 registers every record is 31,
            // 33 bytes in the file.
            d.writeShort(16 + registers.length);
            d.writeByte(kind);
            d.writeByte(heading);
            // Bit 8 is stored inverted: passing 8 writes it clear, and passing 0 writes it set.
            d.writeByte(flags ^ 8);
            d.writeByte(registers.length);
            d.writeShort(x);
            d.writeShort(y);
            // The box reaches 40 px each way from the object's point.
            d.writeShort(x - 40);
            d.writeShort(y - 40);
            d.writeShort(x + 40);
            d.writeShort(y + 40);
            for (int i = 0; i < registers.length; i++) {
                d.writeByte(registers[i]);
            }
            objectCount++;
        }

        byte[] map() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeByte(0);
            d.writeShort(TILESET);
            d.writeShort(width);
            d.writeShort(height);
            d.writeInt(0);
            for (int ty = 0; ty < height; ty++) {
                for (int tx = 0; tx < width; tx++) {
                    int value = valueAt(tx * 16 + 8, ty * 8 + 4);
                    // Tile numbers follow TILE_COLOURS' order. A pit gives 3, a wall (24 and up;
                    // WALL is 25) gives 1, anything below 9 (the ledge value 1) gives 2, and the
                    // rest is floor 0. Each tile is sampled at its centre pixel.
                    d.writeShort(value == PIT ? 3 : value >= 24 ? 1 : value < 9 ? 2 : 0);
                }
            }
            d.writeInt(0);
            d.writeShort(cols);
            d.writeShort(rows);
            for (int i = 0; i < cells.length; i++) {
                // Cell values go out one less: FLOOR as 9, WALL as 24, PIT as 22 and the ledge as
                // 0.
                d.writeByte(cells[i] - 1);
            }
            return bytes.toByteArray();
        }

        byte[] strings() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeByte(messages.length);
            for (int i = 0; i < messages.length; i++) {
                // writeUTF puts a 2-byte length before each string. The count is one byte, so a
                // level holds at most 255 messages.
                d.writeUTF(messages[i]);
            }
            return bytes.toByteArray();
        }

        void close() throws Exception {
            // The count must precede the records, so close runs once, after every add of the
            // level. Records added later would never reach scene.
            new DataOutputStream(scene).writeShort(objectCount);
            objects.writeTo(scene);
        }
    }

    // registers: -1 unless given
    static int[] regs(int... given) {
        int r[] = new int[15];
        for (int i = 0; i < r.length; i++) {
            // Arguments past the fifteenth are dropped.
            r[i] = i < given.length ? given[i] : -1;
        }
        return r;
    }

    static void makeLevels() throws Exception {
        levels = new Level[3];
        // level 0: a platform above a ledge, a pit trench, a wall with a gate, and the exit beyond it
        Level l = levels[0] = new Level(42, 72);
        for (int a = 2; a < 52; a += 2) {
            // With a even and b 24, a + b stays even. The value 1 marks the ledge.
            l.set(a, 24, 1);
        }
        for (int a = 30; a <= 40; a++) {
            // a + (80 - a) is always 80, which is even. Every point is a cell, forming a diagonal
            // trench from (30, 50) to (40, 40).
            l.set(a, 80 - a, PIT);
        }
        for (int a = 2; a < 52; a++) {
            for (int b = 55; b <= 57; b++) {
                // Leaves open the cells within 2 of (26, 56), where the gate is added.
                if (((a + b) & 1) == 0 && Math.abs(a - 26) + Math.abs(b - 56) > 2) {
                    l.set(a, b, WALL);
                }
            }
        }
        l.kinds = new int[] { 0, 3, 10, 14, 15, 16, 21, 23, 29, 34, 41 };
        l.messages = new String[] { "You found a tool! 7 and 9 change it, 3 uses it.", "Something moves behind the wall...",
                "The gate beyond this field is shut. It opens when something heavy stands on the stone plate nearby. Step on it and see!", "A save point.", "The way on.",
                "The spirit led the hero|out of the valley|to the old stones,|where a friend|was waiting.", "Wait for me!", "Your friends are near. Go on!" };
        l.add(0, 0, 4, 10, 40, regs());
        l.add(15, 2, 0, 16, 30, regs(2));
        l.add(15, 2, 0, 40, 12, regs(5));
        l.add(3, 2, 0, 30, 46, regs(-1, 2, 0xc6, 0x06, 0));
        l.add(10, 2, 0, 44, 72, regs(3, -12, 12, -12, 12, 0));
        l.add(34, 2, 0, 20, 50, regs(0));
        l.add(31, 0, 0, 22, 50, regs(5, -1, -1, 7, -1, -1, 0));
        l.add(16, 6, 0, 26, 56, regs(0));
        l.add(27, 0, 0, 14, 44, regs(1, -6, 6, -6, 6, 0));
        l.add(27, 0, 0, 24, 36, regs(2, -6, 6, -6, 6, 1));
        l.add(23, 0, 0, 6, 48, regs(-1, -3, 3, -3, 3));
        l.add(23, 0, 0, 26, 80, regs(0, -3, 3, -3, 3));
        // level 1: the companions and their switch points, the enemies and objects of its kinds, a walled
        // yard with a locked gate and the key in a chest, and the warp to level 2 beyond it
        l = levels[1] = new Level(42, 72);
        for (int a = 2; a < 52; a++) {
            for (int b = 55; b <= 57; b++) {
                // Leaves open the cells within 2 of (30, 56), where this level's gate is added.
                if (((a + b) & 1) == 0 && Math.abs(a - 30) + Math.abs(b - 56) > 2) {
                    l.set(a, b, WALL);
                }
            }
        }
        l.kinds = new int[] { 0, 1, 2, 4, 5, 6, 7, 8, 9, 11, 12, 14, 15, 16, 17, 18, 20, 21, 23, 24, 26, 29, 32, 33, 35, 36, 38, 39, 40, 41 };
        l.messages = new String[] { "You found the key!", "Here we are.", "We go on together. Press 0 to change who you lead.",
                "Now lead the quick one.", "Now lead the hero again.", "Now lead the strong one." };
        l.add(0, 0, 4, 10, 20, regs());
        l.add(2, 0, 0, 14, 20, regs());
        l.add(1, 0, 0, 18, 20, regs());
        l.add(23, 0, 0, 10, 30, regs(-4, -3, 3, -3, 3));
        l.add(23, 0, 0, 14, 30, regs(-3, -3, 3, -3, 3));
        l.add(23, 0, 0, 18, 30, regs(-2, -3, 3, -3, 3));
        l.add(4, 0, 0, 10, 44, regs(0));
        l.add(5, 2, 0, 40, 44, regs());
        l.add(6, 8, 0, 14, 66, regs());
        l.add(7, 0, 0, 24, 66, regs(3, 0, -9, 9, -9, 9));
        l.add(17, 0, 0, 40, 66, regs(3, 2, 0x86, 0x46));
        l.add(11, 0, 0, 30, 16, regs());
        l.add(33, 0, 0, 34, 20, regs(11));
        l.add(18, 0, 0, 40, 30, regs(2, 0x86, 0x46));
        l.add(26, 4, 0, 44, 20, regs());
        l.add(20, 0, 0, 30, 40, regs(40, 20));
        l.add(24, 0, 0, 20, 50, regs());
        l.add(40, 0, 0, 24, 28, regs());
        l.add(16, 6, 0, 30, 56, regs(2));
        l.add(15, 2, 0, 36, 48, regs(6));
        l.add(12, 0, 0, 6, 10, regs());
        l.add(35, 0, 0, 46, 10, regs());
        l.add(13, 0, 0, 30, 80, regs(3, 28, 46));
        // the block on the target plate brings out a chest with more energy; blocks to stack and to climb
        l.add(31, 0, 0, 32, 18, regs(12, -1, -1, 24, -1, -1, 0));
        l.add(15, 2, 8, 36, 16, regs(8));
        l.add(11, 0, 0, 26, 12, regs());
        l.add(11, 0, 0, 20, 12, regs());
        // level 2: the boss arena, one screen high so that the view shows the ghosts above. The ghosts wait where their code first puts them; chests hold the tools
        // that stun them (3: the rock, 4: the fireball, 2: the actor that turns ghost 2's shot back); a switch
        // watching the three brings out the final exit to the ending
        l = levels[2] = new Level(36, 33);
        l.kinds = new int[] { 0, 14, 15, 21, 22, 23, 25, 29, 39, 40, 41, 44, 45 };
        l.messages = new String[] { "You found a tool! 7 and 9 change it, 3 uses it.", "The ghosts!", "The light comes back to the valley." };
        l.add(0, 0, 4, 14, 30, regs());
        l.add(44, 0, 4, 28, 2, regs(0));
        l.add(44, 0, 5, 8, 2, regs(1));
        l.add(44, 0, 4, 28, 2, regs(2));
        l.add(15, 2, 0, 8, 32, regs(3));
        l.add(15, 2, 0, 12, 34, regs(4));
        l.add(15, 2, 0, 16, 36, regs(2));
        l.add(31, 0, 4, 20, 32, regs(1, 2, 3, 8, -1, -1, 0));
        l.add(23, 0, 12, 24, 36, regs(2, -3, 3, -3, 3));
        for (int i = 0; i < levels.length; i++) {
            levels[i].close();
        }
    }

    // /t.bin. Cutscene 0, level 0's exit: a spirit walks up to the hero and speaks, a dialog, the spinner,
    // then the fade, the scrolled message screen with a portrait and cutscene 1, which is in level 1: the
    // hero arrives beside the quick companion, who speaks, and play goes on.
    static byte[][] cutscenes() throws Exception {
        ByteArrayOutputStream exit = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(exit);
        // level, next cutscene, after it (-1 play), message screen, flags (1 scrolled, portrait 1, 32 fade), actors
        d.write(new byte[] { 0, 1, -1, 5, 1 | 2 | 32, 2 });
        // the hero (scene object 0, in focus), then a new actor: kind 2, heading 0, at (396, 462), facing 3
        d.write(new byte[] { 0, 1, -1, 0, 2 });
        d.writeShort(0);
        d.writeShort(396);
        d.writeShort(462);
        d.write(new byte[] { 3, 0 });
        d.writeShort(3);
        // steps: ticks, dialog speaker, dialog text, speech text, triggers (actor, focus, u16 heading, facing)
        d.write(new byte[] { 20, -1, -1, 6, 1, 1, 0, 0, 2, 3 });
        d.write(new byte[] { 10, 2, 7, -1, 1, 1, 0, 0, 0, 0 });
        d.write(new byte[] { 15, -2, -1, -1, 0 });
        ByteArrayOutputStream arrival = new ByteArrayOutputStream();
        d = new DataOutputStream(arrival);
        d.write(new byte[] { 1, -1, -1, -1, 0, 2, 0, 1, 1, 0 });
        d.writeShort(2);
        d.write(new byte[] { 20, -1, -1, 1, 1, 1, 0, 0, 2, 6 });
        d.write(new byte[] { 10, 2, 2, -1, 1, 1, 0, 0, 0, 0 });
        // cutscene 2, the final exit: a last word, then the credits
        ByteArrayOutputStream ending = new ByteArrayOutputStream();
        d = new DataOutputStream(ending);
        d.write(new byte[] { 2, -1, -2, -1, 0, 1, 0, 1 });
        d.writeShort(1);
        d.write(new byte[] { 30, -1, -1, 2, 0 });
        return new byte[][] { exit.toByteArray(), arrival.toByteArray(), ending.toByteArray() };
    }

    static byte[] commonStrings() throws Exception {
        // Indices without text stay empty strings, 2 bytes each in the file, so later indices keep
        // their places.
        String hints[] = new String[61];
        for (int i = 0; i < hints.length; i++) {
            hints[i] = "";
        }
        hints[0] = "Long ago the three friends|lived in peace in the valley.|One night the ghosts came|and the valley went dark.|Now they set out|to bring back the light.";
        hints[1] = "GloftMMAG||VERSION |Made by|the GloftMMAG developers||Thanks for playing!";
        hints[2] = "Keys (layout 1)|4: walk up-left|6: walk down-right|2: walk up-right|8: walk down-left|5: action|1: jump"
                + "|Keys (layout 2)|2: walk up-left|6: walk up-right|4: walk down-left|8: walk down-right|5: action|1: jump"
                + "|3: use the tool|7, 9: change tool|0: change character|Hold 5: eat|Right key: pause|Left/right: layout";
        hints[3] = "Welcome!|Guide the friends|through the valley.";
        hints[4] = "You found the key!";
        hints[5] = "Food! Press 3 to eat it.";
        hints[6] = "Loading...";
        hints[7] = "It will not open.";
        hints[8] = "It is locked.";
        hints[9] = "The key opens it.";
        hints[10] = "Hero";
        hints[11] = "Elder";
        hints[12] = "Strong friend";
        hints[13] = "Quick friend";
        hints[14] = "Ghost";
        hints[15] = "Spirit";
        hints[16] = "Voice";
        hints[17] = "Main menu";
        hints[18] = "New game";
        hints[19] = "Continue";
        hints[20] = "GAME OVER";
        hints[21] = "More games";
        hints[22] = "About";
        hints[23] = "Exit";
        hints[24] = "Sound";
        hints[25] = "Help";
        hints[28] = "Resume";
        hints[29] = ": on";
        hints[30] = ": off";
        hints[33] = "Enable sound?";
        hints[34] = "Try again from the last save?";
        hints[35] = "Your energy grows!";
        hints[36] = "Quit the game?";
        hints[37] = "Start a new game? The saved game will be lost.";
        hints[38] = "Read the help?";
        hints[39] = "Yes";
        hints[40] = "No";
        hints[43] = "Back";
        hints[46] = "Hill Racer";
        hints[47] = "Race the hills!";
        hints[48] = "Night Driver";
        hints[49] = "Drive all night!";
        hints[50] = "Brick Smash";
        hints[51] = "Break them all!";
        hints[52] = "More games";
        hints[53] = "from your";
        hints[54] = "operator's";
        hints[55] = "game shop";
        hints[56] = "Press 5";
        hints[57] = "to get it";
        hints[58] = "Press 5 to visit";
        hints[59] = "Back";
        hints[60] = "Main menu";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Image names come first, then the hints, each list after a one-byte count.
        d.writeByte(IMAGES);
        for (int i = 0; i < IMAGES; i++) {
            d.writeUTF(imageName(i));
        }
        d.writeByte(hints.length);
        for (int i = 0; i < hints.length; i++) {
            d.writeUTF(hints[i]);
        }
        return bytes.toByteArray();
    }

    static String imageName(int i) {
        return "i" + i + ".png";
    }

    // five 8 kHz clips with a second of silence after each: 128, 146, 117, 48.25 and 669.25 ms
    static byte[] soundClips() throws Exception {
        // At 8 kHz, 1024 samples last 128 ms.
        int samples[] = { 1024, 1168, 936, 386, 5354 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(samples.length);
        d.writeInt(1000000);
        for (int c = 0; c < samples.length; c++) {
            d.writeInt(samples[c]);
            for (int i = 0; i < samples[c]; i++) {
                // Samples are unsigned 8-bit around 128, ranging from 68 to 188. Clip c advances
                // (c + 2) * 0.2 radians per sample.
                d.writeByte(128 + (int) (60 * Math.sin(i * (c + 2) * 0.2)));
            }
        }
        return bytes.toByteArray();
    }

    static void writeTunes() throws Exception {
        String names[] = { "/m_title.mid", "/m_story.mid", "/m_game_over.mid", "/menu_confirm.mid", "/fx_pickup_item.mid", "/fx_good_action.mid" };
        int notes[][] = { { 60, 64, 67, 72 }, { 57, 60, 64, 60 }, { 67, 63, 60, 55 }, { 72 }, { 72, 76 }, { 64, 67, 72 } };
        for (int t = 0; t < names.length; t++) {
            // Four ticks make a quarter note. Each note lasts 2 ticks, an eighth, and the next
            // starts as it ends.
            Sequence sequence = new Sequence(Sequence.PPQ, 4);
            Track track = sequence.createTrack();
            for (int n = 0; n < notes[t].length; n++) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[t][n], 90), n * 2));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[t][n], 0), n * 2 + 2));
            }
            // Type 0 holds the single track.
            MidiSystem.write(sequence, 0, new File(out, names[t]));
        }
    }

    static void writeImages() throws Exception {
        writePng("/logo.png", flat(120, 60, 0xe0c040));
        writePng("/logo2004.png", flat(100, 14, 0x8080ff));
        writePng("/icon.png", flat(16, 16, 0xe0c040));
        writePng("/new", flat(30, 12, 0xff2020));
        for (int i = 0; i < IMAGES; i++) {
            if (imageWidth[i] > 0) {
                writePng("/" + imageName(i), flat(imageWidth[i], imageHeight[i], colour(i)));
            }
        }
        // the sheet holds several parts, each a block of its own colour
        BufferedImage sheet = flat(240, 200, 0x203060);
        Graphics2D g = sheet.createGraphics();
        // Blocks sit where makeKinds cuts frames. The portraits are at y 40, 32 wide. The block at
        // (160, 40), 12 wide, covers the full pip (8 wide) and the half pip (4 wide at 168). The
        // second bar is at y 72 and the title at y 152.
        int blocks[][] = { { 2, 4, 32, 32, 0xf0c080 }, { 0, 40, 32, 32, 0xf0c080 }, { 32, 40, 32, 32, 0x80c0f0 }, { 64, 40, 32, 32, 0xc080f0 },
                { 96, 40, 32, 32, 0x80f0a0 }, { 128, 40, 32, 32, 0xa0a0a0 }, { 160, 40, 12, 8, 0xff3030 },
                { 0, 72, 240, 40, 0x302050 }, { 0, 152, 160, 40, 0xe0c040 } };
        for (int i = 0; i < blocks.length; i++) {
            g.setColor(new Color(blocks[i][4]));
            g.fillRect(blocks[i][0], blocks[i][1], blocks[i][2], blocks[i][3]);
        }
        // The icon row is at y 112, 16 px each, matching kind 30's frames.
        for (int i = 0; i < 15; i++) {
            g.setColor(new Color(colour(40 + i)));
            g.fillRect(i * 16, 112, 16, 16);
        }
        writePng("/" + imageName(SHEET), sheet);
        BufferedImage tiles = flat(16 * TILE_COLOURS.length, 8, 0);
        g = tiles.createGraphics();
        for (int i = 0; i < TILE_COLOURS.length; i++) {
            g.setColor(new Color(TILE_COLOURS[i]));
            g.fillRect(i * 16, 0, 16, 8);
        }
        writePng("/" + imageName(TILESET), tiles);
        writePng("/ad0", flat(120, 100, 0xc04040));
        writePng("/ad1", flat(120, 100, 0x40c040));
        writePng("/ad2", flat(120, 100, 0x4040c0));
        writePng("/ad3", flat(100, 70, 0xc0c040));
    }

    // arrows of the More-games screen: entries 0 and 1 plain, 3 and 4 pressed, 2 empty
    static void writeAds() throws Exception {
        byte chunks[][] = { png(flat(10, 16, 0xffffff)), png(flat(10, 16, 0xffffff)), new byte[0], png(flat(10, 16, 0xffff00)),
                png(flat(10, 16, 0xffff00)) };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This format differs from indexed. It is little-endian and has one more offset than
        // entries. Each offset is an entry's start, and the last one is the total. The empty entry
        // 2 makes offsets 2 and 3 equal.
        int count = chunks.length + 1;
        bytes.write(count & 255);
        bytes.write(count >> 8);
        int offset = 0;
        for (int i = 0; i < count; i++) {
            for (int b = 0; b < 4; b++) {
                // write(int) keeps only the low 8 bits, so each pass writes the next byte of the
                // offset.
                bytes.write(offset >> (b * 8));
            }
            if (i < chunks.length) {
                offset += chunks[i].length;
            }
        }
        for (int i = 0; i < chunks.length; i++) {
            bytes.write(chunks[i]);
        }
        write("/ad", bytes.toByteArray());
    }

    static int colour(int i) {
        // A hue step of 0.37 keeps neighbouring indices far apart in colour.
        return Color.HSBtoRGB((i * 0.37f) % 1f, 0.6f, 0.9f) & 0xffffff;
    }

    static BufferedImage flat(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return image;
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void writePng(String name, BufferedImage image) throws Exception {
        write(name, png(image));
    }

    // an indexed file: u16 count, count x s32 end offsets, then the entries
    static byte[] indexed(byte entries[][]) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(entries.length);
        int end = 0;
        for (int i = 0; i < entries.length; i++) {
            // Offsets mark ends, not starts: entries of 3 and 5 bytes give 3 and 8. The entries
            // begin after a header of 2 + 4 * count bytes.
            end += entries[i].length;
            d.writeInt(end);
        }
        for (int i = 0; i < entries.length; i++) {
            d.write(entries[i]);
        }
        return bytes.toByteArray();
    }

    // LZMA-alone: 13-byte header, then the stream
    static byte[] lzma(byte data[]) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Passing the length puts the uncompressed size into the header. The options supply only
        // the compression settings.
        LZMAOutputStream lz = new LZMAOutputStream(bytes, new LZMA2Options(), data.length);
        lz.write(data);
        lz.close();
        return bytes.toByteArray();
    }

    static void write(String name, byte data[]) throws Exception {
        FileOutputStream file = new FileOutputStream(new File(out, name));
        file.write(data);
        file.close();
    }
}

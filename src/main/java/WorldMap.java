/*
 * Holds the game world as static state. It loads packed resources: entry-indexed files, some of
 * them LZMA-compressed and unpacked by an in-class range decoder into decodedData. From these it
 * builds the tile map, the collision grid, the scene object table and the strings, and it keeps a
 * pool of 40 Sprite actors reached through actorSlots. Each frame, refreshActors spawns actors for
 * scene objects in view and moves the camera; refreshView copies newly exposed tiles into a
 * wrapping buffer and blits it; drawActors walks the pool in targetY order. loadLevel reads
 * scripted sequences that advanceSequence plays one frame at a time, and frames must be loaded
 * before flag masks, which every load stage reads.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class WorldMap {
    /**
     * Tile size in pixels; the shifts by 4 and 3 used for tile coordinates below match these 16
     * and 8.
     */
    public static final int TILE_W = 16;
    public static final int TILE_H = 8;
    public static final int CELL_SIZE = 3;
    /**
     * Visible view in pixels; the tile buffer is 256 by 272, which is 16 tile columns by 34 tile
     * rows.
     */
    public static final int MAP_WIDTH = 240;
    public static final int MAP_HEIGHT = 264;
    /**
     * Focus placement in 64ths of the view; 32 centres the actor, since 240*32>>6 = 120 px from
     * the left.
     */
    public static final byte DEFAULT_FOCUS_OFFSET_X = 32;
    public static final byte DEFAULT_FOCUS_OFFSET_Y = 32;

    /**
     * Largest camera move per axis in one smoothed clampCamera call, in pixels.
     */
    public static final int DEFAULT_CAMERA_SMOOTHING = 8;

    /**
     * Indexed by sprite kind in loadLevel, and used by loadFlagMasks to turn frame indices into
     * image ids.
     */
    static Frame[] frames;
    static int slotTypes[];
    public static int currentLevel;
    static Sprite sprites[];
    static Sprite sortedSprites[];
    static int objectCount;
    /**
     * Maps a spawn slot to its index in sprites, or -1 when free; slots 0 to 99 are scene objects
     * indexed like offsets, and 100 to 129 are actors made with fromScene false.
     */
    static short actorSlots[];
    public static short actorCount = 0;
    /**
     * Set by releaseActor when it moves the last active actor into the freed index, so that
     * refreshActors revisits that index.
     */
    public static boolean slotsDirty = false;
    /**
     * Four shorts per scene object (x1, y1, x2, y2), copied from the object's record by loadScene
     * and tested against the camera by isObjectInView.
     */
    static short objectBounds[];
    /**
     * Big-endian end offsets, 4 bytes per entry, of the most recently opened resource;
     * closeResource nulls this, so getEntrySize must run before that call.
     */
    static byte offsetTable[];
    static int entryCount = 0;
    static byte inputBuffer[];
    static int inputLength;
    static long range;
    static long code;
    /**
     * Set to 1 once the decoder reads past inputLength; from then on readInputByte feeds 255.
     */
    static int inputExhausted;
    static byte decodedData[];
    static int inputPos;
    /**
     * Adaptive bit probabilities out of 2048, shared by all decode helpers and addressed by the
     * fixed offsets in lzmaDecode.
     */
    private static short probs[];
    static int stepDurations[];
    static int focusSteps[];
    static int pendingAction[];
    static int animIds[];
    static int pendingText[];
    static int triggerIds[][];
    static int stepHeadings[][];
    static byte triggerDelays[][];
    static int sceneLevel;
    static int nextLevel;
    static int sequenceIndex;
    static int frameCounter;
    static int focusActorIndex;
    static Sprite sceneActors[];
    static Sprite sortedSceneActors[];
    static int nextScene;
    static int messageIndex;
    static boolean overlayShown;
    static int messagePortrait;
    static boolean sceneMusic;
    static boolean messageMusic;
    static boolean fadeOut;
    /**
     * Holds the whole /t.bin resource, read once in the constructor; loadLevel reads its sequence
     * entries from here.
     */
    static byte packedData[] = new byte[8585];
    static int actorsInScene = 0;
    /**
     * When set, the player walks to this actor before the loaded sequence plays; see the last
     * branch of advanceSequence.
     */
    static Sprite pendingActor = null;
    /**
     * True when the sequence may play, either because pendingActor is null or because the player
     * has reached it.
     */
    static boolean pendingLoad = false;
    static boolean levelChanged = false;
    static int pendingLevel;
    static String hints[];
    static String labels[];
    static String messages[];
    static int offsets[];
    static byte sceneData[];
    /**
     * One 64-bit mask per level; a set bit n makes loadImages load image n.
     */
    static long flagMasks[];
    static long lastTick = 0L;
    /**
     * Byte 0 holds the level, 6 bytes per party member start at byte 1, bytes 20 to 23 hold
     * counters, and an 80-byte visited block per level starts at byte 33.
     */
    static byte saveBuffer[];
    public static int cameraX;
    public static int cameraY;
    public static int currentMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int gridCols;
    public static int speedBias;
    private static int tilesPerRow;
    /**
     * Row-major tile words, mapWidth per row; the low 8 bits index the tileset, and bits 14 and 15
     * select horizontal and vertical flipping.
     */
    static short tileIds[];
    /**
     * Two entries per 6 by 6 block of snapped cell coordinates. The low 7 bits come from the map;
     * markCell and markArea OR in 128 plus a type in the high byte, and clearing masks with 127.
     */
    public static short collisionFlags[];
    static int collisionCount;
    /**
     * Tile column and row range currently held in screenImage; refreshView compares the new range
     * against it to draw only the tiles that scrolled in.
     */
    private static int cullLeft;
    private static int cullTop;
    private static int cullRight;
    private static int cullBottom;
    public static Image screenImage;
    public static Graphics screenGraphics;
    static Sprite focusActor;
    /**
     * Camera bounds in pixels, set in initTileData as map size minus view size.
     */
    static int clampMaxX;
    static int clampMinX;
    static int clampMaxY;
    static int clampMinY;
    /**
     * Current focus placement in 64ths of the view, changed through setFocusOffset.
     */
    public static byte focusOffsetX = DEFAULT_FOCUS_OFFSET_X;
    public static byte focusOffsetY = DEFAULT_FOCUS_OFFSET_Y;

    /**
     * Builds the 40-actor pool and the tile buffer, then reads /t.bin into packedData; a read
     * failure is swallowed. actorSlots starts as all zeros, so resetActors must run before
     * lookups, or every slot would read as pool index 0.
     */
    public WorldMap() {
        sprites = new Sprite[40];
        for (int ii = 0; ii < sprites.length; ii++) {
            sprites[ii] = new Sprite();
            sprites[ii].reset();
        }
        sortedSprites = new Sprite[sprites.length];
        actorSlots = new short[130];
        sceneActors = new Sprite[50];
        sortedSceneActors = new Sprite[50];

        // off-screen tile buffer: one tile wider and taller than the view
        screenImage = Image.createImage(MAP_WIDTH + TILE_W, MAP_HEIGHT + TILE_H);
        screenGraphics = screenImage.getGraphics();

        // -1 lets the first loadMap load a tileset without unloading one.
        currentMap = -1;

        try {
            String resourceName = "/t.bin";
            // resourceName.getClass() is String.class; the absolute path resolves from the
            // classpath root.
            DataInputStream dataIn = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));

            dataIn.readFully(packedData);
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
        }
    }

    /**
     * Takes the next free pool entry, sprites[actorCount], and binds it to a spawn slot. A scene
     * object uses its object index as slot and loads from its sceneData record; any other actor
     * takes the first free slot in 100 to 129 and gets its kind set. Returns null with nothing
     * changed when all 40 are active.
     */
    public static Sprite allocateActor(int objectId, boolean fromScene) {
        Sprite actor;

        if (actorCount < 40) {
            actor = sprites[actorCount];
            actor.poolIndex = (short) actorCount;

            if (!fromScene) {
                // If all 30 dynamic slots are taken, spawnIndex is left as it was.
                for (int slot = 100; slot < 130; slot++) {
                    if (actorSlots[slot] == -1) {
                        actor.spawnIndex = slot;
                        actorSlots[slot] = (short) actorCount;
                        break;
                    }
                }

                actor.setKind(objectId);
            } else {
                actor.spawnIndex = objectId;
                actorSlots[objectId] = (short) actorCount;

                actor.load(sceneData, offsets[objectId]);

                // Sets bit 8 in the object's flag byte at record offset 4 once its actor exists.
                sceneData[offsets[objectId] + 4] |= 8;
            }

            actorCount++;

            // decide runs for both kinds of actor, after the count is raised.
            actor.decide();

            return actor;
        } else {
            return null;
        }
    }

    /**
     * Frees an actor and keeps the active actors packed at the front. Example: with 5 active,
     * releasing index 1 leaves 4 active, moves sprites[4] to index 1, repoints its actorSlots
     * entry to 1 and parks the released Sprite at index 4. Only scene objects, with a slot below
     * 100, write their state back to sceneData when saveState is true.
     */
    public static void releaseActor(Sprite actor, boolean saveState) {
        int ii = actor.spawnIndex;

        actorSlots[ii] = -1;

        if (saveState && ii < 100) {
            actor.save(sceneData, offsets[ii]);
        }

        actorCount--;

        if (actor.poolIndex != actorCount) {
            slotsDirty = true;

            short index = actor.poolIndex;

            // A moved actor with a negative spawnIndex has no slot entry to repoint.
            if (sprites[actorCount].spawnIndex >= 0) {
                actorSlots[sprites[actorCount].spawnIndex] = index;
            }

            sprites[index] = sprites[actorCount];
            sprites[index].poolIndex = index;
            sprites[actorCount] = actor;
        }

        actor.reset();
    }

    /**
     * Resets every pooled Sprite and marks all 130 slots free with -1, the value that
     * allocateActor and findActorBySlot treat as empty.
     */
    static void resetActors() {
        for (int ii = 0; ii < sprites.length; ii++) {
            sprites[ii].reset();
        }

        for (int ii = 0; ii < actorSlots.length; ii++) {
            actorSlots[ii] = -1;
        }

        actorCount = 0;
    }

    /**
     * Returns null for a negative slot or a free one.
     */
    static Sprite findActorBySlot(int slot) {
        if (slot < 0) {
            return null;
        } else if (actorSlots[slot] >= 0) {
            return sprites[actorSlots[slot]];
        } else {
            return null;
        }
    }

    /**
     * Tests bit 2 of the object's flag byte at record offset 4.
     */
    static boolean isSolidObject(int objectIndex) {
        return (sceneData[offsets[objectIndex] + 4] & 2) != 0;
    }

    /**
     * Bit 8 of the flags is required; bit 4 makes the object count as visible anywhere. Otherwise
     * a focus actor must exist and the bounds must overlap the 240 by 264 view. Example: camera
     * (100, 0) and bounds (330, 10, 400, 50): 340 >= 330, 264 >= 10, 100 <= 400 and 0 <= 50, so
     * true.
     */
    static boolean isObjectInView(int objectFlags, int boundsIndex) {
        if ((objectFlags & 8) != 0 && (objectFlags & 2) != 1) {
            if ((objectFlags & 4) != 0) {
                return true;
            } else if (focusActor == null) {
                return false;
            }
            short x1 = objectBounds[boundsIndex++];
            short y1 = objectBounds[boundsIndex++];

            if (cameraX + MAP_WIDTH >= x1 && cameraY + MAP_HEIGHT >= y1) {
                short x2 = objectBounds[boundsIndex++];
                short y2 = objectBounds[boundsIndex++];

                if (cameraX <= x2 && cameraY <= y2) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Spawns actors for in-view scene objects that lack one, updates each active actor in pool
     * order while listing it in sortedSprites, then takes one smoothed camera step. An update may
     * release actors, so actorCount can shrink while the loop runs.
     */
    public static void refreshActors() {
        for (int ii = 0; ii < objectCount; ii++) {
            if (actorSlots[ii] == -1 && isObjectInView(sceneData[offsets[ii] + 4], ii * 4)) {
                allocateActor(ii, true);
            }
        }

        for (int ii = 0; ii < actorCount; ii++) {
            Sprite actor = sprites[ii];
            actor.update();

            sortedSprites[ii] = actor;

            // a released actor swapped another one into this slot
            if (slotsDirty) {
                // Re-runs this index so that the actor swapped into it still gets its update.
                ii--;
                slotsDirty = false;
            }
        }

        clampCamera(true);
    }

    /**
     * Copies the active actors, sorts them by ascending targetY and calls advanceFrame on each in
     * that order with the camera position.
     */
    static public void drawActors() {
        // A negative count would make arraycopy throw, so it is set back to zero.
        if (actorCount < 0) {
            actorCount = 0;
        }

        System.arraycopy(sprites, 0, sortedSprites, 0, actorCount);

        quickSortActors(0, actorCount - 1, sortedSprites);

        for (int ii = 0; ii < actorCount; ii++) {
            sortedSprites[ii].advanceFrame(cameraX, cameraY);
        }
    }

    /**
     * The resource layout is a u16 entry count, then 4-byte cumulative end offsets, then the
     * entries back to back. The stream is left at the start of entryIndex: entry 0 starts right
     * after the table, and entry i starts at the end offset of entry i-1. entryCount and
     * offsetTable stay set for getEntrySize.
     */
    static DataInputStream openResource(String resourceName, int entryIndex) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));

        entryCount = dataInputStream.readUnsignedShort();
        offsetTable = new byte[entryCount * 4];

        dataInputStream.readFully(offsetTable, 0, entryCount * 4);

        int ii = 0;

        if (entryIndex > 0) {
            ii = readInt32(offsetTable, (entryIndex - 1) * 4);
        }

        // readFully into a scratch array skips exactly that many bytes, which InputStream.skip
        // does not promise.
        dataInputStream.readFully(new byte[ii]);

        return dataInputStream;
    }

    /**
     * Same layout as openResource, read from an in-memory array, where skip moves straight to the
     * entry.
     */
    static DataInputStream openPackedEntry(byte data[], int entryIndex) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

        entryCount = dataInputStream.readUnsignedShort();
        offsetTable = new byte[entryCount * 4];

        dataInputStream.readFully(offsetTable, 0, entryCount * 4);

        int ii = 0;

        if (entryIndex > 0) {
            ii = readInt32(offsetTable, (entryIndex - 1) * 4);
        }

        dataInputStream.skip(ii);

        return dataInputStream;
    }

    /**
     * The size is the entry's end offset minus the previous end (0 for entry 0). Example: end
     * offsets 100, 250 and 400 give entry 1 a size of 150.
     */
    static int getEntrySize(int entryIndex) {
        int entryStart = 0;

        if (entryIndex > 0) {
            entryStart = readInt32(offsetTable, (entryIndex - 1) * 4);
        }

        int entryEnd = readInt32(offsetTable, (entryIndex) * 4);

        return entryEnd - entryStart;
    }

    /**
     * Closes the stream and drops offsetTable. Setting the parameter to null affects only this
     * method's copy.
     */
    static void closeResource(DataInputStream dataInputStream) throws Exception {
        dataInputStream.close();

        dataInputStream = null;
        offsetTable = null;

        System.gc();
    }

    /**
     * Sorts list[low..high] in place by ascending targetY, partitioning around the targetY of the
     * last element.
     */
    static public void quickSortActors(int low, int high, Sprite list[]) {
        if (high <= low) {
            return;
        }

        int left = low - 1;
        int right = high;
        int pivot = list[high].targetY;

        Sprite swap;

        while (true) {
            left++;
            // Skips elements already below the pivot; the pivot at high stops this scan.
            if (list[left].targetY < pivot) {
                continue;
            }

            // Scans down for an element not above the pivot; stopping at low keeps right inside
            // the range.
            do {
                right--;
                if (pivot >= list[right].targetY) {
                    break;
                }
            } while (right != low);

            if (left >= right) {
                break;
            }

            swap = list[left];
            list[left] = list[right];
            list[right] = swap;
        }

        // Places the pivot between the two partitions.
        swap = list[left];
        list[left] = list[high];
        list[high] = swap;

        quickSortActors(low, left - 1, list);
        quickSortActors(left + 1, high, list);
    }

    /**
     * Big-endian; the bytes 00 00 01 2C give 300.
     */
    static final int readInt32(byte data[], int offset) {
        return ((data[offset] & 255) << 24) + ((data[1 + offset] & 255) << 16) + ((data[2 + offset] & 255) << 8) + (data[3 + offset] & 255);
    }

    /**
     * Big-endian and unsigned; the bytes 01 2C give 300.
     */
    static final int readUInt16(byte data[], int offset) {
        return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
    }

    /**
     * Returns the next byte as 0 to 255. Past the end it returns 255 and sets inputExhausted, so
     * decoding runs out without an exception.
     */
    static int readInputByte() {
        if (inputPos == inputLength) {
            inputExhausted = 1;

            return 255;
        } else {
            return inputBuffer[inputPos++] & 255;
        }
    }

    /**
     * Points the decoder at buffer and fills code from its first 5 bytes; range starts at the full
     * 32-bit span.
     */
    static void initRangeDecoder(byte buffer[], int length) {
        inputBuffer = buffer;
        inputLength = length;
        inputPos = 0;
        inputExhausted = 0;
        code = 0L;
        range = 0xFFFFFFFFL;

        for (int ii = 0; ii < 5; ii++) {
            code = (code << 8) | readInputByte();
        }
    }

    // range decoder: decodes one bit with the adaptive probability at the given index
    static int decodeBit(int index) {
        // Splits range in proportion to the probability out of 2048. Example: a probability of
        // 1024 with range 0xFFFFFFFF gives bound 0x1FFFFF*1024 = 0x7FFFFC00, about half.
        long bound = (range >> 11) * probs[index];

        if (code < bound) {
            range = bound;

            int delta = 2048 - probs[index];

            // A 0 bit moves the probability 1/32 of the way toward 2048; 1024 becomes 1056.
            probs[index] += delta >> 5;

            // Keeps range at or above 2^24 by shifting in one input byte, so the next multiply
            // keeps its precision.
            if (range < 0x1000000L) {
                code = (code << 8) | readInputByte();
                range <<= 8;
            }

            return 0;
        } else {
            range -= bound;
            code -= bound;

            // A 1 bit moves the probability 1/32 of the way toward 0.
            probs[index] -= (probs[index] >> 5);

            if (range < 0x1000000L) {
                code = (code << 8) | readInputByte();
                range <<= 8;
            }

            return 1;
        }
    }

    /**
     * Decodes a literal with the byte at the match distance as context. While the decoded bits
     * agree with the match byte's bits, highest first, each bit uses the table at base+256 or
     * base+512 picked by the match bit. After the first disagreement the remaining bits use the
     * plain table at base. The result is 256 to 511, and the caller masks it to a byte.
     */
    static int decodeMatchedLiteral(int base, byte matchByte) {
        int symbol = 1;

        do {
            int matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;

            int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;

            if (matchBit != bit) {
                while (symbol < 256) {
                    symbol = symbol << 1 | decodeBit(base + symbol);
                }
                return symbol;
            }
        } while (symbol < 256);

        return symbol;
    }

    /**
     * Decodes 8 bits, most significant first, through a bit tree at base. symbol starts at 1 and
     * ends at 256 to 511, with the byte in the low 8 bits.
     */
    static int decodeLiteral(int base) {
        int symbol = 1;

        do {
            int bit = decodeBit(base + symbol);
            symbol = (symbol << 1) | bit;

            if (symbol >= 256) {
                break;
            }
        } while (true);

        return symbol;
    }

    /**
     * Decodes bitCount bits, most significant first, and strips the leading 1. Example: with
     * bitCount 3 the symbol ends at 8 to 15 and is returned as 0 to 7.
     */
    static int decodeBitTree(int base, int bitCount) {
        int symbol = 1;

        for (int ii = bitCount; ii > 0; ii--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }

        return symbol - (1 << bitCount);
    }

    /**
     * Returns a match length minus 2 in three tiers: a first bit of 0 gives 0 to 7 from a
     * per-posState 3-bit tree, a second bit of 0 gives 8 to 15 from another per-posState tree, and
     * otherwise 16 to 271 come from the 8-bit tree at base+258.
     */
    static int decodeLength(int base, int posState) {
        if (decodeBit(base + 0) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        } else if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        } else {
            return 16 + decodeBitTree(base + 258, 8);
        }
    }

    /**
     * Walks the same kind of tree as decodeBitTree, but the first decoded bit becomes the least
     * significant bit of the result.
     */
    static int decodeReverseBitTree(int base, int bitCount) {
        int symbol = 1;
        int result = 0;

        for (int ii = 0; ii < bitCount; ii++) {
            int bit = decodeBit(base + symbol);

            symbol = (symbol << 1) + bit;
            result |= bit << ii;
        }

        return result;
    }

    /**
     * Decodes bits with a fixed even split instead of adaptive probabilities, halving range per
     * bit and renormalizing as decodeBit does. It works on local copies and writes them back at
     * the end.
     */
    static int decodeDirectBits(int bitCount) {
        long localRange = range;
        long localCode = code;
        int result = 0;

        for (int ii = bitCount; ii > 0; ii--) {
            localRange >>= 1;
            result <<= 1;

            if (localCode >= localRange) {
                localCode -= localRange;
                result |= 1;
            }

            if (localRange < 0x1000000L) {
                localRange <<= 8;
                localCode = (localCode << 8) | readInputByte();
            }
        }

        range = localRange;
        code = localCode;

        return result;
    }

    // LZMA decoder writing outSize bytes into decodedData
    static void lzmaDecode(int probBytes, int lc, int lp, int pb, byte src[], int outSize) {
        int length = src.length;

        // 1846 fixed probabilities plus 768 for each literal context; with lc 3 and lp 0 that is
        // 1846 + 6144 = 7990.
        int probCount = 1846 + (768 << lc + lp);
        short probabilities[] = probs;

        // state records the kinds of recent packets and is below 7 after a literal; rep0 to rep3
        // hold the four most recent match distances, counted from 1.
        int state = 0;
        int matched = 0;
        int previous = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;

        int outPos = 0;

        int posStateMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;

        // Returns without decoding when the probability table is smaller than the model needs.
        if (probBytes < probCount * 2) return;

        for (int ii = 0; ii < probCount; ii++) {
            probabilities[ii] = 1024;
        }

        initRangeDecoder(src, length);

        while (outPos < outSize) {
            int posState = outPos & posStateMask;

            // The bit at state*16+posState is 0 for a literal and 1 for a match.
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // The literal context comes from the low lp bits of the position and the top lc
                // bits of the previous byte. Example: lc 3, lp 0 and previous byte 0x41 give
                // 0x41>>5 = 2, so the base is 1846 + 768*2 = 3382.
                int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((previous & 255) >> 8 - lc));

                // After a literal, states 0 to 3 become 0, 4 to 9 drop by 3, and 10 and 11 drop by
                // 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }

                // The literal right after a match is decoded against the byte at distance rep0;
                // plain literals resume after it.
                if (matched != 0) {
                    previous = decodeMatchedLiteral(literalBase, decodedData[outPos - rep0]) & 255;
                    matched = 0;
                } else {
                    previous = decodeLiteral(literalBase) & 255;
                }

                decodedData[outPos++] = (byte) previous;

                continue;
            }

            matched = 1;

            int len;

            // At 192+state, 1 means a repeated distance and 0 means a new one.
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // Short repeat: one byte is copied from distance rep0 with no length decoded.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;

                        previous = decodedData[outPos - rep0] & 255;
                        decodedData[outPos++] = (byte) previous;

                        continue;
                    }
                } else {
                    int distance;

                    // Picks rep1, rep2 or rep3 and shifts the more recent distances down, so the
                    // chosen one becomes rep0.
                    if (decodeBit(216 + state) == 0) {
                        distance = rep1;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }

                        rep2 = rep1;
                    }

                    rep1 = rep0;
                    rep0 = distance;
                }

                len = decodeLength(1332, posState);

                state = state < 7 ? 8 : 11;
            } else {
                // A new distance keeps the older three before rep0 is overwritten.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;

                state = state < 7 ? 7 : 10;

                len = decodeLength(818, posState);

                // The distance slot comes from one of four 64-entry trees picked by length;
                // lengths of 3 and above share the last tree.
                int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);

                if (posSlot >= 4) {
                    // A slot n of 4 or more gives a leading 2 or 3 shifted left by (n>>1)-1 bits.
                    // Example: slot 9 gives directBits 3 and base (2|1)<<3 = 24, and 3 more bits
                    // then pick 24 to 31.
                    int directBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << directBits;

                    // Slots below 14 decode their low bits adaptively; larger slots take
                    // directBits-4 fixed bits and then 4 adaptive bits from the table at 802.
                    if (posSlot < 14) {
                        rep0 = base + decodeReverseBitTree(688 + base - posSlot - 1, directBits);
                    } else {
                        rep0 = base + (decodeDirectBits(directBits - 4) << 4) + decodeReverseBitTree(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }

                // Distances in the stream count from 0, and rep0 counts back from outPos, so 1
                // means the previous byte.
                rep0++;
            }

            // The real length is 2 more than the decoded one. Bytes copy one at a time, so a
            // distance shorter than the length repeats the run: rep0 1 with len 4 writes the
            // previous byte four times. The copy stops early at outSize.
            len += 2;
            do {
                previous = decodedData[outPos - rep0] & 255;

                decodedData[outPos++] = (byte) previous;
            } while (--len > 0 && outPos < outSize);
        }
    }

    /**
     * Unpacks a stream with a 13-byte header into decodedData. Byte 0 packs the three model
     * settings as (pb*5+lp)*9+lc, so 93 yields pb 2, lp 0 and lc 3. The probability table and the
     * input reference are dropped afterwards; callers read decodedData and then set it to null.
     */
    static public void decompressLzma(byte src[]) throws Exception {
        byte properties[] = new byte[13];
        byte block[] = new byte[src.length - properties.length];

        System.arraycopy(src, 0, properties, 0, properties.length);
        System.arraycopy(src, properties.length, block, 0, block.length);

        int header[] = new int[5];

        for (int ii = 0; ii < 5; ii++) {
            header[ii] = properties[ii] & 0xFF;
        }

        int outSize = 0;

        // Only bytes 5 to 8 form the size, little-endian; 00 10 00 00 gives 4096.
        for (int pp = 0; pp < 4; pp++) {
            outSize += (properties[pp + 5] & 0xFF) << (pp << 3);
        }

        int propertyByte = header[0];
        int pb = 0;

        while (propertyByte >= 45) {
            pb++;
            propertyByte -= 45;
        }

        int lp = 0;

        while (propertyByte >= 9) {
            lp++;
            propertyByte -= 9;
        }

        int lc = propertyByte;
        int probCount = 1846 + (768 << lc + lp);

        decodedData = new byte[outSize];
        probs = new short[probCount];

        lzmaDecode(probCount * 2, lc, lp, pb, block, outSize);

        probs = null;
        inputBuffer = null;

        properties = null;
        block = null;
        src = null;

        System.gc();
    }

    /**
     * Plays one frame of the loaded sequence and returns true once it has ended or been skipped.
     * When keys equals 1024, the rest runs at once through fastForwardSequence. While pendingActor
     * is set and pendingLoad is false, frames only move the player toward pendingActor. Once
     * pendingActor.isInRange accepts the player, pendingLoad turns true, that actor is released
     * and later frames play the steps.
     */
    public boolean advanceSequence() {
        if (GameCanvas.keys == 1024) {
            fastForwardSequence();

            GameCanvas.showDialog = false;

            return true;
        } else if (pendingLoad || pendingActor == null) {
            // Step setup runs only on the step's first frame: an optional focus change, then a
            // facing value and a heading for each listed actor.
            if (frameCounter == 0 && triggerIds[sequenceIndex].length > 0) {
                if (focusSteps[sequenceIndex] >= 0) {
                    focusActorIndex = triggerIds[sequenceIndex][focusSteps[sequenceIndex]];
                }

                for (int ii = 0; ii < triggerIds[sequenceIndex].length; ii++) {
                    Sprite actor = sceneActors[triggerIds[sequenceIndex][ii]];

                    // Only positive values overwrite facing.
                    if (triggerDelays[sequenceIndex][ii] > 0) {
                        actor.facing = triggerDelays[sequenceIndex][ii];
                    }

                    if (stepHeadings[sequenceIndex][ii] >= 0) {
                        actor.setDirection(stepHeadings[sequenceIndex][ii], true);
                    }
                }
            }

            // Sorts by targetY for the advanceFrame loop below.
            quickSortActors(0, actorsInScene - 1, sortedSceneActors);

            // While GameCanvas.busy is set, motion and the frame counter pause but the view still
            // refreshes.
            if (!GameCanvas.busy) {
                for (int ii = 0; ii < actorsInScene; ii++) {
                    Sprite actor = sortedSceneActors[ii];

                    // accelerationX accumulates into accelerationY, which moves posY but not
                    // targetY; velocityY moves both, so only velocityY changes the sort order.
                    actor.accelerationY += actor.accelerationX;

                    actor.posX += actor.velocityX;
                    actor.posY += actor.accelerationY + actor.velocityY;

                    actor.targetY += actor.velocityY;
                }
            }

            setFocusActor(sceneActors[focusActorIndex]);
            clampCamera(true);

            refreshView();

            for (int ii = 0; ii < actorsInScene; ii++) {
                sortedSceneActors[ii].advanceFrame(cameraX, cameraY);
            }

            // Each step's text shows once; the index is then set to -1 so later frames of the step
            // skip it.
            if (pendingText[sequenceIndex] >= 0) {
                GameCanvas.showDialog(0, animIds[sequenceIndex], messages[pendingText[sequenceIndex]]);

                pendingText[sequenceIndex] = -1;
            }

            if (pendingAction[sequenceIndex] >= 0) {
                GameCanvas.speechText = messages[pendingAction[sequenceIndex]];

                GameCanvas.showDialog = true;
                GameCanvas.speechTimer = 40;

                pendingAction[sequenceIndex] = -1;

                GameCanvas.showSpinner = false;
            } else if (animIds[sequenceIndex] == -2) {
                GameCanvas.showSpinner = true;
            } else {
                GameCanvas.showSpinner = false;
            }

            if (!GameCanvas.busy) {
                frameCounter++;

                // Example: with stepDurations 30, the 30th counted frame moves to the next step
                // and resets frameCounter to 0.
                if (frameCounter >= stepDurations[sequenceIndex]) {
                    sequenceIndex++;
                    frameCounter = 0;
                }

                // Past the last step the sequence tables are released and true is returned.
                if (sequenceIndex >= stepDurations.length) {
                    clearSequence();

                    return true;
                }
            }

            return false;
        } else {
            if (Sprite.player.isNear(1)) {
                Sprite.player.previousFlags = Sprite.player.facing;

                Sprite.player.chooseTurn(1, 4, pendingActor);
            }

            quickSortActors(0, actorsInScene - 1, sortedSceneActors);

            Sprite.player.accelerationY += Sprite.player.accelerationX;

            Sprite.player.posX += Sprite.player.velocityX;
            Sprite.player.posY += Sprite.player.accelerationY + Sprite.player.velocityY;

            Sprite.player.targetY += Sprite.player.velocityY;
            Sprite.player.updateTile();

            clampCamera(true);

            refreshView();

            for (int ii = 0; ii < actorsInScene; ii++) {
                sortedSceneActors[ii].advanceFrame(cameraX, cameraY);
            }

            // Returns false for this frame even when pendingLoad turns true, so the steps start on
            // the next call.
            pendingLoad = pendingActor.isInRange(Sprite.player, -1, 1, -1, 1);

            if (pendingLoad) pendingActor.release(true);

            return false;
        }
    }

    /**
     * Applies all remaining steps without drawing. Each step gets its facing and heading setup and
     * the same per-frame motion as normal playback, repeated for its remaining frames; focus
     * changes and texts are skipped. Afterwards it closes the dialog when dialogMode is 0, snaps
     * the camera without smoothing and clears the sequence.
     */
    public void fastForwardSequence() {
        while (sequenceIndex < stepDurations.length) {
            if (frameCounter == 0 && triggerIds[sequenceIndex].length > 0) {
                for (int ii = 0; ii < triggerIds[sequenceIndex].length; ii++) {
                    Sprite actor = sceneActors[triggerIds[sequenceIndex][ii]];

                    if (triggerDelays[sequenceIndex][ii] > 0) {
                        actor.facing = triggerDelays[sequenceIndex][ii];
                    }

                    if (stepHeadings[sequenceIndex][ii] >= 0) {
                        actor.setDirection(stepHeadings[sequenceIndex][ii], true);
                    }
                }
            }

            while (frameCounter < stepDurations[sequenceIndex]) {
                for (int ii = 0; ii < actorsInScene; ii++) {
                    Sprite actor = sortedSceneActors[ii];

                    actor.accelerationY += actor.accelerationX;

                    actor.posX += actor.velocityX;
                    actor.posY += actor.accelerationY + actor.velocityY;

                    actor.targetY += actor.velocityY;
                }

                frameCounter++;
            }

            frameCounter = 0;
            sequenceIndex++;
        }

        if (GameCanvas.dialogMode == 0) {
            GameCanvas.hideDialog();
            GameCanvas.dialogPos = 0;
            GameCanvas.dialogStart = 0;
        }

        clampCamera(false);

        clearSequence();
    }

    /**
     * Drops the sequence tables and the scene actor references and resets the step position;
     * pooled actors stay in sprites. It reads triggerIds, stepHeadings and triggerDelays, so a
     * sequence must be loaded first.
     */
    public void clearSequence() {
        for (int ii = 0; ii < sceneActors.length; ii++) {
            sceneActors[ii] = null;
            sortedSceneActors[ii] = null;
        }

        stepDurations = null;
        focusSteps = null;
        pendingAction = null;
        animIds = null;
        pendingText = null;

        for (int ii = 0; ii < triggerIds.length; ii++) {
            triggerIds[ii] = null;
        }

        triggerIds = null;

        for (int ii = 0; ii < stepHeadings.length; ii++) {
            stepHeadings[ii] = null;
        }

        stepHeadings = null;

        for (int ii = 0; ii < triggerDelays.length; ii++) {
            triggerDelays[ii] = null;
        }

        triggerDelays = null;

        focusActorIndex = 0;
        sequenceIndex = 0;

        frameCounter = 0;

        System.gc();
    }

    /**
     * Reads entry levelIndex of packedData. If the entry names another level, it stores
     * pendingLevel, sets levelChanged, asks GameCanvas for state 1 and reads no further. Otherwise
     * it reads the scene flags, the scene actors and the step table; per step that is a duration,
     * an anim id, text and speech indices (negative for none) and the step's actors. Read errors
     * are swallowed and keep whatever was already read.
     */
    public void loadLevel(int levelIndex) {
        DataInputStream stream;

        try {
            stream = openPackedEntry(packedData, levelIndex);

            sceneLevel = stream.readByte();

            if (sceneLevel != currentLevel) {
                levelChanged = true;
                currentLevel = sceneLevel;

                pendingLevel = levelIndex;

                closeResource(stream);

                GameCanvas.instance.setState(1);

                return;
            }

            nextScene = stream.readByte();
            nextLevel = stream.readByte();
            messageIndex = stream.readByte();

            byte flags = stream.readByte();

            // Example: flags 0x0B set overlayShown and sceneMusic, give messagePortrait
            // (0x0B>>1)&3 = 1, and leave messageMusic and fadeOut false.
            overlayShown = (flags & 1) != 0;
            messagePortrait = flags >> 1 & 3;
            sceneMusic = (flags >> 3 & 1) != 0;
            messageMusic = (flags >> 4 & 1) != 0;
            fadeOut = (flags >> 5 & 1) != 0;

            actorsInScene = stream.readByte();

            for (int ii = 0; ii < actorsInScene; ii++) {
                byte spawnIndex = stream.readByte();

                Sprite actor;

                // A negative spawn index creates a Sprite outside the pool, used only by this
                // scene; its state follows in the stream.
                if (spawnIndex < 0) {
                    actor = sceneActors[ii] = new Sprite();
                } else {
                    // A non-negative index reuses the pooled actor of that scene object, or spawns
                    // it.
                    actor = findActorBySlot(spawnIndex);

                    if (actor == null) {
                        actor = allocateActor(spawnIndex, true);
                    }

                    sceneActors[ii] = actor;
                }

                if (stream.readByte() > 0) {
                    focusActorIndex = ii;
                }

                if (spawnIndex < 0) {
                    actor = sceneActors[ii];

                    actor.kind = stream.readByte();

                    actor.animation = frames[actor.kind];

                    actor.heading = stream.readUnsignedShort();

                    // Positions are stored in whole pixels and held in 8.8 fixed point, hence the
                    // shift by 8.
                    actor.posX = stream.readUnsignedShort();
                    actor.posX <<= 8;

                    actor.posY = stream.readUnsignedShort();
                    actor.posY <<= 8;

                    actor.facing = stream.readByte();

                    actor.setDirection(actor.heading, true);

                    // A positive byte sets targetY to -1, which sorts the actor ahead of actors
                    // with a non-negative targetY.
                    if (stream.readByte() <= 0) {
                        actor.targetY = actor.posY;
                    } else {
                        actor.targetY = -1;
                    }
                }
            }

            System.arraycopy(sceneActors, 0, sortedSceneActors, 0, actorsInScene);

            // After a level change, the camera and tile buffer are set up around this scene's
            // focus actor.
            if (levelChanged) {
                setFocusActor(sceneActors[focusActorIndex]);
                GameCanvas.needsRedraw = true;

                levelChanged = false;
            }

            int stepCount = stream.readUnsignedShort();

            stepHeadings = new int[stepCount][];
            triggerIds = new int[stepCount][];
            triggerDelays = new byte[stepCount][];

            animIds = new int[stepCount];
            pendingText = new int[stepCount];
            stepDurations = new int[stepCount];
            focusSteps = new int[stepCount];
            pendingAction = new int[stepCount];

            for (int ii = 0; ii < stepCount; ii++) {
                // Read as signed bytes, so a step lasts at most 127 frames.
                stepDurations[ii] = stream.readByte();
                animIds[ii] = stream.readByte();
                pendingText[ii] = stream.readByte();
                pendingAction[ii] = stream.readByte();

                focusSteps[ii] = -1;

                byte triggerCount = stream.readByte();

                triggerIds[ii] = new int[triggerCount];
                stepHeadings[ii] = new int[triggerCount];
                triggerDelays[ii] = new byte[triggerCount];

                for (int ff = 0; ff < triggerCount; ff++) {
                    triggerIds[ii][ff] = stream.readByte();

                    // A positive flag makes this actor the step's focus; a later one in the same
                    // step wins.
                    if (stream.readByte() > 0) {
                        focusSteps[ii] = ff;
                    }

                    stepHeadings[ii][ff] = stream.readUnsignedShort();

                    triggerDelays[ii][ff] = stream.readByte();
                }
            }

            // pendingLoad stays true only when there is no pendingActor or the player shares its
            // tile; otherwise the player turns toward it and advanceSequence walks it there first.
            pendingLoad = true;

            if (pendingActor != null && (Sprite.player.tileCol != pendingActor.tileCol || Sprite.player.tileRow != pendingActor.tileRow)) {
                Sprite.player.chooseTurn(1, 4, pendingActor);

                pendingLoad = false;
            }

            // When the player is already there, the pending actor is released here rather than in
            // advanceSequence.
            if (pendingActor != null && pendingLoad) {
                pendingActor.release(true);

                pendingActor = null;
            }

            closeResource(stream);

            stream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reads /add.bin entry 0: a count, then for each mask a list of frame indices whose imageId
     * bits are ORed into it, so frames must already be loaded. It also sizes saveBuffer and
     * slotTypes before calling loadGame, which writes slotTypes and may replace saveBuffer with
     * the stored record.
     */
    void loadFlagMasks() throws Exception {
        DataInputStream stream = openResource("/add.bin", 0);

        int flagCount = stream.readUnsignedByte();

        flagMasks = new long[flagCount];

        saveBuffer = new byte[flagCount * 80 + 33];

        slotTypes = new int[3];

        loadGame();

        for (int ii = 0; ii < flagCount; ii++) {
            int bitCount = stream.readUnsignedByte();

            for (int pp = 0; pp < bitCount; pp++) {
                int bitIndex = stream.readUnsignedByte();

                bitIndex = frames[bitIndex].imageId;

                // Example: an imageId of 5 sets bit 0x20.
                long bit = 1L << bitIndex;

                flagMasks[ii] |= bit;
            }
        }

        closeResource(stream);

        stream = null;
    }

    /**
     * Unpacks /anim.lz entry 0 and parses a u16 count followed by that many frame records, each
     * preceded by 2 skipped bytes.
     */
    void loadFrameTable() throws Exception {
        DataInputStream stream = openResource("/anim.lz", 0);

        // The size is taken before closeResource clears offsetTable.
        byte frameTable[] = new byte[getEntrySize(0)];

        stream.readFully(frameTable);

        closeResource(stream);

        decompressLzma(frameTable);

        frameTable = null;
        stream = null;

        byte tableData[] = decodedData;

        int count = readUInt16(tableData, 0);

        frames = new Frame[count];

        ByteArrayInputStream byteReader = new ByteArrayInputStream(tableData, 2, tableData.length - 2);
        DataInputStream tableStream = new DataInputStream(byteReader);

        for (int ii = 0; ii < count; ii++) {
            tableStream.skipBytes(2);

            frames[ii] = new Frame();
            frames[ii].read(tableStream);
        }

        tableData = null;
        decodedData = null;

        tableStream.close();

        tableStream = null;
        byteReader.close();
        byteReader = null;
    }

    /**
     * Reads /str.bin entry 0: a byte count and that many UTF labels, then a byte count and that
     * many hints; GameCanvas.images is sized to the label count.
     */
    void loadStrings() throws Exception {
        DataInputStream dataInputStream = openResource("/str.bin", 0);

        int labelCount = dataInputStream.readUnsignedByte();

        labels = new String[labelCount];
        GameCanvas.images = new Image[labelCount];

        for (int ii = 0; ii < labelCount; ii++) {
            labels[ii] = dataInputStream.readUTF();
        }

        int stringCount = dataInputStream.readUnsignedByte();

        hints = new String[stringCount];

        for (int ii = 0; ii < stringCount; ii++) {
            hints[ii] = dataInputStream.readUTF();
        }

        closeResource(dataInputStream);

        dataInputStream = null;
    }

    /**
     * Runs one stage of a level load per call. Each stage first reads flagMasks[currentLevel], and
     * any failure is swallowed.
     */
    void runLoadStage(int stage) {
        try {
            long imageMask = flagMasks[currentLevel];

            switch (stage) {
                case 2:
                    Sprite.bonusAwarded = false;
                    unloadLevel(imageMask);
                    break;

                case 3:
                    loadMap();
                    break;

                case 4:
                    loadImages(imageMask);
                    break;

                case 5:
                    loadLevelStrings();
                    break;

                case 6:
                    loadScene();
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the level's map, scene and message data and unloads images 0 to 23 except 18.
     */
    void unloadLevel(long imageMask) {
        objectBounds = null;
        offsets = null;
        sceneData = null;

        tileIds = null;
        collisionFlags = null;

        messages = null;

        for (int ii = 0; ii < 24; ii++) {
            if (ii != 18) {
                GameCanvas.unloadImage(ii);
            }
        }

        System.gc();
    }

    /**
     * Loads image n for each set bit n, lowest bit first, over all 64 bits.
     */
    void loadImages(long imageMask) {
        for (int ii = 0; ii < 64; ii++) {
            if ((imageMask & 1L) != 0L) {
                GameCanvas.loadImage(ii);
            }

            imageMask >>= 1;
        }
    }

    /**
     * Unpacks /map.lz entry currentLevel. The layout is a tileset id (u16 at 1), width and height
     * (u16 at 3 and 5), width*height tile words from 11, then gridCols and speedBias 4 and 6 bytes
     * past the tiles, and collision bytes from 8 past them. Example: a 20 by 30 map ends its tiles
     * at 11 + 1200 = 1211, so gridCols is at 1215 and collision starts at 1219.
     */
    void loadMap() throws Exception {
        DataInputStream dataInputStream = openResource("/map.lz", currentLevel);

        byte compressedMap[] = new byte[getEntrySize(currentLevel)];

        dataInputStream.readFully(compressedMap);

        closeResource(dataInputStream);

        dataInputStream = null;

        System.gc();

        decompressLzma(compressedMap);

        compressedMap = null;

        byte mapData[] = decodedData;

        int mapId = readUInt16(mapData, 1);

        // The tileset image is swapped only when the id changes; -1 means none is loaded yet.
        if (currentMap != mapId) {
            if (currentMap >= 0) {
                GameCanvas.unloadImage(currentMap);
            }

            currentMap = mapId;

            GameCanvas.loadImage(currentMap);
        }

        mapWidth = readUInt16(mapData, 3);
        mapHeight = readUInt16(mapData, 5);

        int mapSize = mapWidth * mapHeight * 2;
        tileIds = new short[mapSize / 2];

        int offset = 11;
        int tileIndex = 0;

        while (tileIndex < mapSize / 2) {
            tileIds[tileIndex] = (short) readUInt16(mapData, offset);
            tileIndex++;
            offset += 2;
        }

        gridCols = readUInt16(mapData, offset + 4);
        speedBias = readUInt16(mapData, offset + 6);

        offset += 8;

        initTileData(mapData, offset);

        decodedData = null;
        mapData = null;

        System.gc();
    }

    /**
     * Level messages sit in /str.bin from entry 2, one entry per level.
     */
    void loadLevelStrings() throws Exception {
        DataInputStream dataInputStream = openResource("/str.bin", 2 + currentLevel);

        int messageCount = dataInputStream.readUnsignedByte();

        messages = new String[messageCount];

        for (int ii = 0; ii < messageCount; ii++) {
            messages[ii] = dataInputStream.readUTF();
        }

        closeResource(dataInputStream);

        dataInputStream = null;
    }

    /**
     * Reads /scn.bin entry currentLevel into sceneData: a u16 object count, then records that each
     * start with a u16 length of the bytes after it. offsets[i] points at that length field, flags
     * sit at +4 and the bounds at +10 to +17. Example: a first record at 2 with length 20 puts the
     * next one at 24.
     */
    void loadScene() throws Exception {
        DataInputStream dataInputStream = openResource("/scn.bin", currentLevel);

        sceneData = new byte[getEntrySize(currentLevel)];

        dataInputStream.readFully(sceneData);

        closeResource(dataInputStream);

        dataInputStream = null;

        objectCount = readUInt16(sceneData, 0);

        offsets = new int[objectCount];

        int offset = 2;
        objectBounds = new short[objectCount * 4];

        for (int ii = 0; ii < objectCount; ii++) {
            offsets[ii] = offset;

            objectBounds[ii * 4] = (short) readUInt16(sceneData, offset + 10);
            objectBounds[ii * 4 + 1] = (short) readUInt16(sceneData, offset + 12);
            objectBounds[ii * 4 + 2] = (short) readUInt16(sceneData, offset + 14);
            objectBounds[ii * 4 + 3] = (short) readUInt16(sceneData, offset + 16);

            offset += 2 + readUInt16(sceneData, offset);
        }
    }

    /**
     * Runs one startup stage; stage 3 needs the frames from stage 2, and stage 5 needs the hints
     * from stage 1.
     */
    void runInitStage(int stage) {
        try {
            switch (stage) {
                case 1:
                    loadStrings();
                    break;

                case 2:
                    loadFrameTable();
                    break;

                case 3:
                    loadFlagMasks();
                    break;

                case 4:
                    System.gc();
                    GameCanvas.instance.loadSoundBin();
                    break;

                case 5:
                    Sprite.game = GameCanvas.gameData;

                    GameCanvas.updateVersionString();

                    GameCanvas.hudSprite = new Sprite();
                    GameCanvas.hudSprite.setKind(19);

                    GameCanvas.dialogSprite = new Sprite();
                    GameCanvas.dialogSprite.setKind(30);

                    GameCanvas.titleSprite = new Sprite();
                    GameCanvas.titleSprite.setKind(43);

                    // split hints[2] into lines at '|'
                    int lineStart = 0;
                    String messageText = hints[2];

                    // There is one more line than there are '|' characters, so "A|B" gives 2. A
                    // trailing '|' counts a line the loop below never fills, which leaves the last
                    // element null.
                    int lineCount = 1;

                    for (int charIndex = 0; charIndex < messageText.length(); charIndex++) {
                        if (messageText.charAt(charIndex) == '|') {
                            lineCount++;
                        }
                    }

                    GameCanvas.textLines = new String[lineCount];
                    int lineIndex = 0;

                    int charIndex = 0;

                    while (charIndex < messageText.length()) {
                        while (charIndex < messageText.length() && messageText.charAt(charIndex) != '|') {
                            charIndex++;
                        }

                        GameCanvas.textLines[lineIndex] = messageText.substring(lineStart, charIndex);

                        lineIndex++;

                        // Steps past the '|' so that the next line starts after it.
                        charIndex++;
                        lineStart = charIndex;
                    }

                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes saveBuffer as record 1 of store "MM". Each party member found by findByKind takes 6
     * bytes from 1+member*6: tile column and row as big-endian 16-bit values, then energy and its
     * params byte. A missing member zeroes only its position bytes, and bytes 20 to 23 hold mode,
     * healingItems, maxEnergy and eatCount. Failures close the store and are swallowed.
     */
    void saveGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("MM", true);

            saveBuffer[0] = (byte) currentLevel;

            for (int member = 0; member < 3; member++) {
                Sprite actor = Sprite.player.findByKind(member);

                if (actor != null) {
                    saveBuffer[1 + member * 6] = (byte) (actor.tileCol >> 8);
                    saveBuffer[2 + member * 6] = (byte) (actor.tileCol & 255);

                    saveBuffer[3 + member * 6] = (byte) (actor.tileRow >> 8);
                    saveBuffer[4 + member * 6] = (byte) (actor.tileRow & 255);

                    saveBuffer[5 + member * 6] = actor.energy;

                    saveBuffer[6 + member * 6] = Sprite.params[member];
                } else {
                    saveBuffer[1 + member * 6] = 0;
                    saveBuffer[2 + member * 6] = 0;

                    saveBuffer[3 + member * 6] = 0;
                    saveBuffer[4 + member * 6] = 0;
                }
            }

            saveBuffer[20] = Sprite.mode;

            saveBuffer[21] = Sprite.healingItems;

            GameCanvas.unlockedExtras = false;

            saveBuffer[22] = Sprite.maxEnergy;
            saveBuffer[23] = (byte) Sprite.eatCount;

            // With no records, id 1 does not exist yet, so it is added; later saves overwrite id
            // 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * With a stored record, restores the level, each member's tile position into pendingX and
     * pendingY, energy into slotTypes, params and the four counters. With none it only sets
     * unlockedExtras. saveBuffer becomes the stored bytes, so its length is the record's length.
     */
    void loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("MM", true);

            if (recordStore.getNumRecords() == 0) {
                GameCanvas.unlockedExtras = true;
                recordStore.closeRecordStore();

                return;
            }

            saveBuffer = recordStore.getRecord(1);
            recordStore.closeRecordStore();

            currentLevel = saveBuffer[0];

            for (int member = 0; member < 3; member++) {
                Sprite.pendingX[member] = ((saveBuffer[1 + member * 6] & 255) << 8) + (saveBuffer[2 + member * 6] & 255);

                Sprite.pendingY[member] = ((saveBuffer[3 + member * 6] & 255) << 8) + (saveBuffer[4 + member * 6] & 255);

                slotTypes[member] = saveBuffer[5 + member * 6];

                Sprite.params[member] = saveBuffer[6 + member * 6];
            }

            // Member 0's saved energy also sets pendingMode.
            Sprite.pendingMode = (byte) slotTypes[0];

            Sprite.mode = saveBuffer[20];

            Sprite.healingItems = saveBuffer[21];

            Sprite.maxEnergy = saveBuffer[22];

            Sprite.eatCount = saveBuffer[23];
        } catch (Exception e) {
        }
    }

    /**
     * levelIndex -1 means the current level. Example: level 2 and slot 5 write byte 33 + 160 + 5 =
     * 198.
     */
    void markVisited(int slot, int levelIndex) {
        if (levelIndex == -1) {
            levelIndex = currentLevel;
        }

        saveBuffer[33 + levelIndex * 80 + slot] = 1;
    }

    /**
     * Reads the current level's byte that markVisited writes.
     */
    boolean isVisited(int slot) {
        return saveBuffer[33 + currentLevel * 80 + slot] == 1;
    }

    /**
     * Sets up per-map view and collision state: tilesPerRow from the tileset width, the camera
     * bounds, the camera at the origin, and collisionFlags from gridCols*speedBias*2 map bytes,
     * each plus 1. Clearing focusActor makes the next setFocusActor redraw the buffer even for the
     * same actor.
     */
    public static void initTileData(byte mapData[], int offset) {
        tilesPerRow = GameCanvas.imageWidth(currentMap) / TILE_W;

        // Example: a map 20 tiles wide gives 20*16 - 240 = 80 as the largest cameraX.
        clampMaxX = mapWidth * TILE_W - MAP_WIDTH;
        clampMinX = 0;

        clampMaxY = mapHeight * TILE_H - MAP_HEIGHT;
        clampMinY = 0;

        cameraX = 0;
        cameraY = 0;

        focusActor = null;

        collisionCount = gridCols * speedBias * 2;
        collisionFlags = new short[collisionCount];

        for (int ii = 0; ii < collisionFlags.length; ii++) {
            collisionFlags[ii] = (short) (mapData[ii + offset] + 1);
        }
    }

    /**
     * Draws newly visible tiles into screenImage, then blits the 240 by 264 view, splitting the
     * copy where the view crosses the buffer's wrap edge. With no focus actor, or while
     * Sprite.bonusAwarded is set, the screen is cleared instead of blitted.
     */
    protected static void refreshView() {
        // shiftY offsets the vertical pieces by 15 px when viewShifted is set; only the branches
        // that wrap vertically use it.
        int shiftY = GameCanvas.viewShifted ? 15 : 0;

        if (focusActor == null) {
            GameCanvas.clearScreen();
            return;
        }

        final int left = cameraX >> 4;
        final int top = cameraY >> 3;
        final int right = (cameraX + MAP_WIDTH) >> 4;
        final int bottom = (cameraY + MAP_HEIGHT) >> 3;

        // draw only the tile columns and rows that scrolled into view
        if (left != cullLeft || right != cullRight) {
            // Fills every column between the old and new edge, on one side per call.
            if (right > cullRight) {
                drawTileRange(cullRight + 1, top, right, bottom);
            } else if (left < cullLeft) {
                drawTileRange(left, top, cullLeft - 1, bottom);
            }

            cullLeft = left;
            cullRight = right;
        }

        if (top != cullTop || bottom != cullBottom) {
            if (bottom > cullBottom) {
                drawTileRange(left, cullBottom + 1, right, bottom);
            } else if (top < cullTop) {
                drawTileRange(left, top, right, cullTop - 1);
            }

            cullTop = top;
            cullBottom = bottom;
        }

        if (Sprite.bonusAwarded) {
            GameCanvas.clearScreen();
            return;
        }

        // Example: cameraX 100 gives srcX 100 and endX 340 % 256 = 84. Since 84 < 100 the view
        // wraps, and the blit copies 156 px from buffer x 100, then 84 px from buffer x 0.
        int srcX = cameraX % (MAP_WIDTH + TILE_W);
        int srcY = cameraY % (MAP_HEIGHT + TILE_H);
        int endX = (cameraX + MAP_WIDTH) % (MAP_WIDTH + TILE_W);
        int endY = (cameraY + MAP_HEIGHT) % (MAP_HEIGHT + TILE_H);

        // the buffer wraps around; true when the view does not cross its edge
        boolean fitsX = srcX < endX;
        boolean fitsY = srcY < endY;

        int splitX;
        int splitY;

        if (fitsX && fitsY) {
            drawOverlay(srcX, srcY, MAP_WIDTH, MAP_HEIGHT, 0, 0);
        } else if (fitsY) {
            // wraps horizontally only
            splitX = (MAP_WIDTH + TILE_W) - srcX;
            drawOverlay(srcX, srcY, splitX, MAP_HEIGHT, 0, 0);
            drawOverlay(0, srcY, endX, MAP_HEIGHT, splitX, 0);
        } else if (fitsX) {
            // wraps vertically only
            splitY = (MAP_HEIGHT + TILE_H) - srcY;
            drawOverlay(srcX, srcY + shiftY, MAP_WIDTH, splitY, 0, shiftY);
            drawOverlay(srcX, -shiftY, MAP_WIDTH, endY, 0, splitY - shiftY);
        } else {
            // wraps both ways: four quadrants
            splitX = (MAP_WIDTH + TILE_W) - srcX;
            splitY = (MAP_HEIGHT + TILE_H) - srcY;

            drawOverlay(srcX, srcY + shiftY, splitX, splitY, 0, shiftY);
            drawOverlay(0, srcY + shiftY, endX, splitY, splitX, shiftY);
            drawOverlay(srcX, -shiftY, splitX, endY, 0, splitY - shiftY);
            drawOverlay(0, -shiftY, endX, endY, splitX, splitY - shiftY);
        }
    }

    /**
     * Draws the inclusive tile range into screenImage; map coordinates wrap by mapWidth and
     * mapHeight, and buffer positions wrap by 16 columns and 34 rows. Each tile is clipped to its
     * 16 by 8 cell. Unflipped tiles draw the whole tileset, offset so the wanted tile falls in the
     * clip; flipped ones go through drawFrame with the combined flag code.
     */
    protected static void drawTileRange(int left, int top, int right, int bottom) {
        int x;
        int y;

        for (y = top; y <= bottom; y++) {
            for (x = left; x <= right; x++) {
                short tileId = tileIds[(y % mapHeight) * mapWidth + (x % mapWidth)];

                int destX = (x % ((MAP_WIDTH + TILE_W) / TILE_W)) << 4;
                int destY = (y % ((MAP_HEIGHT + TILE_H) / TILE_H)) << 3;

                int tileIndex = tileId & 255;

                boolean horizontal = (tileId & 0x4000) != 0;
                boolean vertical = (tileId & 0x8000) != 0;
                int codeOfImage = GameCanvas.combineFlags(horizontal, vertical);

                // Example: with 8 tiles per row, tile 19 is read from (3*16, 2*8) = (48, 16).
                int srcX = (tileIndex % tilesPerRow) << 4;
                int srcY = (tileIndex / tilesPerRow) << 3;

                WorldMap.screenGraphics.setClip(destX, destY, TILE_W, TILE_H);

                if (codeOfImage == 0) {
                    GameCanvas.drawSpriteAt(WorldMap.screenGraphics, WorldMap.currentMap, destX - srcX, destY - srcY);
                } else {
                    GameCanvas.drawFrame(WorldMap.screenGraphics, WorldMap.currentMap, srcX, srcY, codeOfImage, destX, destY);
                }
            }
        }
    }

    /**
     * Copies the w by h buffer area at (screenX, screenY) to the screen at (col, row) by clipping
     * the target and drawing the whole buffer offset; nothing is drawn while GameCanvas has no
     * graphics.
     */
    protected static void drawOverlay(int screenX, int screenY, int w, int h, int col, int row) {
        if (GameCanvas.screenGraphics != null) {
            GameCanvas.screenGraphics.setClip(col, row, w, h);
            GameCanvas.screenGraphics.drawImage(screenImage, col - screenX, row - screenY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the camera toward the focus actor's pixel position minus the focus share of the view,
     * or to the minimum corner with no focus actor. Smoothing caps each axis at 8 px per call
     * before clamping to the map bounds. Example: cameraX 100 and a focus at x 250 with the
     * default offset give 250 - 120 = 130, capped to 108.
     */
    static void clampCamera(boolean smooth) {
        int targetX;
        int targetY;

        if (focusActor == null) {
            targetX = clampMinX;
            targetY = clampMinY;
        } else {
            // posX and posY are 8.8 fixed point, so the shift by 8 gives pixels.
            targetX = (focusActor.posX >> 8) - (MAP_WIDTH * focusOffsetX >> 6);
            targetY = (focusActor.posY >> 8) - (MAP_HEIGHT * focusOffsetY >> 6);
        }

        if (smooth) {
            if (targetX < cameraX - DEFAULT_CAMERA_SMOOTHING) {
                targetX = cameraX - DEFAULT_CAMERA_SMOOTHING;
            } else if (targetX > cameraX + DEFAULT_CAMERA_SMOOTHING) {
                targetX = cameraX + DEFAULT_CAMERA_SMOOTHING;
            }

            if (targetY < cameraY - DEFAULT_CAMERA_SMOOTHING) {
                targetY = cameraY - DEFAULT_CAMERA_SMOOTHING;
            } else if (targetY > cameraY + DEFAULT_CAMERA_SMOOTHING) {
                targetY = cameraY + DEFAULT_CAMERA_SMOOTHING;
            }
        }

        if (targetX < clampMinX) {
            targetX = clampMinX;
        } else if (targetX > clampMaxX) {
            targetX = clampMaxX;
        }

        if (targetY < clampMinY) {
            targetY = clampMinY;
        } else if (targetY > clampMaxY) {
            targetY = clampMaxY;
        }

        cameraX = targetX;
        cameraY = targetY;
    }

    /**
     * When the focus differs, snaps the camera without smoothing and redraws the whole visible
     * tile range, resetting the cull range that refreshView continues from.
     */
    public static void setFocusActor(Sprite newFocusActor) {
        if (focusActor == newFocusActor) {
            return;
        }

        focusActor = newFocusActor;
        clampCamera(false);

        if (newFocusActor != null) {
            cullLeft = cameraX >> 4;
        }

        cullTop = cameraY >> 3;

        cullRight = cameraX + MAP_WIDTH >> 4;

        cullBottom = cameraY + MAP_HEIGHT >> 3;

        drawTileRange(cullLeft, cullTop, cullRight, cullBottom);
    }

    /**
     * Offsets are in 64ths of the view and apply from the next clampCamera call.
     */
    public static void setFocusOffset(byte ox, byte oy) {
        focusOffsetX = ox;
        focusOffsetY = oy;
    }

    /**
     * Tests an 8.8 fixed-point point against the view widened by margin pixels on each side.
     * Example: camera (0, 0) and margin 16 accept pixel x 250, since 250 < 256.
     */
    static boolean isInRange(int px, int py, int margin) {
        px >>= 8;
        py >>= 8;

        return py < cameraY + MAP_HEIGHT + margin && py >= cameraY - margin && px < cameraX + MAP_WIDTH + margin && px >= cameraX - margin;
    }

    /**
     * A value carrying markCell's bits is 128 or more and falls outside this range.
     */
    public static boolean isLedge(int key) {
        return key >= 1 && key <= 8;
    }

    /**
     * Drops the 128 bit and type byte added by markCell; 0x285 gives 5.
     */
    public static int ledgeDepth(int key) {
        return key & 127;
    }

    /**
     * The 30 returned for cells outside the grid is in neither this range nor the ledge range.
     */
    public static boolean isFloor(int key) {
        return key >= 9 && key <= 20;
    }

    /**
     * Snaps with normalizeCell, then gives each 6 by 6 block of snapped coordinates two entries,
     * the second when y%6 is 5. Example: (5, 5) gives 1 and (8, 2) gives 2. A -1 from
     * normalizeCell decodes here as x -1 and y 65535.
     */
    public static int toCellIndex(int x, int y) {
        int coord = normalizeCell(x, y);

        x = coord >> 16;
        y = coord & 65535;

        int cellIndex = (x / 6 + (y / 6) * gridCols) << 1;

        if ((y % 6) == 5) {
            cellIndex++;
        }

        return cellIndex;
    }

    /**
     * Returns 30 when the index falls outside the grid.
     */
    public static int getCollision(int x, int y) {
        int cellIndex = toCellIndex(x, y);

        if (cellIndex < 0 || cellIndex >= collisionCount) {
            return 30;
        } else {
            return collisionFlags[cellIndex];
        }
    }

    /**
     * Snaps a coordinate to a point whose x and y are both 2 modulo 3, moving each by at most 2,
     * packed as x<<16 plus y. It returns -1 when the result is not such a point, as with negative
     * input. Example: (3, 5) becomes (5, 5) and (3, 4) becomes (2, 5).
     */
    public static int normalizeCell(int x, int y) {
        int coord;

        if (x % CELL_SIZE == 2 && x % CELL_SIZE == y % CELL_SIZE) {
            return (x << 16) + y;
        } else if (x % CELL_SIZE == 0) {
            if ((x + 2) % CELL_SIZE == y % CELL_SIZE) {
                coord = ((x + 2) << 16) + y;
            } else {
                coord = (x - 1) << 16;

                if ((x - 1) % CELL_SIZE == (y + 1) % CELL_SIZE) {
                    coord += y + 1;
                } else {
                    coord += y - 1;
                }
            }
        } else if (x % CELL_SIZE == 1) {
            if ((x - 2) % CELL_SIZE == y % CELL_SIZE) {
                coord = ((x - 2) << 16) + y;
            } else {
                coord = (x + 1) << 16;

                if ((x + 1) % CELL_SIZE == (y + 1) % CELL_SIZE) {
                    coord += y + 1;
                } else {
                    coord += y - 1;
                }
            }
        } else {
            // With x already snapped, a y%3 of 1 moves down by 2 and 0 moves up by 2; (5, 4)
            // becomes (5, 2).
            coord = x << 16;

            if (x % CELL_SIZE == y % CELL_SIZE) {
                coord += y;
            } else if (x % CELL_SIZE == (y - 2) % CELL_SIZE) {
                coord += y - 2;
            } else {
                coord += y + 2;
            }
        }

        // Rejects any result that lands off the lattice.
        if ((coord >> 16) % CELL_SIZE == 2 && (coord >> 16) % CELL_SIZE == (coord & 65535) % CELL_SIZE) {
            return coord;
        } else {
            return -1;
        }
    }

    /**
     * Maps a pixel to a cell on two interleaved lattices: even cells centred on (8i+4, 4j+2), odd
     * cells offset by half a cell. A pixel within 4 of an even centre, with vertical distance
     * counted twice, takes that cell; otherwise the shifted grid is used. Example: (12, 6) is a
     * centre and gives (2, 2), while (8, 4) is 8 away and gives (1, 1). Pixels left of or above
     * the shifted origin return -1.
     */
    public static int pixelToCell(int px, int py) {
        int coord;

        if (Math.abs(px - ((px & 65528) + 4)) + Math.abs(py - ((py & 65532) + 2) << 1) <= 4) {
            coord = ((px >> 3 << 1) << 16) + (py >> 2 << 1);
        } else {
            px -= 4;
            py -= 2;

            if (px < 0 || py < 0) {
                return -1;
            }

            coord = ((1 + (px >> 3 << 1)) << 16) + (1 + (py >> 2 << 1));
        }

        return coord;
    }

    /**
     * Returns the pixel centre of a cell, packed as x<<16 plus y; (2, 2) gives (12, 6) and (1, 1)
     * gives (8, 4).
     */
    public static int cellToPixel(int cellX, int cellY) {
        return (((cellX << 3 >> 1) + 4) << 16) + ((cellY << 2 >> 1) + 2);
    }

    /**
     * Snaps, then moves 3 on each axis; direction bit 1 selects -x, bit 8 selects -y, and
     * otherwise both move by +3. Example: direction 9 from (5, 5) gives (2, 2).
     */
    public static int offsetCell(int cellX, int cellY, int direction) {
        int coord = normalizeCell(cellX, cellY);

        cellX = coord >> 16;
        cellY = coord & 65535;

        if ((direction & 1) != 0) {
            cellX -= CELL_SIZE;
        } else {
            cellX += CELL_SIZE;
        }

        if ((direction & 8) != 0) {
            cellY -= CELL_SIZE;
        } else {
            cellY += CELL_SIZE;
        }

        return (cellX << 16) + cellY;
    }

    /**
     * Moves 1 per axis with the same direction bits, without snapping.
     */
    public static int stepCell(int cellX, int cellY, int direction) {
        if ((direction & 1) != 0) {
            cellX--;
        } else {
            cellX++;
        }

        if ((direction & 8) != 0) {
            cellY--;
        } else {
            cellY++;
        }

        return (cellX << 16) + cellY;
    }

    /**
     * Marks cells with 128 plus cellType in the high byte. Range 0 marks three cells in a line,
     * along (+3, -3) for direction 9 or 6 and along (+3, +3) otherwise. A positive range marks a
     * (2*range+1)-square on the diagonal lattice, rows stepping (+3, +3) and columns (-3, +3), so
     * range 1 covers 9 cells. Cells outside the grid are skipped, and the marks are ORed together.
     */
    public static void markArea(int cellX, int cellY, int cellType, int range, int direction) {
        if (range == 0) {
            if (direction == 9 || direction == 6) {
                markCell(cellX, cellY, cellType);

                markCell(cellX + CELL_SIZE, cellY - CELL_SIZE, cellType);
                markCell(cellX - CELL_SIZE, cellY + CELL_SIZE, cellType);
            } else {
                markCell(cellX, cellY, cellType);
                markCell(cellX + CELL_SIZE, cellY + CELL_SIZE, cellType);
                markCell(cellX - CELL_SIZE, cellY - CELL_SIZE, cellType);
            }
        } else {
            for (int ii = -range; ii <= range; ii++) {
                int rowX = cellX + ii * CELL_SIZE;
                int rowY = cellY + ii * CELL_SIZE;

                for (int pp = -range; pp <= range; pp++) {
                    int cellIndex = toCellIndex(rowX - pp * CELL_SIZE, rowY + pp * CELL_SIZE);

                    if (cellIndex >= 0 && cellIndex < collisionCount) {
                        collisionFlags[cellIndex] |= (cellType << 8) + 128;
                    }
                }
            }
        }
    }

    /**
     * Example: cellType 2 ORs 0x280 into the entry.
     */
    public static void markCell(int cellX, int cellY, int cellType) {
        int cellIndex = toCellIndex(cellX, cellY);

        if (cellIndex >= 0 && cellIndex < collisionCount) {
            collisionFlags[cellIndex] |= (cellType << 8) + 128;
        }
    }

    /**
     * Covers the same footprint as markArea, removing the marking bits and keeping the map's low 7
     * bits.
     */
    public static void clearArea(int cellX, int cellY, int range, int direction) {
        if (range == 0) {
            if (direction == 9 || direction == 6) {
                clearCell(cellX, cellY);

                clearCell(cellX + CELL_SIZE, cellY - CELL_SIZE);
                clearCell(cellX - CELL_SIZE, cellY + CELL_SIZE);
            } else {
                clearCell(cellX, cellY);

                clearCell(cellX + CELL_SIZE, cellY + CELL_SIZE);
                clearCell(cellX - CELL_SIZE, cellY - CELL_SIZE);
            }
        } else {
            for (int ii = -range; ii <= range; ii++) {
                int rowX = cellX + ii * CELL_SIZE;
                int rowY = cellY + ii * CELL_SIZE;

                for (int pp = -range; pp <= range; pp++) {
                    int cellIndex = toCellIndex(rowX - pp * CELL_SIZE, rowY + pp * CELL_SIZE);

                    if (cellIndex >= 0 && cellIndex < collisionCount) {
                        collisionFlags[cellIndex] &= 127;
                    }
                }
            }
        }
    }

    /**
     * Removes the marking bits from one cell and keeps the map value.
     */
    public static void clearCell(int cellX, int cellY) {
        int cellIndex = toCellIndex(cellX, cellY);

        if (cellIndex >= 0 && cellIndex < collisionCount) {
            collisionFlags[cellIndex] &= 127;
        }
    }
}

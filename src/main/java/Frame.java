import java.io.DataInputStream;

// one actor kind's animation set, as stored in /anim.lz
public class Frame {

    int imageId;
    int bounds[];
    short rects[];
    byte motionFlags[];
    short motion[];
    byte stepCounts[];
    byte steps[][];

    /**
     * Counts are read as unsigned bytes, so there are 0 to 255 frames and headings, and a count of
     * 0 leaves an empty array.
     */
    void read(DataInputStream in) throws Exception {
        imageId = in.readUnsignedByte();
        bounds = new int[4];
        for (int i = 0; i < 4; i++) {
            bounds[i] = in.readShort();
        }
        // frame i: x, y, w, h in the image, then the drawing offset dx, dy
        int frameCount = in.readUnsignedByte();
        rects = new short[frameCount * 6];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = in.readShort();
        }
        // heading h: which motion values it sets, the four values, then its steps (frame, ticks)
        int headingCount = in.readUnsignedByte();
        motionFlags = new byte[headingCount];
        motion = new short[headingCount * 4];
        stepCounts = new byte[headingCount];
        steps = new byte[headingCount][];
        for (int h = 0; h < headingCount; h++) {
            motionFlags[h] = in.readByte();
            for (int i = 0; i < 4; i++) {
                motion[h * 4 + i] = in.readShort();
            }
            stepCounts[h] = in.readByte();
            steps[h] = new byte[stepCounts[h] * 2];
            in.readFully(steps[h]);
        }
    }

    /**
     * Each step is a (frame, ticks) byte pair, so step s's frame byte is at 2 * s; the mask reads
     * it unsigned, 0 to 255.
     */
    int getFrameIndex(int heading, int step) {
        return steps[heading][step << 1] & 255;
    }

    void draw(int x, int y, boolean flip, int frameIndex) {
        // There are six shorts per frame, so frame 3 starts at 18.
        int f = frameIndex * 6;
        int w = rects[f + 2];
        int h = rects[f + 3];
        // When flipped, the offset mirrors about x: with x 100, offset 10 and w 20, the left edge
        // lands at 70.
        int dx = flip ? x - rects[f + 4] - w : x + rects[f + 4];
        int dy = y + rects[f + 5];
        // in the play view, drawn below the HUD, a frame stays out of the HUD
        int top = GameCanvas.screenGraphics.getTranslateY() > 0 ? Math.max(dy, 0) : dy;
        // The clip height loses whatever top cut off: dy -5 and h 20 give a clip from 0 that is 15
        // high.
        GameCanvas.screenGraphics.setClip(dx, top, w, dy + h - top);
        if (flip) {
            GameCanvas.drawSpriteRegion(imageId, frameIndex, rects[f], rects[f + 1], w, h, 2, dx, dy);
        } else {
            GameCanvas.drawSprite(imageId, frameIndex, dx - rects[f], dy - rects[f + 1]);
        }
    }
}

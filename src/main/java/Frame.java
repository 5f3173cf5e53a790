import java.io.DataInputStream;

// one actor kind's animation set, as stored in /anim.lz
public class Frame {

    int bit;
    int bounds[];
    short rects[];
    byte offsets[];
    short motion[];
    byte nAnims[];
    byte frames[][];

    void read(DataInputStream in) throws Exception {
        bit = in.readUnsignedByte();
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
        offsets = new byte[headingCount];
        motion = new short[headingCount * 4];
        nAnims = new byte[headingCount];
        frames = new byte[headingCount][];
        for (int h = 0; h < headingCount; h++) {
            offsets[h] = in.readByte();
            for (int i = 0; i < 4; i++) {
                motion[h * 4 + i] = in.readShort();
            }
            nAnims[h] = in.readByte();
            frames[h] = new byte[nAnims[h] * 2];
            in.readFully(frames[h]);
        }
    }

    int GetFrameIndex(int heading, int step) {
        return frames[heading][step << 1] & 255;
    }

    void Draw(int x, int y, boolean flip, int frameIndex) {
        int f = frameIndex * 6;
        int w = rects[f + 2];
        int h = rects[f + 3];
        int dx = flip ? x - rects[f + 4] - w : x + rects[f + 4];
        int dy = y + rects[f + 5];
        // in the play view, drawn below the HUD, a frame stays out of the HUD
        int top = GameCanvas.screenGraphics.getTranslateY() > 0 ? Math.max(dy, 0) : dy;
        GameCanvas.screenGraphics.setClip(dx, top, w, dy + h - top);
        if (flip) {
            GameCanvas.drawSpriteRegion(bit, frameIndex, rects[f], rects[f + 1], w, h, 2, dx, dy);
        } else {
            GameCanvas.drawSprite(bit, frameIndex, dx - rects[f], dy - rects[f + 1]);
        }
    }
}

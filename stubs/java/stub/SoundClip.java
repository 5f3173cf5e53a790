// Stand-in sound device (not the game's code): a Clip that holds its audio and plays it by the clock,
// silently, stopping at its end. See SoundMixerProvider.
package stub;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

public class SoundClip extends SoundLine implements Clip {

    long frameLength;
    int generation;

    SoundClip(DataLine.Info info) {
        super(info);
    }

    public void open(AudioFormat format, byte data[], int offset, int length) {
        frameLength = length / format.getFrameSize();
        opened(format);
    }

    public void open(AudioInputStream stream) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte buffer[] = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
    }

    public void open() {
    }

    public long getLongFramePosition() {
        return Math.min(super.getLongFramePosition(), frameLength);
    }

    public int getFrameLength() {
        return (int) frameLength;
    }

    public long getMicrosecondLength() {
        return (long) (frameLength * 1000000L / format.getFrameRate());
    }

    public void setFramePosition(int frames) {
        startFrame = Math.max(0, Math.min(frames, frameLength));
        startTime = System.currentTimeMillis();
    }

    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) Math.round(microseconds * (double) format.getFrameRate() / 1000000.0));
    }

    // plays until the end is reached, then stops as a device would
    public void start() {
        super.start();
        final int playing = ++generation;
        Thread end = new Thread() {
            public void run() {
                while (running && playing == generation && getLongFramePosition() < frameLength) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                synchronized (SoundClip.this) {
                    if (playing == generation) {
                        stop();
                    }
                }
            }
        };
        end.setDaemon(true);
        end.start();
    }

    public synchronized void stop() {
        generation++;
        super.stop();
    }

    /**
     * Loop points are ignored in this stub, whereas Java Sound's Clip keeps them and later loops
     * repeat only those frames.
     */
    public void setLoopPoints(int start, int end) {
    }

    /**
     * This stub plays once to the end whatever the count, unlike Java Sound's Clip, which repeats
     * the loop section count more times, or endlessly for LOOP_CONTINUOUSLY.
     */
    public void loop(int count) {
        start();
    }
}

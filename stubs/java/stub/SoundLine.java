// Stand-in sound device (not the game's code): a Java Sound line with no hardware behind it.
// It takes the audio at its own pace, by the clock, and discards it. See SoundMixerProvider.
package stub;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public abstract class SoundLine implements DataLine {

    DataLine.Info info;
    AudioFormat format;
    boolean open;
    boolean running;
    // frames played before the last start, and when it was
    long startFrame;
    long startTime;
    Vector listeners = new Vector();

    SoundLine(DataLine.Info info) {
        this.info = info;
    }

    void opened(AudioFormat format) {
        this.format = format;
        open = true;
        startFrame = 0;
        send(LineEvent.Type.OPEN);
    }

    void send(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        Object all[] = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((LineListener) all[i]).update(event);
        }
    }

    public long getLongFramePosition() {
        if (!running) {
            return startFrame;
        }
        return startFrame + (long) ((System.currentTimeMillis() - startTime) * format.getFrameRate() / 1000);
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition() {
        return format == null ? 0 : Math.round(getLongFramePosition() * 1000000.0 / format.getFrameRate());
    }

    public void start() {
        if (open && !running) {
            startTime = System.currentTimeMillis();
            running = true;
            send(LineEvent.Type.START);
        }
    }

    public void stop() {
        if (running) {
            startFrame = getLongFramePosition();
            running = false;
            send(LineEvent.Type.STOP);
        }
    }

    public void close() {
        stop();
        if (open) {
            open = false;
            send(LineEvent.Type.CLOSE);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public boolean isOpen() {
        return open;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public void addLineListener(LineListener listener) {
        listeners.addElement(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Returns at once in this stub, while Java Sound's drain blocks until the queued data has
     * played.
     */
    public void drain() {
    }

    public void flush() {
    }

    public int getBufferSize() {
        return format == null ? 0 : (int) format.getFrameRate() * format.getFrameSize() / 4;
    }

    /**
     * Always the full buffer size here, even right after writes, whereas Java Sound reports how
     * many bytes can be written without blocking.
     */
    public int available() {
        return getBufferSize();
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }
}

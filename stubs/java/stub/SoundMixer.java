// Stand-in sound device (not the game's code): the one mixer of SoundMixerProvider, whose Clip and
// SourceDataLine play silently at the pace of their audio.
package stub;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class SoundMixer implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "GloftMMAG", "plays silently", "1.0") {
    };
    static final Line.Info LINES[] = { new DataLine.Info(Clip.class, null), new DataLine.Info(SourceDataLine.class, null) };

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public boolean isLineSupported(Line.Info info) {
        return info.getLineClass().isAssignableFrom(SoundClip.class) || info.getLineClass().isAssignableFrom(SoundOutputLine.class);
    }

    public Line getLine(Line.Info info) {
        DataLine.Info asked = info instanceof DataLine.Info ? (DataLine.Info) info : null;
        if (info.getLineClass().isAssignableFrom(SoundClip.class)) {
            return new SoundClip(asked);
        }
        if (info.getLineClass().isAssignableFrom(SoundOutputLine.class)) {
            return new SoundOutputLine(asked);
        }
        throw new IllegalArgumentException("no such line: " + info);
    }

    public Line.Info[] getSourceLineInfo() {
        return LINES;
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? new Line.Info[] { info } : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Always empty in this stub, even with lines open, while a Java Sound mixer lists its open
     * source lines.
     */
    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line lines[], boolean maintainSync) {
        throw new IllegalArgumentException("no synchronization");
    }

    public void unsynchronize(Line lines[]) {
    }

    public boolean isSynchronizationSupported(Line lines[], boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
    }

    public void close() {
    }

    /**
     * Reports open even before open() or after close(), both of which do nothing here, whereas a
     * Java Sound mixer tracks that state.
     */
    public boolean isOpen() {
        return true;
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

    /**
     * The listener is dropped, so it never receives open or close events, unlike on a Java Sound
     * mixer.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}

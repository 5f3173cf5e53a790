// Stand-in sound device (not the game's code): a SourceDataLine that takes what is written at the pace
// of its format, by the clock, and discards it. See SoundMixerProvider.
package stub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class SoundOutputLine extends SoundLine implements SourceDataLine {

    long written;

    SoundOutputLine(DataLine.Info info) {
        super(info);
    }

    public void open(AudioFormat format, int bufferSize) {
        written = 0;
        opened(format);
    }

    public void open(AudioFormat format) {
        open(format, 0);
    }

    public void open() {
    }

    // blocks while more than a buffer's worth is ahead of the clock
    public int write(byte data[], int offset, int length) {
        if (!running) {
            return length;
        }
        written += length / format.getFrameSize();
        long ahead = written - getLongFramePosition() - getBufferSize() / format.getFrameSize();
        if (ahead > 0) {
            try {
                Thread.sleep((long) (ahead * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
            }
        }
        return length;
    }
}

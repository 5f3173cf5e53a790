// Stand-in sound device (not the game's code). These machines have no sound device, so Java Sound offers
// no Clip and no SourceDataLine and MicroEmulator's players cannot be made. This provider, found by Java
// Sound through META-INF/services, gives one mixer whose lines play silently at the pace of their audio.
// It goes on the classpath of the emulator and the tests, never into the game's JAR.
package stub;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SoundMixerProvider extends MixerProvider {

    static final SoundMixer MIXER = new SoundMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { SoundMixer.INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != SoundMixer.INFO) {
            throw new IllegalArgumentException("not this provider's mixer");
        }
        return MIXER;
    }
}

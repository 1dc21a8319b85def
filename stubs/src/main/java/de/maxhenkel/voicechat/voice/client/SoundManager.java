// Stand-in for Simple Voice Chat's sound manager: lists the Java Sound devices the way its OpenAL
// backend names them, "OpenAL Soft on <name>".
package de.maxhenkel.voicechat.voice.client;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public final class SoundManager {
    private SoundManager() {
    }

    public static List<String> devices(Class<?> lineType) {
        DataLine.Info info = new DataLine.Info(lineType, new AudioFormat(48000f, 16, 1, true, false));
        List<String> names = new ArrayList<>();
        for (Mixer.Info mixer : AudioSystem.getMixerInfo()) {
            if (AudioSystem.getMixer(mixer).isLineSupported(info)) {
                names.add("OpenAL Soft on " + mixer.getName());
            }
        }
        return names;
    }

    public static List<String> getAllSpeakers() {
        return devices(SourceDataLine.class);
    }
}

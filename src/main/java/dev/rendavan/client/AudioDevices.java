/*
 * Lists capture and playback devices and opens lines for them in the fixed 48 kHz mono 16-bit
 * FORMAT. The two list methods use SvcBridge's lists when it returns them and otherwise scan the
 * Java Sound mixers that support a line in FORMAT. The open methods resolve a configured name to a
 * mixer through find, preferring an exact name and then a loose prefix match. When no mixer
 * matches, they fall back to the system default line for FORMAT. Returned lines are not yet
 * opened; callers open and start them.
 */
package dev.rendavan.client;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Enumerates and opens Java Sound mixers for microphones (capture) and speakers
 * (playback). When Simple Voice Chat is installed and exposes its own device
 * lists we defer to those.
 */
public final class AudioDevices {
    // 48 kHz, 16-bit, mono, signed, little endian
    public static final AudioFormat FORMAT = new AudioFormat(48000f, 16, 1, true, false);

    private AudioDevices() {
    }

    public static List<String> microphones() {
        List<String> svc = SvcBridge.microphones();
        // Only a null from SvcBridge triggers the mixer scan, so a non-null empty list from
        // SvcBridge is returned as it is.
        return svc != null ? svc : devices(new DataLine.Info(TargetDataLine.class, FORMAT));
    }

    public static List<String> speakers() {
        List<String> svc = SvcBridge.speakers();
        return svc != null ? svc : devices(new DataLine.Info(SourceDataLine.class, FORMAT));
    }

    private static List<String> devices(DataLine.Info info) {
        List<String> names = new ArrayList<>();
        for (Mixer.Info mixer : AudioSystem.getMixerInfo()) {
            try {
                // Several mixers can report the same name, but each name is listed once; a mixer
                // that throws while being queried is skipped.
                if (AudioSystem.getMixer(mixer).isLineSupported(info) && !names.contains(mixer.getName())) {
                    names.add(mixer.getName());
                }
            } catch (Exception ignored) {
            }
        }
        return names;
    }

    /**
     * A null or empty name returns null straight away, so the open methods use the system default
     * device.
     */
    private static Mixer find(String name, DataLine.Info info) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String clean = SvcBridge.cleanDeviceName(name);
        Mixer loose = null;
        for (Mixer.Info mixer : AudioSystem.getMixerInfo()) {
            String n = mixer.getName();
            Mixer m;
            try {
                m = AudioSystem.getMixer(mixer);
                if (!m.isLineSupported(info)) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
            // The raw name and its SvcBridge-cleaned form are both tried, and an exact hit ends
            // the search at once.
            if (n.equals(name) || n.equals(clean)) {
                return m;
            }
            // accept a prefix match of at least 8 characters as a fallback,
            // but keep searching for an exact one
            if (loose == null && n.length() >= 8 && (clean.startsWith(n) || n.startsWith(clean))) {
                loose = m;
            }
        }
        return loose;
    }

    public static TargetDataLine openMicrophone(String name) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
        Mixer mixer = find(name, info);
        if (mixer != null) {
            return (TargetDataLine) mixer.getLine(info);
        }
        // When no named mixer matched, the system picks its default capture line in FORMAT.
        return AudioSystem.getTargetDataLine(FORMAT);
    }

    public static SourceDataLine openSpeaker(String name) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);
        Mixer mixer = find(name, info);
        if (mixer != null) {
            return (SourceDataLine) mixer.getLine(info);
        }
        return AudioSystem.getSourceDataLine(FORMAT);
    }
}

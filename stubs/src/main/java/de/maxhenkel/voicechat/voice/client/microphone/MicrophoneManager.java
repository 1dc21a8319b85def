// Stand-in for Simple Voice Chat's microphone manager: the capture devices, as it names them.
package de.maxhenkel.voicechat.voice.client.microphone;

import de.maxhenkel.voicechat.voice.client.SoundManager;

import java.util.List;

import javax.sound.sampled.TargetDataLine;

public final class MicrophoneManager {
    private MicrophoneManager() {
    }

    public static List<String> deviceNames() {
        return SoundManager.devices(TargetDataLine.class);
    }
}

// Stand-in for Simple Voice Chat's client: its settings (saved to config/voicechat/
// voicechat-client.properties and read back at start), its push-to-talk key mapping, and plugin
// discovery as each loader does it, handing every plugin an API with real Opus (concentus).
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;
import de.maxhenkel.voicechat.configbuilder.entry.ConfigEntry;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.main.Loaders;

public final class VoicechatClient {
    public static ClientConfig CLIENT_CONFIG;

    private VoicechatClient() {
    }

    /** At game start: settings, key mapping, then each plugin of the loader gets initialize(api). */
    public static void start(Path configDir, String loader) throws Exception {
        CLIENT_CONFIG = new ClientConfig(configDir.resolve("voicechat").resolve("voicechat-client.properties"));
        // Registers itself in KeyMapping's registry under this name; in the stub's key numbering,
        // 25 is V (4 is A).
        new KeyMapping("key.push_to_talk", 25, "key.categories.voicechat");
        List<VoicechatPlugin> plugins = new ArrayList<>();
        if (loader.equals("fabric")) {
            plugins.addAll(FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class));
        } else {
            // Any loader name other than fabric scans for ForgeVoicechatPlugin classes, and each
            // one is built through a public no-argument constructor.
            for (Class<?> type : Loaders.annotated(ForgeVoicechatPlugin.class, loader)) {
                plugins.add((VoicechatPlugin) type.getConstructor().newInstance());
            }
        }
        for (VoicechatPlugin plugin : plugins) {
            plugin.initialize(new Api());
            System.out.println("[voicechat] Loaded plugin " + plugin.getPluginId());
        }
    }

    public enum MicrophoneActivationType {
        PTT, VOICE
    }

    /** The client settings: one public entry per setting. */
    public static class ClientConfig {
        private final Path file;
        /**
         * Must stay above the entry fields: initialisers run in order, and entry() adds to this
         * list.
         */
        private final List<ConfigEntry<?>> entries = new ArrayList<>();
        public final ConfigEntry<MicrophoneActivationType> microphoneActivationType = entry("microphone_activation_type", MicrophoneActivationType.PTT);
        public final ConfigEntry<Double> voiceActivationThreshold = entry("voice_activation_threshold", -50.0);
        public final ConfigEntry<Double> voiceChatVolume = entry("voice_chat_volume", 1.0);
        public final ConfigEntry<Double> microphoneGain = entry("microphone_gain", 0.0);
        public final ConfigEntry<String> microphone = entry("microphone", "");
        public final ConfigEntry<String> speaker = entry("speaker", "");
        public final ConfigEntry<Boolean> muted = entry("muted", false);
        public final ConfigEntry<Boolean> disabled = entry("disabled", false);

        ClientConfig(Path file) throws IOException {
            this.file = file;
            if (Files.exists(file)) {
                Properties saved = new Properties();
                try (var in = Files.newBufferedReader(file)) {
                    saved.load(in);
                }
                for (ConfigEntry<?> e : entries) {
                    String text = saved.getProperty(e.getKey());
                    if (text != null) {
                        read(e, text);
                    }
                }
            }
        }

        private <T> ConfigEntry<T> entry(String key, T value) {
            ConfigEntry<T> e = new ConfigEntry<>(key, value, this::save);
            entries.add(e);
            return e;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static <T> void read(ConfigEntry<T> e, String text) {
            Object current = e.get();
            // The type comes from the entry's default value, so "VOICE" becomes an enum constant.
            // A bad number or enum name throws, and any boolean text other than true reads as
            // false.
            Object value = current instanceof Double ? Double.valueOf(text) : current instanceof Boolean
                    ? Boolean.valueOf(text) : current instanceof Enum<?> en ? Enum.valueOf(en.getDeclaringClass(), text) : text;
            // set does not call save, so loading never rewrites the file.
            e.set((T) value);
        }

        public synchronized void save() {
            Properties out = new Properties();
            entries.forEach(e -> out.setProperty(e.getKey(), String.valueOf(e.get())));
            try {
                Files.createDirectories(file.getParent());
                try (var writer = Files.newBufferedWriter(file)) {
                    out.store(writer, "Simple Voice Chat client settings (stand-in)");
                }
            } catch (IOException ex) {
                System.out.println("[voicechat] Could not save " + file + ": " + ex);
            }
        }
    }

    /** The plugin API: Opus at 48 kHz mono in 960-sample frames, through concentus. */
    static class Api implements VoicechatApi {
        @Override
        public OpusEncoder createEncoder(OpusEncoderMode mode) {
            try {
                io.github.jaredmdobson.concentus.OpusEncoder encoder = new io.github.jaredmdobson.concentus.OpusEncoder(48000, 1,
                        mode == OpusEncoderMode.AUDIO ? OpusApplication.OPUS_APPLICATION_AUDIO
                                : mode == OpusEncoderMode.VOIP ? OpusApplication.OPUS_APPLICATION_VOIP
                                : OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY);
                return new OpusEncoder() {
                    private final byte[] buffer = new byte[1024];

                    @Override
                    public byte[] encode(short[] rawAudio) {
                        try {
                            return Arrays.copyOf(buffer, encoder.encode(rawAudio, 0, rawAudio.length, buffer, 0, buffer.length));
                        } catch (OpusException e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    @Override
                    public void resetState() {
                        encoder.resetState();
                    }

                    @Override
                    public void close() {
                    }
                };
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public OpusDecoder createDecoder() {
            try {
                io.github.jaredmdobson.concentus.OpusDecoder decoder = new io.github.jaredmdobson.concentus.OpusDecoder(48000, 1);
                return new OpusDecoder() {
                    @Override
                    public short[] decode(byte[] data) {
                        // The sample count concentus returns is ignored, so a shorter frame leaves
                        // zeros at the end of the 960.
                        short[] out = new short[960];
                        try {
                            decoder.decode(data, 0, data.length, out, 0, out.length, false);
                        } catch (OpusException e) {
                            throw new IllegalStateException(e);
                        }
                        return out;
                    }

                    @Override
                    public void close() {
                    }
                };
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

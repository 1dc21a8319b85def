/*
 * Reads and writes SVC's client settings and its push-to-talk key mapping through reflection,
 * translating between SVC's units and those of Snapshot. read and write both go through
 * clientConfig, entry, get and set; the first exception sets failed, after which both return at
 * once for the rest of the process. It also lists SVC's audio devices, reports the position of
 * SVC's panel screens, and opens SVC's own menus, returning error text for the caller to show.
 */
package dev.rendavan.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The optional bridge to Simple Voice Chat (SVC), for players who have it
 * installed: its microphone, speaker, volume, mode and push-to-talk key are
 * read and written as Lobby Voice's own settings, and its screens can be opened.
 *
 * Everything goes through reflection, because SVC is not on the compile
 * classpath. The first failure to share settings is logged, and from then on
 * Lobby Voice uses its own settings.
 */
public final class SvcBridge {

    private SvcBridge() {
    }

    /**
     * Set once by fail and never cleared.
     */
    private static boolean failed;

    /** Everything one voice setup consists of, in our own terms. */
    record Snapshot(LobbyConfig.VoiceMode mode, int threshold, int volume, int gain,
                    String microphone, String speaker, boolean muted, boolean disabled,
                    int pttKey) {
    }

    /**
     * Reads the public static CLIENT_CONFIG field; a null there is treated by read and write as
     * nothing to do.
     */
    private static Object clientConfig() throws Exception {
        return Class.forName("de.maxhenkel.voicechat.VoicechatClient").getField("CLIENT_CONFIG").get(null);
    }

    /**
     * Each setting is a public field holding an entry object that has get, set and save methods.
     */
    private static Object entry(Object config, String name) throws Exception {
        return config.getClass().getField(name).get(config);
    }

    private static Object get(Object config, String name) throws Exception {
        Object entry = entry(config, name);
        return entry.getClass().getMethod("get").invoke(entry);
    }

    /**
     * Writes and saves only when the value differs, so writing an unchanged snapshot leaves the
     * file alone. Values must be the boxed types SVC stores, which is why write converts numbers
     * to double.
     */
    private static void set(Object config, String name, Object value) throws Exception {
        Object entry = entry(config, name);
        Class<?> type = Class.forName("de.maxhenkel.voicechat.configbuilder.entry.ConfigEntry");
        Object current = type.getMethod("get").invoke(entry);
        if (!Objects.equals(current, value)) {
            type.getMethod("set", Object.class).invoke(entry, value);
            type.getMethod("save").invoke(entry);
        }
    }

    /** SVC's push-to-talk is a Minecraft key mapping. */
    private static KeyMapping pttMapping() {
        // Null when no mapping of that name is registered.
        return KeyMapping.get("key.push_to_talk");
    }

    /**
     * Logs only the first failure, so later calls add nothing to the log.
     */
    private static void fail(Exception e) {
        if (!failed) {
            failed = true;
            RendaVanClient.LOGGER.warn("Could not share settings with Simple Voice Chat, using Lobby Voice's own: {}", e.toString());
        }
    }

    /**
     * Null means SVC's settings are not available, and the caller keeps Lobby Voice's own.
     */
    static Snapshot read() {
        if (failed) {
            return null;
        }
        try {
            Object c = clientConfig();
            if (c == null) {
                return null;
            }
            String type = String.valueOf(get(c, "microphoneActivationType"));

            KeyMapping ptt = pttMapping();
            int key = -1;
            if (ptt != null) {
                InputConstants.Key k = InputConstants.getKey(ptt.saveString());
                // Only keyboard keys with a positive code count; an unbound key or a mouse button
                // becomes -1.
                key = k.getType() == InputConstants.Type.KEYBOARD && k.getValue() > 0 ? k.getValue() : -1;
            }

            // Activation type "VOICE" maps to voice activation and any other value to
            // push-to-talk. Volume is stored as a factor, so 0.75 becomes 75; threshold and gain
            // are rounded from doubles.
            return new Snapshot(
                    "VOICE".equals(type) ? LobbyConfig.VoiceMode.VOICE_ACTIVATION : LobbyConfig.VoiceMode.PUSH_TO_TALK,
                    (int) Math.round((double) get(c, "voiceActivationThreshold")),
                    (int) Math.round((double) get(c, "voiceChatVolume") * 100),
                    (int) Math.round((double) get(c, "microphoneGain")),
                    (String) get(c, "microphone"),
                    (String) get(c, "speaker"),
                    (boolean) get(c, "muted"),
                    (boolean) get(c, "disabled"),
                    key
            );
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /**
     * The inverse of read: volume 75 is written back as 0.75, and threshold and gain as doubles.
     */
    static void write(Snapshot s) {
        if (failed) {
            return;
        }
        try {
            Object c = clientConfig();
            if (c == null) {
                return;
            }

            Object typeEntry = entry(c, "microphoneActivationType");
            Object current = typeEntry.getClass().getMethod("get").invoke(typeEntry);
            // SVC's enum type can't be named at compile time, so the constant is looked up on the
            // class of the value currently stored.
            Object type = Enum.valueOf(((Enum) current).getDeclaringClass(),
                    s.mode() == LobbyConfig.VoiceMode.VOICE_ACTIVATION ? "VOICE" : "PTT");
            set(c, "microphoneActivationType", type);

            set(c, "voiceActivationThreshold", (double) s.threshold());
            set(c, "voiceChatVolume", s.volume() / 100.0d);
            set(c, "microphoneGain", (double) s.gain());
            set(c, "microphone", s.microphone());
            set(c, "speaker", s.speaker());
            set(c, "muted", s.muted());
            set(c, "disabled", s.disabled());

            KeyMapping ptt = pttMapping();
            // A pttKey of zero or less, as read returns for an unusable key, leaves SVC's mapping
            // unchanged.
            if (ptt != null && s.pttKey() > 0) {
                InputConstants.Key key = InputConstants.Type.KEYBOARD.getOrCreate(s.pttKey());
                // Compared by name so the options file is rewritten only on a real change;
                // resetMapping rebuilds the key lookup so the new key works at once.
                if (!ptt.saveString().equals(key.getName())) {
                    ptt.setKey(key);
                    KeyMapping.resetMapping();
                    Minecraft.getInstance().options.save();
                }
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Catches Throwable, so a missing class or a linkage error also yields null.
     */
    private static List<String> list(String className, String method) {
        try {
            return (List<String>) Class.forName(className).getMethod(method).invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /** SVC's device names, or null if they can't be read. */
    public static List<String> microphones() {
        return list("de.maxhenkel.voicechat.voice.client.microphone.MicrophoneManager", "deviceNames");
    }

    public static List<String> speakers() {
        return list("de.maxhenkel.voicechat.voice.client.SoundManager", "getAllSpeakers");
    }

    /** Strips the leading "OpenAL ... on " from a device name. */
    public static String cleanDeviceName(String name) {
        // The lazy match stops at the first " on ": "OpenAL Soft on Headset on USB" becomes
        // "Headset on USB". A null name gives an empty string.
        return name == null ? "" : name.replaceFirst("^OpenAL.+?on ", "");
    }

    /**
     * Keyed by class name so no SVC class is needed to check a screen; the value says whether the
     * screen is one of the group screens.
     */
    private static final Map<String, Boolean> TABBED_SCREENS = Map.of(
            "de.maxhenkel.voicechat.gui.VoiceChatScreen", false,
            "de.maxhenkel.voicechat.gui.group.GroupScreen", true,
            "de.maxhenkel.voicechat.gui.group.JoinGroupScreen", true);

    /**
     * The rectangle of an SVC panel screen, and whether it is one of the
     * group screens.
     */
    public record SvcPanel(int left, int top, int width, boolean groups) {
    }

    /**
     * Null for any other screen or when reflection fails; xSize is a declared field, so it is read
     * with setAccessible.
     */
    public static SvcPanel panel(Screen screen) {
        Boolean groups = TABBED_SCREENS.get(screen.getClass().getName());
        if (groups == null) {
            return null;
        }
        try {
            Class<?> base = Class.forName("de.maxhenkel.voicechat.gui.VoiceChatScreenBase");
            Field xSize = base.getDeclaredField("xSize");
            xSize.setAccessible(true);
            return new SvcPanel(
                    (int) base.getMethod("getGuiLeft").invoke(screen),
                    (int) base.getMethod("getGuiTop").invoke(screen),
                    xSize.getInt(screen),
                    groups
            );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens Simple Voice Chat's own menu. Returns an error message, or null
     * when it opened.
     */
    public static String openServerVoice() {
        // No level means the player is not in a world, so there is no server to talk to.
        if (Minecraft.getInstance().level == null) {
            return "Join a server with Simple Voice Chat first";
        }
        try {
            Minecraft.getInstance().gui.setScreen(
                    (Screen) Class.forName("de.maxhenkel.voicechat.gui.VoiceChatScreen").getConstructor().newInstance());
            return null;
        } catch (Exception e) {
            RendaVanClient.LOGGER.warn("Could not open Simple Voice Chat's menu", e);
            return "Could not open Simple Voice Chat";
        }
    }

    /**
     * Opens Simple Voice Chat's group screen when the player is in a group,
     * or its join screen otherwise. Returns an error message, or null when a
     * screen opened.
     */
    public static String openServerGroups() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return "Join a server with Simple Voice Chat to see its groups";
        }
        try {
            Class<?> manager = Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager");
            Object client = manager.getMethod("getClient").invoke(null);
            Object connection = client == null ? null : client.getClass().getMethod("getConnection").invoke(client);
            if (connection == null) {
                return "Simple Voice Chat isn't connected on this server";
            }
            Object data = connection.getClass().getMethod("getData").invoke(connection);
            // Each missing piece (no client, no connection, groups off) returns its own message
            // before any screen is built.
            if (!(boolean) data.getClass().getMethod("groupsEnabled").invoke(data)) {
                return "This server has groups turned off";
            }

            Object states = manager.getMethod("getPlayerStateManager").invoke(null);
            Object group = states.getClass().getMethod("getGroup").invoke(states);

            Screen screen;
            if (group != null) {
                Class<?> groupScreen = Class.forName("de.maxhenkel.voicechat.gui.group.GroupScreen");
                // The constructor is looked up by the runtime class of the group object that was
                // returned.
                screen = (Screen) groupScreen.getConstructor(group.getClass()).newInstance(group);
            } else {
                screen = (Screen) Class.forName("de.maxhenkel.voicechat.gui.group.JoinGroupScreen")
                        .getConstructor().newInstance();
            }

            mc.gui.setScreen(screen);
            return null;
        } catch (Exception e) {
            RendaVanClient.LOGGER.warn("Could not open Simple Voice Chat's group screen", e);
            return "Could not open Simple Voice Chat's groups";
        }
    }
}

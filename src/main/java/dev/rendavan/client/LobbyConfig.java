/*
 * Holds the user settings as a lazily loaded singleton that Gson reads from and writes to
 * rendavan.json. PATH is resolved when the class initializes, so Platform.set must run before
 * any use of this class. save pushes a snapshot to Simple Voice Chat only when it differs from the
 * last synced one, and pullFromSvc copies the other way. Both then call saveLocal, which debounces
 * the disk write on a daemon thread. flush forces the pending write out on quit.
 */
package dev.rendavan.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * User settings persisted as {@code rendavan.json} in the platform's config
 * directory.
 */
public class LobbyConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once at class initialization; a later Platform.set does not move the file.
     */
    private static final Path PATH = Platform.get().configDir().resolve("rendavan.json");
    /**
     * Disk writes are coalesced: a file write happens 500 ms after the last
     * change.
     */
    private static final ScheduledExecutorService WRITER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "RendaVan-Config");
                // As a daemon thread it does not keep the JVM alive, so a scheduled write can be
                // lost on exit unless flush runs.
                t.setDaemon(true);
                return t;
            });
    /**
     * Read and replaced only while holding the LobbyConfig.class lock.
     */
    private static ScheduledFuture<?> pendingWrite;

    public enum VoiceMode {
        PUSH_TO_TALK,
        VOICE_ACTIVATION
    }

    public static final String DEFAULT_RELAY = "wss://voice-relay.example";

    // --- connection -------------------------------------------------------
    /**
     * Relay to join for a private group; a missing scheme means {@code wss://}
     * (or {@code ws://} for localhost and 127.x addresses).
     */
    public String relayAddress = DEFAULT_RELAY;
    public boolean autoConnect = true;

    // --- voice input ------------------------------------------------------
    public VoiceMode voiceMode = VoiceMode.PUSH_TO_TALK;

    /**
     * Push-to-talk key code; 0 or less disables the key.
     */
    public int pushToTalkKey = 25;

    /**
     * Open-mic threshold in dBFS.
     */
    public int activationThreshold = -45;

    // --- audio mixing -----------------------------------------------------
    /**
     * Output volume in percent.
     */
    public int outputVolume = 100;

    /**
     * Microphone gain in dB.
     */
    public int micGainDb = 0;

    // --- devices ----------------------------------------------------------
    /**
     * Preferred microphone / speaker name; empty selects the system default.
     */
    public String microphone = "";
    public String speaker = "";

    // --- state ------------------------------------------------------------
    public boolean muted = false;
    public boolean deafened = false;

    /**
     * Keep group voice active while inside a world, not only on the menus.
     * Off by default.
     */
    public boolean activeInWorlds = false;

    /**
     * Gson skips this transient field. It holds the last snapshot exchanged with Simple Voice Chat
     * in either direction and is null at first, so the first save always writes out.
     */
    private transient SvcBridge.Snapshot synced;

    private static LobbyConfig instance;

    /**
     * The method is not synchronized; the first caller does the load.
     */
    public static LobbyConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static LobbyConfig load() {
        try {
            if (Files.exists(PATH)) {
                // Gson builds the object through the default constructor, so fields missing from
                // the file keep their initial values; an empty file parses to null and gives
                // defaults.
                LobbyConfig config = GSON.fromJson(Files.readString(PATH, StandardCharsets.UTF_8), LobbyConfig.class);
                if (config != null) {
                    // missing addresses and ones on port 24470 fall back to the default relay
                    if (config.relayAddress == null || config.relayAddress.matches("[^/]+:24470")) {
                        config.relayAddress = DEFAULT_RELAY;
                    }
                    return config;
                }
            }
        } catch (Exception e) {
            // Any read or parse error falls through to a fresh default config.
            RendaVanClient.LOGGER.warn("Could not read {}, using defaults", PATH, e);
        }
        return new LobbyConfig();
    }

    /**
     * Our configuration as a Simple Voice Chat snapshot.
     */
    private SvcBridge.Snapshot snapshot() {
        return new SvcBridge.Snapshot(voiceMode, activationThreshold, outputVolume, micGainDb,
                microphone, speaker, muted, deafened, pushToTalkKey);
    }

    /**
     * Adopt setting changes made from Simple Voice Chat's own screens.
     */
    public void pullFromSvc() {
        SvcBridge.Snapshot s = SvcBridge.read();
        // An unchanged snapshot returns early, so the 20-tick polling does not reschedule a disk
        // write every second.
        if (s == null || s.equals(synced)) {
            return;
        }
        synced = s;
        voiceMode = s.mode();
        activationThreshold = s.threshold();
        outputVolume = s.volume();
        micGainDb = s.gain();
        microphone = s.microphone();
        speaker = s.speaker();
        muted = s.muted();
        // Our deafened flag takes the snapshot's disabled value.
        deafened = s.disabled();
        pushToTalkKey = s.pttKey();
        // Only the local file is saved here; calling save would compare against the snapshot that
        // was just stored anyway.
        saveLocal();
    }

    /**
     * Save settings, mirroring them out to Simple Voice Chat only when they
     * changed since the last sync.
     */
    public void save() {
        SvcBridge.Snapshot mine = snapshot();
        // After a write, synced matches what Simple Voice Chat now holds, so the next pull that
        // reads the same values does nothing.
        if (!mine.equals(synced)) {
            SvcBridge.write(mine);
            synced = mine;
        }
        saveLocal();
    }

    /**
     * Schedule a write of our own config file, coalesced to 500 ms so rapid
     * changes don't each hit the disk.
     */
    private void saveLocal() {
        synchronized (LobbyConfig.class) {
            if (pendingWrite != null) {
                pendingWrite.cancel(false);
            }
            // The JSON is built now on the caller's thread, so the writer thread never reads
            // fields while they are being changed.
            String json = GSON.toJson(this);
            // cancel(false) does not interrupt a write already running; a new save replaces the
            // queued one and restarts the 500 ms wait.
            pendingWrite = WRITER.schedule(() -> write(json), 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Write any pending save immediately — called on quit so the last
     * changes are not lost.
     */
    public void flush() {
        synchronized (LobbyConfig.class) {
            // cancel returns true only if the write had not started, and in that case the current
            // state is written here. A write that already ran or is running is not repeated.
            if (pendingWrite != null && pendingWrite.cancel(false)) {
                write(GSON.toJson(this));
            }
            pendingWrite = null;
        }
    }

    private static void write(String json) {
        try {
            Files.writeString(PATH, json, StandardCharsets.UTF_8);
        } catch (Exception e) {
            RendaVanClient.LOGGER.warn("Could not save {}", PATH, e);
        }
    }

    /**
     * The relay URI, scheme included.
     */
    public URI relayUri() {
        String address = relayAddress.trim();
        if (!address.contains("://")) {
            boolean local = address.startsWith("localhost") || address.startsWith("127.");
            address = (local ? "ws://" : "wss://") + address;
        }
        return URI.create(address);
    }
}

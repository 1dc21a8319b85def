/*
 * Checks how the mod's settings file in the loader's config directory is read, how the relay
 * address becomes a URI, and when saves reach disk. `load` writes or deletes the file, then clears
 * the cached singleton by reflection, so `LobbyConfig.get()` rebuilds the settings from disk. Each
 * test calls `load` first and so starts from the file contents it chose.
 */
package dev.rendavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rendavan.client.LobbyConfig;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** rendavan.json in the loader's config dir. */
class LobbyConfigTest {
    private static Path file;

    @BeforeAll
    static void start() throws Exception {
        TestGame.boot();
        // Any save still pending after boot is written now, so it cannot land on disk in the
        // middle of a test and upset the timing checks.
        LobbyConfig.get().flush();
        file = TestGame.dir.resolve("config/rendavan.json");
    }

    /** Loads the file afresh, as a new game would. */
    private static LobbyConfig load(String json) throws Exception {
        if (json == null) {
            Files.deleteIfExists(file);
        } else {
            Files.writeString(file, json);
        }
        // The singleton is cached in a static field, so it must be cleared or `get()` would return
        // the old instance without reading the file.
        Field instance = LobbyConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return LobbyConfig.get();
    }

    @Test
    void missingOrUnreadableFilesGiveDefaults() throws Exception {
        assertEquals(LobbyConfig.DEFAULT_RELAY, load(null).relayAddress);
        // Unparseable JSON keeps every default, while a partial file sets only the fields it
        // names.
        LobbyConfig broken = load("{not json");
        assertEquals(LobbyConfig.DEFAULT_RELAY, broken.relayAddress);
        assertEquals(25, broken.pushToTalkKey);
        assertTrue(load("{\"muted\": true}").muted);
    }

    @Test
    void theOldPortFallsBackToTheDefaultRelay() throws Exception {
        // An address on port 24470 is replaced by the default relay, and the same host on 24480 is
        // kept as written.
        assertEquals(LobbyConfig.DEFAULT_RELAY, load("{\"relayAddress\": \"relay.example:24470\"}").relayAddress);
        assertEquals("relay.example:24480", load("{\"relayAddress\": \"relay.example:24480\"}").relayAddress);
    }

    @Test
    void relayUriPicksTheScheme() throws Exception {
        LobbyConfig config = load(null);
        config.relayAddress = "localhost:24480";
        assertEquals(URI.create("ws://localhost:24480"), config.relayUri());
        config.relayAddress = " 127.0.0.1:9 ";
        assertEquals(URI.create("ws://127.0.0.1:9"), config.relayUri());
        config.relayAddress = "relay.example";
        assertEquals(URI.create("wss://relay.example"), config.relayUri());
        config.relayAddress = "ws://relay.example:80";
        assertEquals(URI.create("ws://relay.example:80"), config.relayUri());
    }

    @Test
    void aSaveReachesTheDiskAfterItsWaitAndFlushWritesAPendingOne() throws Exception {
        LobbyConfig config = load(null);
        config.outputVolume = 42;
        config.save();
        // `load(null)` deleted the file, so its absence right after `save()` shows the write is
        // delayed. The 800 ms sleep waits past that delay.
        assertFalse(Files.exists(file));
        Thread.sleep(800);
        assertTrue(Files.readString(file).contains("\"outputVolume\": 42"));

        config.outputVolume = 43;
        config.save();
        // `flush` writes the pending save at once, without waiting for the delay.
        config.flush();
        assertTrue(Files.readString(file).contains("\"outputVolume\": 43"));
    }
}

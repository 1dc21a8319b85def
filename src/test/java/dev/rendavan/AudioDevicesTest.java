/*
 * Checks how a requested microphone name is matched to a capture line, and that the microphone
 * test follows a change of device. The setup writes sound files into a directory shared with
 * VoiceEngineTest. `level` opens a named line and measures its first frame, so each assertion is a
 * threshold on that measured level. The two tests share the booted game and those files.
 */
package dev.rendavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rendavan.client.AudioDevices;
import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.MicTester;
import dev.rendavan.client.VoiceEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Finding the devices by name, and the microphone test. */
class AudioDevicesTest {
    /**
     * The same directory VoiceEngineTest uses, so both classes read the same sound files.
     */
    private static final Path SOUND = VoiceEngineTest.SOUND;

    @BeforeAll
    static void start() throws Exception {
        TestGame.boot();
        Files.createDirectories(SOUND);
        // The tests expect microphone A to read exactly -127.0 and microphone B to read above -20,
        // so mic-a.raw is removed and mic-b.raw gets a tone before any line opens.
        Files.deleteIfExists(SOUND.resolve("mic-a.raw"));
        Files.write(SOUND.resolve("mic-b.raw"), VoiceEngineTest.tone(500, 12000));
    }

    /** The level of the first frame the named microphone gives. */
    private static double level(String name) throws Exception {
        TargetDataLine mic = AudioDevices.openMicrophone(name);
        mic.open(AudioDevices.FORMAT);
        mic.start();
        byte[] raw = new byte[1920];
        mic.read(raw, 0, raw.length);
        mic.close();
        short[] pcm = new short[960];
        ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        return VoiceEngine.levelDb(pcm);
    }

    @Test
    void namesMatchExactlyCleanedOrByPrefixElseTheDefaultLine() throws Exception {
        // The exact name, the name with the "OpenAL Soft on " prefix, and the name with a " (2)"
        // suffix must all reach microphone B.
        assertTrue(level("Stand-in Microphone B") > -20);
        assertTrue(level("OpenAL Soft on Stand-in Microphone B") > -20);
        assertTrue(level("Stand-in Microphone B (2)") > -20);
        // A name that matches nothing falls back to the default line, which the test expects to
        // read -127.0.
        assertEquals(-127.0, level("Nothing by this name"));
        assertTrue(AudioDevices.microphones().contains("OpenAL Soft on Stand-in Microphone B"));
    }

    @Test
    void theMicrophoneTestsLevelFollowsTheMicrophone() throws Exception {
        LobbyConfig config = LobbyConfig.get();
        config.microphone = "Stand-in Microphone B";
        // The first toggle starts the test, and the second toggle at the end stops it.
        MicTester.toggle();
        TestGame.waitFor(() -> MicTester.level() > -20);
        // Changing the configured microphone while the test runs must move the level to microphone
        // A's reading without stopping the tester.
        config.microphone = "Stand-in Microphone A";
        TestGame.waitFor(() -> MicTester.level() == -127.0);
        assertTrue(MicTester.isRunning(), "reopened on the new device");
        MicTester.toggle();
        assertFalse(MicTester.isRunning());
    }
}

package dev.rendavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.RendaVanPlugin;
import dev.rendavan.client.VoiceEngine;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The voice engine with the stand-in sound devices and Opus. */
class VoiceEngineTest {
    static final Path SOUND = Path.of(System.getProperty("standin.sound.dir"));
    /**
     * A thread-safe list, because the test reads it while the engine may still be adding messages.
     */
    private final List<byte[]> sent = new CopyOnWriteArrayList<>();
    /**
     * JUnit creates a new test instance per test, so each test gets its own engine and its own
     * empty list.
     */
    private final VoiceEngine engine = new VoiceEngine(sent::add);
    private static LobbyConfig config;

    @BeforeAll
    static void start() throws Exception {
        TestGame.boot();
        config = LobbyConfig.get();
        config.microphone = "Stand-in Microphone A";
        config.speaker = "Stand-in Speakers A";
        Files.createDirectories(SOUND);
    }

    @AfterEach
    void stop() {
        // Stops the engine even after a failed test, so that no engine keeps reading the
        // microphone file into later tests.
        engine.stop();
    }

    /** Raw 48 kHz mono little-endian samples: a 440 Hz sine for the frames given, then nothing. */
    static byte[] tone(int frames, int amplitude) {
        // Each frame holds 960 samples (20 ms at 48 kHz) of 2 bytes each. For example, tone(10,
        // ...) makes 19200 bytes.
        ByteBuffer out = ByteBuffer.allocate(frames * 1920).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * 960; i++) {
            out.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 48000)));
        }
        return out.array();
    }

    /** The sequence numbers of a sent message, checking its layout: count(1) [seq(4) len(2) opus]*count. */
    private static int[] seqs(byte[] message) {
        ByteBuffer in = ByteBuffer.wrap(message);
        // The first byte is the number of frames in the message.
        int[] seqs = new int[in.get()];
        for (int i = 0; i < seqs.length; i++) {
            seqs[i] = in.getInt();
            // Reads the Opus length, then skips that many bytes to reach the next frame.
            int length = in.getShort();
            in.position(in.position() + length);
        }
        // Any bytes left after the counted frames mean the layout is wrong.
        assertFalse(in.hasRemaining());
        return seqs;
    }

    private int framesSent() {
        // Adds up the count byte of every message, which gives the total number of frames sent.
        return sent.stream().mapToInt(m -> m[0]).sum();
    }

    @Test
    void pushToTalkSendsNumberedBatchesOfThreeAndMutedSendsNothing() throws Exception {
        config.voiceMode = LobbyConfig.VoiceMode.PUSH_TO_TALK;
        engine.start();
        engine.setActive(true);
        engine.setPushToTalkDown(true);
        TestGame.waitFor(() -> sent.size() >= 2);
        // Sequence numbers keep counting across messages: the second batch starts at 3, not 0.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), List.of(seqs(sent.get(0))[0], seqs(sent.get(0))[1], seqs(sent.get(0))[2],
                seqs(sent.get(1))[0], seqs(sent.get(1))[1], seqs(sent.get(1))[2]));
        assertTrue(engine.isSelfTalking());

        config.muted = true;
        // The pause lets any batch already on its way arrive before the list is cleared.
        Thread.sleep(200);
        sent.clear();
        Thread.sleep(300);
        // Mute is turned off before the assertions, so a failed assertion cannot leave the shared
        // config muted for later tests.
        config.muted = false;
        assertTrue(sent.isEmpty());
        assertFalse(engine.isSelfTalking());
    }

    @Test
    void voiceActivationStopsAfterFifteenQuietFrames() throws Exception {
        // A sine with amplitude 12000 is about -12 dB of full scale, far above the -45 threshold.
        Files.write(SOUND.resolve("mic-a.raw"), tone(10, 12000));
        config.voiceMode = LobbyConfig.VoiceMode.VOICE_ACTIVATION;
        config.activationThreshold = -45;
        engine.start();
        engine.setActive(true);
        Thread.sleep(1500);
        // Switching to push-to-talk with no key held stops any further voice-activated sending
        // before the file is removed.
        config.voiceMode = LobbyConfig.VoiceMode.PUSH_TO_TALK;
        Files.delete(SOUND.resolve("mic-a.raw"));
        // ten loud frames, then the loud one's hangover: fourteen quiet ones
        assertEquals(24, framesSent());
        assertFalse(engine.isSelfTalking());
    }

    /** A relay message from the sender: uuid, count, then each frame's seq, length and Opus bytes. */
    private static byte[] message(UUID from, int amplitude, int... seqs) {
        OpusEncoder encoder = RendaVanPlugin.api().createEncoder(OpusEncoderMode.VOIP);
        // Only the first 960 samples are taken, and that one frame is encoded again for every
        // sequence number. An amplitude of 0 gives silent frames.
        ByteBuffer pcm = ByteBuffer.wrap(tone(1, amplitude)).order(ByteOrder.LITTLE_ENDIAN);
        short[] frame = new short[960];
        pcm.asShortBuffer().get(frame);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is 17 bytes: the 16-byte UUID of the sender, then one count byte.
        out.writeBytes(ByteBuffer.allocate(17).putLong(from.getMostSignificantBits()).putLong(from.getLeastSignificantBits())
                .put((byte) seqs.length).array());
        for (int seq : seqs) {
            byte[] opus = encoder.encode(frame);
            // Each frame starts with 6 bytes: a 4-byte sequence number and a 2-byte Opus length.
            out.writeBytes(ByteBuffer.allocate(6).putInt(seq).putShort((short) opus.length).array());
            out.writeBytes(opus);
        }
        return out.toByteArray();
    }

    @Test
    void receiveDropsLateAndDuplicateFramesButTakesARestartedSender() throws Exception {
        UUID bob = UUID.randomUUID();
        engine.start();
        engine.setActive(true);
        engine.receive(message(bob, 0, 100));
        assertTrue(engine.isTalking(bob));
        // After the pause, the sender no longer counts as talking, so each later check shows
        // whether only the newest message was accepted.
        Thread.sleep(300);
        assertFalse(engine.isTalking(bob));
        engine.receive(message(bob, 0, 100));
        engine.receive(message(bob, 0, 99));
        assertFalse(engine.isTalking(bob), "late and duplicate frames are dropped");
        // -400 is 500 behind the last accepted number, 100, and the engine takes that as a
        // restarted sender.
        engine.receive(message(bob, 0, -400));
        assertTrue(engine.isTalking(bob), "500 behind: the sender restarted");
        Thread.sleep(300);
        byte[] truncated = message(bob, 0, 1000);
        // Sequence 1000 would otherwise be new, so the missing last byte is the only reason to
        // refuse it.
        engine.receive(java.util.Arrays.copyOf(truncated, truncated.length - 1));
        assertFalse(engine.isTalking(bob), "a truncated frame stops the message");
    }

    /** The loudest sample the speaker file gains while the action runs. */
    private static int loudestPlayed(Runnable action) throws Exception {
        Path file = SOUND.resolve("speaker-a.raw");
        // Only the bytes added after this size are measured. The file is missing before the first
        // playback, so the size starts at 0.
        long before = Files.exists(file) ? Files.size(file) : 0;
        action.run();
        Thread.sleep(600);
        byte[] all = Files.readAllBytes(file);
        ByteBuffer in = ByteBuffer.wrap(all, (int) before, all.length - (int) before).order(ByteOrder.LITTLE_ENDIAN);
        int max = 0;
        while (in.remaining() >= 2) {
            // Math.abs of the short -32768 is the int 32768, which is why a clamped negative peak
            // measures as 32768.
            max = Math.max(max, Math.abs(in.getShort()));
        }
        return max;
    }

    @Test
    void theMixScalesByVolumeAndClamps() throws Exception {
        UUID bob = UUID.randomUUID();
        engine.start();
        engine.setActive(true);
        Thread.sleep(200);
        config.outputVolume = 200;
        // At 200 percent, a 20000 peak would be 40000, so the mix has to clamp it.
        int loud = loudestPlayed(() -> engine.receive(message(bob, 20000, 0, 1, 2, 3, 4, 5, 6, 7)));
        config.outputVolume = 50;
        // Sequence numbers 8 to 15 follow 0 to 7, so these frames are not dropped as late.
        int quiet = loudestPlayed(() -> engine.receive(message(bob, 20000, 8, 9, 10, 11, 12, 13, 14, 15)));
        // The volume is reset before the assertions, so a failure cannot leave it changed for
        // later tests.
        config.outputVolume = 100;
        assertEquals(32768, loud);
        assertTrue(quiet > 6000 && quiet < 14000, "half of about 20000: " + quiet);
    }

    @Test
    void gainAndLevel() {
        short[] pcm = {20000, -20000, 100};
        // +6 dB multiplies by about 1.995. Both 20000 values overflow and are clamped to the short
        // limits, and 100 becomes 199.5, rounded to 200.
        VoiceEngine.applyGain(pcm, 6);
        assertEquals(List.of((short) 32767, (short) -32768, (short) 200), List.of(pcm[0], pcm[1], pcm[2]));
        // -6 dB takes 200 back down to about 100.2, which gives 100.
        VoiceEngine.applyGain(pcm, -6);
        assertEquals(100, pcm[2]);
        // All-zero samples give a floor of -127 dB instead of negative infinity.
        assertEquals(-127.0, VoiceEngine.levelDb(new short[960]));
        short[] constant = new short[960];
        java.util.Arrays.fill(constant, (short) 3277);
        // 3277 is about a tenth of 32768, and a tenth of full scale is -20 dB.
        assertEquals(-20.0, VoiceEngine.levelDb(constant), 0.01);
    }
}

/*
 * Runs a microphone loopback on one daemon worker thread. The synchronized toggle and stop methods
 * manage the volatile thread field, and the worker keeps looping only while that field still
 * points to it and the configured device names equal the ones it opened. Each frame is converted
 * to samples, adjusted by VoiceEngine, measured for level and written to the speaker. When the
 * devices change, the worker starts a replacement.
 */
package dev.rendavan.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Microphone test: plays the configured microphone straight back through the
 * configured speaker (with gain applied) in real time. Runs on its own thread
 * so the settings UI never blocks on audio devices.
 */
public final class MicTester {
    /**
     * 960 samples at 48 kHz is 20 ms, which makes raw 1920 bytes.
     */
    private static final int FRAME = 960;

    private static volatile Thread thread;
    /**
     * Written by the worker and read by the UI thread, hence volatile.
     */
    private static volatile double level = -127;

    private MicTester() {
    }

    public static boolean isRunning() {
        return thread != null;
    }

    /**
     * The microphone's input level in dBFS (-127 when stopped).
     */
    public static double level() {
        return level;
    }

    public static synchronized void toggle() {
        if (thread != null) {
            stop();
        } else {
            Thread t = new Thread(MicTester::run, "RendaVan-MicTest");
            t.setDaemon(true);
            thread = t;
            t.start();
        }
    }

    public static synchronized void stop() {
        Thread t = thread;
        // Clearing the field first makes the worker's loop check fail on its next pass, whether or
        // not the interrupt wakes a blocked read.
        thread = null;
        if (t != null) {
            t.interrupt();
        }
        level = -127;
    }

    private static void run() {
        Thread self = Thread.currentThread();
        LobbyConfig config = LobbyConfig.get();
        String micName = config.microphone;
        String speakerName = config.speaker;
        byte[] raw = new byte[FRAME * 2];
        short[] pcm = new short[FRAME];
        try (TargetDataLine mic = AudioDevices.openMicrophone(micName);
             SourceDataLine out = AudioDevices.openSpeaker(speakerName)) {
            // Each line gets a buffer of four frames, 7680 bytes.
            mic.open(AudioDevices.FORMAT, raw.length * 4);
            out.open(AudioDevices.FORMAT, raw.length * 4);
            mic.start();
            out.start();
            // The config fields are re-read on every pass, so choosing another device ends the
            // loop.
            while (thread == self && config.microphone.equals(micName) && config.speaker.equals(speakerName)) {
                int read = mic.read(raw, 0, raw.length);
                // Short reads are dropped whole so that the sample conversion always works on a
                // full frame.
                if (read < raw.length) {
                    continue;
                }
                // Little-endian order matches FORMAT, which is signed and not big-endian.
                ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                VoiceEngine.applyGain(pcm, config.micGainDb);
                level = VoiceEngine.levelDb(pcm);
                ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);
                out.write(raw, 0, raw.length);
            }
        } catch (Exception e) {
            RendaVanClient.LOGGER.warn("Microphone test failed: {}", e.toString());
        }
        // The field still pointing to this thread means no stop or toggle replaced it, so this
        // thread clears it itself, under the same lock as they take.
        synchronized (MicTester.class) {
            if (thread == self) {
                thread = null; // ended on its own (error or device change)
                level = -127;
                // restart on device changes, but only if this call still owns the test
                // (stop() already handles a plain toggle-off)
                if (!config.microphone.equals(micName) || !config.speaker.equals(speakerName)) {
                    // With the field now null, toggle starts a fresh worker that opens the newly
                    // configured devices.
                    toggle();
                }
            }
        }
    }
}

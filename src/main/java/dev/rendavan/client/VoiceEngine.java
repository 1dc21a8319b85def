/*
 * Runs a two-way voice pipeline on two daemon threads tied to a session token. The capture thread
 * reads 20 ms microphone frames and applies gain. It decides per frame whether to transmit, by
 * push-to-talk key or by level threshold with hangover, then Opus-encodes the frames and hands
 * three-frame batches to the sender. receive parses relay batches, drops stale sequence numbers
 * and decodes frames into a bounded queue per speaker UUID. The playback thread takes one frame
 * from each primed speaker per pass, sums and scales them, and writes them to the output line,
 * whose blocking write sets the pace. Both loops re-read LobbyConfig on every pass, so device,
 * mute and volume changes apply without a restart.
 */
package dev.rendavan.client;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The voice client core. A capture loop reads microphone frames (voice
 * activation or push to talk), encodes them with Opus and hands batches to a
 * sender; {@link #receive} decodes incoming frames into a jitter buffer per
 * speaker, and a playback loop mixes those buffers to the speakers.
 *
 * <p>Outgoing message: {@code count(1) [seq(4) len(2) opus]*count}.
 * Incoming message: {@code sourceUuid(16) count(1) [seq(4) len(2) opus]*count}.
 */
public class VoiceEngine {
    /** 20 ms at 48 kHz mono. */
    private static final int FRAME = 960;
    /** One frame of 16-bit samples. */
    private static final int FRAME_BYTES = FRAME * 2;
    /**
     * Both lines open with this format; capture decodes its bytes as little-endian 16-bit samples
     * and playback writes them low byte first, so both loops assume the same layout.
     */
    private static final AudioFormat FORMAT = AudioDevices.FORMAT;
    /** Opus frames per outgoing message (~60 ms batch). */
    private static final int BATCH_FRAMES = 3;
    /** ~300 ms of hangover so speech pauses don't clip. */
    private static final int HANGOVER_FRAMES = 15;
    /** Per-speaker jitter cushion: prime after 4 frames, cap the backlog at 12. */
    private static final int MAX_QUEUED = 12;
    /**
     * At 20 ms per frame, a speaker starts after 80 ms of queued audio and never lags more than
     * 240 ms behind.
     */
    private static final int PRIME_FRAMES = 4;
    /** A speaker is "talking" for this long after their last frame. */
    private static final long TALKING_MILLIS = 250L;

    /**
     * Gets each finished outgoing message, always called on the capture thread.
     */
    private final Consumer<byte[]> sender;

    /** Non-null while a session runs; loops compare identity and exit on change. */
    private volatile Object session;
    /**
     * Set from other threads and read on every loop pass; false makes capture close the microphone
     * and makes playback flush every queue and close the speaker line.
     */
    private volatile boolean active;
    private volatile boolean pushToTalkDown;
    /**
     * Written by the capture loop at the end of each frame and cleared by stop or when capture is
     * off; isSelfTalking reads it from the UI.
     */
    private volatile boolean selfTalking;

    /**
     * One entry per remote UUID, created on that speaker's first message in receive and removed
     * only by stop. A Speaker's queue, decoder, lastSeq and primed are guarded by synchronizing on
     * that Speaker, because receive and the playback loop touch them from different threads.
     */
    private final Map<UUID, Speaker> speakers = new ConcurrentHashMap<>();

    private static class Speaker {
        final ArrayDeque<short[]> queue = new ArrayDeque<>();
        OpusDecoder decoder;
        /**
         * Last accepted seq. A frame is accepted when its seq is newer, or at
         * least 500 behind (the sender restarted its counter); anything else is
         * a late or duplicate frame and is dropped.
         */
        int lastSeq = Integer.MIN_VALUE;
        /** Prime the playback buffer once per burst (cleared when the queue drains). */
        boolean primed;
        /**
         * Volatile because isTalking reads it without taking the Speaker lock.
         */
        volatile long lastHeard;
    }

    public VoiceEngine(Consumer<byte[]> sender) {
        this.sender = sender;
    }

    /** Begins capture and playback threads; a previous session, if any, stops first. */
    public synchronized void start() {
        // stop nulls the old token, so the previous loops exit on their next check while the new
        // ones run against a fresh token that each keeps in its own parameter.
        stop();
        final Object s = new Object();
        session = s;
        daemon("RendaVan-Capture", () -> captureLoop(s));
        daemon("RendaVan-Playback", () -> playbackLoop(s));
    }

    /** Stops both loops. Safe to call multiple times; drops all buffered audio. */
    public synchronized void stop() {
        // Clearing the token ends both loops after their current pass; each loop closes its own
        // line and encoder in its finally block. Decoders are closed and cleared under their
        // speaker's lock, so a decode already running in receive for that speaker finishes first
        // and a receive that was waiting for the lock finds no decoder and no session.
        session = null;
        for (Speaker sp : speakers.values()) {
            synchronized (sp) {
                if (sp.decoder != null) sp.decoder.close();
                sp.decoder = null;
            }
        }
        speakers.clear();
        selfTalking = false;
    }

    /** Enables or disables capture and playback without ending the session. */
    public void setActive(boolean active) { this.active = active; }

    /** Current state of the push-to-talk key. */
    public void setPushToTalkDown(boolean down) { pushToTalkDown = down; }

    /** True while the microphone is transmitting. */
    public boolean isSelfTalking() { return selfTalking; }
    /** True while this speaker was heard recently. */
    public boolean isTalking(UUID speaker) {
        Speaker sp = speakers.get(speaker);
        // Example: a frame received 200 ms ago counts as talking, one received 250 ms ago does
        // not; an unknown UUID is never talking.
        return sp != null && System.currentTimeMillis() - sp.lastHeard < TALKING_MILLIS;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the JVM alive if stop is never called.
        t.setDaemon(true);
        t.start();
    }

    private void sendBatch(ByteArrayOutputStream frames, int count) {
        byte[] body = frames.toByteArray();
        byte[] msg = new byte[1 + body.length];
        // The count fits in one byte because a batch holds at most BATCH_FRAMES frames; each frame
        // in body already carries its own seq and length header.
        msg[0] = (byte) count;
        System.arraycopy(body, 0, msg, 1, body.length);
        sender.accept(msg);
    }

    private void captureLoop(Object s) {
        TargetDataLine mic = null;
        OpusEncoder encoder = null;
        byte[] raw = new byte[FRAME_BYTES];
        short[] pcm = new short[FRAME];
        int seq = 0;
        int hangover = 0;
        /** Frames are gathered here and flushed as one message (see class doc). */
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        int batched = 0;
        String openDevice = null;
        try {
            while (session == s) {
                LobbyConfig config = LobbyConfig.get();
                // Muting or deafening stops capture entirely rather than sending silence.
                boolean wantCapture = active && !config.muted && !config.deafened;

                // The configured device changed: closing here lets the open step below reopen the
                // microphone with the new name.
                if (mic != null && !config.microphone.equals(openDevice)) {
                    mic.close();
                    mic = null;
                }
                if (!wantCapture) {
                    // A burst cut off here drops its unsent frames and starts the next one clean.
                    if (selfTalking) encoder.resetState();
                    batch.reset();
                    batched = 0;
                    selfTalking = false;
                    if (mic != null) {
                        mic.close();
                        mic = null;
                    }
                    Thread.sleep(100);
                    continue;
                }
                // The encoder is created once, when the api first becomes available, and is then
                // reused for the whole session; between bursts it is reset rather than recreated.
                if (encoder == null) {
                    VoicechatApi api = RendaVanPlugin.api();
                    if (api == null) {
                        Thread.sleep(500); // svc not connected yet
                        continue;
                    }
                    encoder = api.createEncoder(OpusEncoderMode.VOIP);
                }
                if (mic == null) {
                    try {
                        openDevice = config.microphone;
                        mic = AudioDevices.openMicrophone(openDevice);
                        mic.open(FORMAT, 4 * FRAME_BYTES); // ~80 ms of audio buffered
                        mic.start();
                    } catch (Exception e) {
                        RendaVanClient.LOGGER.warn("Could not open microphone: {}", e.toString());
                        mic = null;
                        Thread.sleep(2000);
                        continue;
                    }
                }

                int read = 0;
                // Reads repeat until a full frame arrives; a zero or negative count leaves a
                // partial frame, which is discarded after a short sleep instead of being encoded.
                while (read < FRAME_BYTES) {
                    int n = mic.read(raw, read, FRAME_BYTES - read);
                    if (n <= 0) break;
                    read += n;
                }
                if (read < FRAME_BYTES) {
                    Thread.sleep(20);
                    continue;
                }

                // Example: bytes 16 then 0 become sample 16, because the low byte comes first.
                ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                applyGain(pcm, config.micGainDb);

                // Push to talk follows the key; voice activation stays open for a hangover after the level drops.
                final boolean transmit;
                if (config.voiceMode == LobbyConfig.VoiceMode.PUSH_TO_TALK) {
                    transmit = pushToTalkDown;
                } else {
                    // Example: a loud frame sets hangover to 15 and transmits, leaving 14; the
                    // next 14 quiet frames still transmit, and the 15th quiet frame does not.
                    if (levelDb(pcm) >= config.activationThreshold) hangover = HANGOVER_FRAMES;
                    transmit = hangover-- > 0;
                }

                if (transmit) {
                    byte[] opus = encoder.encode(pcm);
                    // Each frame gets a 4-byte seq and a 2-byte length, both big-endian as
                    // ByteBuffer defaults, matching what receive reads. seq advances only for
                    // transmitted frames, so a gap at the receiver means a lost message rather
                    // than silence.
                    batch.writeBytes(ByteBuffer.allocate(6).putInt(seq++).putShort((short) opus.length).array());
                    batch.writeBytes(opus);
                    if (++batched == BATCH_FRAMES) {
                        sendBatch(batch, batched);
                        batch.reset();
                        batched = 0;
                    }
                } else if (selfTalking) {
                    if (batched > 0) {
                        sendBatch(batch, batched); // flush the tail of the burst
                        batch.reset();
                        batched = 0;
                    }
                    encoder.resetState(); // start the next burst clean
                }
                selfTalking = transmit;
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            RendaVanClient.LOGGER.warn("Capture stopped", e);
        } finally {
            // The microphone and encoder belong to this thread and are closed here whichever way
            // the loop ends.
            if (mic != null) mic.close();
            if (encoder != null) encoder.close();
            selfTalking = false;
        }
    }

    /** Scales the samples by {@code db} decibels, clamped to 16 bits. */
    public static void applyGain(short[] pcm, int db) {
        // At 0 dB the work is skipped. Example: +6 dB gives a factor of about 1.995, so a sample
        // of 20000 becomes 39905 and clamps to 32767; -6 dB roughly halves each sample.
        if (db == 0) return;
        double factor = Math.pow(10, db / 20.0);
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(pcm[i] * factor)));
        }
    }

    /** RMS level in dBFS; -127 for silence. */
    public static double levelDb(short[] pcm) {
        double sum = 0;
        for (short v : pcm) sum += (double) v * v;
        double rms = Math.sqrt(sum / pcm.length);
        // An rms of 32768 gives 0 dBFS and an rms of 3276.8 gives -20 dBFS; an all-zero frame
        // takes the -127 branch rather than a log of zero.
        return rms <= 0 ? -127.0 : 20.0 * Math.log10(rms / 32768.0);
    }

    /**
     * Feeds a received relay message into the jitter buffer. Each message
     * carries up to {@code BATCH_FRAMES} individually-sequenced Opus frames, so
     * a single lost or delayed message costs one batch instead of everything.
     */
    public void receive(byte[] data) {
        // 17 bytes is the UUID plus the count byte, so anything shorter cannot hold a header;
        // messages are also ignored while inactive or outside a session.
        if (!active || session == null || data.length < 17) return;

        try {
            ByteBuffer in = ByteBuffer.wrap(data);
            UUID id = new UUID(in.getLong(), in.getLong());
            int count = in.get() & 0xff;
            Speaker sp = speakers.computeIfAbsent(id, k -> new Speaker());
            synchronized (sp) {
                // Frames are parsed while a full 6-byte header remains, so a count larger than the
                // frames actually present simply ends the loop early.
                for (int f = 0; f < count && in.remaining() >= 6; f++) {
                    int seq = in.getInt();
                    int len = in.getShort() & 0xffff;
                    // A length past the end means a truncated message: the rest is discarded, but
                    // frames already queued from it stay.
                    if (len > in.remaining()) return;
                    byte[] opus = new byte[len];
                    in.get(opus);
                    // Example: with lastSeq 100, seq 101 is accepted and 100 or 99 are dropped; a
                    // new Speaker accepts its first frame because lastSeq starts at the smallest
                    // int.
                    if (seq > sp.lastSeq || sp.lastSeq - seq >= 500) {
                        sp.lastSeq = seq;
                        if (sp.decoder == null) {
                            VoicechatApi api = RendaVanPlugin.api();
                            if (api == null || session == null) return;
                            sp.decoder = api.createDecoder();
                        }
                        short[] pcm = sp.decoder.decode(opus);
                        // Keeps each queue at MAX_QUEUED frames, so a speaker whose frames arrive
                        // faster than playback adds at most 240 ms of delay.
                        if (sp.queue.size() >= MAX_QUEUED) sp.queue.poll(); // drop the oldest
                        sp.queue.add(pcm);
                        sp.lastHeard = System.currentTimeMillis();
                    }
                }
            }
        } catch (Exception e) {
            // Malformed input or a decode failure is logged at debug level and dropped without
            // reaching the caller.
            RendaVanClient.LOGGER.debug("Bad voice message: {}", e.toString());
        }
    }

    private void playbackLoop(Object s) {
        SourceDataLine line = null;
        String openDevice = null;
        byte[] out = new byte[FRAME_BYTES];
        int[] mix = new int[FRAME];
        try {
            while (session == s) {
                LobbyConfig config = LobbyConfig.get();

                if (line != null && !config.speaker.equals(openDevice)) {
                    line.close();
                    line = null;
                }
                // While inactive or deafened, queued audio is thrown away and priming is reset, so
                // stale speech does not play when output resumes.
                if (!active || config.deafened) {
                    for (Speaker sp : speakers.values()) {
                        synchronized (sp) {
                            sp.queue.clear();
                            sp.primed = false;
                        }
                    }
                    if (line != null) {
                        line.close();
                        line = null;
                    }
                    Thread.sleep(100);
                    continue;
                }
                if (line == null) {
                    try {
                        openDevice = config.speaker;
                        line = AudioDevices.openSpeaker(openDevice);
                        line.open(FORMAT, 6 * FRAME_BYTES); // ~120 ms of audio buffered
                        line.start();
                    } catch (Exception e) {
                        RendaVanClient.LOGGER.warn("Could not open speakers: {}", e.toString());
                        line = null;
                        Thread.sleep(2000);
                        continue;
                    }
                }

                // Mixing in int avoids 16-bit wraparound when speakers overlap; clamping happens
                // only after volume is applied.
                Arrays.fill(mix, 0);
                for (Speaker sp : speakers.values()) {
                    short[] frame = null;
                    synchronized (sp) {
                        // A speaker starts once 4 frames (80 ms) are queued and then gives one
                        // frame per pass; an empty poll ends the burst, so the next burst waits
                        // for 4 frames again. A speaker still priming contributes silence for this
                        // pass.
                        if (!sp.primed && sp.queue.size() >= PRIME_FRAMES) sp.primed = true;
                        if (sp.primed) {
                            frame = sp.queue.poll();
                            if (frame == null) sp.primed = false; // drained: prime again on the next burst
                        }
                    }
                    if (frame != null) {
                        for (int i = 0; i < FRAME && i < frame.length; i++) mix[i] += frame[i];
                    }
                }

                float volume = config.outputVolume / 100f;
                for (int i = 0; i < FRAME; i++) {
                    // outputVolume 100 is unity. Example: two speakers at 20000 sum to 40000,
                    // which clamps to 32767 at volume 100 but becomes 20000 at volume 50.
                    int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int) (mix[i] * volume)));
                    // Written low byte first, the same little-endian order the capture loop reads.
                    out[i * 2] = (byte) v;
                    out[i * 2 + 1] = (byte) (v >> 8);
                }
                line.write(out, 0, FRAME_BYTES); // blocks, pacing the loop
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            RendaVanClient.LOGGER.warn("Playback stopped", e);
        } finally {
            if (line != null) line.close();
        }
    }
}

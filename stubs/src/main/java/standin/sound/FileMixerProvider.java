// Stand-in for the sound card: a Java Sound MixerProvider with two microphones and two speakers,
// each offering lines in 48 kHz 16-bit mono little-endian. A microphone plays the raw file
// <name>.raw (for example "mic-a.raw") from the folder in the system property standin.sound.dir,
// then silence (silence too when there is none); a speaker appends what it is given to its own
// raw file there. Both run at real time: a 20 ms frame takes 20 ms to read or write.
package standin.sound;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileMixerProvider extends MixerProvider {
    static final AudioFormat FORMAT = new AudioFormat(48000f, 16, 1, true, false);
    private static final FileMixer[] MIXERS = {
            new FileMixer("Stand-in Microphone A", "mic-a", true),
            new FileMixer("Stand-in Microphone B", "mic-b", true),
            new FileMixer("Stand-in Speakers A", "speaker-a", false),
            new FileMixer("Stand-in Speakers B", "speaker-b", false)};

    @Override
    public Mixer.Info[] getMixerInfo() {
        return Arrays.stream(MIXERS).map(Mixer::getMixerInfo).toArray(Mixer.Info[]::new);
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        for (FileMixer mixer : MIXERS) {
            if (mixer.getMixerInfo().equals(info)) {
                return mixer;
            }
        }
        throw new IllegalArgumentException("Not a stand-in device: " + info);
    }

    private abstract static class BaseLine implements Line {
        volatile boolean open;

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void open() throws LineUnavailableException {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        /**
         * Listeners are dropped and no LineEvent is ever sent, whereas Java Sound lines notify
         * registered listeners of OPEN, CLOSE, START and STOP.
         */
        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    static final class FileMixer extends BaseLine implements Mixer {
        private final Mixer.Info info;
        private final String file;
        private final DataLine.Info lineInfo;

        FileMixer(String name, String file, boolean capture) {
            this.info = new Mixer.Info(name, "RendaVan stand-in", "A raw file: " + file + ".raw", "1.0") {
            };
            this.file = file;
            this.lineInfo = new DataLine.Info(capture ? TargetDataLine.class : SourceDataLine.class, FORMAT);
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return info;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return lineInfo.getLineClass() == SourceDataLine.class ? new Line.Info[]{lineInfo} : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return lineInfo.getLineClass() == TargetDataLine.class ? new Line.Info[]{lineInfo} : new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return lineInfo.matches(info);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Not supported: " + info);
            }
            return new FileLine(lineInfo, Path.of(System.getProperty("standin.sound.dir", ".")).resolve(file + ".raw"));
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * This always gives an empty array, even while lines got from this mixer are open, whereas
         * a Java Sound mixer lists its currently open source lines here (and target lines in the
         * next method).
         */
        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("No synchronization");
        }

        @Override
        public void unsynchronize(Line[] lines) {
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** One open microphone or speaker line, paced by the wall clock from its start. */
    static final class FileLine extends BaseLine implements SourceDataLine, TargetDataLine {
        private final DataLine.Info info;
        private final Path path;
        private int bufferSize = 3840;
        private InputStream in;
        private OutputStream out;
        private volatile boolean running;
        private long startNanos;
        private long frames;

        FileLine(DataLine.Info info, Path path) {
            this.info = info;
            this.path = path;
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!format.matches(FORMAT)) {
                throw new LineUnavailableException("Only " + FORMAT + " is supported");
            }
            this.bufferSize = bufferSize;
            try {
                if (info.getLineClass() == TargetDataLine.class) {
                    in = Files.exists(path) ? Files.newInputStream(path) : InputStream.nullInputStream();
                } else {
                    Files.createDirectories(path.toAbsolutePath().getParent());
                    out = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            } catch (IOException e) {
                throw new LineUnavailableException(e.toString());
            }
            open = true;
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, bufferSize);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(FORMAT);
        }

        @Override
        public synchronized void close() {
            open = false;
            running = false;
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }

        /** Waits until the clock has reached the end of the next count bytes, then counts them. */
        private void pace(int bytes) {
            long end = startNanos + (frames + bytes / 2) * 1_000_000_000L / 48000;
            long wait = end - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            frames += bytes / 2;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (!open) {
                return 0;
            }
            len -= len % 2;
            pace(len);
            Arrays.fill(b, off, off + len, (byte) 0);
            try {
                in.readNBytes(b, off, len);
            } catch (IOException e) {
                return 0;
            }
            return len;
        }

        @Override
        public int write(byte[] b, int off, int len) {
            if (!open) {
                return 0;
            }
            len -= len % 2;
            try {
                out.write(b, off, len);
                out.flush();
            } catch (IOException e) {
                return 0;
            }
            pace(len);
            return len;
        }

        @Override
        public void start() {
            if (!running) {
                running = true;
                startNanos = System.nanoTime();
                frames = 0;
            }
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean isActive() {
            return running;
        }

        @Override
        public void drain() {
        }

        @Override
        public void flush() {
        }

        @Override
        public AudioFormat getFormat() {
            return FORMAT;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * This always reports the whole buffer size, whereas a Java Sound line reports only the
         * bytes that can be read or written without blocking. Here read and write still block to
         * keep real time, so a caller that trusts this value to avoid blocking will still wait.
         */
        @Override
        public int available() {
            return bufferSize;
        }

        @Override
        public int getFramePosition() {
            // The long frame count is cast to int, so past Integer.MAX_VALUE frames (about 12
            // hours at 48000 frames per second) it wraps to a negative value. Java Sound instead
            // documents getFramePosition as unreliable for such long positions and points to
            // getLongFramePosition.
            return (int) frames;
        }

        @Override
        public long getLongFramePosition() {
            return frames;
        }

        @Override
        public long getMicrosecondPosition() {
            return frames * 1_000_000L / 48000;
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Line.Info getLineInfo() {
            return info;
        }
    }
}

/*
 * Gives Java Sound a mixer whose output lines take audio and drop it, each write sleeping for as
 * long as that audio would play. getMixerInfo advertises the single INFO, getMixer builds a new
 * Speaker on each call, and each getLine on a Speaker builds a new Output, so lines share only the
 * constants INFO and LINE. An Output keeps its own format, open and running flags and count of
 * written frames, and works out its position and buffer size from these.
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's speaker in the tests: the test machine has no sound device, so this
 * mixer gives Java Sound (and through it MicroEmulator's MIDI and tone players) an output line
 * that takes the sound in real time and drops it. Registered in META-INF/services.
 */
public final class SilentSpeaker extends MixerProvider {

    /**
     * Mixer.Info's constructor is protected, so an empty anonymous subclass is needed to create
     * one.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent speaker", "Office Dares tests",
            "stand-in for the phone's speaker", "1") { };
    /**
     * Advertises source lines of class SourceDataLine with no fixed format.
     */
    private static final Line.Info LINE = new Line.Info(SourceDataLine.class);

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
    /**
     * The requested info is not checked: every call returns a new Speaker.
     */
    public Mixer getMixer(Mixer.Info info) { return new Speaker(); }

    /**
     * Same value as AudioSystem.NOT_SPECIFIED; getMaxLines returns it for no fixed line limit, and
     * getLevel returns it as an unknown level.
     */
    private static final int AUDIO_SYSTEM_NOT_SPECIFIED = -1;

    /** The speaker: any number of output lines. */
    private static final class Speaker implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }

        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        /**
         * A request for SourceDataLine or a supertype such as DataLine or Line gets LINE; any
         * other class gets an empty array.
         */
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
        /**
         * A request for SourceDataLine, DataLine or Line passes; one for TargetDataLine or Clip
         * does not.
         */
        public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
        /**
         * Each call builds a new, unopened Output in the default format.
         */
        public Line getLine(Line.Info info) { return new Output(); }
        public int getMaxLines(Line.Info info) { return AUDIO_SYSTEM_NOT_SPECIFIED; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** One output line: write() takes as long as the sound would play. */
    private static final class Output implements SourceDataLine {
        /**
         * 44.1 kHz, 16-bit, stereo, signed, little-endian gives 4-byte frames; this holds until
         * open(AudioFormat) replaces it.
         */
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private boolean open, running;
        private long frames;

        public void open(AudioFormat f, int bufferSize) { open(f); }
        public void open(AudioFormat f) { format = f; open = true; }
        public void open() { open = true; }
        public int write(byte[] b, int off, int len) {
            // Only whole frames count: 17640 bytes at 4 bytes a frame are 4410 frames, and 4410 *
            // 1000 / 44100 gives a 100 ms sleep.
            int count = len / format.getFrameSize();
            frames += count;
            try {
                Thread.sleep((long) (count * 1000L / format.getFrameRate()));
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the writing thread can still see it; len is
                // returned either way.
                Thread.currentThread().interrupt();
            }
            return len;
        }
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        /**
         * A tenth of a second of audio: 44100 * 4 / 10 = 17640 bytes in the default format.
         */
        public int getBufferSize() { return (int) format.getFrameRate() * format.getFrameSize() / 10; }
        /**
         * Always reports the whole buffer as free.
         */
        public int available() { return getBufferSize(); }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        /**
         * 44100 frames written at 44.1 kHz give 1000000 microseconds.
         */
        public long getMicrosecondPosition() { return (long) (frames * 1000000L / format.getFrameRate()); }
        public float getLevel() { return AUDIO_SYSTEM_NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        public void close() { open = false; running = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}

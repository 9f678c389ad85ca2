// Stand-in for the machine's audio device (there is no sound card here): one mixer whose output line takes the PCM
// and prints how many bytes it played, at what rate and channel count.
package host.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers one mixer whose output lines only count the bytes written to them; unlike a real Java
 * Sound device, nothing is played and no playback timing is kept.
 */
public class HostMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in audio device", "chatutils host", "prints what it plays", "1") {
    };
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException("Not this provider's mixer: " + info);
        }
        return new Device();
    }

    private abstract static class BaseLine implements Line {
        boolean open;

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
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

        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    private static final class Device extends BaseLine implements Mixer {
        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        @Override
        public Line getLine(Line.Info info) {
            // Any requested info yields an output line here, where a real Mixer.getLine throws
            // IllegalArgumentException for lines it does not support.
            return new Output();
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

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

    private static final class Output extends BaseLine implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private long written;
        private boolean running;

        @Override
        public Line.Info getLineInfo() {
            return LINE;
        }

        @Override
        public void open(AudioFormat format, int bufferSize) {
            open(format);
        }

        @Override
        public void open(AudioFormat format) {
            this.format = format;
            open();
        }

        @Override
        public int write(byte[] data, int offset, int length) {
            // Every byte is accepted at once, where a real SourceDataLine.write blocks until the
            // data fits its buffer.
            written += length;
            return length;
        }

        /** Playback of everything written ends here. */
        @Override
        public void drain() {
            // Prints the byte count and returns, where a real drain blocks until the queued data
            // has played.
            System.out.println("[audio] played " + written + " bytes at " + (int) format.getSampleRate() + " Hz, " + format.getChannels() + " channel(s)");
            written = 0;
        }

        @Override
        public void flush() {
            written = 0;
        }

        @Override
        public void start() {
            running = true;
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
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return 4096;
        }

        @Override
        public int available() {
            return 4096;
        }

        @Override
        public int getFramePosition() {
            // Positions stay at zero however much is written, unlike a real line, whose position
            // advances with playback.
            return 0;
        }

        @Override
        public long getLongFramePosition() {
            return 0;
        }

        @Override
        public long getMicrosecondPosition() {
            return 0;
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}

package dorberen.dev.sef.audio.decoder;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ShortBuffer;

/**
 * A decoded audio file read as 16-bit mono frames (several channels are mixed down).
 */
public interface AudioDecoder extends Closeable {

    /**
     * Frames per second of the mono output, in which the totals, reads and seeks below are all
     * counted.
     */
    int getSampleRate();

    /** The number of mono frames in the file, or -1 when unknown. */
    long getTotalSamples();

    /** Puts up to maxSamples frames into out (from its position on); returns how many, 0 or less at the end. */
    int readMono(ShortBuffer out, int maxSamples) throws IOException;

    /** Goes back to the first frame. */
    void rewind() throws IOException;

    /** Goes to the given frame exactly: the next read starts with it. */
    void seekToSample(long sample) throws IOException;

    @Override
    void close() throws IOException;
}

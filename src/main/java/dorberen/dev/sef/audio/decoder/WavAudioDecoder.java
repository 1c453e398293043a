/*
 * Keeps the file open from construction to close. The constructor walks the RIFF chunks, reads the
 * format from "fmt ", and stops with the file pointer on the first byte of "data". After that,
 * reads and seeks work on the file pointer directly. The frame field tracks the position, so reads
 * never run past the data chunk. Each sample is cut to its top 16 bits, and the channels are
 * averaged into mono. A failed parse closes the file before the exception leaves the constructor.
 */
package dorberen.dev.sef.audio.decoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ShortBuffer;

/**
 * Reads a RIFF/WAVE file of 8, 16, 24 or 32-bit integer PCM, walking its chunks to "fmt " and "data".
 */
public class WavAudioDecoder implements AudioDecoder {

    /**
     * Format tags: plain PCM, and the extensible format, whose real format sits in its sub-format.
     */
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    private final RandomAccessFile file;
    private int channels;
    private int sampleRate;
    private int bytesPerSample;
    private int frameBytes;
    private long dataStart = -1;
    private long totalFrames;
    /**
     * Index of the next frame to read, from 0 to totalFrames.
     */
    private long frame;
    /**
     * Reused read buffer, grown to the largest read so far.
     */
    private byte[] raw = new byte[0];

    public WavAudioDecoder(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
        try {
            parseChunks();
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
    }

    private void parseChunks() throws IOException {
        // Tags are compared as big-endian ints, as readInt reads them; numeric fields use readLE.
        if (readTag() != 0x52494646 /* RIFF */) throw new IOException("Not a RIFF file");
        // The RIFF size is skipped; the data length comes from the data chunk and the file length.
        readLE(4);
        if (readTag() != 0x57415645 /* WAVE */) throw new IOException("Not a WAVE file");
        boolean fmtFound = false;
        // A file without a data chunk ends this loop with an end-of-file exception from readTag or
        // readLE.
        while (dataStart < 0) {
            int id = readTag();
            long size = readLE(4) & 0xFFFFFFFFL;
            // Worked out before the chunk is read, so seek(next) also skips any fmt fields left
            // unread.
            long next = file.getFilePointer() + size + (size & 1); // chunks are padded to an even size
            if (id == 0x666D7420 /* "fmt " */) {
                int format = (int) readLE(2);
                channels = (int) readLE(2);
                sampleRate = (int) readLE(4);
                // Byte rate and block align are skipped; frameBytes is worked out from bits and
                // channels instead.
                readLE(4);
                readLE(2);
                int bits = (int) readLE(2);
                // The extension holds cbSize, valid bits, channel mask, then the sub-format; 26
                // bytes reach the format tag at offset 24.
                if (format == FORMAT_EXTENSIBLE && size >= 26) {
                    readLE(2);
                    readLE(2);
                    readLE(4);
                    format = (int) readLE(2); // the sub-format GUID begins with the format tag
                }
                if (format != FORMAT_PCM) throw new IOException("Only PCM WAV is supported, format " + format);
                if (channels <= 0) throw new IOException("Invalid WAV channel count: " + channels);
                if (sampleRate <= 0) throw new IOException("Invalid WAV sample rate: " + sampleRate);
                if (bits < 8 || bits > 32 || bits % 8 != 0) throw new IOException("Unsupported WAV bits per sample: " + bits);
                bytesPerSample = bits / 8;
                frameBytes = bytesPerSample * channels;
                fmtFound = true;
            } else if (id == 0x64617461 /* data */) {
                if (!fmtFound) throw new IOException("WAV data chunk before its fmt chunk");
                dataStart = file.getFilePointer();
                // the chunk's own size, unless the writer left it unset or the file was cut short
                long available = file.length() - dataStart;
                // A size of 0 or 0xFFFFFFFF takes everything to the file end. A header claiming
                // 1000000 bytes over 400000 real ones counts 400000, which is 100000 frames of
                // 16-bit stereo.
                long dataBytes = size == 0 || size == 0xFFFFFFFFL ? available : Math.min(size, available);
                // Trailing bytes that do not fill a whole frame are dropped.
                totalFrames = dataBytes / frameBytes;
                return;
            }
            file.seek(next);
        }
    }

    private int readTag() throws IOException {
        return file.readInt();
    }

    private long readLE(int bytes) throws IOException {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            int b = file.read();
            if (b < 0) throw new IOException("WAV header cut short");
            v |= (long) b << (8 * i);
        }
        return v;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public long getTotalSamples() {
        return totalFrames;
    }

    @Override
    public int readMono(ShortBuffer out, int maxSamples) throws IOException {
        // Clamped to the frames left, so reading stops exactly at the end of the chunk and later
        // chunks are never played as audio.
        int frames = (int) Math.min(Math.min(maxSamples, out.remaining()), totalFrames - frame);
        if (frames <= 0) return 0;
        int bytes = frames * frameBytes;
        if (raw.length < bytes) raw = new byte[bytes];
        file.readFully(raw, 0, bytes);
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                // Channels follow each other within a frame, each little-endian. An 8-bit sample
                // is unsigned, so 128 is subtracted before the shift: 200 becomes 72 << 8 = 18432.
                int idx = f * frameBytes + c * bytesPerSample;
                // the two most significant bytes of each sample make its 16-bit value
                sum += bytesPerSample == 1
                        ? ((raw[idx] & 0xFF) - 128) << 8
                        : (raw[idx + bytesPerSample - 1] << 8) | (raw[idx + bytesPerSample - 2] & 0xFF);
            }
            // Average of the channels, truncated toward zero.
            out.put((short) (sum / channels));
        }
        frame += frames;
        return frames;
    }

    @Override
    public void rewind() throws IOException {
        seekToSample(0);
    }

    @Override
    public void seekToSample(long sample) throws IOException {
        // Targets are clamped to 0..totalFrames; a seek to the end leaves reads returning 0.
        frame = Math.max(0, Math.min(sample, totalFrames));
        file.seek(dataStart + frame * frameBytes);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}

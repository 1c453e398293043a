/*
 * Adapts the MP3Decoder stream to AudioDecoder. The constructor opens a buffered stream for
 * decoding and, separately, walks the raw file with a RandomAccessFile to count frames for the
 * total. Reads pass straight to the current decoder. The stream cannot move backwards, so a seek
 * closes the decoder, opens a fresh one at the start of the file, and decodes and drops frames
 * until the target is reached; rewind is the seek to zero. While mp3 is null, reads return 0.
 */
package dorberen.dev.sef.audio.decoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ShortBuffer;

import dorberen.dev.sef.audio.MP3Decoder;

/**
 * Decodes an MP3 file through {@link MP3Decoder}; the total comes from counting the frame headers, and a seek
 * opens the file again and decodes up to the wanted frame.
 */
public class Mp3AudioDecoder implements AudioDecoder {

    private static final int SKIP_CHUNK = 4096;
    /**
     * Kilobit rates by 4-bit bitrate index for MPEG-1 layer III; the V2 table below serves MPEG-2
     * and 2.5. Indexes 0 and 15 are rejected before either table is read.
     */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    /**
     * MPEG-1 rates; countSamples halves them for MPEG-2 and quarters them for MPEG-2.5. Index 3 is
     * rejected before lookup.
     */
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000, 0};

    private final File file;
    private final int sampleRate;
    private final long totalSamples;
    private MP3Decoder mp3;

    public Mp3AudioDecoder(File f) throws IOException {
        this.file = f;
        this.mp3 = open(f);
        this.sampleRate = mp3.getSampleRate();
        long total;
        // A failed count does not fail construction: the total is just reported as unknown (-1).
        try {
            total = countSamples(f);
        } catch (IOException e) {
            total = -1;
        }
        this.totalSamples = total;
    }

    private static MP3Decoder open(File f) throws IOException {
        // The stream passes to the decoder on success and is closed here on failure.
        InputStream in = new BufferedInputStream(new FileInputStream(f), 1 << 16);
        try {
            MP3Decoder d = new MP3Decoder(in);
            // A rate of 0 or less counts as a failed open, so callers never see such a rate.
            if (d.getSampleRate() <= 0) throw new IOException("MP3Decoder: sampleRate=" + d.getSampleRate());
            return d;
        } catch (IOException | RuntimeException e) {
            in.close();
            // Runtime exceptions are wrapped, so callers only deal with IOException.
            throw e instanceof IOException io ? io : new IOException("MP3Decoder init failed", e);
        }
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public long getTotalSamples() {
        return totalSamples;
    }

    @Override
    public int readMono(ShortBuffer out, int maxSamples) {
        if (mp3 == null) return 0;
        // Never asks for more frames than out can take.
        return mp3.decode(out, Math.min(maxSamples, out.remaining()));
    }

    @Override
    public void rewind() throws IOException {
        seekToSample(0);
    }

    @Override
    public void seekToSample(long sample) throws IOException {
        if (mp3 != null) mp3.close();
        // Cleared before reopening, so if open throws, later reads return 0 instead of using the
        // closed decoder.
        mp3 = null;
        mp3 = open(file);
        ShortBuffer scratch = ShortBuffer.allocate(SKIP_CHUNK);
        long remaining = sample;
        while (remaining > 0) {
            scratch.clear();
            // Decodes into a throw-away buffer at most 4096 frames at a time; seeking to 10000
            // decodes 4096, 4096, then 1808.
            int got = mp3.decode(scratch, (int) Math.min(SKIP_CHUNK, remaining));
            // Stops early when the decoder yields nothing, leaving the position wherever decoding
            // ended.
            if (got <= 0) break;
            remaining -= got;
        }
    }

    @Override
    public void close() {
        if (mp3 != null) {
            mp3.close();
            mp3 = null;
        }
    }

    /** Counts the samples of every MPEG layer III frame in the file, walking from header to header. */
    static long countSamples(File f) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            Window w = new Window(raf);
            long end = raf.length();
            // An ID3v1 tag is the last 128 bytes and starts with TAG; cutting it off keeps its
            // bytes out of the header scan.
            if (end >= 128 && w.at(end - 128) == 'T' && w.at(end - 127) == 'A' && w.at(end - 126) == 'G') end -= 128;
            long pos = 0;
            if (w.at(0) == 'I' && w.at(1) == 'D' && w.at(2) == '3') {
                // The ID3v2 size is synchsafe: four bytes of 7 bits each. The header adds 10
                // bytes, and flag bit 4 marks a 10-byte footer.
                long size = (w.at(6) & 0x7F) << 21 | (w.at(7) & 0x7F) << 14 | (w.at(8) & 0x7F) << 7 | (w.at(9) & 0x7F);
                pos = 10 + size + ((w.at(5) & 0x10) != 0 ? 10 : 0);
            }
            long total = 0;
            // Each pass either accepts a header and jumps a whole frame, or moves on one byte to
            // find sync again.
            while (pos + 4 <= end) {
                int b0 = w.at(pos), b1 = w.at(pos + 1), b2 = w.at(pos + 2);
                int version = (b1 >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
                int bitrateIndex = b2 >> 4;
                int rateIndex = (b2 >> 2) & 3;
                // Rejects missing sync, layers other than III, the reserved version 1, free or bad
                // bitrate indexes, and the reserved rate index.
                if (b0 != 0xFF || (b1 & 0xE0) != 0xE0 || (b1 & 0x06) != 0x02 || version == 1
                        || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                    pos++;
                    continue;
                }
                boolean v1 = version == 3;
                int bitrate = (v1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
                int rate = SAMPLE_RATES_V1[rateIndex] >> (v1 ? 0 : version == 2 ? 1 : 2);
                // Frame length in bytes plus the padding bit; for MPEG-1 at 128 kbit/s and 44100
                // Hz with no padding, 144 * 128000 / 44100 = 417.
                int frameSize = (v1 ? 144 : 72) * bitrate / rate + ((b2 >> 1) & 1);
                // MPEG-1 layer III frames hold 1152 samples; MPEG-2 and 2.5 frames hold 576.
                total += v1 ? 1152 : 576;
                pos += frameSize;
            }
            // A file with no valid frame reports -1, unknown.
            return total > 0 ? total : -1;
        }
    }

    /** A 64 KiB window over the file, so the header walk reads each part of it once. */
    private static final class Window {
        private final RandomAccessFile raf;
        private final byte[] buf = new byte[1 << 16];
        private long start = -1;
        private int len;

        Window(RandomAccessFile raf) {
            this.raf = raf;
        }

        /**
         * Any miss reloads the window starting at pos. Past the end of the file it returns -1,
         * which fails every header check.
         */
        int at(long pos) throws IOException {
            if (start < 0 || pos < start || pos >= start + len) {
                raf.seek(pos);
                // read gives -1 at end of file; this clamps it to 0 so len stays a count.
                len = Math.max(0, raf.read(buf));
                start = pos;
                if (len == 0) return -1;
            }
            return buf[(int) (pos - start)] & 0xFF;
        }
    }
}

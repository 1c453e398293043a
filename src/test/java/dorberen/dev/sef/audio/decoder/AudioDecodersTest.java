/*
 * Writes stereo WAV files at 8, 16, 24 and 32 bits and decodes them with WavAudioDecoder. It also
 * decodes Ogg and MP3 resources with their decoders, all through the shared AudioDecoder
 * interface. check reads each file whole as mono frames, then compares the reads after rewind and
 * after seeks against that first read. AudioFormatDetector is given files whose extension
 * contradicts their content, and must go by the content.
 */
package dorberen.dev.sef.audio.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioDecodersTest {

    @TempDir
    Path dir;

    /** Stereo PCM at each depth, with chunks before and after "data"; each channel carries the same sine. */
    @Test
    void wavAtEveryDepth() throws Exception {
        short[] tone = new short[1000];
        // A 440 Hz sine sampled at 8000 Hz with peak 20000, which leaves headroom below the 16-bit
        // limit.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (20000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
        for (int bits : new int[]{8, 16, 24, 32}) {
            File f = writeWav(dir.resolve("tone" + bits + ".wav"), bits, tone);
            try (WavAudioDecoder d = new WavAudioDecoder(f)) {
                short[] all = check(d, 8000, tone.length);
                for (int i = 0; i < tone.length; i++) {
                    // 8-bit output keeps only the sample's top byte, so it may be off by up to
                    // 255; the other depths must be exact.
                    assertEquals(tone[i], all[i], bits == 8 ? 256 : 0, bits + "-bit frame " + i);
                }
            }
        }
    }

    /** tone.ogg and tone.mp3: half a second of a 440 Hz sine, 44.1 kHz stereo (the MP3 also holds LAME's delay). */
    @Test
    void oggAndMp3() throws Exception {
        try (OggAudioDecoder d = new OggAudioDecoder(resource("tone.ogg"))) {
            check(d, 44100, 22050);
        }
        // 22 frames of 1152 samples, the first the encoder's Info frame (decoded as silence)
        try (Mp3AudioDecoder d = new Mp3AudioDecoder(resource("tone.mp3"))) {
            check(d, 44100, 22 * 1152);
        }
    }

    @Test
    void detectsTheFormatFromTheContentNotTheName() throws Exception {
        // Every file here carries a misleading or non-audio extension, so only the content can
        // give the right answer.
        assertEquals(AudioFormatDetector.Format.OGG, AudioFormatDetector.detect(copy("tone.ogg", "maudio1.tmp")));
        assertEquals(AudioFormatDetector.Format.MP3, AudioFormatDetector.detect(copy("tone.mp3", "song.wav")));
        File wav = writeWav(dir.resolve("song.mp3"), 16, new short[10]);
        assertEquals(AudioFormatDetector.Format.WAV, AudioFormatDetector.detect(wav));
        File text = Files.writeString(dir.resolve("notes.ogg"), "not audio").toFile();
        assertEquals(AudioFormatDetector.Format.UNKNOWN, AudioFormatDetector.detect(text));
    }

    /** Reads the whole file, then checks rewind and seeks against it; returns the frames. */
    private static short[] check(AudioDecoder d, int rate, long total) throws Exception {
        assertEquals(rate, d.getSampleRate());
        assertEquals(total, d.getTotalSamples());
        short[] all = read(d, Integer.MAX_VALUE);
        assertEquals(total, all.length);
        // At the end, readMono must return zero or a negative count, not stale frames.
        assertTrue(d.readMono(ShortBuffer.allocate(16), 16) <= 0, "nothing after the end");

        d.rewind();
        assertArrayEquals(Arrays.copyOf(all, 300), read(d, 300));
        // The seeks go three fifths in, to an early frame, and 10 frames before the end, where
        // only 10 frames remain. For example, with total 1000 the seeks are 600, 77 and 990, and
        // want holds 200, 200 and 10 frames.
        for (int at : new int[]{(int) total * 3 / 5, 77, (int) total - 10}) {
            d.seekToSample(at);
            short[] got = read(d, 200);
            short[] want = Arrays.copyOfRange(all, at, (int) Math.min(total, at + 200));
            assertEquals(want.length, got.length, "frames after a seek to " + at);
            // A tolerance of 2 lets lossy decoders differ slightly after a seek.
            for (int i = 0; i < want.length; i++) assertEquals(want[i], got[i], 2, "frame " + (at + i) + " after a seek to " + at);
        }
        return all;
    }

    private static short[] read(AudioDecoder d, int max) throws Exception {
        // Capacity is capped at 65536 frames, so a max of Integer.MAX_VALUE does not allocate a
        // huge buffer; the largest file here has 25344 frames.
        ShortBuffer out = ShortBuffer.allocate(Math.min(max, 1 << 16));
        ShortBuffer chunk = ShortBuffer.allocate(4096);
        int got;
        // Each call asks for at most 1000 frames and never more than remain below max. chunk.clear
        // resets the buffer before each call.
        while (out.position() < max && (got = d.readMono(chunk.clear(), Math.min(1000, max - out.position()))) > 0) {
            // The decoder must advance the buffer's position by exactly the count it returns.
            assertEquals(got, chunk.position());
            out.put(chunk.flip());
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private static File resource(String name) throws Exception {
        // The URI is turned into a File, so the resources must sit in a directory rather than
        // inside a jar.
        return new File(AudioDecodersTest.class.getResource("/audio/" + name).toURI());
    }

    private File copy(String resource, String name) throws Exception {
        return Files.copy(resource(resource).toPath(), dir.resolve(name)).toFile();
    }

    /** A stereo WAV at 8 kHz: a LIST chunk of odd size before "data", another chunk after it. */
    private static File writeWav(Path path, int bits, short[] tone) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int bytes = bits / 8;
        for (short s : tone) {
            for (int channel = 0; channel < 2; channel++) {
                // 8-bit WAV is unsigned, so the top byte is biased by 128. Wider depths shift the
                // 16-bit value up; at 24 bits, 0x1234 becomes 0x123400 and is written as 00 34 12.
                long v = bits == 8 ? (s >> 8) + 128 : (long) s << (bits - 16);
                for (int b = 0; b < bytes; b++) data.write((int) (v >> (8 * b)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes());
        le(out, 0, 4);
        out.write("WAVEfmt ".getBytes());
        // The 16-byte fmt body holds PCM format 1, 2 channels, 8000 Hz, the byte rate, the block
        // align of one stereo frame, and the bit depth.
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 2, 2);
        le(out, 8000, 4);
        le(out, 8000 * 2 * bytes, 4);
        le(out, 2 * bytes, 2);
        le(out, bits, 2);
        out.write("LIST".getBytes());
        // A size of 3 is followed by 4 bytes, because RIFF pads odd-sized chunks to an even
        // length. A reader that skips only 3 bytes would miss the data chunk.
        le(out, 3, 4);
        out.write(new byte[]{'a', 'b', 'c', 0});
        out.write("data".getBytes());
        le(out, data.size(), 4);
        data.writeTo(out);
        // A chunk after the data checks that the decoder stops at the data size rather than at the
        // end of the file.
        out.write("id3 ".getBytes());
        le(out, 8, 4);
        out.write(new byte[8]);
        Files.write(path, out.toByteArray());
        return path.toFile();
    }

    private static void le(ByteArrayOutputStream out, long v, int bytes) {
        // Little-endian, low byte first; write keeps only the low 8 bits of its int.
        for (int b = 0; b < bytes; b++) out.write((int) (v >> (8 * b)));
    }
}

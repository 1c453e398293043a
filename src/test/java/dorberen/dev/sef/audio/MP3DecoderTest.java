/*
 * Decodes a half-second stereo MP3 resource with MP3Decoder in steps of up to 4096 frames, until
 * decode returns 0. It then checks the header values, the frame count, the mono peak, and that a
 * closed decoder yields nothing.
 */
package dorberen.dev.sef.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.ShortBuffer;

import org.junit.jupiter.api.Test;

class MP3DecoderTest {

    /** tone.mp3: MPEG-1 layer III, 44.1 kHz stereo, half a second of a 440 Hz sine in both channels. */
    @Test
    void decodesAShortStereoFileToMonoFrames() throws Exception {
        try (InputStream in = MP3DecoderTest.class.getResourceAsStream("/audio/tone.mp3")) {
            MP3Decoder decoder = new MP3Decoder(in);
            assertEquals(44100, decoder.getSampleRate());
            assertEquals(2, decoder.getChannels());

            // The buffer holds one second, twice the expected half second, so the decode loop
            // cannot run out of room.
            ShortBuffer out = ShortBuffer.allocate(44100);
            int frames, total = 0;
            while ((frames = decoder.decode(out, 4096)) > 0) total += frames;
            // 22050 frames is half a second at 44.1 kHz. The upper bound allows up to four more
            // 1152-sample MPEG frames of encoder delay and padding.
            assertTrue(total >= 22050 && total < 22050 + 4 * 1152, "frames: " + total);
            assertEquals(total, out.position());

            short peak = 0;
            for (int i = 0; i < total; i++) peak = (short) Math.max(peak, Math.abs(out.get(i)));
            assertTrue(peak > 16000, "the sine must survive the mix-down, peak " + peak);

            decoder.close();
            assertEquals(0, decoder.decode(ShortBuffer.allocate(16), 8));
        }
    }
}

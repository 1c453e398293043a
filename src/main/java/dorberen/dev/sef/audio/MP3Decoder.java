package dorberen.dev.sef.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;

import fr.delthas.javamp3.Sound;

/**
 * MP3 decoder.
 * Decodifica lo stream MP3 e fornisce campioni PCM mono.
 */
public class MP3Decoder {

    private Sound sound;
    private int sampleRate;
    private int channels;
    private boolean initialized = false;

    public MP3Decoder(InputStream inputStream) throws IOException {
        sound = new Sound(inputStream);
        sampleRate = sound.getSamplingFrequency();
        // Output is always mono. channels only sizes the frames read.
        channels = sound.isStereo() ? 2 : 1;
        initialized = true;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Decodifica un blocco di dati PCM.
     *
     * @param outputBuffer Buffer di destinazione (ShortBuffer)
     * @param maxSamples   Numero massimo di campioni da decodificare
     * @return Il numero di campioni effettivamente decodificati, 0 se finito
     */
    public int decode(ShortBuffer outputBuffer, int maxSamples) {
        if (!initialized || sound == null) {
            return 0;
        }

        int bytesPerSample = 2; // 16-bit
        int frameBytes = channels * bytesPerSample;
        // maxSamples counts frames. 1024 stereo frames need 1024 × 2 × 2 = 4096 bytes.
        int bytesNeeded = maxSamples * frameBytes;
        byte[] raw = new byte[bytesNeeded];

        int totalRead = 0;
        try {
            while (totalRead < bytesNeeded) {
                int r = sound.read(raw, totalRead, bytesNeeded - totalRead);
                if (r == -1) break; // End of stream
                totalRead += r;
            }
        } catch (IOException e) {
        }

        if (totalRead == 0) {
            return 0;
        }

        // Integer division drops any trailing partial frame.
        int frames = totalRead / frameBytes;
        for (int i = 0; i < frames; i++) {
            int base = i * frameBytes;
            // Little-endian 16-bit. Masking the low byte stops sign extension, so bytes 0xFF, 0x00
            // give 255 rather than -1.
            short left = (short) ((raw[base + 1] << 8) | (raw[base] & 0xFF));
            if (channels == 2) {
                short right = (short) ((raw[base + 3] << 8) | (raw[base + 2] & 0xFF));
                // Summed as int so 32767 + 32767 does not wrap before halving. 1000 and -3000
                // average to -1000.
                outputBuffer.put((short) ((left + right) / 2));
            } else {
                outputBuffer.put(left);
            }
        }

        // Number of mono samples written to the buffer.
        return frames;
    }

    public void close() {
        if (sound != null) {
            try {
                sound.close();
            } catch (IOException e) {
                // Ignore close error
            }
            // After close, decode always returns 0.
            sound = null;
        }
        initialized = false;
    }
}

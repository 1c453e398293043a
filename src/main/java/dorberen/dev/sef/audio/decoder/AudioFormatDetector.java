package dorberen.dev.sef.audio.decoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells an audio file's format from its first bytes, whatever its name (downloads are saved as .tmp).
 */
public final class AudioFormatDetector {

    public enum Format { OGG, WAV, MP3, UNKNOWN }

    private AudioFormatDetector() {}

    public static Format detect(File f) throws IOException {
        byte[] h = new byte[12];
        int n;
        try (InputStream in = new FileInputStream(f)) {
            // readNBytes keeps reading until 12 bytes or the end, so a short file gives n < 12 and
            // each check below tests n first.
            n = in.readNBytes(h, 0, h.length);
        }
        // Ogg and RIFF/WAVE are checked before MP3 because the bare frame-sync test is the
        // loosest.
        if (n >= 4 && h[0] == 'O' && h[1] == 'g' && h[2] == 'g' && h[3] == 'S') return Format.OGG;
        if (n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                && h[8] == 'W' && h[9] == 'A' && h[10] == 'V' && h[11] == 'E') return Format.WAV;
        if (n >= 3 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') return Format.MP3;
        // an MPEG audio frame header: 11 sync bits, then layer III
        if (n >= 2 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0 && (h[1] & 0x06) == 0x02) return Format.MP3;
        return Format.UNKNOWN;
    }
}

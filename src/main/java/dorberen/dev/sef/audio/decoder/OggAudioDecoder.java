/*
 * Reads the whole file into a native buffer that stb_vorbis decodes from, so that buffer must stay
 * allocated while the handle is open. close frees the handle, the buffer and the scratch buffer.
 * Each read decodes interleaved shorts for all channels and averages them into one mono frame.
 * Seeks go through stb_vorbis, except a seek at or past a known end, which only sets atEnd so that
 * reads return 0 until the next seek or rewind.
 */
package dorberen.dev.sef.audio.decoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodes an Ogg Vorbis file held in native memory with LWJGL's stb_vorbis.
 */
public class OggAudioDecoder implements AudioDecoder {

    private ByteBuffer data;
    private long handle;
    private final int channels;
    private final int sampleRate;
    private final long totalSamples;
    /** Set when a seek went to the very end: nothing is left to read. */
    private boolean atEnd;
    /**
     * Native scratch for one read's interleaved samples; it is reused, and replaced only when a
     * larger read comes.
     */
    private ShortBuffer interleaved;

    public OggAudioDecoder(File f) throws IOException {
        byte[] bytes = Files.readAllBytes(f.toPath());
        data = MemoryUtil.memAlloc(bytes.length);
        data.put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer err = stack.mallocInt(1);
            handle = STBVorbis.stb_vorbis_open_memory(data, err, null);
            if (handle == 0) {
                // The native copy is freed here, since the caller gets no object to close.
                MemoryUtil.memFree(data);
                data = null;
                throw new IOException("Error on OGG load: " + err.get(0));
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            channels = info.channels();
            sampleRate = info.sample_rate();
        }
        long length = STBVorbis.stb_vorbis_stream_length_in_samples(handle);
        // A length of 0 or less is reported as unknown (-1).
        totalSamples = length > 0 ? length : -1;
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
        if (handle == 0 || atEnd) return 0;
        int frames = Math.min(maxSamples, out.remaining());
        if (frames <= 0) return 0;
        // Capacity is in shorts, frames times channels: 1024 stereo frames need 2048.
        if (interleaved == null || interleaved.capacity() < frames * channels) {
            if (interleaved != null) MemoryUtil.memFree(interleaved);
            interleaved = MemoryUtil.memAllocShort(frames * channels);
        }
        // The limit tells stb_vorbis how many shorts it may write.
        interleaved.clear().limit(frames * channels);
        // got counts frames per channel, not shorts.
        int got = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, interleaved);
        for (int f = 0; f < got; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) sum += interleaved.get(f * channels + c);
            // Integer average: left 1000 and right -3 give 997 / 2 = 498.
            out.put((short) (sum / channels));
        }
        return got;
    }

    @Override
    public void rewind() {
        atEnd = false;
        STBVorbis.stb_vorbis_seek_start(handle);
    }

    @Override
    public void seekToSample(long sample) throws IOException {
        // With an unknown total (-1), every seek goes to stb_vorbis.
        if (totalSamples >= 0 && sample >= totalSamples) {
            atEnd = true;
            return;
        }
        atEnd = false;
        // Negative targets become 0, and the target is cast to int.
        if (!STBVorbis.stb_vorbis_seek(handle, (int) Math.max(0, sample))) {
            throw new IOException("OGG seek to sample " + sample + " failed");
        }
    }

    @Override
    public void close() {
        if (handle != 0) {
            STBVorbis.stb_vorbis_close(handle);
            handle = 0;
        }
        if (data != null) {
            MemoryUtil.memFree(data);
            data = null;
        }
        if (interleaved != null) {
            MemoryUtil.memFree(interleaved);
            interleaved = null;
        }
    }
}

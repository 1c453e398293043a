/*
 * Streams a decoded OGG, WAV or MP3 file, read from disk or downloaded from a URL, into an OpenAL
 * source through a small ring of queued buffers. Every chunk is downmixed to mono and peak-limited
 * before upload. The constructors allocate the source and buffers, pick a decoder from the file
 * extension or header bytes, and set source defaults. play() then starts a daemon thread running
 * streamLoop, which refills processed buffers and applies seek, pause and loop requests that other
 * threads post through atomic flags and volatile fields. The thread calls cleanup() when it exits.
 * Each chunk is also uploaded to mirror sources that have room, so several positioned speakers
 * play the same audio.
 */
package dorberen.dev.sef.audio;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import dorberen.dev.sef.audio.phys.ReverbManager;
import dorberen.dev.sef.audio.phys.SpeakerDirectivity;
import dorberen.dev.sef.blocks.types.SpeakerType;

/**
 * One instance owns one primary OpenAL source, its buffer ring and any mirror sources. Its state
 * is touched both by the caller's thread and by the stream thread, and the values read across
 * threads are atomic or volatile.
 */
public class SimpleAudioTrack implements IAudioObj {

    /**
     * Up to four buffers per source are queued at start, and the stream loop recycles each one as
     * OpenAL marks it processed.
     */
    private static final int NUM_BUFFERS = 4;
    /**
     * Each chunk holds up to 4096 mono samples after downmix. At 44100 Hz one buffer is about 93
     * ms, and four buffers give about 0.37 s of look-ahead.
     */
    private static final int CHUNK_SAMPLES = 4096;
    /**
     * Poll interval of the stream loop, used both while paused and between refill passes.
     */
    private static final int SLEEP_MS = 10;

    // ── Volume / normalisation ────────────────────────────────────────────────
    private static final float MAX_SAFE_GAIN = 0.85f;
    /**
     * Peak limit for normalizeAndUpload: a chunk whose largest absolute sample exceeds this pulls
     * normalizationGain down.
     */
    private static final short CLIP_THRESHOLD = 28_000;

    /**
     * Serves as the track ID and as the suffix of the stream thread's name.
     */
    private final UUID id = UUID.randomUUID();
    /**
     * Created before any file is loaded, so that a loading failure can still release it through
     * cleanup().
     */
    private int sourceId;
    /**
     * Primary buffer ring, generated together with the source and deleted in cleanup().
     */
    private final int[] buffers = new int[NUM_BUFFERS];

    /**
     * The distance values are kept here so that mirrors created later can copy them and
     * updatePositionWithPan can derive its linear distanceGain from the same range.
     */
    private float refDistance = 1.0f;
    private float maxDistance = 64.0f;
    private float rolloff = 1.0f;
    /**
     * Never above MAX_SAFE_GAIN once set through setVolume.
     */
    private float baseVolume = 1.0f;

    /**
     * Bound to the primary sourceId only; each mirror has its own entry in mirrorDirectivities.
     */
    private SpeakerDirectivity directivity;

    // clip reduction
    private float normalizationGain = 1.0f;
    /**
     * Recovery factor: each quiet chunk divides the gain by 0.995. Climbing from the 0.4 floor
     * back to 1.0 therefore takes about 183 chunks, roughly 17 s at 44100 Hz.
     */
    private static final float NORMALIZATION_DECAY = 0.995f;
    /**
     * Floor for normalizationGain, so attenuation never goes below 0.4x however loud the input is.
     */
    private static final float NORMALIZATION_MIN = 0.4f;

    /**
     * Looping is done by the stream loop rewinding the decoder; AL_LOOPING stays false on every
     * source.
     */
    private boolean looping = false;
    private SpeakerType speakerType = SpeakerType.FULL;

    private Thread thread;
    /**
     * Set by play() and cleared by stop(); it keeps play() from starting a second stream thread.
     */
    private final AtomicBoolean playing = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Ends the stream loop. stop() sets it, and so does the loop itself on a natural end.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Native stb_vorbis handle; 0 means no decoder is open.
     */
    private long oggDecoder = 0;
    private STBVorbisInfo oggInfo;
    /**
     * Holds the whole OGG file in native memory, which stb_vorbis_open_memory decodes from, so it
     * is freed only after the decoder is closed.
     */
    private ByteBuffer oggDataBuffer = null;

    /**
     * Positioned by parseWavHeader at the first byte of the data chunk.
     */
    private InputStream wavStream;
    private int wavChannels;
    private int wavSampleRate;
    private int wavBitsPerSample;

    /**
     * Smoothed, square-rooted RMS level kept in the range 0..1 and returned by getCurrentRMS.
     */
    private float lastRMS = 0f;
    /**
     * Decaying peak level kept in the range 0..1.
     */
    private float peakRMS = 0f;
    /**
     * Rising levels move 30% of the way to the new value per chunk; falling levels keep 85% of the
     * old value, and the peak keeps 95%.
     */
    private static final float RMS_ATTACK = 0.3f;
    private static final float RMS_RELEASE = 0.85f;
    private static final float PEAK_DECAY = 0.95f;

    /**
     * Set only by the URL constructor; cleanup() deletes the file.
     */
    private File tempFileToDelete = null;
    /**
     * Kept so that rewind() can reopen WAV and MP3 files from the start.
     */
    private File sourceFile = null;

    /**
     * loadFromFile sets exactly one of these flags, and fillBuffer dispatches on them in the order
     * OGG, WAV, MP3.
     */
    private boolean isOgg = false;
    private boolean isWav = false;
    private boolean isMp3 = false;
    private MP3Decoder mp3Decoder = null;

    /**
     * Counts mono samples uploaded or skipped since the last seek or loop restart.
     * getPlaybackPosition subtracts the still-queued samples from it.
     */
    private volatile long totalSamplesDecoded = 0;
    /**
     * Default value until a decoder init overwrites it with the file's real rate.
     */
    private volatile int decoderSampleRate = 44100;
    private volatile long totalSamplesInFile = -1; // -1 = unknown duration

    // Callback fired from the stream thread when a non-looping track reaches its natural end.
    private volatile boolean naturalEnd = false;
    /**
     * Runs on the stream thread, not on the thread that registered it.
     */
    private Runnable onNaturalEnd;

    // Set to a time >= 0 to request a seek on the stream thread; reset to -1 when done.
    private volatile float seekRequestSeconds = -1f;

    /**
     * Linear gain in the range 0..1, written by updatePositionWithPan and only exposed through
     * getDistanceGain.
     */
    private volatile float distanceGain = 1.0f;

    // Mirror sources: duplicate audio on extra OpenAL sources.
    private final List<Integer> mirrorSourceIds  = new ArrayList<>();
    /**
     * Parallel to mirrorSourceIds by index; mirrorDirectivities follows the same indexing.
     */
    private final List<int[]> mirrorBuffers = new ArrayList<>();
    private final List<SpeakerDirectivity> mirrorDirectivities = new ArrayList<>();
    // Tracks source IDs disabled via disableMirrorSource().
    private final Set<Integer> destroyedMirrors = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * The source is allocated first so that a decode failure can release it through cleanup()
     * before the exception is rethrown. sourceFile is set only after loading succeeds.
     */
    public SimpleAudioTrack(File f) throws Exception {
        initializeSource();
        try { loadFromFile(f); } catch (Exception e) { cleanup(); throw e; }
        this.sourceFile = f;
        finalizeInit();
    }

    /**
     * Downloads the whole response body to a temp file before decoding. The file is remembered so
     * that cleanup() deletes it, including when loading fails.
     */
    public SimpleAudioTrack(URL url) throws Exception {
        initializeSource();
        try {
            File tmp = downloadUrlToTempFile(url);
            this.tempFileToDelete = tmp;
            this.sourceFile = tmp;
            loadFromFile(tmp);
        } catch (Exception e) { cleanup(); throw e; }
        finalizeInit();
    }

    // Creates an extra OpenAL source that mirrors this track's audio.
    public void addMirrorSource(SpeakerType type, float yaw, float pitch) {
        // Each mirror gets its own source and four buffers. Its distance values, capped gain and
        // pitch are copied from the current settings. Mirrors start playing only when streamLoop
        // or normalizeAndUpload calls alSourcePlay on them.
        int msId = AL10.alGenSources();
        int[] mBufs = new int[NUM_BUFFERS];
        for (int i = 0; i < NUM_BUFFERS; i++) mBufs[i] = AL10.alGenBuffers();

        SpeakerDirectivity mDir = new SpeakerDirectivity(msId);
        mDir.configure(type, yaw, pitch);

        AL10.alSourcef(msId, AL10.AL_REFERENCE_DISTANCE, refDistance);
        AL10.alSourcef(msId, AL10.AL_MAX_DISTANCE, maxDistance);
        AL10.alSourcef(msId, AL10.AL_ROLLOFF_FACTOR, rolloff);
        AL10.alSourcef(msId, AL10.AL_GAIN, Math.min(baseVolume, MAX_SAFE_GAIN));
        AL10.alSourcef(msId, AL10.AL_PITCH, 1.0f);
        AL10.alSourcei(msId, AL10.AL_LOOPING, AL10.AL_FALSE);
        AL10.alSourcei(msId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
        AL10.alSource3f(msId, AL10.AL_VELOCITY, 0, 0, 0);

        mirrorSourceIds.add(msId);
        mirrorBuffers.add(mBufs);
        mirrorDirectivities.add(mDir);
    }

    /**
     * Returns 0 for an out-of-range index instead of throwing.
     */
    public int getMirrorSourceId(int index) {
        return (index >= 0 && index < mirrorSourceIds.size()) ? mirrorSourceIds.get(index) : 0;
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    private void initializeSource() {
        // Only source creation is error-checked here; buffer generation below is not.
        sourceId = AL10.alGenSources();
        if (AL10.alGetError() != AL10.AL_NO_ERROR)
            throw new RuntimeException("Impossible to generate OpenAL Source.");
        directivity = new SpeakerDirectivity(sourceId);
        for (int i = 0; i < NUM_BUFFERS; i++) buffers[i] = AL10.alGenBuffers();
    }

    /**
     * Tries the extension first. Otherwise it sniffs the first 12 bytes: an ID3 tag or an MPEG
     * frame sync (0xFF, then a byte with its top three bits set) means MP3, and "RIFF" means WAV.
     * Anything else is handed to stb_vorbis as OGG, which throws if it cannot open it.
     */
    private void loadFromFile(File f) throws Exception {
        String lower = f.getName().toLowerCase();
        if (lower.endsWith(".ogg"))      { isOgg = true; initOggFromFile(f); return; }
        if (lower.endsWith(".wav"))      { isWav = true; initWavFromFile(f); return; }
        if (lower.endsWith(".mp3"))      { isMp3 = true; initMp3FromFile(f); return; }
        try (InputStream is = new FileInputStream(f)) {
            byte[] hdr = new byte[12];
            int r = is.read(hdr);
            // read returns -1 on an empty file, and Math.max keeps the length at 0, so s is empty
            // and an empty file falls through to the OGG path.
            String s = new String(hdr, 0, Math.max(0, Math.min(r, 12)), StandardCharsets.US_ASCII);
            if (hdr[0] == 'I' && hdr[1] == 'D' && hdr[2] == '3')
                { isMp3 = true; initMp3FromFile(f); return; }
            if ((hdr[0] & 0xFF) == 0xFF && (hdr[1] & 0xE0) == 0xE0)
                { isMp3 = true; initMp3FromFile(f); return; }
            if (s.startsWith("RIFF"))   { isWav = true; initWavFromFile(f); return; }
            isOgg = true; initOggFromFile(f);
        }
    }

    /**
     * Applies the source defaults once a decoder is ready. The starting gain is min(1.0, 0.85) =
     * 0.85.
     */
    private void finalizeInit() {
        apply3DParamsToSource();
        AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
        AL10.alSourcef(sourceId, AL10.AL_GAIN, Math.min(baseVolume, MAX_SAFE_GAIN));
        AL10.alSourcef(sourceId, AL10.AL_PITCH, 1.0f);
        AL10.alSource3f(sourceId, AL10.AL_VELOCITY, 0, 0, 0);
        AL10.alSourcei(sourceId, AL10.AL_LOOPING, AL10.AL_FALSE);
        directivity.reset();
    }

    // ── Controls ──────────────────────────────────────────────────────────────

    @Override
    public void play() {
        if (playing.get()) return;
        stopped.set(false);
        paused.set(false);
        playing.set(true);
        // LWJGL keeps AL capabilities per thread, so the device is captured here and the stream
        // thread builds its own capabilities from it before its first AL call.
        long ctx = ALC10.alcGetCurrentContext();
        long dev = ALC10.alcGetContextsDevice(ctx);
        thread = new Thread(() -> streamLoop(dev), "AudioTrack-" + id);
        // Daemon, so a still-streaming track does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * These methods only flip the flag; the stream thread applies alSourcePause or alSourcePlay on
     * its next poll, about 10 ms later at most.
     */
    @Override public void pause()  { if (playing.get() && !paused.get()) paused.set(true); }
    @Override public void resume() { if (playing.get() && paused.get())  paused.set(false); }

    @Override
    public void stop() {
        // Only sets flags. The stream thread notices stopped on its next iteration and runs
        // cleanup(), which deletes the sources.
        stopped.set(true);
        playing.set(false);
        paused.set(false);
    }


    @Override public UUID getID() { return id; }
    @Override public int getAlSourceId() { return sourceId; }
    @Override public SpeakerType getSpeakerType() { return speakerType; }

    /**
     * True only while started, not paused and not stopped.
     */
    @Override public boolean isPlaying() { return playing.get() && !paused.get() && !stopped.get(); }
    @Override public boolean isStopped() { return stopped.get(); }
    @Override public boolean isPaused()  { return paused.get(); }

    // Returns the current RMS level of the playing audio.
    @Override public float getCurrentRMS() { return lastRMS; }

    @Override public float getDistanceGain() { return distanceGain; }

    // Mutes and disables a source; mirror sources are also stopped.
    // If the primary source was already disabled and all mirrors are now dead, stops the track.
    @Override
    public void disableMirrorSource(int srcId) {
        // Also accepts the primary id. Mirrors are muted and stopped, while the primary is only
        // muted, so it keeps streaming and feeding the mirrors.
        destroyedMirrors.add(srcId);
        AL10.alSourcef(srcId, AL10.AL_GAIN, 0f);
        if (srcId != sourceId) AL10.alSourceStop(srcId);
        // With two mirrors A and B, disabling A and B leaves the track running; it stops only once
        // the primary has also been disabled.
        boolean allDead = destroyedMirrors.contains(sourceId)
                && mirrorSourceIds.stream().allMatch(destroyedMirrors::contains);
        if (allDead) stop();
    }

    // Returns the total duration of the audio file in seconds, or -1 if unknown.
    @Override
    public float getDuration() {
        // For MP3 this stays -1 until the background duration scan stores its result.
        if (totalSamplesInFile < 0) return -1;
        return (float) totalSamplesInFile / decoderSampleRate;
    }

    // Returns the current playback position in seconds, or -1 if there is no sample rate or source.
    @Override
    public float getPlaybackPosition() {
        if (decoderSampleRate <= 0 || sourceId == 0) return -1;
        // Assumes each queued buffer holds a full chunk. Example: 441000 decoded with 4 queued
        // gives 441000 - 16384 = 424616 samples, about 9.63 s at 44100 Hz.
        int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
        long played = Math.max(0, totalSamplesDecoded - (long) queued * CHUNK_SAMPLES);
        return (float) played / decoderSampleRate;
    }

    // Requests a seek to the given time in seconds. Safe to call from any thread.
    // The actual stream repositioning happens on the stream thread during its next iteration.
    @Override
    public void seekTo(float seconds) {
        // When the duration is unknown (-1), no upper clamp is applied.
        seconds = Math.max(0, seconds);
        float dur = getDuration();
        if (dur > 0 && seconds > dur) seconds = dur;
        // The stream thread reads this value and resets it to -1, so only the last request before
        // its next iteration takes effect.
        seekRequestSeconds = seconds;
    }

    // Sets the volume scalar, capped at MAX_SAFE_GAIN to prevent distortion.
    @Override
    public void setVolume(float v) {
        // Example: setVolume(1.2) stores 0.85. The same capped value is registered with
        // ReverbManager for the primary and for every mirror.
        baseVolume = Math.min(v, MAX_SAFE_GAIN);
        AL10.alSourcef(sourceId, AL10.AL_GAIN, baseVolume);
        ReverbManager.get().registerBaseGain(sourceId, baseVolume);
        for (int msId : mirrorSourceIds) {
            AL10.alSourcef(msId, AL10.AL_GAIN, baseVolume);
            ReverbManager.get().registerBaseGain(msId, baseVolume);
        }
    }

    @Override
    public void setPosition(float x, float y, float z) {
        // Moves only the primary source; mirrors are positioned by callers through
        // getMirrorSourceId.
        AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
    }

    // Updates OpenAL 3D attenuation parameters (primary and all mirrors).
    @Override
    public void set3DParameters(float ref, float max, float roll) {
        // Stored first so that mirrors created later copy the new values.
        this.refDistance = ref;
        this.maxDistance = max;
        this.rolloff = roll;
        apply3DParamsToSource();
        for (int msId : mirrorSourceIds) {
            AL10.alSourcef(msId, AL10.AL_REFERENCE_DISTANCE, ref);
            AL10.alSourcef(msId, AL10.AL_MAX_DISTANCE,       max);
            AL10.alSourcef(msId, AL10.AL_ROLLOFF_FACTOR,     roll);
        }
    }

    // Sets the source position and updates distanceGain for software cutoff.
    // Returns the pan value (-1=left, 0=center, +1=right) relative to the listener.
    @Override
    public float updatePositionWithPan(float srcX, float srcY, float srcZ, float lstX, float lstY, float lstZ) {
        // Also moves only the primary source. distanceGain falls linearly across the range: with
        // ref 1, max 64 and dist 32.5, it is 1 - 31.5/63 = 0.5.
        AL10.alSource3f(sourceId, AL10.AL_POSITION, srcX, srcY, srcZ);
        float dx = srcX - lstX, dy = srcY - lstY, dz = srcZ - lstZ;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        distanceGain = dist <= refDistance ? 1.0f
            : dist >= maxDistance ? 0.0f
            : 1.0f - (dist - refDistance) / (maxDistance - refDistance);
        // Equals dx divided by the horizontal distance, in world axes: a source on +x gives 1, and
        // one straight along -z gives 0. dy is ignored.
        return (float) Math.sin(Math.atan2(dx, -dz));
    }

    // Updates the orientation without reconfiguring the crossover.
    @Override
    public void setSpeakerDirection(float yaw, float pitch) {
        directivity.setDirection(yaw, pitch);
    }

    @Override
    public float computeDirectionalGain(double spkX, double spkY, double spkZ,
                                         double lstX, double lstY, double lstZ) {
        return directivity.computeDirectionalGain(spkX, spkY, spkZ, lstX, lstY, lstZ);
    }

    @Override
    public void dispose() {
        // If play() never ran, no thread will clean up, so cleanup() runs here. Otherwise the
        // thread's finally block does it, and dispose waits up to 500 ms for it.
        stop();
        if (thread == null) cleanup();
        try {
            if (thread != null && thread.isAlive()) thread.join(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Sets a callback to fire from the stream thread when a non-looping track reaches its natural end.
    public void setOnNaturalEnd(Runnable r) {
        // The callback runs on the stream thread, before that thread's cleanup().
        this.onNaturalEnd = r;
    }

    // Returns true if playback stopped because a non-looping track reached its end.
    public boolean wasNaturalEnd() {
        return naturalEnd;
    }

    // Enables or disables looping; looping is handled manually by the stream loop.
    public void setLooping(boolean loop) {
        // Read by the stream loop when data runs out, so the change takes effect at the next end
        // of the data.
        this.looping = loop;
    }

    public boolean isLooping() { return looping; }

    // Sets the pitch multiplier, clamped to 0.5–2.0 (±1 octave).
    public void setPitch(float pitch) {
        // Example: setPitch(3) sets 2.0 on the primary and on every mirror.
        pitch = Math.max(0.5f, Math.min(2.0f, pitch));
        AL10.alSourcef(sourceId, AL10.AL_PITCH, pitch);
        for (int msId : mirrorSourceIds) AL10.alSourcef(msId, AL10.AL_PITCH, pitch);
    }

    // Changes the speaker type and applies the corresponding crossover.
    public void setSpeakerType(SpeakerType type) {
        // Initializes ReverbManager on first use; the crossover is applied to the primary source
        // only.
        this.speakerType = type;
        ReverbManager reverb = ReverbManager.get();
        if (!reverb.isInitialized()) reverb.initialize();
        if (reverb.isInitialized()) reverb.applyCrossover(sourceId, type);
        directivity.setType(type);
    }

    // Sets speaker type, directional yaw/pitch, and crossover in one call.
    public void configureSpeaker(SpeakerType type, float yaw, float pitch) {
        this.speakerType = type;
        ReverbManager reverb = ReverbManager.get();
        if (!reverb.isInitialized()) reverb.initialize();
        if (reverb.isInitialized()) reverb.applyCrossover(sourceId, type);
        directivity.configure(type, yaw, pitch);
    }

    // Rewinds the track to the beginning.
    public void rewind() {
        // OGG seeks its decoder in place. WAV and MP3 close and reopen the file, which also
        // refreshes decoderSampleRate, and for MP3 it starts a new duration scan. Errors are only
        // printed.
        try {
            if (isOgg && oggDecoder != 0) {
                STBVorbis.stb_vorbis_seek_start(oggDecoder);
            } else if (isWav && sourceFile != null) {
                if (wavStream != null) try { wavStream.close(); } catch (IOException ignored) {}
                initWavFromFile(sourceFile);
            } else if (isMp3 && sourceFile != null) {
                if (mp3Decoder != null) mp3Decoder.close();
                initMp3FromFile(sourceFile);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ── Stream loop ───────────────────────────────────────────────────────────

    private void streamLoop(long deviceId) {
        // Gives this thread its own AL capabilities for the device captured in play().
        ALCCapabilities caps = ALC.createCapabilities(deviceId);
        AL.createCapabilities(caps);

        boolean wasPaused = false;
        try {
            // A file shorter than four chunks fills fewer buffers, and only the filled ones are
            // queued.
            int filled = 0;
            for (int i = 0; i < NUM_BUFFERS; i++) {
                if (!fillBuffer(buffers[i])) break;
                filled++;
            }
            for (int i = 0; i < filled; i++) AL10.alSourceQueueBuffers(sourceId, buffers[i]);
            AL10.alSourcePlay(sourceId);
            // The mirror queues were already filled inside normalizeAndUpload during the prefill
            // above.
            for (int msId : mirrorSourceIds) AL10.alSourcePlay(msId);

            while (!stopped.get()) {
                // Handle seek request before anything else so the buffers stay coherent.
                float seekSec = seekRequestSeconds;
                if (seekSec >= 0) {
                    seekRequestSeconds = -1f;
                    // Stop all sources and drain their queues.
                    AL10.alSourceStop(sourceId);
                    for (int msId : mirrorSourceIds) AL10.alSourceStop(msId);
                    // The sources are stopped first, so that every queued buffer counts as
                    // processed and can be unqueued.
                    drainSourceQueue(sourceId);
                    for (int msId : mirrorSourceIds) drainSourceQueue(msId);
                    totalSamplesDecoded = 0;
                    if (isOgg && oggDecoder != 0) {
                        // Example: 12.5 s at 44100 Hz seeks to frame 551250, and the counter is
                        // set to match.
                        int frame = (int) (seekSec * decoderSampleRate);
                        STBVorbis.stb_vorbis_seek_frame(oggDecoder, frame);
                        totalSamplesDecoded = (long)(seekSec * decoderSampleRate);
                    } else {
                        // For WAV/MP3 rewind and skip forward
                        rewind();
                        long skipTarget = (long)(seekSec * decoderSampleRate);
                        skipSamples(skipTarget);
                    }
                    int rebuffered = 0;
                    for (int i = 0; i < NUM_BUFFERS; i++) {
                        if (!fillBuffer(buffers[i])) break;
                        rebuffered++;
                    }
                    for (int i = 0; i < rebuffered; i++)
                        AL10.alSourceQueueBuffers(sourceId, buffers[i]);
                    // While paused, the refilled sources are not started.
                    if (!paused.get()) {
                        AL10.alSourcePlay(sourceId);
                        for (int msId : mirrorSourceIds) AL10.alSourcePlay(msId);
                    }
                    continue;
                }


                // wasPaused makes pause and resume act once per transition instead of on every
                // poll.
                boolean requestPause = paused.get();
                if (requestPause) {
                    if (!wasPaused) {
                        AL10.alSourcePause(sourceId);
                        for (int msId : mirrorSourceIds) AL10.alSourcePause(msId);
                        wasPaused = true;
                    }
                    Thread.sleep(SLEEP_MS);
                    continue;
                }
                if (wasPaused) {
                    AL10.alSourcePlay(sourceId);
                    for (int msId : mirrorSourceIds) AL10.alSourcePlay(msId);
                    wasPaused = false;
                }

                // Each processed buffer is unqueued, refilled and requeued. At the end of the
                // data, when not looping, the buffer is not requeued, so the queue shrinks until
                // it is empty.
                int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);
                while (processed-- > 0) {
                    int bufId = unqueueBuffer();
                    if (bufId == 0) break;

                    boolean hasMore = fillBuffer(bufId);
                    // Refills the same buffer from the start of the file, so a loop leaves no gap
                    // in the queue.
                    if (!hasMore && looping) {
                        rewind();
                        totalSamplesDecoded = 0; hasMore = fillBuffer(bufId);
                    }
                    if (hasMore) AL10.alSourceQueueBuffers(sourceId, bufId);
                }

                // A source stops by itself when it plays out every queued buffer before the refill
                // (an underrun). It is restarted while buffers remain; an empty queue when not
                // looping is the natural end.
                int state = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
                if (state != AL10.AL_PLAYING && !stopped.get() && !requestPause) {
                    int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
                    if (queued > 0) {
                        AL10.alSourcePlay(sourceId);
                        for (int msId : mirrorSourceIds) {
                            if (AL10.alGetSourcei(msId, AL10.AL_BUFFERS_QUEUED) > 0)
                                AL10.alSourcePlay(msId);
                        }
                    } else if (!looping) {
                        // Natural end: mark stopped and notify the listener.
                        naturalEnd = true;
                        stopped.set(true);
                        // Runs before the finally block's cleanup(), so the sources still exist
                        // during the callback.
                        if (onNaturalEnd != null) onNaturalEnd.run();
                        break;
                    }
                }

                Thread.sleep(SLEEP_MS);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including interruption and exceptions.
            cleanup();
        }
    }

    // Unqueues all pending buffers from a source so it is empty and can be refilled.
    private void drainSourceQueue(int src) {
        // Callers stop the source first, because OpenAL only unqueues processed buffers and
        // stopping marks them all processed. Errors are swallowed.
        try {
            int q = AL10.alGetSourcei(src, AL10.AL_BUFFERS_QUEUED);
            if (q > 0) {
                IntBuffer ib = MemoryUtil.memAllocInt(q);
                AL10.alSourceUnqueueBuffers(src, ib);
                MemoryUtil.memFree(ib);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the oldest processed buffer; a result of 0 ends the refill loop.
     */
    private int unqueueBuffer() {
        IntBuffer ib = MemoryUtil.memAllocInt(1);
        try { AL10.alSourceUnqueueBuffers(sourceId, ib); return ib.get(0); }
        finally { MemoryUtil.memFree(ib); }
    }

    // ── Filling buffers ───────────────────────────────────────────────────────

    private boolean fillBuffer(int bufferId) {
        // false means end of data or a failure; exceptions are printed and treated like end of
        // data, which can trigger the loop or the natural end.
        try {
            if (isOgg) return fillBufferOgg(bufferId);
            if (isWav) return fillBufferWav(bufferId);
            if (isMp3) return fillBufferMp3(bufferId);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Normalizes mono PCM so it doesn't clip, then uploads it to the primary buffer
    // and feeds the mirror sources.
    private void normalizeAndUpload(int bufferId, ShortBuffer pcm, int sampleRate) {
        final int len = pcm.limit();

        // 1. Building the peak
        int maxPeak = 0;
        // First pass finds the chunk's absolute peak.
        for (int i = 0; i < len; i++) {
            int abs = Math.abs(pcm.get(i));
            if (abs > maxPeak) maxPeak = abs;
        }

        // 2. Rapid attack / slow release of gain
        if (maxPeak > CLIP_THRESHOLD) {
            // Fast attack: a peak of 32000 gives 28000/32000 * 0.95 = 0.83125, and min keeps any
            // lower gain already in effect.
            normalizationGain = Math.min(normalizationGain,
                (float) CLIP_THRESHOLD / maxPeak * 0.95f);
        } else {
            normalizationGain = Math.min(1.0f,
                normalizationGain / NORMALIZATION_DECAY);
        }
        // Applies the floor after either branch.
        normalizationGain = Math.max(NORMALIZATION_MIN, normalizationGain);

        // 3. Scale only when the gain has dropped noticeably below 1.0
        if (normalizationGain < 0.99f) {
            for (int i = 0; i < len; i++) {
                // Example: 30000 * 0.83125 stores 24937.
                int v = (int)(pcm.get(i) * normalizationGain);
                pcm.put(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
            }
        }

        // Measured after scaling, so the meter reflects what is actually played.
        calculateRMS(pcm);

        // Every chunk is mono 16-bit, and the decoder's rate is passed for each upload.
        AL10.alBufferData(bufferId, AL10.AL_FORMAT_MONO16, pcm, sampleRate);
        // Each live mirror gets the same samples in its own buffer, but only when it has a free
        // slot or a processed buffer to reuse; otherwise that mirror skips this chunk.
        for (int mi = 0; mi < mirrorSourceIds.size(); mi++) {
            int mSrcId = mirrorSourceIds.get(mi);
            if (destroyedMirrors.contains(mSrcId)) continue;
            int[] mBufs = mirrorBuffers.get(mi);
            int mQueued    = AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_QUEUED);
            int mProcessed = AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_PROCESSED);
            if (mQueued < NUM_BUFFERS || mProcessed != 0) {
                // Reuses a processed buffer if there is one; otherwise takes the next unused one
                // by queue count, e.g. 2 queued gives mBufs[2].
                int mBufId = mProcessed > 0 ? AL10.alSourceUnqueueBuffers(mSrcId) : mBufs[mQueued];
                AL10.alBufferData(mBufId, AL10.AL_FORMAT_MONO16, pcm, sampleRate);
                AL10.alSourceQueueBuffers(mSrcId, mBufId);
                // Restarts a mirror that ran dry, unless the track is paused.
                if (AL10.alGetSourcei(mSrcId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING && !paused.get())
                    AL10.alSourcePlay(mSrcId);
            }
        }
    }

    private boolean fillBufferOgg(int bufferId) {
        if (oggDecoder == 0) return false;
        int channels = oggInfo.channels();
        // Sized for 4096 frames across all channels, so one call yields at most 4096 frames.
        ShortBuffer tmp = MemoryUtil.memAllocShort(CHUNK_SAMPLES * channels);
        try {
            int got = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                oggDecoder, channels, tmp);
            // The call returns frames per channel, and 0 means the end of the stream.
            if (got == 0) return false;

            // Mix to mono
            ShortBuffer mono = MemoryUtil.memAllocShort(got);
            // Averages the channels: stereo 1000 and -3000 gives -1000.
            for (int frame = 0; frame < got; frame++) {
                int sum = 0;
                for (int c = 0; c < channels; c++)
                    sum += tmp.get(frame * channels + c);
                mono.put((short) Math.max(Short.MIN_VALUE,
                    Math.min(Short.MAX_VALUE, sum / channels)));
            }
            mono.flip();
            normalizeAndUpload(bufferId, mono, oggInfo.sample_rate());
            // Counted in frames, which equal mono samples.
            totalSamplesDecoded += got;
            MemoryUtil.memFree(mono);
            return true;
        } finally {
            MemoryUtil.memFree(tmp);
        }
    }

    private boolean fillBufferMp3(int bufferId) {
        // Returns false when there is no decoder or on end of data, and also when decode throws,
        // freeing the buffer on each path.
        if (mp3Decoder == null) return false;
        ShortBuffer mono = MemoryUtil.memAllocShort(CHUNK_SAMPLES);
        try {
            int decoded = mp3Decoder.decode(mono, CHUNK_SAMPLES);
            if (decoded == 0) { MemoryUtil.memFree(mono); return false; }
            mono.flip();
            normalizeAndUpload(bufferId, mono, mp3Decoder.getSampleRate());
            totalSamplesDecoded += decoded;
            MemoryUtil.memFree(mono);
            return true;
        } catch (Exception e) { MemoryUtil.memFree(mono); return false; }
    }

    private boolean fillBufferWav(int bufferId) throws IOException {
        if (wavStream == null) return false;
        int bytesPerSample = wavBitsPerSample / 8;
        // Example: stereo 16-bit needs 4096 * 2 * 2 = 16384 bytes.
        int req = CHUNK_SAMPLES * wavChannels * bytesPerSample;
        byte[] raw = new byte[req];
        int totalRead = 0, r;
        // read may return fewer bytes than asked, so it loops until the chunk is full or the end
        // of the file.
        while (totalRead < req) {
            r = wavStream.read(raw, totalRead, req - totalRead);
            if (r == -1) break;
            totalRead += r;
        }
        if (totalRead == 0) return false;
        // Integer division drops a partial trailing frame.
        int frames = totalRead / (bytesPerSample * wavChannels);
        ShortBuffer monoBuf = MemoryUtil.memAllocShort(frames);
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < wavChannels; c++) {
                int idx = (f * wavChannels + c) * bytesPerSample;
                // 8-bit data is unsigned and centred at 128, so 255 becomes 127 << 8 = 32512.
                // Wider samples use their top two little-endian bytes, with the high byte
                // sign-extended.
                sum += bytesPerSample == 1
                    ? ((raw[idx] & 0xFF) - 128) << 8
                    : (raw[idx + bytesPerSample - 2] & 0xFF) | (raw[idx + bytesPerSample - 1] << 8);
            }
            monoBuf.put((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum / wavChannels)));
        }
        monoBuf.flip();
        normalizeAndUpload(bufferId, monoBuf, wavSampleRate);
        totalSamplesDecoded += frames;
        MemoryUtil.memFree(monoBuf);
        return true;
    }

    // ── RMS calculation ───────────────────────────────────────────────────────

    private void calculateRMS(ShortBuffer buffer) {
        int len = buffer.limit();
        // An empty chunk only decays both levels.
        if (len == 0) { lastRMS *= RMS_RELEASE; peakRMS *= PEAK_DECAY; return; }
        long sumSq = 0; int maxAbs = 0;
        for (int i = 0; i < len; i++) {
            short s = buffer.get(i);
            int abs = Math.abs(s);
            sumSq += (long) s * s;
            if (abs > maxAbs) maxAbs = abs;
        }
        // Takes the square root of the normalized RMS, which lifts quiet levels: a raw RMS of 8192
        // gives 0.25, then 0.5.
        float rms  = (float) Math.sqrt(Math.sqrt((double) sumSq / len) / 32768.0);
        float peak = maxAbs / 32768.0f;
        // Example: a rise from 0.2 to 0.6 gives 0.2*0.7 + 0.6*0.3 = 0.32; a fall from 0.6 to 0.2
        // gives 0.6*0.85 + 0.2*0.15 = 0.54.
        lastRMS = rms > lastRMS
            ? lastRMS * (1.0f - RMS_ATTACK) + rms * RMS_ATTACK
            : lastRMS * RMS_RELEASE + rms * (1.0f - RMS_RELEASE);
        // A new peak is taken at once; otherwise the held peak decays by 5% per chunk.
        peakRMS = peak > peakRMS ? peak : peakRMS * PEAK_DECAY;
        lastRMS  = Math.max(0f, Math.min(1f, lastRMS));
        peakRMS  = Math.max(0f, Math.min(1f, peakRMS));
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    void cleanup() {
        AL10.alSourceStop(sourceId);
        for (int msId : mirrorSourceIds) AL10.alSourceStop(msId);
        drainSourceQueue(sourceId);
        ReverbManager.get().removeReverbSend(sourceId);
        ReverbManager.get().cleanupSource(sourceId);
        directivity.reset();
        AL10.alDeleteSources(sourceId);
        AL10.alDeleteBuffers(buffers);

        // Clean up mirror sources.
        for (int mi = 0; mi < mirrorSourceIds.size(); mi++) {
            int mSrcId = mirrorSourceIds.get(mi);
            drainSourceQueue(mSrcId);
            ReverbManager.get().removeReverbSend(mSrcId);
            ReverbManager.get().cleanupSource(mSrcId);
            mirrorDirectivities.get(mi).reset();
            AL10.alDeleteSources(mSrcId);
            AL10.alDeleteBuffers(mirrorBuffers.get(mi));
        }

        // The decoder is closed before the memory it decodes from is freed below.
        if (oggDecoder != 0) { STBVorbis.stb_vorbis_close(oggDecoder); oggDecoder = 0;
            if (oggInfo != null) oggInfo.free(); }
        if (oggDataBuffer != null) { MemoryUtil.memFree(oggDataBuffer); oggDataBuffer = null; }
        if (wavStream != null) try { wavStream.close(); } catch (IOException ignored) {}
        if (mp3Decoder != null) { mp3Decoder.close(); mp3Decoder = null; }
        // Removes the downloaded temp file, if any.
        if (tempFileToDelete != null && tempFileToDelete.exists()) tempFileToDelete.delete();
    }

    // ── Helpers 3D ────────────────────────────────────────────────────────────

    private void apply3DParamsToSource() {
        AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, refDistance);
        AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE,       maxDistance);
        AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR,     rolloff);
    }

    // ── File initialisation ───────────────────────────────────────────────────

    private void initOggFromFile(File f) throws IOException {
        // The whole file is read into native memory because stb_vorbis decodes from a memory
        // block.
        byte[] data = readAllBytes(f);
        oggDataBuffer = MemoryUtil.memAlloc(data.length);
        oggDataBuffer.put(data).flip();

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer err = stack.mallocInt(1);
            // On failure the decoder is 0 and err holds the stb_vorbis error code for the message.
            oggDecoder = STBVorbis.stb_vorbis_open_memory(oggDataBuffer, err, null);
            if (oggDecoder == 0) throw new RuntimeException("Error on OGG load: " + err.get(0));
            oggInfo = STBVorbisInfo.malloc();
            STBVorbis.stb_vorbis_get_info(oggDecoder, oggInfo);
        }
        // Record file metadata for duration tracking.
        decoderSampleRate = oggInfo.sample_rate();
        // Length per channel in frames, which matches the mono sample count.
        totalSamplesInFile = STBVorbis.stb_vorbis_stream_length_in_samples(oggDecoder);
    }

    private void initWavFromFile(File f) throws Exception {
        // parseWavHeader leaves this stream at the start of the sample data.
        wavStream = new BufferedInputStream(new FileInputStream(f), 8192);
        parseWavHeader(wavStream);
        // Record file metadata for duration tracking.
        decoderSampleRate = wavSampleRate;
        int bytesPerFrame = wavChannels * (wavBitsPerSample / 8);
        if (bytesPerFrame > 0) {
            // Example: 176444 bytes of stereo 16-bit audio gives 176400 / 4 = 44100 frames, or 1 s
            // at 44100 Hz.
            long dataBytes = f.length() - 44; // 44 = minimal WAV header size
            totalSamplesInFile = dataBytes / bytesPerFrame;
        }
    }

    private void initMp3FromFile(File f) throws Exception {
        try {
            // Both the initialization check and a nonzero rate are required; the rate drives
            // getDuration and getPlaybackPosition.
            mp3Decoder = new MP3Decoder(new FileInputStream(f));
            if (!mp3Decoder.isInitialized()) throw new Exception("MP3Decoder not initialized");
            if (mp3Decoder.getSampleRate() == 0) throw new Exception("MP3Decoder: sampleRate=0");
            decoderSampleRate = mp3Decoder.getSampleRate();
            // Async scan: parse frame headers in background without blocking load.
            Thread scanThread = new Thread(() -> {
                try {
                    totalSamplesInFile = scanMp3Duration(f, decoderSampleRate);
                } catch (Exception ignored) {}
            }, "MP3DurationScan");
            scanThread.setDaemon(true);
            scanThread.start();
        } catch (Throwable t) {
            // Wraps any Throwable, including Errors, so that the constructor's catch runs
            // cleanup().
            throw new Exception("MP3Decoder init failed", t);
        }
    }

    private void parseWavHeader(InputStream in) throws Exception {
        // DataInputStream reads big-endian while RIFF fields are little-endian, hence
        // reverseBytes: bytes 10 00 00 00 give 0x10000000, reversed to 16.
        DataInputStream dis = new DataInputStream(in);
        byte[] riff = new byte[4]; dis.readFully(riff);
        if (!"RIFF".equals(new String(riff, StandardCharsets.US_ASCII)))
            throw new IllegalArgumentException("Not a RIFF file");
        // The overall RIFF size is read and ignored.
        dis.readInt();
        byte[] wave = new byte[4]; dis.readFully(wave);
        if (!"WAVE".equals(new String(wave, StandardCharsets.US_ASCII)))
            throw new IllegalArgumentException("Not a WAVE file");
        boolean fmtFound = false, dataFound = false;
        // Walks the chunks until "data" and stops right after that chunk's header.
        while (!dataFound) {
            byte[] id = new byte[4]; dis.readFully(id);
            String chunkId = new String(id, StandardCharsets.US_ASCII);
            int size = Integer.reverseBytes(dis.readInt());
            if ("fmt ".equals(chunkId)) {
                fmtFound = true;
                // Only format tag 1 (integer PCM) is accepted.
                if ((Short.reverseBytes(dis.readShort()) & 0xFFFF) != 1)
                    throw new IllegalArgumentException("Only WAV PCM supported");
                wavChannels      = Short.reverseBytes(dis.readShort());
                wavSampleRate    = Integer.reverseBytes(dis.readInt());
                // Skips the byte rate and the block align.
                dis.readInt(); dis.readShort();
                wavBitsPerSample = Short.reverseBytes(dis.readShort());
                if (wavChannels <= 0)
                    throw new IllegalArgumentException("Invalid WAV channel count: " + wavChannels);
                if (wavSampleRate <= 0)
                    throw new IllegalArgumentException("Invalid WAV sample rate: " + wavSampleRate);
                if (wavBitsPerSample < 8 || wavBitsPerSample > 32 || wavBitsPerSample % 8 != 0)
                    throw new IllegalArgumentException("Unsupported WAV bits per sample: " + wavBitsPerSample);
                // A fmt chunk longer than 16 bytes has its extension skipped.
                if (size > 16) dis.skipBytes(size - 16);
            } else if ("data".equals(chunkId)) {
                if (!fmtFound) throw new IllegalArgumentException("fmt chunk before data not found");
                dataFound = true;
            } else {
                dis.skipBytes(size + (size & 1)); // an odd-sized chunk is followed by a pad byte
            }
        }
    }

    // Decodes and discards the first |count| mono samples to reposition a WAV or MP3 stream.
    // OGG uses stb_vorbis_seek_frame in the stream loop and does not call this method.
    private void skipSamples(long count) {
        // Holds the decoded MP3 samples, which are then discarded.
        ShortBuffer tmp = MemoryUtil.memAllocShort(CHUNK_SAMPLES);
        try {
            long remaining = count;
            while (remaining > 0 && !stopped.get()) {
                tmp.clear();
                // Never asks for more than remains, so the position lands on the target.
                int want = (int) Math.min(CHUNK_SAMPLES, remaining);
                int got;
                try {
                    if (isOgg) {
                        int ch = oggInfo.channels();
                        ShortBuffer interleaved = MemoryUtil.memAllocShort(want * ch);
                        try {
                            got = STBVorbis.stb_vorbis_get_samples_short_interleaved(oggDecoder, ch, interleaved);
                            // discard
                        } finally { MemoryUtil.memFree(interleaved); }
                    } else if (isMp3) {
                        got = mp3Decoder.decode(tmp, want);
                        tmp.flip();
                    } else {
                        got = skipWav(want);
                    }
                } catch (Exception e) { break; }
                // Stops on end of data or error, leaving the position short of the target.
                if (got <= 0) break;
                // Advances the counter so that the reported position matches where decoding
                // resumes.
                totalSamplesDecoded += got;
                remaining -= got;
            }
        } finally { MemoryUtil.memFree(tmp); }
    }

    // Skips |samples| mono samples in the WAV stream without decoding them.
    private int skipWav(int samples) throws Exception {
        if (wavStream == null) return 0;
        // Example: 4096 stereo 16-bit samples make 16384 bytes.
        long toSkip = (long) samples * wavChannels * (wavBitsPerSample / 8);
        long skipped = 0;
        while (skipped < toSkip) {
            long r = wavStream.skip(toSkip - skipped);
            if (r <= 0) break;
            skipped += r;
        }
        // Returns whole frames skipped, which may be fewer than asked at the end of the file.
        return (int)(skipped / (wavChannels * (wavBitsPerSample / 8)));
    }

    // Scans MP3 frame headers to count the total samples.
    // After 500 frames, if the bitrate still matches the first frame, the rest is estimated
    // from the average frame size. Falls back to a 128 kbps estimate on error.
    private static long scanMp3Duration(File f, int sampleRate) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long fileLen = raf.length();
            long totalSamples = 0;

            byte[] hdr = new byte[10];
            raf.readFully(hdr);
            long pos = 0;
            // The ID3v2 size uses 7 bits per byte: bytes 00 00 02 01 give 2<<7 | 1 = 257, so the
            // audio starts at offset 267.
            if (hdr[0] == 'I' && hdr[1] == 'D' && hdr[2] == '3') {
                int tagSize = ((hdr[6] & 0x7F) << 21) | ((hdr[7] & 0x7F) << 14)
                    | ((hdr[8] & 0x7F) << 7)  | (hdr[9] & 0x7F);
                pos = 10 + tagSize;
            }
            raf.seek(pos);

            // Lookup tables indexed by the bitrate and sample-rate fields of each frame header; a
            // zero entry marks an index the loop rejects.
            final int[] br = {0,32,40,48,56,64,80,96,112,128,160,192,224,256,320,0};
            final int[] sr = {44100,48000,32000,0};
            int consecutiveCbr = 0, firstBitrate = 0;

            // Stops 4 bytes before the end so that a full header can still be read.
            while (raf.getFilePointer() < fileLen - 4) {
                // Sync word scan
                int b0 = raf.read() & 0xFF;
                // Searches for the sync one byte at a time; a byte that fails the check is simply
                // consumed.
                if (b0 != 0xFF) continue;
                int b1 = raf.read() & 0xFF;
                if ((b1 & 0xE0) != 0xE0) continue;

                int b2 = raf.read() & 0xFF;
                raf.read(); // consume b3

                // From the third header byte: the top 4 bits are the bitrate index, the next 2 the
                // sample-rate index, and the next bit the padding flag.
                int bitrateIdx    = (b2 >> 4) & 0xF;
                int sampleRateIdx = (b2 >> 2) & 0x3;
                boolean padding   = ((b2 >> 1) & 1) == 1;

                if (bitrateIdx == 0 || bitrateIdx == 15) continue;
                int bitrate        = br[bitrateIdx] * 1000;
                int frameSampleRate = sr[sampleRateIdx];
                if (bitrate <= 0 || frameSampleRate <= 0) continue;

                if (firstBitrate == 0) firstBitrate = bitrate;

                // Example: 128 kbps at 44100 Hz without padding gives 144 * 128000 / 44100 = 417
                // bytes.
                int frameSize = 144 * bitrate / frameSampleRate + (padding ? 1 : 0);
                if (frameSize <= 4) continue;

                // Each accepted frame counts 1152 samples.
                totalSamples += 1152;
                consecutiveCbr++;

                // VBR resilience: early exit only after >= 500 frames
                if (consecutiveCbr >= 500 && bitrate == firstBitrate) {
                    long scannedBytes = raf.getFilePointer();
                    long avgFrame     = (scannedBytes - pos) / consecutiveCbr;
                    if (avgFrame > 0)
                        totalSamples += ((fileLen - scannedBytes) / avgFrame) * 1152;
                    break;
                }

                // Skips to the expected next header, minus the 4 header bytes already read.
                long nextFrame = raf.getFilePointer() + frameSize - 4;
                raf.seek(nextFrame);
            }

            // Returns -1 when no frame was found.
            return totalSamples > 0 ? totalSamples : -1;
        } catch (Exception e) {
            // Fallback estimate: a 4800000-byte file at 44100 Hz gives 38400000 bits / 128000 =
            // 300 s, or 13230000 samples.
            return sampleRate > 0 ? (f.length() * 8L * sampleRate) / 128_000L : -1;
        }
    }

    // ── Utils ───────────────────────────────────────────────────────────────

    private static byte[] readAllBytes(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) { return fis.readAllBytes(); }
    }

    private static File downloadUrlToTempFile(URL url) throws IOException {
        // A connect timeout of 15 s and a read timeout of 30 s keep a stalled server from blocking
        // the constructor indefinitely.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "MCModAudio/1.0");
        conn.setConnectTimeout(15000); conn.setReadTimeout(30000); conn.connect();
        // Deleted again if the copy fails, so no partial file is left behind.
        File tmp = File.createTempFile("maudio", ".tmp");
        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192]; int r;
            while ((r = in.read(buf)) != -1) fos.write(buf, 0, r);
        } catch (IOException e) { tmp.delete(); throw e; }
        // A backup for the deletion in cleanup().
        tmp.deleteOnExit();
        return tmp;
    }

}

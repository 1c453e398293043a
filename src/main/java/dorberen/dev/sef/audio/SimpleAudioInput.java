/*
 * Captures mono 16-bit audio from an OpenAL capture device on a daemon thread and plays it live
 * through a positioned OpenAL source, copying each chunk into any mirror sources and, in network
 * mode, sending it to the server as an AudioChunkPacket. Setup calls such as addMirrorSource,
 * configureSpeaker and enableNetworkMode only record values until play starts the thread. That
 * thread's captureLoop then creates the sources and buffers and streams chunks of up to 100 ms
 * through a small ring of queued AL buffers per source. The running, paused and stopped flags are
 * shared between callers and the capture thread, which polls them every pass; once running is
 * false the loop exits and its finally block releases the AL and capture resources.
 * disableMirrorSource lets single voices drop out and ends capture once all of them are gone.
 */
package dorberen.dev.sef.audio;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.ALUtil;
import org.lwjgl.system.MemoryUtil;

import dorberen.dev.sef.audio.network.AudioChunkPacket;
import dorberen.dev.sef.audio.phys.ReverbManager;
import dorberen.dev.sef.audio.phys.SpeakerDirectivity;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.network.PacketHandler;

public class SimpleAudioInput implements IAudioObj {

    // === Configuration Constants ===
    private static final int SAMPLE_RATE = 44_100;
    /**
     * Mono 16-bit means two bytes per sample, which is why byte counts below are sample counts
     * times 2.
     */
    private static final int FORMAT = AL10.AL_FORMAT_MONO16;
    /**
     * Chunk size in samples: 4410 at 44,100 Hz is 100 ms; the capture device buffer holds four
     * chunks (17,640 samples, about 400 ms) and the scratch ByteBuffer holds one chunk (8,820
     * bytes).
     */
    private static final int BUFFER_SIZE = 4410;
    /**
     * Buffers per source ring; a source never has more than this many queued, which keeps
     * buffers[queued] in range.
     */
    private static final int NUM_BUFFERS = 4;
    /**
     * Upper bound for the AL_GAIN values this class writes.
     */
    private static final float MAX_SAFE_GAIN = 0.85f;

    // === Sync Constants ===
    private static final long SYNC_INTERVAL_NS = 50_000_000; // Intervalo de sync de 50ms
    /**
     * shouldProcessBuffer forces a read whenever fewer buffers than this are queued, and
     * calculateSyncDelay sleeps longer when more are queued.
     */
    private static final int TARGET_BUFFER_COUNT = 2; // Número objetivo de buffers en cola

    // === Instance Fields ===
    private final UUID id = UUID.randomUUID();
    private int sourceId;
    private final int[] buffers = new int[NUM_BUFFERS];
    private final String deviceSpecifier;

    /**
     * Parallel lists indexed by mirror number: types and yaw/pitch come from addMirrorSource
     * before play, and initializeOutputSource creates the source ids, buffer rings and
     * directivities in the same order.
     */
    private final List<int[]> mirrorBuffers = new ArrayList<>();
    private final List<Integer> mirrorSourceIds = new ArrayList<>();
    private final List<SpeakerDirectivity> mirrorDirectivities = new ArrayList<>();
    private final List<SpeakerType> mirrorTypes = new ArrayList<>();
    private final List<float[]> mirrorYawPitch = new ArrayList<>();

    /**
     * A concurrent set, because disableMirrorSource may add ids from another thread while the
     * capture thread checks it on every chunk.
     */
    private final Set<Integer> destroyedMirrors = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private boolean networkMode = false;
    private UUID networkStreamId = null;
    private BlockPos networkDevicePos = null;

    /**
     * The id goes into destroyedMirrors, which the mirror feed loop skips. With no mirrors,
     * allMatch over the empty list is true, so disabling the main source alone stops capture.
     */
    @Override
    public void disableMirrorSource(int srcId) {
        this.destroyedMirrors.add(srcId);
        AL10.alSourcef(srcId, AL10.AL_GAIN, 0.0f);
        // La fuente principal solo se silencia; las fuentes espejo se detienen.
        if (srcId != this.sourceId) AL10.alSourceStop(srcId);

        // Si TODO ha muerto (el altavoz principal y todos los satélites laterales):
        boolean allDead = this.destroyedMirrors.contains(this.sourceId) &&
                mirrorSourceIds.stream().allMatch(destroyedMirrors::contains);
        if (allDead) {
            this.stop(); // Detiene el hilo de captura
        }
    }

    private Thread thread;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private float baseVolume    = 1.0f;
    private float refDistance   = 5f;
    private float maxDistance   = 64f;
    private float rolloff       = 1.0f;
    private volatile float distanceGain = 1.0f;

    @Override public float getCurrentRMS() { return lastRMS; }

    // Professional Audio Metering
    private float lastRMS = 0f;
    private float peakRMS = 0f;
    private static final float RMS_ATTACK = 0.3f;  // Attack speed (0-1, higher = faster)
    private static final float RMS_RELEASE = 0.85f; // Release factor (0-1, higher = slower)
    private static final float PEAK_DECAY = 0.95f;  // Peak meter decay rate

    private SpeakerDirectivity directivity;
    private SpeakerType speakerType = SpeakerType.FULL;
    /**
     * Holds the speaker settings until captureLoop has created directivity, which then applies
     * them once through configure.
     */
    private SpeakerType pendingType = null;
    private float pendingYaw = 0f, pendingPitch = 0f;

    // Sync tracking
    private long lastSyncTime = 0;

    /**
     * Index 0 is always the "Default System Device" entry; real capture device names follow from
     * index 1.
     */
    private static final List<String> CACHED_DEVICES = new ArrayList<>();

    public static void refreshDevices() {
        CACHED_DEVICES.clear();
        CACHED_DEVICES.add("Default System Device");
        // Without the enumeration extension only the default entry is listed.
        if (ALC10.alcIsExtensionPresent(MemoryUtil.NULL, "ALC_ENUMERATION_EXT")) {
            List<String> found = ALUtil.getStringList(MemoryUtil.NULL, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
            if (found != null) CACHED_DEVICES.addAll(found);
        }
    }

    public static List<String> getDeviceNames() {
        if (CACHED_DEVICES.isEmpty()) refreshDevices();
        return CACHED_DEVICES;
    }

    /**
     * Returns null for index 0 and for any out-of-range index; alcCaptureOpenDevice treats a null
     * specifier as the default capture device, so both open the default. isValidDeviceIndex, by
     * contrast, accepts 0.
     */
    public static String getDeviceSpecifier(int index) {
        if (CACHED_DEVICES.isEmpty()) refreshDevices();
        if (index <= 0 || index >= CACHED_DEVICES.size()) return null;
        return CACHED_DEVICES.get(index);
    }

    public static boolean isValidDeviceIndex(int index) {
        if (CACHED_DEVICES.isEmpty()) refreshDevices();
        return index >= 0 && index < CACHED_DEVICES.size();
    }

    public SimpleAudioInput(int deviceIndex) {
        this(getDeviceSpecifier(deviceIndex));
    }

    private SimpleAudioInput(String deviceSpecifier) {
        this.deviceSpecifier = deviceSpecifier;
    }

    /**
     * Runs on the capture thread after its AL capabilities exist. Each mirror gets its own source,
     * NUM_BUFFERS-buffer ring and directivity configured from the stored type and yaw/pitch, plus
     * the same distance, capped gain and non-looping world-space settings as the main source.
     */
    private void initializeOutputSource() {
        sourceId = AL10.alGenSources();
        for (int i = 0; i < NUM_BUFFERS; i++) buffers[i] = AL10.alGenBuffers();

        directivity = new SpeakerDirectivity(sourceId);

        for (int mi = 0; mi < mirrorTypes.size(); mi++) {
            int msId = AL10.alGenSources();
            mirrorSourceIds.add(msId);
            int[] mBufs = new int[NUM_BUFFERS];
            for (int i = 0; i < NUM_BUFFERS; i++) mBufs[i] = AL10.alGenBuffers();
            mirrorBuffers.add(mBufs);

            SpeakerDirectivity mDir = new SpeakerDirectivity(msId);
            float[] yp = mirrorYawPitch.get(mi);
            mDir.configure(mirrorTypes.get(mi), yp[0], yp[1]);
            mirrorDirectivities.add(mDir);

            AL10.alSourcef(msId, AL10.AL_REFERENCE_DISTANCE, refDistance);
            AL10.alSourcef(msId, AL10.AL_MAX_DISTANCE, maxDistance);
            AL10.alSourcef(msId, AL10.AL_ROLLOFF_FACTOR, rolloff);
            AL10.alSourcef(msId, AL10.AL_GAIN, Math.min(baseVolume, MAX_SAFE_GAIN));
            AL10.alSourcef(msId, AL10.AL_PITCH, 1.0f);
            AL10.alSourcei(msId, AL10.AL_LOOPING, AL10.AL_FALSE);
            AL10.alSourcei(msId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
        }

        AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, refDistance);
        AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE, maxDistance);
        AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR, rolloff);
        AL10.alSourcef(sourceId, AL10.AL_GAIN, Math.min(baseVolume, MAX_SAFE_GAIN));
        AL10.alSourcef(sourceId, AL10.AL_PITCH, 1.0f);
        AL10.alSourcei(sourceId, AL10.AL_LOOPING, AL10.AL_FALSE);
        AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
        AL10.alSource3f(sourceId, AL10.AL_VELOCITY, 0f, 0f, 0f);

        directivity.reset();
    }

    @Override public int           getAlSourceId()    { return sourceId; }
    @Override public SpeakerType   getSpeakerType()   { return speakerType; }
    @Override public float         getDistanceGain()  { return distanceGain; }

    /**
     * Also updates the live directivity if the capture thread has created it; pendingType keeps
     * the type for the configure call when the thread starts.
     */
    public void setSpeakerType(SpeakerType type) {
        this.speakerType = type;
        this.pendingType = type;
        if (directivity != null) directivity.setType(type);
    }

    /**
     * Only records the values; they reach directivity when captureLoop starts, so a call after
     * play changes speakerType but not the directional pattern.
     */
    public void configureSpeaker(SpeakerType type, float yaw, float pitch) {
        this.speakerType = type;
        this.pendingType = type;
        this.pendingYaw = yaw;
        this.pendingPitch = pitch;
    }

    @Override
    public void setSpeakerDirection(float yaw, float pitch) {
        if (directivity != null) directivity.setDirection(yaw, pitch);
    }

    @Override
    public float computeDirectionalGain(double spkX, double spkY, double spkZ,
                                        double lstX, double lstY, double lstZ) {
        // Before the capture thread creates directivity no directional shaping applies, so 1 is
        // returned.
        if (directivity == null) return 1f;
        return directivity.computeDirectionalGain(spkX, spkY, spkZ, lstX, lstY, lstZ);
    }

    /**
     * Mirrors must be added before play, since initializeOutputSource creates sources only for the
     * entries present at that moment.
     */
    public void addMirrorSource(SpeakerType type, float yaw, float pitch) {
        mirrorTypes.add(type);
        mirrorYawPitch.add(new float[]{yaw, pitch});
    }

    /**
     * Returns 0 for an out-of-range index, which covers every index until the capture thread has
     * created the mirror sources.
     */
    public int getMirrorSourceId(int index) {
        if (index < 0 || index >= mirrorSourceIds.size()) return 0;
        return mirrorSourceIds.get(index);
    }

    /**
     * In network mode each captured chunk is also sent to the server, and the 50 ms pacing of
     * shouldProcessBuffer is bypassed.
     */
    public void enableNetworkMode(UUID streamId, BlockPos devicePos) {
        this.networkMode = true;
        this.networkStreamId = streamId;
        this.networkDevicePos = devicePos;
    }

    @Override
    public void play() {
        if (running.get()) return;
        running.set(true);
        stopped.set(false);
        paused.set(false);

        // The current context's device is read on the calling thread and its ALC capabilities are
        // handed to the new thread, which must create AL capabilities from them before any AL
        // call.
        long ctx = ALC11.alcGetCurrentContext();
        long dev = ALC11.alcGetContextsDevice(ctx);
        ALCCapabilities caps = ALC.createCapabilities(dev);

        thread = new Thread(() -> captureLoop(caps), "AudioInput-" + id);
        // A daemon thread does not keep the JVM alive if capture is still running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    @Override public void pause() { if (running.get()) paused.set(true); }
    @Override public void resume() { if (running.get()) paused.set(false); }
    @Override public boolean isPaused() { return paused.get(); }
    /**
     * Only flips flags; the capture thread sees running is false on its next pass and releases
     * resources in its finally block.
     */
    @Override public void stop() {
        running.set(false);
        stopped.set(true);
        paused.set(false);
    }

    /**
     * If play was never called there is no thread whose finally block would clean up, so cleanup
     * runs here with no capture device.
     */
    @Override public void dispose() { stop(); if (thread == null) cleanup(MemoryUtil.NULL); }
    @Override public UUID getID() { return id; }
    @Override public boolean isPlaying() { return running.get(); }
    @Override public boolean isStopped() { return stopped.get(); }

    /**
     * Unlike in MirrorAudioRef, the stored baseVolume is the capped value.
     */
    @Override public void setVolume(float v) {
        this.baseVolume = Math.min(v, MAX_SAFE_GAIN);
        AL10.alSourcef(sourceId, AL10.AL_GAIN, baseVolume);
        ReverbManager.get().registerBaseGain(sourceId, baseVolume);
    }

    @Override public void setPosition(float x, float y, float z) { AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z); }

    @Override
    public void set3DParameters(float ref, float max, float roll) {
        this.refDistance = ref; this.maxDistance = max; this.rolloff = roll;
        AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, ref);
        AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE, max);
        AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR, roll);
    }

    /**
     * Example: with refDistance 5 and maxDistance 64, a listener 20 away gives 1 - 15 / 59, about
     * 0.75; the pan is sin(atan2(dx, -dz)), so dx = -1, dz = 0 gives -1.
     */
    @Override
    public float updatePositionWithPan(float x, float y, float z, float playerX, float playerY, float playerZ) {
        AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
        float dx = x - playerX, dy = y - playerY, dz = z - playerZ;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        distanceGain = (dist <= refDistance) ? 1.0f : (dist >= maxDistance) ? 0.0f : 1.0f - (dist - refDistance) / (maxDistance - refDistance);
        return (float) Math.sin(Math.atan2(dx, -dz));
    }

    // === Buffer Processing ===
    private boolean shouldProcessBuffer(int queued) {
        // Returns true at most once per 50 ms on elapsed time, which also resets the timer, and
        // otherwise only while fewer than TARGET_BUFFER_COUNT buffers are queued.
        long now = System.nanoTime();

        // Sync periódico cada 50ms
        if ((now - lastSyncTime) >= SYNC_INTERVAL_NS) {
            lastSyncTime = now;
            return true;
        }

        // Procesar si necesitamos más buffers
        return queued < TARGET_BUFFER_COUNT;
    }

    // === Dynamic Sleep Calculation ===
    private long calculateSyncDelay(int queued) {
        // Si hay muchos buffers en cola, dormir más
        if (queued > TARGET_BUFFER_COUNT) return 10;

        // Si faltan buffers, procesar rápido
        if (queued < TARGET_BUFFER_COUNT) return 2;

        // Estado estable
        return 5;
    }

    // === Professional Level Metering (RMS + Peak) ===
    private void calculateRMS(ByteBuffer data, int samples) {
        // No audio to process: let the meters decay
        if (samples <= 0) {
            // With no samples both meters decay geometrically: the average loses 15% per call and
            // the peak 5%.
            lastRMS *= RMS_RELEASE;
            peakRMS *= PEAK_DECAY;
            return;
        }

        // Reads by absolute index so the caller's buffer position is untouched; count is capped by
        // the view's limit so a short buffer is never overrun.
        ShortBuffer sBuf = data.asShortBuffer();
        int count = Math.min(samples, sBuf.limit());

        // RMS metering
        long sum = 0; // Sum of squares
        int peak = 0; // Peak amplitude

        for (int i = 0; i < count; i++) {
            short s = sBuf.get(i);
            // Math.abs widens the short to int first, so -32768 becomes 32768 and normalizes to a
            // peak of exactly 1.
            int abs = Math.abs(s);
            sum += (long) s * s;
            if (abs > peak) peak = abs;
        }

        // Calculate RMS (Root Mean Square) - professional level metering
        double rms = Math.sqrt(sum / (double) count);
        // The extra square root compresses the scale: a steady amplitude of 8192 gives rms 8192,
        // 8192 / 32768 = 0.25 and a meter value of 0.5, and from a meter at 0 the attack lifts
        // lastRMS to 0.15 on the first chunk.
        float normalizedRMS = (float) Math.sqrt(rms / 32768.0);

        // Calculate peak level (0-1)
        float normalizedPeak = peak / 32768.0f;

        // Apply attack/release envelope (like VU meters)
        if (normalizedRMS > lastRMS) {
            // Attack: fast response to increasing level
            lastRMS = lastRMS * (1.0f - RMS_ATTACK) + normalizedRMS * RMS_ATTACK;
        } else {
            // Release: slow decay
            lastRMS = lastRMS * RMS_RELEASE + normalizedRMS * (1.0f - RMS_RELEASE);
        }

        // Peak meter with slow decay
        if (normalizedPeak > peakRMS) {
            peakRMS = normalizedPeak;
        } else {
            peakRMS *= PEAK_DECAY;
        }

        // Clamp to valid range
        lastRMS = Math.max(0f, Math.min(1f, lastRMS));
        // Keeps both meters in 0..1; a full-scale signal meters exactly 1.
        peakRMS = Math.max(0f, Math.min(1f, peakRMS));
    }


    private void captureLoop(ALCCapabilities caps) {
        // AL capabilities must exist on this thread before initializeOutputSource makes its AL
        // calls.
        AL.createCapabilities(caps);
        initializeOutputSource();
        if (pendingType != null) directivity.configure(pendingType, pendingYaw, pendingPitch);

        ReverbManager reverb = ReverbManager.get();
        if (!reverb.isInitialized()) reverb.initialize();
        // Reverb registrations are skipped if ReverbManager could not be initialized.
        if (reverb.isInitialized()) {
            reverb.registerBaseGain(sourceId, Math.min(baseVolume, MAX_SAFE_GAIN));
            reverb.applyCrossover(sourceId, speakerType);
            reverb.applyDistanceGain(sourceId, 1.0f);
        }

        long captureDevice = ALC11.alcCaptureOpenDevice(deviceSpecifier, SAMPLE_RATE, FORMAT, BUFFER_SIZE * 4);
        // If the device cannot be opened, the flags report stopped and the sources just created
        // are released here, since the try block below is never entered.
        if (captureDevice == MemoryUtil.NULL) { running.set(false); stopped.set(true); cleanup(captureDevice); return; }

        ALC11.alcCaptureStart(captureDevice);
        // Off-heap memory from memAlloc is not garbage collected; the finally block frees it.
        ByteBuffer dataBuffer = MemoryUtil.memAlloc(BUFFER_SIZE * 2);

        // Any exception, including an InterruptedException from a sleep, ends the loop and marks
        // the input stopped; the finally block then closes the device, deletes the AL objects and
        // frees the scratch buffer.
        try {
            AL10.alSourcePlay(sourceId);
            boolean wasPaused = false;

            while (running.get()) {
                boolean requestPause = paused.get();
                if (requestPause) {
                    // Runs once per pause: sources pause, capture stops, and samples still in the
                    // device buffer are read into a throwaway buffer and freed so resuming does
                    // not play stale audio; then the loop polls every 50 ms.
                    if (!wasPaused) {
                        AL10.alSourcePause(sourceId);
                        for (int mSrcId : mirrorSourceIds) AL10.alSourcePause(mSrcId);
                        ALC11.alcCaptureStop(captureDevice);
                        int samplesLeft = ALC11.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES);
                        if (samplesLeft > 0) {
                            // Descarta las muestras que quedan en el buffer de captura
                            ByteBuffer trash = MemoryUtil.memAlloc(samplesLeft * 2);
                            ALC11.alcCaptureSamples(captureDevice, trash, samplesLeft);
                            MemoryUtil.memFree(trash);
                        }
                        lastRMS = 0f;
                        wasPaused = true;
                    }
                    Thread.sleep(50);
                    continue;
                }

                // The first pass after a pause restarts capture and playback of the main source
                // and every mirror.
                if (wasPaused) {
                    ALC11.alcCaptureStart(captureDevice);
                    AL10.alSourcePlay(sourceId);
                    for (int mSrcId : mirrorSourceIds) AL10.alSourcePlay(mSrcId);
                    wasPaused = false;
                }

                int samples = ALC11.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES);
                int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
                int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);

                int chunkTarget = BUFFER_SIZE; // ~100ms of mono samples at 44.1 kHz

                // Waits for at least half a chunk, 2205 samples or 50 ms, before reading anything.
                if (samples >= chunkTarget / 2) {
                    if (networkMode || shouldProcessBuffer(queued)) {
                        // All four buffers queued with none played leaves nowhere to put new data,
                        // so the samples stay in the device buffer and the thread sleeps 10 ms.
                        if (queued >= NUM_BUFFERS && processed == 0) {
                            Thread.sleep(calculateSyncDelay(queued));
                            continue;
                        }

                        int toRead = Math.min(samples, chunkTarget);
                        dataBuffer.clear();
                        ALC11.alcCaptureSamples(captureDevice, dataBuffer, toRead);
                        // Example: 3000 waiting samples give toRead 3000 and a 6000-byte limit;
                        // 9000 give toRead 4410 and the rest waits for the next pass.
                        dataBuffer.position(0).limit(toRead * 2);

                        calculateRMS(dataBuffer, toRead);
                        // Position goes back to 0 so alBufferData, which uploads from position to
                        // limit, takes the whole chunk.
                        dataBuffer.position(0);

                        // A played buffer is reused when one exists; otherwise the next unused
                        // buffer of the ring is taken. Each unqueued buffer is queued again at
                        // once, so the queued set is always buffers[0..queued-1] and
                        // buffers[queued] is free.
                        int bufId = (processed > 0) ? AL10.alSourceUnqueueBuffers(sourceId) : buffers[queued];
                        AL10.alBufferData(bufId, FORMAT, dataBuffer, SAMPLE_RATE);
                        AL10.alSourceQueueBuffers(sourceId, bufId);
                        // OpenAL stops a streaming source whose queue runs dry, so a starved
                        // source is restarted once new data is queued.
                        if (AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) AL10.alSourcePlay(sourceId);

                        for (int mi = 0; mi < mirrorBuffers.size(); mi++) {
                            int[] mBufs = mirrorBuffers.get(mi);
                            int mSrcId  = mirrorSourceIds.get(mi);
                            // Destroyed mirrors are skipped, and a mirror whose ring is full with
                            // nothing played just misses this chunk without holding up the main
                            // source.
                            if (destroyedMirrors.contains(mSrcId)) continue;
                            int mQueued = AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_QUEUED);
                            int mProcessed = AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_PROCESSED);
                            if (mQueued >= NUM_BUFFERS && mProcessed == 0) continue;
                            int mBufId = (mProcessed > 0) ? AL10.alSourceUnqueueBuffers(mSrcId) : mBufs[mQueued];
                            // Each mirror upload reads the same chunk again from its start.
                            dataBuffer.position(0);
                            AL10.alBufferData(mBufId, FORMAT, dataBuffer, SAMPLE_RATE);
                            AL10.alSourceQueueBuffers(mSrcId, mBufId);
                            if (AL10.alGetSourcei(mSrcId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) AL10.alSourcePlay(mSrcId);
                        }

                        if (networkMode) {
                            // Copies by absolute index, leaving the buffer position alone; a send
                            // failure is rethrown and ends capture through the outer catch.
                            byte[] pcm = new byte[toRead * 2];
                            for (int i = 0; i < pcm.length; i++) pcm[i] = dataBuffer.get(i);
                            try {
                                PacketHandler.INSTANCE.sendToServer(
                                        new AudioChunkPacket(networkStreamId, networkDevicePos, pcm));
                            } catch (Exception e) { throw new RuntimeException(e); }
                        }
                    } else {
                        // Reached only with at least two buffers queued, so this sleeps 5 ms at
                        // exactly two and 10 ms above.
                        Thread.sleep(calculateSyncDelay(queued));
                    }
                } else {
                    // Too few samples yet: sleeps 2 ms when under two buffers are queued, 5 ms at
                    // two, 10 ms above.
                    Thread.sleep(calculateSyncDelay(queued));
                }
            }
        } catch (Exception e) { e.printStackTrace(); running.set(false); stopped.set(true); } finally { cleanup(captureDevice); MemoryUtil.memFree(dataBuffer); }
    }

    private void cleanup(long captureDevice) {
        // With a NULL device, as from dispose or a failed open, only the AL side is released.
        if (captureDevice != MemoryUtil.NULL) { ALC11.alcCaptureStop(captureDevice); ALC11.alcCaptureCloseDevice(captureDevice); }
        // Sources are stopped before their reverb routing is removed and before they and their
        // buffers are deleted. Clearing the mirror lists makes getMirrorSourceId return 0
        // afterwards, while mirrorTypes and mirrorYawPitch are kept, so a later play creates the
        // same mirrors again.
        AL10.alSourceStop(sourceId);
        for (int mSrcId : mirrorSourceIds) AL10.alSourceStop(mSrcId);
        ReverbManager reverb = ReverbManager.get();
        reverb.removeReverbSend(sourceId); reverb.cleanupSource(sourceId);
        for (int mSrcId : mirrorSourceIds) { reverb.removeReverbSend(mSrcId); reverb.cleanupSource(mSrcId); }
        directivity.reset();
        for (SpeakerDirectivity md : mirrorDirectivities) md.reset();
        AL10.alDeleteSources(sourceId);
        AL10.alDeleteBuffers(buffers);
        for (int[] mBufs : mirrorBuffers) AL10.alDeleteBuffers(mBufs);
        for (int mSrcId : mirrorSourceIds) AL10.alDeleteSources(mSrcId);
        mirrorBuffers.clear(); mirrorSourceIds.clear(); mirrorDirectivities.clear();
    }
}

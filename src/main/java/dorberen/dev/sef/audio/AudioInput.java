/*
 * Streams captured audio from an OpenAL capture device into a primary source and any number of
 * mirror sources, in fixed chunks of mono 16-bit samples. Each source recycles its own small pool
 * of AL buffers as they finish playing. The constructor allocates the primary source and buffers.
 * play() starts a capture thread, and pause, resume and stop only flip atomic flags that the loop
 * polls; the loop's finally block releases the device, sources and buffers. Other threads hand
 * volume and distance changes to the loop through volatile fields. In network mode each chunk is
 * also sent to the server.
 */
package dorberen.dev.sef.audio;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.MemoryUtil;

import dorberen.dev.sef.audio.network.AudioChunkPacket;
import dorberen.dev.sef.audio.phys.AudioConfig;
import dorberen.dev.sef.audio.phys.PhysicsManager;
import dorberen.dev.sef.audio.phys.SpeakerDirectivity;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.utils.ALDeviceUtil;
import dorberen.dev.sef.utils.AudioUtils;

/**
 * Streams live microphone/PCM audio input to a single primary OpenAL
 * source with optional mirror sources carrying their own {@link SpeakerDirectivity} overrides.
 * Runs on a dedicated daemon thread named {@code AudioInput-<uuid>}.
 */
public class AudioInput implements IAudioObj {

    private static final int SAMPLE_RATE = 44100;
    private static final int FORMAT = AL10.AL_FORMAT_MONO16;
    /**
     * Counted in samples, not bytes: with 2 bytes per MONO16 sample one chunk is 1024 × 2 = 2048
     * bytes, about 23 ms at 44100 Hz.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Per source, so at most 8 chunks (about 186 ms) can be queued on the primary or on any one
     * mirror.
     */
    private static final int NUM_BUFFERS = 8;
    /**
     * Upper cap for baseVolume, applied in setVolume and again when the capture thread registers
     * the base gain.
     */
    private static final float MAX_SAFE_GAIN = 1.0F;


    private final UUID id;
    private int sourceId;
    /**
     * Buffer names for the primary source; which ones are free is tracked only by a local queue
     * inside captureLoop.
     */
    private final int[] buffers = new int[NUM_BUFFERS];

    private final String deviceSpecifier;


    //Mirror sources
    private final List<Queue<Integer>> mirrorBufferPools = new CopyOnWriteArrayList<>();
    /**
     * Parallel lists: index i in mirrorSourceIds, mirrorBufferPools, mirrorDirectivities and
     * mirrorGains describes the same mirror. Entries are appended together and replaced in place,
     * never removed, so indexes stay aligned. Copy-on-write lets the capture thread iterate while
     * another thread adds a mirror.
     */
    private final List<Integer>        mirrorSourceIds  = new CopyOnWriteArrayList<>();
    private final List<SpeakerDirectivity> mirrorDirectivities = new CopyOnWriteArrayList<>();
    private final List<Float>          mirrorGains      = new CopyOnWriteArrayList<>();

    /**
     * AL source ids muted through disableMirrorSource; it may also hold the primary sourceId. The
     * capture loop skips every id in here, and it is a concurrent set because it is written from
     * outside the capture thread.
     */
    private final Set<Integer> destroyedMirrors =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Set by enableNetworkMode and read by the capture loop on each chunk.
     */
    private boolean networkMode = false;
    private UUID    networkStreamId = null;
    private BlockPos networkDevicePos = null;

    private Thread thread;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);

    private float baseVolume = 1.0f;
    private float refDistance = 256, maxDistance = 256, rolloff = 1.0f;
    /**
     * A negative value means no change is pending. setVolume writes it, and the capture thread
     * applies it once and resets it to -1.
     */
    private volatile float pendingVolume = -1.0f;
    /**
     * Written by updatePositionWithPan and read by the capture thread whenever it applies a
     * pending volume.
     */
    private volatile float distanceGain  = AudioConfig.DIST_GAIN;

    private float lastRMS = 0f;
    private float peakRMS = 0f;
    private static final float RMS_ATTACK  = 1.0F;
    private static final float RMS_RELEASE = 0.0F;
    private static final float PEAK_DECAY  = 0.0F;

    private SpeakerDirectivity directivity;
    private SpeakerType speakerType = SpeakerType.MID;
    /**
     * A non-null value makes captureLoop configure the directivity with pendingYaw and
     * pendingPitch when the thread starts.
     */
    private SpeakerType pendingType = null;
    private float pendingYaw = 0f, pendingPitch = 0f;

    public AudioInput(int deviceIndex) {
        this(ALDeviceUtil.getDeviceSpecifier(deviceIndex));
    }

    private AudioInput(String deviceSpecifier) {
        this.id = UUID.randomUUID();
        this.deviceSpecifier = deviceSpecifier;
        // Allocates AL objects immediately, so an OpenAL context must be current on the
        // constructing thread.
        this.initializeOutputSource();
    }

    /**
     * Generates one source and NUM_BUFFERS buffers and wraps the source in a fresh
     * SpeakerDirectivity. It then configures distances and an initial gain from baseVolume and
     * speakerType. reloadOpenALContext calls it again to rebuild the primary source.
     */
    private void initializeOutputSource() {
        this.sourceId = AL10.alGenSources();
        for (int i = 0; i < NUM_BUFFERS; i++) this.buffers[i] = AL10.alGenBuffers();
        this.directivity = new SpeakerDirectivity(this.sourceId);
        AudioUtils.configureSource(this.sourceId, this.refDistance, this.maxDistance,
                AudioUtils.computeEffectiveGain(this.baseVolume, this.speakerType), false);
        this.directivity.reset();
    }

    @Override public int getAlSourceId() { return this.sourceId; }

    @Override
    public SpeakerType getSpeakerType() {
        return this.speakerType;
    }

    @Override
    public float getDistanceGain() {
        return this.distanceGain;
    }

    @Override
    public void disableMirrorSource(int srcId) {
        // Recorded before muting so the capture loop stops feeding the source. The primary source
        // is muted but not stopped.
        destroyedMirrors.add(srcId);
        AL10.alSourcef(srcId, AL10.AL_GAIN, 0f);
        if (srcId != this.sourceId) AL10.alSourceStop(srcId);
        // The whole input stops only when the primary and every mirror are disabled. With no
        // mirrors, allMatch on the empty list is true, so disabling the primary alone stops it.
        // With two mirrors the primary keeps running until both are also disabled.
        boolean allDead = destroyedMirrors.contains(this.sourceId)
                && this.mirrorSourceIds.stream().allMatch(destroyedMirrors::contains);
        if (allDead) stop();
    }

    @Override
    public void reloadOpenALContext() {
        // Run state is captured before stop() clears the flags, so it can be restored at the end.
        boolean wasRunning = running.get();
        boolean wasPaused = paused.get();
        stop();
        // Waits up to one second for the old capture thread before AL objects are recreated
        // beneath it.
        AudioUtils.safeThreadDispose(this.thread, 1000L);
        initializeOutputSource();
        for (int i = 0; i < this.mirrorSourceIds.size(); i++) {
            // Disabled mirrors keep their old id so they still match destroyedMirrors and stay
            // skipped.
            if (destroyedMirrors.contains(this.mirrorSourceIds.get(i))) continue;
            int msId = AL10.alGenSources();
            Queue<Integer> mPool = new ArrayDeque<>();
            for (int j = 0; j < NUM_BUFFERS; j++) mPool.offer(AL10.alGenBuffers());
            this.mirrorSourceIds.set(i, msId);
            this.mirrorBufferPools.set(i, mPool);
            this.mirrorDirectivities.get(i).setSourceId(msId);
            // Gain is recomputed from baseVolume and the mirror's type, then scaled by the stored
            // per-mirror custom gain, e.g. 0.5 effective × 0.8 custom gives 0.4.
            AudioUtils.configureSource(msId, this.refDistance, this.maxDistance,
                    AudioUtils.computeEffectiveGain(this.baseVolume, this.mirrorDirectivities.get(i).getType())
                            * this.mirrorGains.get(i), false);
        }
        // play() must come first because pause() is ignored unless running is already true.
        if (wasRunning) { play(); if (wasPaused) pause(); }
    }

    public void setSpeakerType(SpeakerType type) {
        this.speakerType = type;
        this.pendingType = type;
        // Applied to the directivity immediately and also kept as pendingType, so the capture
        // thread re-applies it at its next start.
        if (this.directivity != null) this.directivity.setType(type);
    }

    /**
     * Only records the values; they take effect when captureLoop starts, i.e. at the next play().
     */
    public void configureSpeaker(SpeakerType type, float yaw, float pitch) {
        this.speakerType = type;
        this.pendingType = type;
        this.pendingYaw = yaw;
        this.pendingPitch = pitch;
    }

    @Override
    public void setSpeakerDirection(float yaw, float pitch) {
        if (this.directivity != null) this.directivity.setDirection(yaw, pitch);
    }

    @Override
    public float computeDirectionalGain(double spkX, double spkY, double spkZ,
                                        double lstX, double lstY, double lstZ) {
        // Without a directivity the direction has no effect, giving a neutral gain of 1.0.
        return this.directivity != null
                ? this.directivity.computeDirectionalGain(spkX, spkY, spkZ, lstX, lstY, lstZ)
                : 1.0f;
    }

    public void addMirrorSource(SpeakerType type, float yaw, float pitch) {
        addMirrorSource(type, yaw, pitch, 1.0f);
    }

    public void addMirrorSource(SpeakerType type, float yaw, float pitch, float customGain) {
        int msId = AL10.alGenSources();
        Queue<Integer> mPool = new ArrayDeque<>();
        for (int i = 0; i < NUM_BUFFERS; i++) mPool.offer(AL10.alGenBuffers());
        SpeakerDirectivity mDir = new SpeakerDirectivity(msId);
        mDir.configure(type, yaw, pitch);
        // customGain is kept separately in mirrorGains so reloadOpenALContext can rebuild the same
        // gain later.
        float mGain = AudioUtils.computeEffectiveGain(this.baseVolume, type) * customGain;
        AudioUtils.configureSource(msId, this.refDistance, this.maxDistance, mGain, false);
        this.mirrorBufferPools.add(mPool);
        this.mirrorDirectivities.add(mDir);
        this.mirrorGains.add(customGain);
        // Appended last: the capture loop sizes its iteration on mirrorSourceIds, so it only sees
        // the new mirror once the other three lists already hold its entry.
        this.mirrorSourceIds.add(msId);
    }

    @Override
    public int getMirrorSourceId(int index) {
        // Out-of-range indexes return 0 instead of throwing.
        if (index < 0 || index >= this.mirrorSourceIds.size()) return 0;
        return this.mirrorSourceIds.get(index);
    }

    public void enableNetworkMode(UUID streamId, BlockPos devicePos) {
        this.networkMode = true;
        this.networkStreamId = streamId;
        this.networkDevicePos = devicePos;
    }

    @Override
    public void play() {
        // A second play() while the loop runs does nothing.
        if (running.get()) return;
        running.set(true);
        stopped.set(false);
        paused.set(false);
        AudioSyncManager.getInstance().registerSource(id);
        // The capture thread is given the device behind the context current on the calling thread.
        // It builds its own LWJGL capabilities from that device before any AL call.
        long ctx = ALC11.alcGetCurrentContext();
        long dev = ALC11.alcGetContextsDevice(ctx);
        thread = new Thread(() -> captureLoop(dev), "AudioInput-" + id);
        thread.setDaemon(true);
        thread.start();
    }

    @Override public void pause() { if (running.get()) paused.set(true); }
    @Override public void resume() { if (running.get()) paused.set(false); }
    @Override public boolean isPaused() { return paused.get(); }

    @Override
    public void stop() {
        // Only flags are changed here. The loop sees running == false on its next pass and its
        // finally block frees the resources; nothing waits for the thread.
        running.set(false);
        stopped.set(true);
        paused.set(false);
        AudioSyncManager.getInstance().unregisterSource(id);
    }

    @Override
    public void dispose() { stop(); AudioUtils.safeThreadDispose(thread, 500L); if (thread == null) cleanup(0); }

    @Override public UUID getID() { return id; }
    @Override public boolean isPlaying() { return running.get(); }
    @Override public boolean isStopped() { return stopped.get(); }
    @Override public float getCurrentRMS() { return lastRMS; }

    @Override
    public void setVolume(float v) {
        // Caps only from above, e.g. 1.5 becomes 1.0. The new value reaches the source only when
        // the capture thread picks up pendingVolume.
        this.baseVolume = Math.min(v, MAX_SAFE_GAIN);
        this.pendingVolume = this.baseVolume;
    }

    /**
     * Moves only the primary source; mirror positions are not set here.
     */
    @Override public void setPosition(float x, float y, float z) { AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z); }

    @Override
    public void set3DParameters(float ref, float max, float roll) {
        this.refDistance = ref;
        this.maxDistance = max;
        this.rolloff = roll;
        AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, ref);
        AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE, max);
        // OpenAL's own rolloff is forced to 0, so the stored rolloff is not applied here. Distance
        // falloff instead comes from computeDistanceGain in updatePositionWithPan.
        AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR, 0.0f);
    }

    @Override
    public float updatePositionWithPan(float x, float y, float z,
                                       float playerX, float playerY, float playerZ) {
        AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
        // Distance uses all three axes but the pan uses only dx and dz. A speaker 3 blocks east
        // and 4 above gives dist 5, with the pan computed from dx = 3, dz = 0.
        float dx = x - playerX, dy = y - playerY, dz = z - playerZ;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        this.distanceGain = AudioUtils.computeDistanceGain(dist, this.refDistance, this.maxDistance);
        return AudioUtils.computePanSine(dx, dz);
    }

    private void calculateRMS(ByteBuffer data, int samples) {
        // Zero samples reset both meters to 0 instead of calling the helper.
        if (samples <= 0) { this.lastRMS *= 0; this.peakRMS *= 0; return; }
        // The short view starts at the byte buffer's current position, which is why callers set
        // position 0 before calling.
        ShortBuffer sBuf = data.asShortBuffer();
        float[] result = AudioUtils.calculateRMSWithPeak(sBuf, this.lastRMS, this.peakRMS,
                RMS_ATTACK, RMS_RELEASE, PEAK_DECAY);
        this.lastRMS = result[0];
        this.peakRMS = result[1];
    }

    /**
     * Runs on the capture thread until running clears. It applies pending settings, waits for a
     * prefill and then reads one chunk at a time. Each chunk is queued on the primary and every
     * live mirror, stopped sources are restarted, and the chunk is optionally sent over the
     * network.
     */
    private void captureLoop(long dev) {
        ALCCapabilities caps = ALC.createCapabilities(dev);
        AL.createCapabilities(caps);

        if (this.pendingType != null)
            this.directivity.configure(this.pendingType, this.pendingYaw, this.pendingPitch);

        PhysicsManager physics = PhysicsManager.get();
        // Physics is initialized lazily, and gains and crossover are registered only when
        // initialization succeeded.
        if (!physics.isInitialized()) physics.initialize();
        if (physics.isInitialized()) {
            physics.registerBaseGain(this.sourceId, Math.min(this.baseVolume, MAX_SAFE_GAIN));
            physics.applyCrossover(this.sourceId, this.speakerType);
            physics.applyDistanceGain(this.sourceId, 1.0f);
        }

        // The label maps to a null device name, which per ALC opens the default capture device.
        String realDevice = "Default System Device".equals(this.deviceSpecifier)
                ? null : this.deviceSpecifier;
        // The capture ring holds BUFFER_SIZE × 2 = 2048 samples, two chunks.
        long captureDevice = ALC11.alcCaptureOpenDevice(realDevice, SAMPLE_RATE, FORMAT, BUFFER_SIZE * 2);

        // If the device cannot be opened, the sources are freed and the thread ends without
        // entering the loop.
        if (captureDevice == 0) { stop(); cleanup(captureDevice); return; }

        ALC11.alcCaptureStart(captureDevice);
        // Native buffer sized for exactly one chunk, 2048 bytes; it must be freed by hand in the
        // finally block.
        ByteBuffer dataBuffer = MemoryUtil.memAlloc(BUFFER_SIZE * 2);

        try {
            int prefillSamples = BUFFER_SIZE * 2;
            // Waits until two chunks (2048 samples, about 46 ms) are captured so playback starts
            // with some slack. It gives up early if stopped or interrupted.
            while (ALC10.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES) < prefillSamples && running.get()) {
                try { Thread.sleep(1); } catch (InterruptedException ignored) { break; }
            }

            Queue<Integer> freeBuffers = new ArrayDeque<>();
            // All eight primary buffers start free.
            for (int b : buffers) freeBuffers.offer(b);

            boolean wasPaused = false;

            while (running.get()) {
                // The volatile field is read once and cleared so each change is applied exactly
                // once. The new gain includes the speaker type and is registered with physics, and
                // the current distance gain is re-applied on top. Only the primary source is
                // updated.
                float pv = this.pendingVolume;
                if (pv >= 0) {
                    this.pendingVolume = -1f;
                    pv = AudioUtils.computeEffectiveGain(pv, this.speakerType);
                    AL10.alSourcef(this.sourceId, AL10.AL_GAIN, pv);
                    PhysicsManager.get().registerBaseGain(this.sourceId, pv);
                    PhysicsManager.get().applyDistanceGain(this.sourceId, this.distanceGain);
                }

                boolean requestPause = paused.get();
                if (requestPause) {
                    // Work done only on the first paused pass. It pauses the sources, stops
                    // capture and drains leftover samples so they are not played after resume. It
                    // also zeros the meter and pulls every queued buffer back into its pool.
                    if (!wasPaused) {
                        AL10.alSourcePause(this.sourceId);
                        for (int mSrcId : this.mirrorSourceIds)
                            if (!this.destroyedMirrors.contains(mSrcId)) AL10.alSourcePause(mSrcId);
                        ALC11.alcCaptureStop(captureDevice);
                        int samplesLeft = ALC10.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES);
                        if (samplesLeft > 0) {
                            ByteBuffer trash = MemoryUtil.memAlloc(samplesLeft * 2);
                            ALC11.alcCaptureSamples(captureDevice, trash, samplesLeft);
                            MemoryUtil.memFree(trash);
                        }
                        this.lastRMS = 0f;
                        unqueueAllBuffers(this.sourceId, freeBuffers);
                        for (int mi = 0; mi < this.mirrorSourceIds.size(); mi++) {
                            int mSrcId = this.mirrorSourceIds.get(mi);
                            if (!this.destroyedMirrors.contains(mSrcId))
                                unqueueAllBuffers(mSrcId, this.mirrorBufferPools.get(mi));
                        }
                        wasPaused = true;
                    }
                    // An interrupt here throws to the outer catch, which ends the loop and runs
                    // the finally cleanup.
                    Thread.sleep(50);
                    continue;
                }

                // First pass after resume. It restarts capture, throws away whatever is already
                // buffered, and waits for two chunks again. It then queues one chunk on every
                // source and starts every source that has buffers queued.
                if (wasPaused) {
                    ALC11.alcCaptureStart(captureDevice);
                    int staleSamples = ALC10.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES);
                    if (staleSamples > 0) {
                        ByteBuffer staleBuf = MemoryUtil.memAlloc(staleSamples * 2);
                        ALC11.alcCaptureSamples(captureDevice, staleBuf, staleSamples);
                        MemoryUtil.memFree(staleBuf);
                    }
                    int refillTarget = BUFFER_SIZE * 2;
                    while (ALC10.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES) < refillTarget && running.get()) {
                        try { Thread.sleep(1); } catch (InterruptedException ignored) { break; }
                    }
                    // Stopped during the refill wait: leave at once so cleanup runs.
                    if (!running.get()) break;
                    int toRead = Math.min(ALC10.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES), BUFFER_SIZE);
                    if (toRead > 0) {
                        dataBuffer.clear(); dataBuffer.limit(toRead * 2);
                        ALC11.alcCaptureSamples(captureDevice, dataBuffer, toRead);
                        dataBuffer.position(0);
                        calculateRMS(dataBuffer, toRead);
                        dataBuffer.position(0);
                        Integer bufId = freeBuffers.poll();
                        if (bufId != null) {
                            AL10.alBufferData(bufId, FORMAT, dataBuffer, SAMPLE_RATE);
                            AL10.alSourceQueueBuffers(this.sourceId, bufId);
                        }
                        for (int mi = 0; mi < this.mirrorSourceIds.size(); mi++) {
                            int mSrcId = this.mirrorSourceIds.get(mi);
                            if (this.destroyedMirrors.contains(mSrcId)) continue;
                            Integer mBufId = this.mirrorBufferPools.get(mi).poll();
                            if (mBufId != null) {
                                dataBuffer.position(0);
                                AL10.alBufferData(mBufId, FORMAT, dataBuffer, SAMPLE_RATE);
                                AL10.alSourceQueueBuffers(mSrcId, mBufId);
                            }
                        }
                    }
                    if (AL10.alGetSourcei(this.sourceId, AL10.AL_BUFFERS_QUEUED) > 0) AL10.alSourcePlay(this.sourceId);
                    for (int mSrcId : this.mirrorSourceIds) {
                        if (!this.destroyedMirrors.contains(mSrcId) && AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_QUEUED) > 0) AL10.alSourcePlay(mSrcId);
                    }
                    wasPaused = false;
                    continue;
                }

                int availableSamples = ALC10.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES);
                // Reads happen only when a full chunk is ready, so toRead below is always
                // BUFFER_SIZE. Meanwhile sources that ran dry are restarted if they still have
                // buffers.
                if (availableSamples < BUFFER_SIZE) {
                    restartStoppedSources(this.sourceId, this.mirrorSourceIds, this.destroyedMirrors);
                    Thread.sleep(1); continue;
                }

                int toRead = Math.min(availableSamples, BUFFER_SIZE);
                dataBuffer.clear(); dataBuffer.limit(toRead * 2);
                ALC11.alcCaptureSamples(captureDevice, dataBuffer, toRead);
                dataBuffer.position(0);
                calculateRMS(dataBuffer, toRead);
                dataBuffer.position(0);

                // Finished buffers are reclaimed before one is picked. If all 8 are still queued
                // (processed = 0), poll returns null and this chunk is skipped for the primary
                // source.
                int processed = AL10.alGetSourcei(this.sourceId, AL10.AL_BUFFERS_PROCESSED);
                for (int i = 0; i < processed; i++) {
                    int freed = AL10.alSourceUnqueueBuffers(this.sourceId);
                    if (freed != 0) freeBuffers.offer(freed);
                }

                Integer bufId = freeBuffers.poll();
                if (bufId != null) {
                    AL10.alBufferData(bufId, FORMAT, dataBuffer, SAMPLE_RATE);
                    AL10.alSourceQueueBuffers(this.sourceId, bufId);
                }

                for (int mi = 0; mi < this.mirrorSourceIds.size(); mi++) {
                    int mSrcId = this.mirrorSourceIds.get(mi);
                    if (this.destroyedMirrors.contains(mSrcId)) continue;
                    Queue<Integer> mPool = this.mirrorBufferPools.get(mi);
                    int mProcessed = AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_PROCESSED);
                    for (int i = 0; i < mProcessed; i++) {
                        int mFreed = AL10.alSourceUnqueueBuffers(mSrcId);
                        if (mFreed != 0) mPool.offer(mFreed);
                    }
                    Integer mBufId = mPool.poll();
                    if (mBufId != null) {
                        // Rewound each time so every mirror receives the same samples from the
                        // start of the chunk.
                        dataBuffer.position(0);
                        AL10.alBufferData(mBufId, FORMAT, dataBuffer, SAMPLE_RATE);
                        AL10.alSourceQueueBuffers(mSrcId, mBufId);
                    }
                }

                // Restarts sources that went to a stopped state after their queue ran out, as long
                // as buffers are now queued; paused sources are left alone.
                restartStoppedSources(this.sourceId, this.mirrorSourceIds, this.destroyedMirrors);

                if (this.networkMode) {
                    // Copies the chunk into a heap array of toRead × 2 = 2048 bytes. The absolute
                    // get(i) leaves the buffer position unchanged.
                    byte[] pcm = new byte[toRead * 2];
                    dataBuffer.position(0);
                    for (int i = 0; i < pcm.length; i++) pcm[i] = dataBuffer.get(i);
                    try {
                        // Send failures are swallowed so a network problem does not end capture.
                        PacketHandler.INSTANCE.sendToServer(
                                new AudioChunkPacket(this.networkStreamId, this.networkDevicePos, pcm));
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
        } finally {
            // Reached on every exit (stop, break, failed read or interrupt). It marks the input
            // stopped, releases the device, sources and buffers, then frees the native chunk
            // buffer.
            running.set(false); stopped.set(true);
            cleanup(captureDevice);
            MemoryUtil.memFree(dataBuffer);
        }
    }

    /**
     * OpenAL only unqueues processed buffers; stopping the source marks all queued buffers
     * processed, so every one of them can be returned to the pool.
     */
    private void unqueueAllBuffers(int srcId, Queue<Integer> pool) {
        int queued = AL10.alGetSourcei(srcId, AL10.AL_BUFFERS_QUEUED);
        if (queued > 0) {
            AL10.alSourceStop(srcId);
            for (int i = 0; i < queued; i++) {
                int buf = AL10.alSourceUnqueueBuffers(srcId);
                if (buf != 0) pool.offer(buf);
            }
        }
    }

    /**
     * Restarts any source in the initial or stopped state that still has queued buffers. Playing
     * and paused sources are not touched, and disabled mirrors are skipped.
     */
    private void restartStoppedSources(int srcId, List<Integer> mirrorIds,
                                       Set<Integer> destroyed) {
        int srcState = AL10.alGetSourcei(srcId, AL10.AL_SOURCE_STATE);
        if (srcState != AL10.AL_PLAYING && srcState != AL10.AL_PAUSED
                && AL10.alGetSourcei(srcId, AL10.AL_BUFFERS_QUEUED) > 0)
            AL10.alSourcePlay(srcId);

        for (int mSrcId : mirrorIds) {
            if (destroyed.contains(mSrcId)) continue;
            int mState = AL10.alGetSourcei(mSrcId, AL10.AL_SOURCE_STATE);
            if (mState != AL10.AL_PLAYING && mState != AL10.AL_PAUSED
                    && AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_QUEUED) > 0)
                AL10.alSourcePlay(mSrcId);
        }
    }

    /**
     * Closes the capture device only when one was opened (non-zero), then frees the primary and
     * mirror sources. Exceptions are swallowed so the caller's finally block still reaches
     * memFree.
     */
    private void cleanup(long captureDevice) {
        try {
            if (captureDevice != 0) {
                ALC11.alcCaptureStop(captureDevice);
                ALC11.alcCaptureCloseDevice(captureDevice);
            }
            AudioUtils.cleanupSource(this.sourceId, this.directivity);
            AL10.alDeleteBuffers(buffers);
            AudioUtils.cleanupMirrorSources(this.mirrorSourceIds, this.mirrorBufferPools,
                    this.mirrorDirectivities, this.destroyedMirrors);
        } catch (Exception ignored) {}
    }
}

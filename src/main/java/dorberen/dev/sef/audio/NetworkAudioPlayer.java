/*
 * Streams raw 16-bit mono PCM chunks into an OpenAL source, and copies each chunk to any mirror
 * sources added to the player. Callers push byte arrays with feedChunk from any thread. A daemon
 * thread started by play drains that queue, turns the bytes into samples, queues them on a
 * rotating set of buffers and keeps a smoothed RMS level. Three atomic flags (running, stopped,
 * paused) coordinate the calling thread and the stream thread. When the stream thread exits, it
 * deletes the OpenAL objects and zeroes sourceId, which is why play rebuilds them when sourceId is
 * 0.
 */
package dorberen.dev.sef.audio;

import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.MemoryUtil;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.audio.phys.AudioConfig;
import dorberen.dev.sef.audio.phys.PhysicsManager;
import dorberen.dev.sef.audio.phys.SpeakerDirectivity;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.utils.AudioUtils;

public class NetworkAudioPlayer implements IAudioObj {

    private static final int FORMAT = AL10.AL_FORMAT_MONO16;

    /**
     * Size of the main source's buffer ring and of each mirror's pool, so at most this many chunks
     * can sit queued in OpenAL per source.
     */
    private static final int NUM_BUFFERS = 8;

    private final UUID id;

    private int sourceId;

    private final int[] buffers = new int[NUM_BUFFERS];

    /**
     * Lock-free handoff from feedChunk callers to the stream thread; stop clears it.
     */
    private final ConcurrentLinkedQueue<byte[]> chunkQueue = new ConcurrentLinkedQueue<>();

    private Thread thread;

    /**
     * running keeps the stream loop going, stopped makes feedChunk drop new chunks, and paused
     * makes the loop idle in 50 ms sleeps.
     */
    private final AtomicBoolean running   = new AtomicBoolean(false);
    private final AtomicBoolean stopped   = new AtomicBoolean(false);
    private final AtomicBoolean paused    = new AtomicBoolean(false);

    private float baseVolume  = 1.0f;

    private float refDistance = 256.0f;
    private float maxDistance = 256.0f;
    private float rolloff     = 1.0f;
    /**
     * Written by updatePositionWithPan and read through getDistanceGain, so it is volatile for
     * readers on other threads.
     */
    private volatile float distanceGain = AudioConfig.DIST_GAIN;

    private float lastRMS     = 0f;

    private static final float RMS_ATTACK  = 0.3f;
    private static final float RMS_RELEASE = 0.85f;

    private SpeakerDirectivity directivity;
    private SpeakerType speakerType  = SpeakerType.MID;

    /**
     * Held until the stream thread starts, because directivity is configured only after that
     * thread has bound its OpenAL capabilities.
     */
    private SpeakerType pendingType = null;
    private float pendingYaw   = 0f;
    private float pendingPitch = 0f;
    /**
     * The four mirror lists are parallel and indexed by mirror position: addMirrorSource appends
     * to all of them and reloadOpenALContext replaces entries in place, so they must stay the same
     * length and order.
     */
    private final List<Integer> mirrorSourceIds  = new ArrayList<>();
    private final List<Queue<Integer>> mirrorBufferPools = new ArrayList<>();
    private final List<SpeakerDirectivity> mirrorDirectivities = new ArrayList<>();
    private final List<Float> mirrorGains = new ArrayList<>();
    private final Set<Integer> destroyedMirrors = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public NetworkAudioPlayer(UUID streamId) {
        this.id = streamId;
        initSource();
    }

    /**
     * Creates a fresh source and buffer set and sets the gain from baseVolume and the current
     * speaker type; used by the constructor and on every context reload.
     */
    private void initSource() {
        sourceId = AL10.alGenSources();
        for (int i = 0; i < NUM_BUFFERS; i++) {
            buffers[i] = AL10.alGenBuffers();
        }
        directivity = new SpeakerDirectivity(sourceId);
        AudioUtils.configureSource(sourceId, refDistance, maxDistance,
            AudioUtils.computeEffectiveGain(baseVolume, speakerType), false);
        directivity.reset();
    }

    /**
     * Chunks offered before play stay queued, because stopped starts false; once stop has run,
     * chunks are discarded.
     */
    public void feedChunk(byte[] pcm) {
        if (stopped.get()) return;
        chunkQueue.offer(pcm);
    }

    /**
     * Runs on the stream thread with the same sample buffer just uploaded to the main source, so
     * each mirror plays the same audio from its own buffer pool.
     */
    private void feedMirrors(ShortBuffer sb) {
        for (int mi = 0; mi < mirrorSourceIds.size(); mi++) {
            int mSrcId = mirrorSourceIds.get(mi);
            if (destroyedMirrors.contains(mSrcId)) continue;
            Queue<Integer> mPool = mirrorBufferPools.get(mi);
            int mProcessed = AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_PROCESSED);
            for (int i = 0; i < mProcessed; i++) {
                int mFreed = AL10.alSourceUnqueueBuffers(mSrcId);
                if (mFreed != 0) mPool.offer(mFreed);
            }
            // A mirror with no free buffer skips this chunk rather than blocking the main stream.
            Integer polled = mPool.poll();
            int mBufId = polled != null ? polled : 0;
            if (mBufId == 0) continue;
            AL10.alBufferData(mBufId, FORMAT, sb, AudioConfig.SAMPLE_RATE);
            AL10.alSourceQueueBuffers(mSrcId, mBufId);
            // Restarts a mirror that ran dry, but not while the player is paused.
            if (AL10.alGetSourcei(mSrcId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING && !paused.get()) {
                AL10.alSourcePlay(mSrcId);
            }
        }
    }

    @Override
    public int getAlSourceId() { return sourceId; }

    @Override
    public SpeakerType getSpeakerType() { return speakerType; }
    /**
     * The speaker type takes effect at once for getSpeakerType and the crossover; direction is
     * applied only at the next stream-thread start.
     */
    public void configureSpeaker(SpeakerType type, float yaw, float pitch) {
        this.speakerType   = type;
        this.pendingType   = type;
        this.pendingYaw    = yaw;
        this.pendingPitch  = pitch;
    }

    @Override
    public void setSpeakerDirection(float yaw, float pitch) {
        directivity.setDirection(yaw, pitch);
    }

    @Override
    public float computeDirectionalGain(double sx, double sy, double sz,
                                        double lx, double ly, double lz) {
        return directivity != null ? directivity.computeDirectionalGain(sx, sy, sz, lx, ly, lz) : 1f;
    }

    @Override
    public float getDistanceGain() { return distanceGain; }

    public void addMirrorSource(SpeakerType type, float yaw, float pitch) {
        this.addMirrorSource(type, yaw, pitch, 1.0f);
    }

    /**
     * The final gain is the type-based effective gain times customGain; customGain is kept on its
     * own so a reload can recompute it. For example, a customGain of 0.5 halves the mirror's
     * level.
     */
    public void addMirrorSource(SpeakerType type, float yaw, float pitch, float customGain) {
        int msId = AL10.alGenSources();
        Queue<Integer> mPool = new ArrayDeque<>();
        for (int i = 0; i < NUM_BUFFERS; i++) mPool.offer(AL10.alGenBuffers());
        SpeakerDirectivity mDir = new SpeakerDirectivity(msId);
        mDir.configure(type, yaw, pitch);
        float mGain = AudioUtils.computeEffectiveGain(baseVolume, type) * customGain;
        AudioUtils.configureSource(msId, refDistance, maxDistance, mGain, false);
        mirrorSourceIds.add(msId);
        mirrorBufferPools.add(mPool);
        mirrorDirectivities.add(mDir);
        mirrorGains.add(customGain);
    }

    @Override
    public int getMirrorSourceId(int index) {
        if (index >= 0 && index < mirrorSourceIds.size()) return mirrorSourceIds.get(index);
        return 0;
    }

    /**
     * Also accepts the main source ID, which is muted but not stopped. With no mirrors, allMatch
     * on the empty list is true, so disabling the main source alone stops the player.
     */
    @Override
    public void disableMirrorSource(int srcId) {
        destroyedMirrors.add(srcId);
        AL10.alSourcef(srcId, AL10.AL_GAIN, 0.0f);
        if (srcId != sourceId) {
            AL10.alSourceStop(srcId);
        }
        boolean allDead = destroyedMirrors.contains(sourceId) && mirrorSourceIds.stream().allMatch(destroyedMirrors::contains);
        if (allDead) {
            this.stop();
        }
    }

    /**
     * Ends the stream loop, waits up to one second for the thread, then rebuilds the main source
     * and every live mirror. Mirrors already disabled keep their old IDs.
     */
    @Override
    public void reloadOpenALContext() {
        boolean wasRunning = running.get();
        boolean wasPaused  = paused.get();
        stopped.set(true);
        running.set(false);
        AudioUtils.safeThreadDispose(thread, 1000L);
        initSource();
        for (int i = 0; i < mirrorSourceIds.size(); i++) {
            if (!destroyedMirrors.contains(mirrorSourceIds.get(i))) {
                int msId = AL10.alGenSources();
                Queue<Integer> mPool = new ArrayDeque<>();
                for (int j = 0; j < NUM_BUFFERS; j++) mPool.offer(AL10.alGenBuffers());
                mirrorSourceIds.set(i, msId);
                mirrorBufferPools.set(i, mPool);
                mirrorDirectivities.get(i).setSourceId(msId);
                AudioUtils.configureSource(msId, refDistance, maxDistance,
                    AudioUtils.computeEffectiveGain(baseVolume, mirrorDirectivities.get(i).getType()) * mirrorGains.get(i), false);
            }
        }
        // play clears paused, so a prior pause has to be applied again afterwards.
        if (wasRunning) {
            play();
            if (wasPaused) pause();
        }
    }

    /**
     * Does nothing while already running. The capabilities come from the calling thread's current
     * context, because the new thread has to bind them before it makes any AL call.
     */
    @Override
    public void play() {
        if (running.get()) return;
        AudioUtils.safeThreadDispose(thread, 1000L);
        if (sourceId == 0) reloadOpenALContext(); // the last stream's cleanup deleted the sources and buffers
        running.set(true);
        stopped.set(false);
        paused.set(false);
        long ctx = ALC10.alcGetCurrentContext();
        long dev = ALC10.alcGetContextsDevice(ctx);
        final ALCCapabilities caps = ALC.createCapabilities(dev);
        thread = new Thread(() -> streamLoop(caps), "NetworkAudio-" + id);
        thread.setDaemon(true);
        thread.start();
    }
    @Override
    public void pause() { 
        paused.set(true); 
        for (int m : mirrorSourceIds) if (!destroyedMirrors.contains(m)) AL10.alSourcePause(m); 
    }
    @Override
    public void resume() { 
        paused.set(false); 
        for (int m : mirrorSourceIds) if (!destroyedMirrors.contains(m)) AL10.alSourcePlay(m); 
    }
    @Override
    public boolean isPaused() { return paused.get(); }
    @Override
    public boolean isPlaying() { return running.get(); }
    @Override
    public boolean isStopped() { return stopped.get(); }
    @Override
    public float getCurrentRMS() { return lastRMS; }
    @Override
    public UUID getID() { return id; }

    @Override
    public void stop() {
        for (int m : mirrorSourceIds) {
            AL10.alSourceStop(m);
            AL10.alSourcef(m, AL10.AL_GAIN, 0.0f);
        }
        running.set(false);
        stopped.set(true);
        chunkQueue.clear();
    }

    @Override
    public void dispose() {
        // If a stream thread was ever started, its finally block runs cleanup, so cleanup is
        // called here only when no thread exists.
        stop();
        AudioUtils.safeThreadDispose(thread, 500L);
        if (thread == null) cleanup();
    }

    @Override
    public void setVolume(float v) {
        this.baseVolume = Math.min(v, 1.0f);
        AL10.alSourcef(sourceId, AL10.AL_GAIN, baseVolume);
        PhysicsManager.get().registerBaseGain(sourceId, baseVolume);
    }
    @Override
    public void setPosition(float x, float y, float z) { AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z); }

    /**
     * The rolloff factor is forced to 0 so OpenAL does no distance attenuation itself; distance
     * falls off through distanceGain instead.
     */
    @Override
    public void set3DParameters(float ref, float max, float roll) {
        this.refDistance = ref; this.maxDistance = max; this.rolloff = roll;
        AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, ref);
        AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE,       max);
        AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR,     0f);
    }

    @Override
    public float updatePositionWithPan(float x, float y, float z, float px, float py, float pz) {
        AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
        float dx = x - px, dy = y - py, dz = z - pz;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        this.distanceGain = AudioUtils.computeDistanceGain(dist, refDistance, maxDistance);
        return AudioUtils.computePanSine(dx, dz);
    }

    private void streamLoop(ALCCapabilities caps) {
        // Binds OpenAL to this thread before any AL call in the loop.
        AL.createCapabilities(caps);
        if (pendingType != null) {
            directivity.configure(pendingType, pendingYaw, pendingPitch);
        }
        PhysicsManager physics = PhysicsManager.get();
        if (!physics.isInitialized()) physics.initialize();
        if (physics.isInitialized()) {
            physics.registerBaseGain(sourceId, Math.min(baseVolume, 1.0f));
            physics.applyCrossover(sourceId, speakerType);
            physics.applyDistanceGain(sourceId, 1f);
        }
        // Every buffer starts free, since a new loop begins with an empty source.
        Queue<Integer> freeBuffers = new ArrayDeque<>();
        for (int b : buffers) freeBuffers.offer(b);
        try {
            while (running.get()) {
                if (paused.get()) { Thread.sleep(50); continue; }
                // Reclaims buffers OpenAL has finished playing so that new chunks can reuse them.
                int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);
                for (int i = 0; i < processed; i++) {
                    int freed = AL10.alSourceUnqueueBuffers(sourceId);
                    if (freed != 0) freeBuffers.offer(freed);
                }
                byte[] chunk = chunkQueue.peek(); // taken only when a buffer is free for it
                if (chunk != null && !freeBuffers.isEmpty()) {
                    chunkQueue.poll();
                    int bufId = freeBuffers.poll();
                    // Holds length/2 samples. With an odd length such as 5 bytes, the loop fills 2
                    // samples and drops the last byte.
                    ShortBuffer sb = MemoryUtil.memAllocShort(chunk.length / 2);
                    try {
                        // little-endian 16-bit PCM bytes to samples
                        for (int i = 0; i < chunk.length - 1; i += 2) {
                            // The low byte is masked so its sign bit does not spread, while the
                            // high byte keeps the sign; for example, 0xFF,0x7F gives 32767.
                            sb.put((short)((chunk[i] & 0xFF) | (chunk[i + 1] << 8)));
                        }
                        sb.flip();
                        calculateRMS(sb);
                        AL10.alBufferData(bufId, FORMAT, sb, AudioConfig.SAMPLE_RATE);
                        AL10.alSourceQueueBuffers(sourceId, bufId);
                        // Must run before memFree below, because the mirrors read the same native
                        // buffer.
                        feedMirrors(sb);
                    } finally {
                        MemoryUtil.memFree(sb);
                    }
                    // Starts the source on the first chunk, or again after it ran out of queued
                    // buffers and stopped.
                    if (AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING)
                        AL10.alSourcePlay(sourceId);
                    continue;
                }
                // A chunk is waiting but every buffer is still queued, so the loop waits briefly
                // for playback to free one.
                if (chunk != null) {
                    Thread.sleep(5L);
                    continue;
                }
                Thread.sleep(5L);
            }
        } catch (Exception e) {
            SEFMain.LOGGER.error("[NetworkAudioPlayer] Stream thread error", e);
        } finally {
            cleanup();
        }
    }

    private void calculateRMS(ShortBuffer buf) {
        int len = buf.limit();
        // An empty buffer lets the level decay by the release factor instead of reading it as
        // silence.
        if (len == 0) { lastRMS *= RMS_RELEASE; return; }
        float rms = AudioUtils.calculateRMS(buf);
        // A louder reading moves 30% toward the new value; a quieter one keeps 85% of the old one.
        // For example, from 0.2 with 0.6 the level becomes 0.32, and from 0.32 with 0 it becomes
        // 0.272.
        lastRMS = (rms > lastRMS)
            ? lastRMS * (1f - RMS_ATTACK) + rms * RMS_ATTACK
            : lastRMS * RMS_RELEASE + rms * (1f - RMS_RELEASE);
        lastRMS = Math.max(0f, Math.min(1f, lastRMS));
    }

    /**
     * Errors during deletion are ignored. sourceId is zeroed anyway so that play knows to rebuild
     * the sources.
     */
    private void cleanup() {
        try {
            AudioUtils.cleanupSource(sourceId, directivity);
            AL10.alDeleteBuffers(buffers);
            AudioUtils.cleanupMirrorSources(mirrorSourceIds, mirrorBufferPools,
                    mirrorDirectivities, destroyedMirrors);
        } catch (Exception ignored) {}
        sourceId = 0;
    }
}

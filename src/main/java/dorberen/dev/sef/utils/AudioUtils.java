package dorberen.dev.sef.utils;

import java.nio.ShortBuffer;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nullable;

import org.lwjgl.openal.AL10;

import dorberen.dev.sef.audio.phys.AudioConfig;
import dorberen.dev.sef.audio.phys.PhysicsManager;
import dorberen.dev.sef.audio.phys.SpeakerDirectivity;
import dorberen.dev.sef.blocks.types.SpeakerType;

/**
 * OpenAL source set-up and clean-up, gains and level metering shared by the audio objects.
 */
public final class AudioUtils {

    private AudioUtils() {}

    /** The source gain for a volume: MID speakers get the boost that makes up for their crossover; at most the safe gain. */
    public static float computeEffectiveGain(float baseVolume, SpeakerType type) {
        // A negative volume ends at 0; a MID volume of 0.8 becomes 0.8 times the boost before the
        // cap.
        float gain = type == SpeakerType.MID ? baseVolume * AudioConfig.MID_CROSSOVER_BOOST : baseVolume;
        return Math.max(0f, Math.min(AudioConfig.MAX_SAFE_GAIN, gain));
    }

    public static void configureSource(int sourceId, float refDistance, float maxDistance, float gain, boolean registerGain) {
        configureSource(sourceId, refDistance, maxDistance, gain, 1.0f, registerGain);
    }

    /**
     * Sets a streaming source up: distances (with no OpenAL rolloff, the distance gain is worked out here),
     * gain, pitch, no looping, world-relative, still. With registerGain the gain also becomes the source's
     * base gain in {@link PhysicsManager}; the live streams register theirs from their own thread.
     */
    public static void configureSource(int sourceId, float refDistance, float maxDistance, float gain, float pitch, boolean registerGain) {
        AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, refDistance);
        AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE, maxDistance);
        // Rolloff 0 turns OpenAL's own distance attenuation off, so computeDistanceGain's linear
        // curve is the only one.
        AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR, 0f);
        AL10.alSourcef(sourceId, AL10.AL_GAIN, gain);
        AL10.alSourcef(sourceId, AL10.AL_PITCH, pitch);
        AL10.alSourcei(sourceId, AL10.AL_LOOPING, AL10.AL_FALSE);
        // The position is then read in world coordinates, not relative to the listener.
        AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
        AL10.alSource3f(sourceId, AL10.AL_VELOCITY, 0f, 0f, 0f);
        if (registerGain) PhysicsManager.get().registerBaseGain(sourceId, gain);
    }

    /** Waits up to timeoutMs for a stopped stream thread to end (never for the calling thread itself). */
    public static void safeThreadDispose(@Nullable Thread thread, long timeoutMs) {
        // Joining the calling thread itself would only wait out the timeout; a null or dead thread
        // needs no wait.
        if (thread == null || thread == Thread.currentThread() || !thread.isAlive()) return;
        try {
            thread.join(timeoutMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the thread may still be running
            // after this.
            Thread.currentThread().interrupt();
        }
    }

    /** 1 up to the reference distance, 0 from the max distance on, linear in between. */
    public static float computeDistanceGain(float dist, float refDistance, float maxDistance) {
        if (dist <= refDistance) return 1.0f;
        if (dist >= maxDistance) return 0.0f;
        // With ref 4, max 20 and dist 12 this is 1 - 8/16 = 0.5. If max is not above ref, the
        // early returns always fire, so there is no division by zero.
        return 1.0f - (dist - refDistance) / (maxDistance - refDistance);
    }

    /** The pan (-1 left, 0 centre, +1 right) of a source offset by dx, dz from the listener. */
    public static float computePanSine(float dx, float dz) {
        // The angle is measured from straight ahead (-Z) toward +X: dx 1, dz 0 gives 1, and a
        // source behind gives 0 like one in front.
        return (float) Math.sin(Math.atan2(dx, -dz));
    }

    /**
     * Meters 16-bit samples (from the buffer's position to its limit, which stay as they are): the RMS level,
     * on a square-root scale, follows with the attack when rising and the release when falling; the peak jumps
     * up and decays. Returns {rms, peak}, each within 0..1.
     */
    public static float[] calculateRMSWithPeak(ShortBuffer buffer, float lastRMS, float peakRMS,
                                               float attack, float release, float peakDecay) {
        int from = buffer.position(), to = buffer.limit();
        if (to <= from) {
            // With no samples, both values only decay and are not clamped.
            return new float[]{lastRMS * release, peakRMS * peakDecay};
        }
        long sumSq = 0;
        int maxAbs = 0;
        for (int i = from; i < to; i++) {
            int s = buffer.get(i);
            // A single square can reach 2^30, so an int sum would overflow within two samples.
            sumSq += (long) s * s;
            maxAbs = Math.max(maxAbs, Math.abs(s));
        }
        float rms = level(sumSq, to - from);
        // -32768 is full scale and gives a peak of 1.0.
        float peak = maxAbs / 32768.0f;
        float newRMS = rms > lastRMS
                ? lastRMS * (1.0f - attack) + rms * attack
                : lastRMS * release + rms * (1.0f - release);
        float newPeak = peak > peakRMS ? peak : peakRMS * peakDecay;
        return new float[]{clamp01(newRMS), clamp01(newPeak)};
    }

    /** The level of 16-bit samples (position to limit, left as they are) on the same scale, unsmoothed. */
    public static float calculateRMS(ShortBuffer buffer) {
        int from = buffer.position(), to = buffer.limit();
        if (to <= from) return 0f;
        long sumSq = 0;
        for (int i = from; i < to; i++) {
            int s = buffer.get(i);
            sumSq += (long) s * s;
        }
        return clamp01(level(sumSq, to - from));
    }

    /** The RMS of count 16-bit samples whose squares sum to sumSq, on the square-root scale of the meters. */
    private static float level(long sumSq, int count) {
        // This is the square root of the normalised RMS: an RMS of 8192 is 0.25 of full scale and
        // shows as 0.5.
        return (float) Math.sqrt(Math.sqrt((double) sumSq / count) / 32768.0);
    }

    /** Stops and deletes a source, with its directivity, reverb send and filters. */
    public static void cleanupSource(int sourceId, @Nullable SpeakerDirectivity directivity) {
        AL10.alSourceStop(sourceId);
        if (directivity != null) directivity.reset();
        PhysicsManager physics = PhysicsManager.get();
        physics.removeReverbSend(sourceId);
        physics.cleanupSource(sourceId);
        AL10.alDeleteSources(sourceId);
    }

    /**
     * Deletes the mirror sources, the disabled ones too (they were only silenced), and, when pools are given,
     * the buffers of each pool, the ones still queued on its source included.
     */
    public static void cleanupMirrorSources(List<Integer> sourceIds, @Nullable List<Queue<Integer>> bufferPools,
                                            List<SpeakerDirectivity> directivities, Set<Integer> destroyed) {
        for (int i = 0; i < sourceIds.size(); i++) {
            int src = sourceIds.get(i);
            Queue<Integer> pool = bufferPools != null && i < bufferPools.size() ? bufferPools.get(i) : null;
            // a stopped source lets all its queued buffers go
            AL10.alSourceStop(src);
            if (pool != null) {
                // Buffers still queued are unqueued while the source exists, so the loop below
                // deletes them with the pooled ones.
                int queued = AL10.alGetSourcei(src, AL10.AL_BUFFERS_QUEUED);
                for (int q = 0; q < queued; q++) {
                    int buf = AL10.alSourceUnqueueBuffers(src);
                    // Buffer name 0 is no buffer, so it is not pooled.
                    if (buf != 0) pool.offer(buf);
                }
            }
            // directivities and bufferPools may be shorter than sourceIds; a missing entry counts
            // as null.
            cleanupSource(src, i < directivities.size() ? directivities.get(i) : null);
            // Buffers are deleted only after their source, because OpenAL refuses to delete a
            // buffer still attached to a source.
            if (pool != null) {
                Integer buf;
                while ((buf = pool.poll()) != null) AL10.alDeleteBuffers(buf);
            }
        }
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}

/*
 * Represents a secondary OpenAL source that mirrors a parent audio object. It keeps its own
 * position, gain, distance settings and directivity, while playback state comes from the parent.
 * Play, pause, resume and dispose do nothing here, and stop and destroySource pass through to the
 * parent. Position updates compute a distance gain and a pan value by hand, because
 * set3DParameters switches off OpenAL's own rolloff.
 */
package dorberen.dev.sef.audio;

import java.util.UUID;

import org.lwjgl.openal.AL10;

import dorberen.dev.sef.audio.phys.AudioConfig;
import dorberen.dev.sef.audio.phys.PhysicsManager;
import dorberen.dev.sef.audio.phys.SpeakerDirectivity;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.utils.AudioUtils;

public class AudioReference implements IAudioObj {

    private final UUID id;
    /**
     * Not final because reloadOpenALContext replaces it with the parent's id for mirrorIndex; a
     * value of zero or below means there is no live source, and every AL call is skipped.
     */
    private int sourceId;
    private final SpeakerType speakerType;
    private final IAudioObj parent;
    private final int mirrorIndex;
    private float baseVolume = 1.0f;
    /**
     * These defaults are used by reloadOpenALContext and the distance gain until set3DParameters
     * overrides them.
     */
    private float refDistance = 256.0F;
    private float maxDistance = 256.0F;
    private float rolloff = 1.0f;
    /**
     * volatile, so a value written by updatePositionWithPan is visible to readers of
     * getDistanceGain on other threads.
     */
    private volatile float distanceGain = AudioConfig.DIST_GAIN;
    private final SpeakerDirectivity directivity;

    public IAudioObj getParent() {
        return this.parent;
    }

    public AudioReference(UUID id, int sourceId, SpeakerType type, IAudioObj parent, int mirrorIndex) {
        this.id = id;
        this.sourceId = sourceId;
        this.speakerType = type;
        this.parent = parent;
        this.mirrorIndex = mirrorIndex;
        // The directivity is bound to the constructor's source id, and reloadOpenALContext rebinds
        // it.
        this.directivity = new SpeakerDirectivity(sourceId);
    }

    @Override public UUID getID() { return id; }
    @Override public int getAlSourceId() { return sourceId; }
    @Override public SpeakerType getSpeakerType() { return speakerType; }
    @Override public float getDistanceGain() { return distanceGain; }

    @Override public boolean isPlaying() { return parent.isPlaying(); }
    @Override public boolean isStopped() { return parent.isStopped(); }
    @Override public boolean isPaused() { return parent.isPaused(); }
    @Override public float getCurrentRMS() { return parent.getCurrentRMS(); }

    @Override public void play() {}

    @Override
    public void stop() {
        if (!parent.isStopped()) {
            parent.stop();
        }
    }

    @Override public void pause() {}
    @Override public void resume() {}
    @Override public void dispose() {}

    public void destroySource() {
        if (sourceId > 0) {
            // Stopping the source and zeroing its gain silences the mirror before the parent is
            // told to disable it; the parent is notified even when no source is live.
            AL10.alSourceStop(sourceId);
            AL10.alSourcef(sourceId, AL10.AL_GAIN, 0.0f);
        }
        parent.disableMirrorSource(sourceId);
    }

    @Override
    public void setVolume(float v) {
        // Only the upper bound is clamped: 1.5 becomes 1.0, while a negative value passes through
        // unchanged.
        this.baseVolume = Math.min(v, 1.0f);
        float effective = AudioUtils.computeEffectiveGain(baseVolume, speakerType);
        if (sourceId > 0) {
            AL10.alSourcef(sourceId, AL10.AL_GAIN, effective);
            // Hands the same effective gain to PhysicsManager as this source's base gain.
            PhysicsManager.get().registerBaseGain(sourceId, effective);
        }
    }

    @Override
    public void setPosition(float x, float y, float z) {
        if (sourceId > 0) AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
    }

    @Override
    public void set3DParameters(float ref, float max, float roll) {
        this.refDistance = ref;
        this.maxDistance = max;
        this.rolloff = roll;
        if (sourceId > 0) {
            AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, ref);
            AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE, max);
            // A rolloff factor of 0 turns off OpenAL distance attenuation, so the distance falloff
            // comes from distanceGain, which updatePositionWithPan computes.
            AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR, 0f);
        }
    }

    @Override
    public float updatePositionWithPan(float x, float y, float z, float px, float py, float pz) {
        if (sourceId > 0) AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);

        float dx = x - px;
        float dy = y - py;
        float dz = z - pz;
        // Straight-line distance to the listener: an offset of (3, 0, 4) gives 5.
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        this.distanceGain = AudioUtils.computeDistanceGain(dist, refDistance, maxDistance);

        // The pan uses only the horizontal offsets dx and dz, so a height difference does not
        // change it.
        return AudioUtils.computePanSine(dx, dz);
    }

    @Override
    public void setSpeakerDirection(float yaw, float pitch) {
        directivity.setDirection(yaw, pitch);
    }

    @Override
    public float computeDirectionalGain(double sx, double sy, double sz, double lx, double ly, double lz) {
        return directivity.computeDirectionalGain(sx, sy, sz, lx, ly, lz);
    }

    @Override
    public void reloadOpenALContext() {
        if (this.parent != null) {
            // After a context reload the old source id is stale, so the current one is fetched
            // from the parent by mirror index and also handed to the directivity.
            this.sourceId = this.parent.getMirrorSourceId(this.mirrorIndex);
            this.directivity.setSourceId(this.sourceId);
            if (this.sourceId > 0) {
                float effective = AudioUtils.computeEffectiveGain(baseVolume, speakerType);
                // Reapplies the stored volume and distances to the new source, because a fresh
                // source does not carry the old settings.
                AudioUtils.configureSource(sourceId, refDistance, maxDistance, effective, 1.0f, true);
            }
        }
    }

    public void configureSpeaker(SpeakerType type, float yaw, float pitch) {
        directivity.configure(type, yaw, pitch);
        PhysicsManager physics = PhysicsManager.get();
        // The crossover is applied only once PhysicsManager is initialized, which AudioManager
        // triggers after a successful listener setup; until then only the directivity changes.
        if (physics.isInitialized()) {
            physics.applyCrossover(sourceId, type);
        }
    }
}

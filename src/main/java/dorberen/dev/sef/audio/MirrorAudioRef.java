/*
 * Presents one extra OpenAL source, whose audio is queued by a parent audio object, as an
 * IAudioObj of its own so it can be placed, aimed and attenuated separately. Playback state and
 * level metering are read from the parent, while position, gain, 3D rolloff and directivity are
 * written straight onto the mirror source id. The voice is removed through destroySource, which
 * silences the source and then tells the parent to stop feeding it.
 */
package dorberen.dev.sef.audio;

import java.util.UUID;

import org.lwjgl.openal.AL10;

import dorberen.dev.sef.audio.phys.ReverbManager;
import dorberen.dev.sef.audio.phys.SpeakerDirectivity;
import dorberen.dev.sef.blocks.types.SpeakerType;

/** Thin virtual reference to a mirror OpenAL source owned by a parent audio object. */
public class MirrorAudioRef implements IAudioObj {
    private final UUID id;
    private final int sourceId;
    private final SpeakerType speakerType;
    private final IAudioObj parent;

    /**
     * Local copies of the attenuation settings; refDistance and maxDistance drive the linear
     * distanceGain in updatePositionWithPan, and these defaults apply until set3DParameters is
     * called.
     */
    private float baseVolume  = 1f;
    private float refDistance = 5f;
    private float maxDistance = 64f;
    private float rolloff     = 1f;

    public IAudioObj getParent() {
        return parent;
    }

    /**
     * Volatile because updatePositionWithPan writes it while getDistanceGain may read it from
     * another thread.
     */
    private volatile float distanceGain = 1f;

    private final SpeakerDirectivity directivity;

    public MirrorAudioRef(UUID id, int sourceId, SpeakerType type, IAudioObj parent) {
        this.id          = id;
        this.sourceId    = sourceId;
        this.speakerType = type;
        this.parent      = parent;
        this.directivity = new SpeakerDirectivity(sourceId);
    }

    @Override public UUID          getID()            { return id; }
    @Override public int           getAlSourceId()    { return sourceId; }
    @Override public SpeakerType   getSpeakerType()   { return speakerType; }
    @Override public float         getDistanceGain()  { return distanceGain; }

    /**
     * The mirror has no playback loop of its own, so each of these reports whatever the parent
     * reports.
     */
    @Override public boolean isPlaying()  { return parent.isPlaying(); }
    @Override public boolean isStopped()  { return parent.isStopped(); }
    @Override public boolean isPaused()   { return parent.isPaused(); }
    @Override public float   getCurrentRMS() { return parent.getCurrentRMS(); }

    @Override public void play()  {}
    /**
     * Stopping a mirror stops the parent and with it every voice the parent feeds; play, pause and
     * resume do nothing here.
     */
    @Override public void stop() {
        if (!parent.isStopped()) {
            parent.stop();
        }
    }
    @Override public void pause()   {}
    @Override public void resume()  {}
    @Override public void dispose() { } // parent owns the AL source; only destroySource() should stop the voice

    /**
     * A sourceId of zero or below is treated as no source, so only the parent is notified;
     * SimpleAudioInput's disableMirrorSource, for one, adds the id to a set its capture loop
     * skips.
     */
    public void destroySource() {
        if (this.sourceId > 0) {
            AL10.alSourceStop(this.sourceId);
            AL10.alSourcef(this.sourceId, AL10.AL_GAIN, 0.0f);
        }

        // Avisa al padre para que deje de alimentar esta fuente
        this.parent.disableMirrorSource(this.sourceId);
    }

    /**
     * The AL gain is capped at 0.85 and that capped value is registered with ReverbManager, while
     * baseVolume keeps the value as passed.
     */
    @Override public void setVolume(float v) {
        this.baseVolume = v;
        if (sourceId > 0) AL10.alSourcef(sourceId, AL10.AL_GAIN, Math.min(v, 0.85f));
        ReverbManager.get().registerBaseGain(sourceId, Math.min(v, 0.85f));
    }
    @Override public void setPosition(float x, float y, float z) {
        if (sourceId > 0) AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
    }
    @Override public void set3DParameters(float ref, float max, float roll) {
        this.refDistance = ref; this.maxDistance = max; this.rolloff = roll;
        if (sourceId > 0) {
            AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, ref);
            AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE,        max);
            AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR,      roll);
        }
    }

    /**
     * Linear falloff: with refDistance 5 and maxDistance 64, a listener 34.5 away gives 1 - 29.5 /
     * 59 = 0.5. The return value is a pan in -1..1 from the horizontal angle: dx = 1, dz = 0 gives
     * sin(atan2(1, 0)) = 1, and dx = 0, dz = -1 gives 0.
     */
    @Override
    public float updatePositionWithPan(float x, float y, float z,
                                       float playerX, float playerY, float playerZ) {
        if (sourceId > 0) AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
        float dx = x - playerX, dy = y - playerY, dz = z - playerZ;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        distanceGain = (dist <= refDistance) ? 1.0f
                : (dist >= maxDistance)  ? 0.0f
                : 1.0f - (dist - refDistance) / (maxDistance - refDistance);
        return (float) Math.sin(Math.atan2(dx, -dz));
    }

    @Override
    public void setSpeakerDirection(float yaw, float pitch) {
        directivity.setDirection(yaw, pitch);
    }

    @Override
    public float computeDirectionalGain(double sx, double sy, double sz,
                                        double lx, double ly, double lz) {
        return directivity.computeDirectionalGain(sx, sy, sz, lx, ly, lz);
    }

    /**
     * The crossover is applied only once ReverbManager reports it is initialized; otherwise only
     * the directivity changes.
     */
    public void configureSpeaker(SpeakerType type, float yaw, float pitch) {
        directivity.configure(type, yaw, pitch);
        ReverbManager reverb = ReverbManager.get();
        if (reverb.isInitialized()) reverb.applyCrossover(sourceId, type);
    }
}

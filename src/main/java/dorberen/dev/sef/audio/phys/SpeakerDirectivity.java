/*
 * Shapes one OpenAL source's directivity from a speaker type and a yaw/pitch facing. SUB sources
 * get an omnidirectional cone and other types a cone around the facing vector; every setter writes
 * these to OpenAL at once, while the constructor writes nothing. computeDirectionalGain is a
 * separate, horizontal-only estimate that returns a gain multiplier for the caller to apply.
 */
package dorberen.dev.sef.audio.phys;

import org.lwjgl.openal.AL10;

import dorberen.dev.sef.blocks.types.SpeakerType;

public class SpeakerDirectivity {

    /**
     * Copied from AudioConfig at class load; SUB uses a full 360° cone, so its facing has no
     * effect.
     */
    private static final float SUB_INNER   = AudioConfig.DIR_SUB_INNER;
    private static final float SUB_OUTER   = AudioConfig.DIR_SUB_OUTER;
    private static final float SUB_GAIN    = AudioConfig.DIR_SUB_GAIN;

    /**
     * With spread 1.6 these are full angles of 48° inner and 128° outer, fixed when AudioConfig
     * loads; later changes to spread do not reach them.
     */
    private static final float MID_INNER   = AudioConfig.DIR_MID_INNER;
    private static final float MID_OUTER   = AudioConfig.DIR_MID_OUTER;
    private static final float MID_GAIN    = AudioConfig.DIR_MID_GAIN;

    private int sourceId;

    private SpeakerType type = SpeakerType.MID;
    private float yaw        = 0f;
    private float pitch      = 0f;

    /**
     * Writes nothing to OpenAL, so the defaults (MID, yaw 0, pitch 0) stay unapplied until a
     * setter runs.
     */
    public SpeakerDirectivity(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Re-applies the current type and direction to the new source.
     */
    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
        apply();
    }

    public void configure(SpeakerType type, float yaw, float pitch) {
        this.type  = type;
        this.yaw   = yaw;
        this.pitch = pitch;
        apply();
    }

    public void setDirection(float yaw, float pitch) {
        this.yaw   = yaw;
        this.pitch = pitch;
        apply();
    }

    public void setType(SpeakerType type) {
        this.type = type;
        apply();
    }

    public SpeakerType getType() {
        return type;
    }

    /**
     * Restores OpenAL's omnidirectional defaults on the source without changing the stored type or
     * direction; the next setter applies them again.
     */
    public void reset() {
        AL10.alSource3f(sourceId, AL10.AL_DIRECTION, 0f, 0f, 0f);
        AL10.alSourcef(sourceId, AL10.AL_CONE_INNER_ANGLE,  360f);
        AL10.alSourcef(sourceId, AL10.AL_CONE_OUTER_ANGLE,  360f);
        AL10.alSourcef(sourceId, AL10.AL_CONE_OUTER_GAIN,   1f);
    }

    // directional gain from the horizontal angle between speaker facing and listener

    public float computeDirectionalGain(double spkX, double spkY, double spkZ,
                                        double lstX, double lstY, double lstZ) {
        // Sub output is treated as non-directional: gain 1.0 whatever the positions.
        if (type == SpeakerType.SUB)
            return SUB_GAIN;

        float[] fwd = yawPitchToVector(yaw, pitch);

        // Height is ignored: both the listener offset and the facing are projected onto the XZ
        // plane.
        double dx = lstX - spkX;
        double dz = lstZ - spkZ;
        double listenerLen = Math.sqrt(dx * dx + dz * dz);

        // A listener on the speaker's vertical axis, or a speaker facing straight up or down, has
        // no horizontal angle, so full gain is returned.
        if (listenerLen < 0.001) return MID_GAIN;

        double fwdXZ = Math.sqrt(fwd[0] * fwd[0] + fwd[2] * fwd[2]);

        if (fwdXZ < 0.001) return MID_GAIN;

        float dot = (float)((dx / listenerLen) * (fwd[0] / fwdXZ)
                + (dz / listenerLen) * (fwd[2] / fwdXZ));
        // Clamped because rounding can push the dot product just past ±1, where acos returns NaN.
        dot = Math.max(-1f, Math.min(1f, dot));
        float angleDeg = (float) Math.toDegrees(Math.acos(dot));

        float inner   = MID_INNER;
        float outer   = MID_OUTER;
        float minGain = AudioConfig.DIR_MIN_GAIN_MID;

        float half_inner = inner / 2f;
        float half_outer = outer / 2f;

        // Half-angles of 24° and 64° split full gain, a linear ramp and the floor: at 44°, t = 0.5
        // gives 1 − 0.5 × 0.9 = 0.55; at 90°, 0.10.
        if (angleDeg <= half_inner) return MID_GAIN;

        if (angleDeg >= half_outer || half_outer <= half_inner) return minGain;

        float t = (angleDeg - half_inner) / (half_outer - half_inner);
        return MID_GAIN - t * (MID_GAIN - minGain);
    }

    private void apply() {
        if (type == SpeakerType.SUB) applyOmnidirectional();
        else applyDirectional();
    }

    private void applyOmnidirectional() {
        AL10.alSource3f(sourceId, AL10.AL_DIRECTION, 0f, 0f, 0f);
        AL10.alSourcef(sourceId, AL10.AL_CONE_INNER_ANGLE, SUB_INNER);
        AL10.alSourcef(sourceId, AL10.AL_CONE_OUTER_ANGLE, SUB_OUTER);
        AL10.alSourcef(sourceId, AL10.AL_CONE_OUTER_GAIN,  SUB_GAIN);
    }

    private void applyDirectional() {
        float[] dir = yawPitchToVector(yaw, pitch);
        AL10.alSource3f(sourceId, AL10.AL_DIRECTION, dir[0], dir[1], dir[2]);
        AL10.alSourcef(sourceId, AL10.AL_CONE_INNER_ANGLE, MID_INNER);
        AL10.alSourcef(sourceId, AL10.AL_CONE_OUTER_ANGLE, MID_OUTER);
        // The outer gain equals MID_GAIN (1.0), so OpenAL's own cone applies no attenuation;
        // off-axis loss comes from computeDirectionalGain.
        AL10.alSourcef(sourceId, AL10.AL_CONE_OUTER_GAIN,  MID_GAIN);
    }

    /**
     * Yaw 0 faces +Z and yaw 90 faces −X; positive pitch tilts the vector up, and the result has
     * unit length.
     */
    private static float[] yawPitchToVector(float yawDeg, float pitchDeg) {
        double yr = Math.toRadians(yawDeg);
        double pr = Math.toRadians(pitchDeg);
        return new float[] {
                (float)(-Math.sin(yr) * Math.cos(pr)),
                (float)( Math.sin(pr)),
                (float)( Math.cos(yr) * Math.cos(pr))
        };
    }
}

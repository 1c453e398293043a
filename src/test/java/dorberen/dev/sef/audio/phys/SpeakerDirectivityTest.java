package dorberen.dev.sef.audio.phys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpeakerDirectivityTest {

    /** A MID speaker facing +Z (yaw 0): full gain in its inner cone, a linear fall to the floor, then the floor. */
    @Test
    void midGainFollowsTheAngleToTheListener() {
        SpeakerDirectivity dir = new SpeakerDirectivity(0);
        // The cone widths are full angles, and gainAt measures from the axis, so the cone edges
        // sit at half of each width.
        float halfInner = AudioConfig.DIR_MID_INNER / 2f;
        float halfOuter = AudioConfig.DIR_MID_OUTER / 2f;

        assertEquals(1.0f, gainAt(dir, 0), 1e-4);
        assertEquals(1.0f, gainAt(dir, halfInner - 1), 1e-4);
        // Halfway between the cone edges, a linear fall gives the mean of 1 and the floor.
        float mid = (halfInner + halfOuter) / 2f;
        assertEquals((1.0f + AudioConfig.DIR_MIN_GAIN_MID) / 2f, gainAt(dir, mid), 1e-3);
        assertEquals(AudioConfig.DIR_MIN_GAIN_MID, gainAt(dir, halfOuter + 1), 1e-4);
        assertEquals(AudioConfig.DIR_MIN_GAIN_MID, gainAt(dir, 180), 1e-4);
        // directly above the speaker there is no horizontal angle: full gain
        assertEquals(1.0f, dir.computeDirectionalGain(0, 0, 0, 0, 10, 0), 1e-4);
    }

    private static float gainAt(SpeakerDirectivity dir, double angleDeg) {
        double a = Math.toRadians(angleDeg);
        // The listener stands 10 blocks away in the speaker's horizontal plane. At 0 degrees it is
        // at x 0, z 10, straight ahead along +Z.
        return dir.computeDirectionalGain(0, 0, 0, 10 * Math.sin(a), 0, 10 * Math.cos(a));
    }
}

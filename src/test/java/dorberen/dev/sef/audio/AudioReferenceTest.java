/*
 * Checks AudioReference's software distance gain and pan when it has no OpenAL source.
 */
package dorberen.dev.sef.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import dorberen.dev.sef.blocks.types.SpeakerType;

class AudioReferenceTest {

    /** No OpenAL source (id 0): only the software distance gain is worked out, full to 8 blocks, none from 32. */
    @Test
    void distanceGainFallsBetweenItsTwoDistances() {
        AudioReference ref = new AudioReference(UUID.randomUUID(), 0, SpeakerType.MID, null, 0);
        ref.set3DParameters(8f, 32f, 1f);
        // Each pair is a distance and the expected gain; 20 lies halfway between 8 and 32, giving
        // 1 - 12/24 = 0.5.
        float[][] gainAt = {{0f, 1f}, {8f, 1f}, {20f, 0.5f}, {32f, 0f}, {50f, 0f}};
        for (float[] g : gainAt) {
            float pan = ref.updatePositionWithPan(g[0], 64f, 0f, 0f, 64f, 0f);
            assertEquals(g[1], ref.getDistanceGain(), 1e-6, "at " + g[0] + " blocks");
            if (g[0] > 0) assertEquals(1f, pan, 1e-6, "a source to the east is on the right");
        }
    }
}

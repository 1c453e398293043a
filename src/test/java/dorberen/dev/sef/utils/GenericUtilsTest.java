/*
 * Checks two GenericUtils helpers against expected values. The first is correctedOffset, which
 * maps an offset for each horizontal facing and gives the zero vector for UP or null. The second
 * is colorHex, which packs colour components into an int and throws IllegalArgumentException for
 * an out-of-range component or a malformed hex string.
 */
package dorberen.dev.sef.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GenericUtilsTest {

    @Test
    void correctedOffsetTurnsWithTheFacing() {
        Vec3 offset = new Vec3(0.1, 0.2, 0.3);
        // For the offset (0.1, 0.2, 0.3), each facing gives y = 0.5 + 0.2 and mirrors or swaps x
        // and z around 0.5: NORTH gives (0.5 - 0.1, 0.7, 0.5 - 0.3).
        assertEquals(new Vec3(0.6, 0.7, 0.8), round(GenericUtils.correctedOffset(Direction.SOUTH, offset)));
        assertEquals(new Vec3(0.2, 0.7, 0.6), round(GenericUtils.correctedOffset(Direction.WEST, offset)));
        assertEquals(new Vec3(0.4, 0.7, 0.2), round(GenericUtils.correctedOffset(Direction.NORTH, offset)));
        assertEquals(new Vec3(0.8, 0.7, 0.4), round(GenericUtils.correctedOffset(Direction.EAST, offset)));
        assertEquals(Vec3.f_82478_, GenericUtils.correctedOffset(Direction.UP, offset));
        assertEquals(Vec3.f_82478_, GenericUtils.correctedOffset(null, offset));
    }

    @Test
    void colorsPackAndRefuseOutOfRangeComponents() {
        assertEquals(0xFF8000, GenericUtils.colorHex(255, 128, 0));
        // With three arguments no alpha byte is set (0xFF8000), the fourth argument fills the top
        // byte (128 gives 0x80), and the hex-string form puts 0xFF there.
        assertEquals(0x80FF8000, GenericUtils.colorHex(255, 128, 0, 128));
        assertEquals(0xFF123456, GenericUtils.colorHex("#123456"));
        assertThrows(IllegalArgumentException.class, () -> GenericUtils.colorHex(256, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> GenericUtils.colorHex("12345"));
    }

    /**
     * Rounds each component to three decimals, because Vec3 equality compares the doubles exactly
     * and the turned offsets carry floating-point error.
     */
    private static Vec3 round(Vec3 v) {
        return new Vec3(Math.round(v.f_82479_ * 1000) / 1000.0, Math.round(v.f_82480_ * 1000) / 1000.0,
                Math.round(v.f_82481_ * 1000) / 1000.0);
    }
}

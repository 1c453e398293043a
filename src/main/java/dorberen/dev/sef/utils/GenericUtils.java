package dorberen.dev.sef.utils;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.joml.Vector4i;

public class GenericUtils {
    /**
     * Converts an offset relative to a BlockEntity from the internal
     * rendering space to the world orientation space.
     *
     * @param dir    the BlockEntity's Direction
     * @param offset offset to correct
     * @return corrected offset
     */
    public static Vec3 correctedOffset(Direction dir, Vec3 offset) {
        // Null for either argument, and UP or DOWN below, give Vec3.f_82478_ instead of throwing.
        if (dir == null || offset == null) return Vec3.f_82478_;
        // Shifting by half a block lets the remaps below, such as 1 - x, mirror around 0.5.
        double x = offset.f_82479_ + 0.5;
        double y = offset.f_82480_ + 0.5;
        double z = offset.f_82481_ + 0.5;
        return switch (dir) {
            case SOUTH -> new Vec3(x, y, z);
            case WEST -> new Vec3(1 - z, y, x);
            // Both horizontal components are mirrored about 0.5: an offset of 0.25 becomes 0.75,
            // then 1 - 0.75 = 0.25.
            case NORTH -> new Vec3(1 - x, y, 1 - z);
            case EAST -> new Vec3(z, y, 1 - x);
            default -> Vec3.f_82478_;
        };
    }

    /**
     * Converts a rotation in degrees from the internal representation to a
     * world-facing direction vector, applying roll, pitch, and yaw.
     *
     * @param value a {@link Vec3} representing rotation in degrees.
     * @return a normalized direction {@link Vec3}.
     */
    public static Vec3 clamp(Vec3 value) {
        double x, y, z;

        // The first component is read as yaw, the second as pitch and the third as roll, all in
        // degrees. All zero gives (0, 0, 1); yaw 90 with pitch 0 gives about (-1, 0, 0).
        double yaw = Math.toRadians(value.f_82479_);
        double pitch = Math.toRadians(value.f_82480_);
        double roll = Math.toRadians(value.f_82481_);
        x = -(Math.sin(yaw) * Math.cos(pitch));
        y = -(Math.sin(pitch));
        z = (Math.cos(yaw) * Math.cos(pitch));
        // Roll turns the vector in the plane of the first two components; _y holds the new value
        // so the next line still reads the old y.
        double _y = x * Math.sin(roll) + y * Math.cos(roll);
        x = x * Math.cos(roll) - y * Math.sin(roll);
        y = _y;
        // The vector already has unit length, so these clamps only trim rounding that could leave
        // a value just past ±1.
        x = Math.max(-1, Math.min(1, x));
        y = Math.max(-1, Math.min(1, y));
        z = Math.max(-1, Math.min(1, z));
        return new Vec3(x, y, z);
    }

    /**
     * Clamps a float value to the range [-1, 1].
     *
     * @param value the input float.
     * @return clamped float value.
     */
    public static float clamp(float value) {
        // NaN comes back unchanged, since Math.min and Math.max pass it through.
        return Math.max(-1, Math.min(1, value));
    }


    /**
     * Rotates the facing vector by the given pitch (in degrees) around the
     * horizontal axis perpendicular to it.
     */
    public static Vec3 getVecFromAngle(Direction facing, float pitch) {
        if (facing == Direction.EAST || facing == Direction.WEST) {
            pitch = -pitch; // invertendo solo per est e ovest
        }

        Vec3 forward = Vec3.m_82528_(facing.m_122436_());

        Vec3 rotationAxisVec = forward.m_82537_(Vec3.m_82528_(Direction.UP.m_122436_()));


        // Under 1.0e-6 the axis counts as degenerate and (1, 0, 0) replaces it, so the rotation
        // always has a usable axis.
        if (rotationAxisVec.m_82556_() < 1.0e-6) {
            rotationAxisVec = new Vec3(1, 0, 0);
        }

        Quaternionf rotation = Axis.m_253057_(rotationAxisVec.m_252839_()).m_252977_(pitch);

        // The rotation runs in float, so the returned vector carries float precision.
        Vector3f rotatedVec = new Vector3f((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_);
        rotatedVec.rotate(rotation);

        return new Vec3(rotatedVec.x(), rotatedVec.y(), rotatedVec.z());
    }


    /**
     * Configures OpenGL render state for transparent rendering.
     *
     * @param state true to enter transparency mode; false to restore normal state.
     */
    public static void transparent(boolean state) {
        // Calls are meant to be paired, true before the transparent draws and false after, since
        // neither branch records the state it replaces.
        if (state) {
            RenderSystem.enableBlend();
            // SRC_ALPHA, ONE_MINUS_SRC_ALPHA
            RenderSystem.blendFunc(770, 771);
            // Culling is off so both sides of each face are drawn.
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so transparent geometry drawn later is not hidden
            // behind earlier transparent geometry.
            RenderSystem.depthMask(false);
        } else {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * Converts R, G, B components into a single hex colorhex.
     *
     * @param r red component [0-255]
     * @param g green component [0-255]
     * @param b blue component [0-255]
     * @return packed colorhex in 0xRRGGBB format
     */
    public static int colorHex(int r, int g, int b)  {
        validateComponent(r, "R");
        validateComponent(g, "G");
        validateComponent(b, "B");

        // The range checks keep each value inside its own 8 bits; (255, 128, 0) packs to 0xFF8000.
        return  (r << 16) | (g << 8) | b;
    }

    /**
     * Converts R, G, B, A components into a single hex colorhex.
     *
     * @param r red component [0-255]
     * @param g green component [0-255]
     * @param b blue component [0-255]
     * @param a alpha component [0-255]
     * @return packed colorhex in 0xAARRGGBB format
     */
    public static int colorHex(int r, int g, int b, int a)  {
        validateComponent(r, "R");
        validateComponent(g, "G");
        validateComponent(b, "B");
        validateComponent(a, "A");

        // An alpha of 128 or more sets the sign bit, so opaque colours are negative ints: (255, 0,
        // 0, 255) gives 0xFFFF0000.
        return  (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static int colorHex(Vec3 vector) {
        // Each component is truncated toward zero before the check, so 254.9 packs as 254.
        validateComponent((int) vector.f_82479_, "R");
        validateComponent((int) vector.f_82480_, "G");
        validateComponent((int) vector.f_82481_, "B");

        return ((int) vector.f_82479_ << 16) | ((int) vector.f_82480_ << 8) | (int) vector.f_82481_;
    }

    public static int colorHex(Vector4f vector) {
        // Components are truncated, w becomes alpha, and the range checks happen in the
        // four-argument overload.
        return colorHex((int) vector.x, (int) vector.y, (int) vector.z, (int) vector.w);
    }

    /**
     * Encodes color as an int with alpha
     * @param alpha 0-255
     * @param r 0-255
     * @param g 0-255
     * @param b 0-255
     * @return color as int
     */
    public static int intColor(int alpha, int r,int g,int b) {
        // Nothing is checked here, so each component must already be in 0-255 or its bits spill
        // into the next channel.
        return (alpha << 24) | (r << 16) | (g << 8) | (b);
    }
    public static int color(int r,int g,int b) {
        return intColor(255,r,g,b);
    }

    public static Vector4i vecColor(int alpha, int r,int g,int b) {
        // Stored as (r, g, b, alpha) even though alpha is the first parameter.
        return new Vector4i(r,g,b,alpha);
    }

    /**
     * Converte una stringa esadecimale a colore
     * @param hex La stringa esadecimale rappresentante il colore
     * @return Il colore in formato int
     */
    public static int colorHex(String hex) {
        // Rimuovi il carattere '#' se presente
        hex = hex.replace("#", "");

        // Se la stringa hex ha 6 caratteri (formato RGB senza alpha)
        if (hex.length() == 6) {
            // Converte direttamente la stringa hex in un colore
            int rgb = Integer.parseInt(hex, 16); // Converti esadecimale in decimale
            // Aggiunge l'alpha come 255 (completamente opaco)
            return 0xFF000000 | rgb; // Imposta l'alpha come 255 (completamente opaco)
        } else if (hex.length() == 8) {
            // Se la stringa hex ha 8 caratteri (formato ARGB)
            long argb = Long.parseLong(hex, 16); // Converti esadecimale in long per evitare problemi di overflow
            // Eight digits above 7FFFFFFF would make Integer.parseInt throw; parsing as long and
            // narrowing keeps the bit pattern, so "FF112233" becomes 0xFF112233.
            return (int) argb; // Converti in int e lascia che il canale alpha faccia parte dell'int
        }

        // Se il formato della stringa hex non è corretto, lancia un'eccezione
        throw new IllegalArgumentException("invalid Hex Format: " + hex);
    }

    /**
     * Calculates a sine wave
     *
     * @param frequencyHz frequency
     * @param amplitude amplitude
     */
    public static float sineWave(float frequencyHz, float amplitude) {
        // Calcola il tempo in secondi (modulo 1000 secondi)
        double timeSeconds = (System.currentTimeMillis() % 1_000_000) / 1000.0;

        // Calcola l'angolo per la funzione seno
        double angle = 2 * Math.PI * frequencyHz * timeSeconds;

        // Calcola il valore della sinusoide
        return (float) (Math.sin(angle) * amplitude);
    }

    /**
     * Validates that the given color component is within range [0-255].
     */
    private static void validateComponent(int value, String name)  {
        // Both bounds are inclusive: 0 and 255 pass, -1 and 256 throw.
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(name + "value needs to be 0 e 255 (value: " + value + ")");
        }
    }

    public static String toHexString(int r, int g, int b) {
        int hex = colorHex(r, g, b);
        // Always six digits after 0x, e.g. (0, 16, 255) gives "0x0010FF".
        return String.format("0x%06X", hex);
    }


}

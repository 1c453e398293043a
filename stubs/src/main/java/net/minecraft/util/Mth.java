// Stand-in for Minecraft's net.minecraft.util.Mth, holding only the members this mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** Linear interpolation from a to b by t. */
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }
}

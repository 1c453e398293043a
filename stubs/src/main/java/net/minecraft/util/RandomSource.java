// Stand-in for Minecraft's net.minecraft.util.RandomSource, holding only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() {
        // Backed by java.util.Random here rather than the game's own generator.
        Random random = new Random();
        return new RandomSource() {
            @Override public int m_188503_(int bound) { return random.nextInt(bound); }
            @Override public double m_188500_() { return random.nextDouble(); }
            @Override public float m_188501_() { return random.nextFloat(); }
        };
    }

    int m_188503_(int bound);

    double m_188500_();

    float m_188501_();
}

// Stand-in for Minecraft's net.minecraft.world.level.Level, holding only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.particles.ParticleOptions;

public abstract class Level {
    /** Adds a particle; only a client level makes one. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}

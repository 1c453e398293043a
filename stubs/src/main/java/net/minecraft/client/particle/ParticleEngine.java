// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine, holding only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    public void m_107370_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_107388_() {
    }
}

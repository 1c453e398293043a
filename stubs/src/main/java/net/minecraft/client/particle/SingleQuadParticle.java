// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle, holding only the members this mod calls: a particle drawn as one square (not drawn here).
package net.minecraft.client.particle;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
    /** The size of the square, in blocks. */
    protected float f_107663_;

    protected SingleQuadParticle(@Nullable ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.1F + this.f_107223_.m_188501_() * 0.1F;
    }
}

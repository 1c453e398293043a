/*
 * Creates and ticks a drifting fog particle on the client. The provider builds one per spawn, and
 * the constructor flattens the spawn velocity to a horizontal heading with a random speed. Each
 * tick jitters that motion, grows the quad and fades it out before its fixed 140-tick life ends.
 */
package dorberen.dev.sef.vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import dorberen.dev.sef.utils.SefRenderTypes;

@OnlyIn(Dist.CLIENT)
public class FogParticle extends TextureSheetParticle {

    private final SpriteSet spriteSet;
    private final Vec3 direction;

    public static FogParticleProvider provider(final SpriteSet spriteSet) {
        return new FogParticleProvider(spriteSet);
    }

    protected FogParticle(final ClientLevel world,
                          final double x, final double y, final double z,
                          final double vx, final double vy, final double vz,
                          final SpriteSet spriteSet) {
        super(world, x, y, z);
        this.spriteSet = spriteSet;

        // Fog drifts horizontally only
        Vec3 dir = new Vec3(vx, 0, vz);
        // With no horizontal component the heading defaults to negative Z; the vertical spawn
        // velocity is discarded either way.
        if (dir.m_82556_() == 0) dir = new Vec3(0, 0, -1);
        this.direction = dir.m_82541_();

        this.m_107250_(0.2f, 0.2f);
        // Halves the size set by the base particle; growth later adds 0.005 per tick, about 0.7
        // over a full life.
        this.f_107663_ *= 0.5f;
        this.f_107225_ = 140;
        this.f_107226_ = 0.0f;
        // Collision stays on, but with zero gravity and zero vertical speed the fog holds its
        // spawn height unless a block pushes it.
        this.f_107219_ = true;
        final double speed = 0.07 + this.f_107223_.m_188500_() * 0.05;
        this.f_107215_ = this.direction.f_82479_ * speed;
        this.f_107216_ = 0;
        this.f_107217_ = this.direction.f_82481_ * speed;

        this.m_108335_(spriteSet);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return SefRenderTypes.PARTICLE_FOG;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // The alpha test ends the particle as soon as the fade reaches zero, even if that happens
        // before the age limit.
        if (this.f_107224_++ >= this.f_107225_ || this.f_107230_ <= 0) {
            this.m_107274_();
            return;
        }

        // Jitter of up to 0.005 per axis accumulates with no damping, so the speed random-walks
        // away from its starting value over the life.
        this.f_107215_ += (this.f_107223_.m_188500_() - 0.5D) * 0.01D;
        this.f_107217_ += (this.f_107223_.m_188500_() - 0.5D) * 0.01D;

        this.f_107663_ += 0.005f;

        // Fade out over the last 60 ticks
        if (this.f_107224_ >= this.f_107225_ - 60) {
            this.f_107230_ -= 1.0f / 61; // 61 steps, ages 80 to 140: clear when it is removed
        }

        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
    }

    public static class FogParticleProvider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet spriteSet;

        public FogParticleProvider(final SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(final SimpleParticleType typeIn,
                                final ClientLevel worldIn,
                                final double x, final double y, final double z,
                                final double vx, final double vy, final double vz) {
            return new FogParticle(worldIn, x, y, z, vx, vy, vz, this.spriteSet);
        }
    }
}

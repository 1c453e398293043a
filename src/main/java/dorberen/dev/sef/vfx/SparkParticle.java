/*
 * Builds and ticks spark particles on the client. The provider creates one per spawn with its
 * sprite set, and the constructor sets a randomized burst along the spawn direction, a fixed
 * per-spark drift and a warm colour. Each tick applies drift, gravity, movement, drag, ground
 * bounce and late shrinking, then picks the frame for the current age.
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

/**
 * Spark particle: a small, fully bright piece that bursts out along the spawn direction,
 * arcs under gentle gravity, bounces on the ground and shrinks in the second half of its life.
 */
@OnlyIn(Dist.CLIENT)
public class SparkParticle extends TextureSheetParticle {
    private final SpriteSet spriteSet;
    // Random per-tick horizontal drift
    private final double driftX;
    private final double driftZ;

    public static SparkParticleProvider provider(final SpriteSet spriteSet) {
        return new SparkParticleProvider(spriteSet);
    }

    protected SparkParticle(final ClientLevel world,
                            final double x, final double y, final double z,
                            final double dx, final double dy, final double dz,
                            final SpriteSet spriteSet) {
        super(world, x, y, z);
        this.spriteSet = spriteSet;

        this.m_107250_(0.1f, 0.1f);

        this.f_107663_ = 0.05f + this.f_107223_.m_188501_() * 0.06f;

        // Short lifetime
        this.f_107225_ = 15 + this.f_107223_.m_188503_(20);

        this.f_107226_ = 0.8f; // Gentle arc for natural feel
        this.f_107219_ = true;

        final Vec3 dir = new Vec3(dx, dy, dz).m_82541_();
        // Burst speed is 0.4 to 1.2 along the normalized direction, plus up to 0.04 jitter on each
        // axis.
        final float speed = 0.4f + this.f_107223_.m_188501_() * 0.8f;

        this.f_107215_ = dir.f_82479_ * speed + (this.f_107223_.m_188500_() - 0.5D) * 0.08D;
        this.f_107216_ = dir.f_82480_ * speed + (this.f_107223_.m_188500_() - 0.5D) * 0.08D;
        this.f_107217_ = dir.f_82481_ * speed + (this.f_107223_.m_188500_() - 0.5D) * 0.08D;

        // Slight randomized drift for organic motion
        this.driftX = (this.f_107223_.m_188500_() - 0.5D) * 0.02D;
        this.driftZ = (this.f_107223_.m_188500_() - 0.5D) * 0.02D;

        // Warm yellow-white color
        // Slight color variation per spark for visual interest
        this.f_107230_ = 1.0f;
        this.f_107227_ = 1.0f;
        // Green ranges from 0.9 to 1.0 and blue from 0.5 to 0.8, against full red and alpha.
        this.f_107228_ = 0.9f + this.f_107223_.m_188501_() * 0.1f;
        this.f_107229_ = 0.5f + this.f_107223_.m_188501_() * 0.3f;

        this.m_108335_(spriteSet);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return SefRenderTypes.PARTICLE_SPARK;
    }

    @Override
    public int m_6355_(final float partialTick) {
        // Packed light value at maximum block and sky light, so sparks render fully bright
        // regardless of the lighting around them.
        return 15728880;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // Age is checked before it is incremented, so a spark with lifetime 15 updates at ages 1
        // to 15 unless ground contact adds to its age sooner.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        // Gentle horizontal drift
        this.f_107215_ += this.driftX;
        this.f_107217_ += this.driftZ;

        // Captured before gravity, the move and the drag, so the bounce uses the vertical speed
        // the spark had coming into this tick.
        final double previousYd = this.f_107216_;

        // Gravity pull
        final double gravity = 0.04D * this.f_107226_;
        // With the gravity factor of 0.8, the pull is 0.032 per tick.
        this.f_107216_ -= gravity;

        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);

        this.f_107215_ *= 0.97F;
        this.f_107216_ *= 0.97F;
        this.f_107217_ *= 0.97F;

        // Bounce on ground
        if (this.f_107218_) {
            this.f_107215_ *= 0.7D;
            this.f_107217_ *= 0.7D;
            // Only a fall faster than 0.1 rebounds, at half speed: a previous vertical speed of
            // -0.3 becomes 0.15 upward, while slower landings keep the damped value.
            if (previousYd < -0.1D) this.f_107216_ = -previousYd * 0.5D;
            // Counting the increment above, each grounded tick costs three ages.
            this.f_107224_ += 2; // Expire faster on ground contact
        }

        // Shrink slightly during the second half of life
        if (this.f_107224_ > this.f_107225_ / 2) {
            // Halfway uses integer division, so with lifetime 25 shrinking starts once age passes
            // 12; the size drops 0.002 per tick and never goes below 0.01.
            this.f_107663_ = Math.max(0.01f, this.f_107663_ - 0.002f);
        }

        // The frame follows age over lifetime, so ground contact skips frames ahead as it adds to
        // age.
        this.m_108339_(this.spriteSet);
    }

    @OnlyIn(Dist.CLIENT)
    public static class SparkParticleProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public SparkParticleProvider(final SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(final SimpleParticleType type,
                                final ClientLevel world,
                                final double x, final double y, final double z,
                                final double dx, final double dy, final double dz) {
            return new SparkParticle(world, x, y, z, dx, dy, dz, this.spriteSet);
        }
    }
}

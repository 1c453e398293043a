/*
 * Spawns and animates a flame jet particle on the client. The nested provider builds one per spawn
 * request with its sprite set, and the constructor turns the spawn velocity into a randomized jet.
 * Each tick damps and jitters the motion, grows the quad, recolours it by the fraction of life
 * used and picks the frame for the current age. Block collision is off and gravity is zero, so
 * only the tick's own forces move it.
 */
package dorberen.dev.sef.vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import dorberen.dev.sef.utils.SefRenderTypes;

/**
 * Flame jet particle that grows and shifts from white through yellow to dark red over its lifetime.
 */
@OnlyIn(Dist.CLIENT)
public class FlamesParticle extends TextureSheetParticle {

    private final SpriteSet spriteSet;
    /**
     * Added to the quad size every tick, fixed per particle at 0.018 to 0.036.
     */
    private float growthRate;

    public static FireflamesParticleProvider provider(final SpriteSet spriteSet) {
        return new FireflamesParticleProvider(spriteSet);
    }

    protected FlamesParticle(final ClientLevel world,
                             final double x, final double y, final double z,
                             final double dx, final double dy, final double dz,
                             final SpriteSet spriteSet) {
        super(world, x, y, z);
        this.spriteSet = spriteSet;

        Vec3 dir = new Vec3(dx, dy, dz);
        // A zero spawn velocity has no direction to normalize, so the jet falls back to straight
        // up; only the direction is kept, and the speed comes from jetSpeed.
        if (dir.m_82556_() == 0.0) dir = new Vec3(0.0, 1.0, 0.0);
        dir = dir.m_82541_();

        this.f_107219_ = false;
        this.f_107226_ = 0.0F;

        final double jetSpeed = 0.50 + this.f_107223_.m_188500_() * 0.35;
        this.f_107215_ = dir.f_82479_ * jetSpeed + (this.f_107223_.m_188500_() - 0.5) * 0.04;
        this.f_107216_ = dir.f_82480_ * jetSpeed + (this.f_107223_.m_188500_() - 0.5) * 0.02;
        this.f_107217_ = dir.f_82481_ * jetSpeed + (this.f_107223_.m_188500_() - 0.5) * 0.04;

        this.f_107663_ = 0.05f + this.f_107223_.m_188501_() * 0.08f;

        this.m_107250_(0.1f, 0.1f);

        // Lifetime is 18 to 29 ticks, since the bound 12 yields 0 to 11.
        this.f_107225_ = 18 + this.f_107223_.m_188503_(12);
        this.growthRate = 0.018f + this.f_107223_.m_188501_() * 0.018f;

        this.f_107230_ = 1.0f;
        this.f_107227_ = 1.0f;
        this.f_107228_ = 1.0f;
        this.f_107229_ = 0.85f + this.f_107223_.m_188501_() * 0.15f;

        this.m_108335_(spriteSet);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return SefRenderTypes.PARTICLE_FLAMES;
    }

    @Override
    public int m_6355_(final float partialTick) {
        return 15728880;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // The age is tested before it is incremented, so a particle with lifetime 20 still updates
        // at ages 1 to 20 and is removed on the following tick.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        final float t = (float) this.f_107224_ / this.f_107225_;

        this.f_107215_ *= 0.93D;
        this.f_107216_ *= 0.95D;
        this.f_107217_ *= 0.93D;

        // Sideways jitter widens from 0.002 at birth to 0.025 at the end, while the upward push
        // below fades to zero.
        final float turb = Mth.m_14179_(t, 0.002f, 0.025f);
        this.f_107215_ += (this.f_107223_.m_188500_() - 0.5D) * turb;
        this.f_107217_ += (this.f_107223_.m_188500_() - 0.5D) * turb;
        this.f_107216_ += 0.003D * (1.0D - t);

        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);

        this.f_107663_ += this.growthRate;

        if (t < 0.35f) {
            final float k = t / 0.35f;
            this.f_107227_ = 1.0f;
            this.f_107228_ = 1.0f;
            // Lerping from the current blue rather than a fixed start makes blue approach 0.20
            // faster than linearly, reaching it as k nears 1.
            this.f_107229_ = Mth.m_14179_(k, this.f_107229_, 0.20f);
        } else if (t < 0.65f) {
            final float k = (t - 0.35f) / 0.30f;
            this.f_107227_ = 1.0f;
            this.f_107228_ = Mth.m_14179_(k, 1.0f, 0.45f);
            this.f_107229_ = Mth.m_14179_(k, 0.20f, 0.00f);
        } else {
            // For lifetime 20, age 13 gives t 0.65 and k 0, and age 20 gives k 1. Red therefore
            // ends at 0.35 and alpha falls as 1 - k*k to zero on the last live tick.
            float k = (t - 0.65f) / 0.35f;
            k = Mth.m_14036_(k, 0.0f, 1.0f);
            this.f_107227_ = Mth.m_14179_(k, 1.0f, 0.35f);
            this.f_107228_ = Mth.m_14179_(k, 0.45f, 0.05f);
            this.f_107229_ = 0.0f;
            this.f_107230_ = 1.0f - k * k;
        }

        // Chooses the frame by age over lifetime, replacing the random frame picked in the
        // constructor.
        this.m_108339_(this.spriteSet);
    }

    @OnlyIn(Dist.CLIENT)
    public static class FireflamesParticleProvider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet spriteSet;

        public FireflamesParticleProvider(final SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(final SimpleParticleType type,
                                final ClientLevel world,
                                final double x, final double y, final double z,
                                final double dx, final double dy, final double dz) {
            return new FlamesParticle(world, x, y, z, dx, dy, dz, this.spriteSet);
        }
    }
}

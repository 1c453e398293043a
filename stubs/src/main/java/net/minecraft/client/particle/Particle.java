// Stand-in for Minecraft's net.minecraft.client.particle.Particle, holding only the members this mod calls: it moves, collides with blocks and ages; it is not drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    private static final double EPSILON = 1.0E-7;

    @Nullable
    private final ClientLevel level;
    /** The position at the start of the tick. */
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    /** The position: the middle of the bottom of its box. */
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    /** The velocity, in blocks per tick. */
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    /** Whether the last move was stopped by a block below. */
    protected boolean f_107218_;
    /** Whether it collides with blocks. */
    protected boolean f_107219_ = true;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    /** Ticks lived, and ticks to live. */
    protected int f_107224_;
    /**
     * Every particle lives 20 ticks in this stub, unlike Minecraft, which picks a random lifetime
     * for each particle.
     */
    protected int f_107225_ = 20;
    /** How strongly it falls. */
    protected float f_107226_;
    /** Colour and alpha. */
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    /** The box: min x, y, z then max x, y, z. */
    private final double[] box = new double[6];
    private boolean removed;

    protected Particle(@Nullable ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.f_107209_ = this.f_107212_ = x;
        this.f_107210_ = this.f_107213_ = y;
        this.f_107211_ = this.f_107214_ = z;
        m_107250_(0.2F, 0.2F);
    }

    /** Sets the box's width and height around the position. */
    public void m_107250_(float width, float height) {
        box[0] = f_107212_ - width / 2.0; box[1] = f_107213_; box[2] = f_107214_ - width / 2.0;
        box[3] = f_107212_ + width / 2.0; box[4] = f_107213_ + height; box[5] = f_107214_ + width / 2.0;
    }

    /** One tick: ages, ends at its lifetime, falls by its gravity and moves. */
    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        // No friction is applied here. Minecraft then scales the velocity by the particle's
        // friction, and x and z by 0.7 on the ground.
        m_6257_(f_107215_, f_107216_, f_107217_);
    }

    /**
     * Moves by the distances; with physics the box stops at the collision shapes of the blocks in its way (first along y,
     * then x, then z). A stop along x or z zeroes that velocity; a stop while going down puts it on the ground.
     */
    public void m_6257_(double dx, double dy, double dz) {
        double wantX = dx, wantY = dy, wantZ = dz;
        if (f_107219_ && level != null && (dx != 0 || dy != 0 || dz != 0)) {
            List<AABB> walls = walls(dx, dy, dz);
            dy = clip(walls, 1, dy);
            shift(0, dy, 0);
            // Here x is always clipped before z. Minecraft, after y, clips the axis with the
            // larger move first.
            dx = clip(walls, 0, dx);
            shift(dx, 0, 0);
            dz = clip(walls, 2, dz);
            shift(0, 0, dz);
        } else {
            shift(dx, dy, dz);
        }
        f_107212_ = (box[0] + box[3]) / 2.0;
        f_107213_ = box[1];
        f_107214_ = (box[2] + box[5]) / 2.0;
        f_107218_ = wantY != dy && wantY < 0;
        if (wantX != dx) f_107215_ = 0;
        if (wantZ != dz) f_107217_ = 0;
    }

    /** Ends the particle: the engine drops it. */
    public void m_107274_() {
        removed = true;
    }

    /** Whether it still lives (the engine's view). */
    public boolean isAlive() {
        return !removed;
    }

    public abstract ParticleRenderType m_7556_();

    /** The packed light it is drawn with: the light at its position. */
    public int m_6355_(float partialTick) {
        return LevelRenderer.m_109541_(level, BlockPos.m_274446_(new Vec3(f_107212_, f_107213_, f_107214_)));
    }

    private void shift(double dx, double dy, double dz) {
        box[0] += dx; box[1] += dy; box[2] += dz;
        box[3] += dx; box[4] += dy; box[5] += dz;
    }

    /** The collision boxes, in level coordinates, of the blocks that the box sweeps through. */
    private List<AABB> walls(double dx, double dy, double dz) {
        List<AABB> walls = new ArrayList<>();
        int x1 = (int) Math.floor(box[0] + Math.min(dx, 0)), x2 = (int) Math.floor(box[3] + Math.max(dx, 0));
        int y1 = (int) Math.floor(box[1] + Math.min(dy, 0)), y2 = (int) Math.floor(box[4] + Math.max(dy, 0));
        int z1 = (int) Math.floor(box[2] + Math.min(dz, 0)), z2 = (int) Math.floor(box[5] + Math.max(dz, 0));
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    for (AABB b : state.m_60812_(level, pos).m_83299_()) {
                        walls.add(new AABB(b.f_82288_ + x, b.f_82289_ + y, b.f_82290_ + z, b.f_82291_ + x, b.f_82292_ + y, b.f_82293_ + z));
                    }
                }
            }
        }
        return walls;
    }

    /** The part of the move d along the axis (0 x, 1 y, 2 z) that the box makes before touching a wall. */
    private double clip(List<AABB> walls, int axis, double d) {
        for (AABB w : walls) {
            double[] min = {w.f_82288_, w.f_82289_, w.f_82290_};
            double[] max = {w.f_82291_, w.f_82292_, w.f_82293_};
            boolean facing = true;
            for (int a = 0; a < 3; a++) {
                if (a != axis && (box[a + 3] <= min[a] + EPSILON || box[a] >= max[a] - EPSILON)) facing = false;
            }
            if (!facing) continue;
            if (d > 0 && box[axis + 3] <= min[axis] + EPSILON) {
                d = Math.min(d, Math.max(0, min[axis] - box[axis + 3]));
            } else if (d < 0 && box[axis] >= max[axis] - EPSILON) {
                d = Math.max(d, Math.min(0, max[axis] - box[axis]));
            }
        }
        return d;
    }
}

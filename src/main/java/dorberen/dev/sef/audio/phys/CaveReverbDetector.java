package dorberen.dev.sef.audio.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import dorberen.dev.sef.registry.RegisterTags;

/**
 * Reads the space around a point from the blocks, for the sound physics: rays cast towards the 26 neighbouring
 * directions tell how closed and how large the room or cave is and what its surfaces are made of, and one ray
 * from a speaker to the listener tells how much stands between them. Runs on the client thread every few ticks:
 * each ray stops at the first surface, and only blocks are read.
 *
 * A block stops sound when it is not air, has a collision shape and is not tagged {@code sef:no_phys_occlusion}.
 */
public final class CaveReverbDetector {

    /** Share of the rays around (sideways and upwards) that must meet a surface for a covered place to be enclosed. */
    private static final float ENCLOSED_SHARE = 0.9f;
    /** Share of the rays around that must meet a surface for a covered place to be a cave, open in places. */
    private static final float CAVE_SHARE = 0.5f;

    /** Unit vectors towards the 26 neighbours of a block. */
    private static final double[][] DIRECTIONS = new double[26][];

    static {
        int n = 0;
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) continue;
                    // Diagonals are divided by their length so every ray measures distance in
                    // blocks: (1,1,1) becomes 0.577 on each axis.
                    double len = Math.sqrt(x * x + y * y + z * z);
                    DIRECTIONS[n++] = new double[]{x / len, y / len, z / len};
                }
            }
        }
    }

    private CaveReverbDetector() {}

    /** What the rays found around a point. */
    public static final class RoomData {
        /** Covered, and closed nearly all around. */
        public final boolean enclosed;
        /** Covered and mostly closed: a cave or a room, maybe open in places. */
        public final boolean hasCaveContext;
        /** Average distance, in blocks, to the surfaces the rays met (0 when they met none). */
        public final float avgDist;
        /** Average absorption of what the rays met, each open direction counted as open air. */
        public final float materialAbsorption;
        private final float surroundDist;

        RoomData(boolean enclosed, boolean hasCaveContext, float avgDist, float materialAbsorption, float surroundDist) {
            this.enclosed = enclosed;
            this.hasCaveContext = hasCaveContext;
            this.avgDist = avgDist;
            this.materialAbsorption = materialAbsorption;
            this.surroundDist = surroundDist;
        }

        /** Average distance to the walls and the ceiling, the floor under the point left out: the size the reverb takes. */
        public float reverbAvgDist() {
            return surroundDist;
        }

        /** The reverb send: the enclosed one, the open one, half-way for a cave open in places; less what the surfaces absorb. */
        public float suggestedWetGain(float enclosedWet, float openWet) {
            float wet = enclosed ? enclosedWet : hasCaveContext ? (enclosedWet + openWet) * 0.5f : openWet;
            return wet * (1.0f - materialAbsorption);
        }
    }

    /**
     * Casts the 26 rays from the centre of pos: sideways ones as far as {@link AudioConfig#OCCLUSION_MAX_RAY_DIST},
     * the others as far as {@link AudioConfig#OCCLUSION_MAX_CEIL_CHECK}. The ray straight up is the ceiling check.
     */
    public static RoomData analyze(Level level, BlockPos pos) {
        Vec3 origin = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        Walk walk = new Walk();
        boolean ceiling = false;
        int hits = 0, around = 0, aroundHits = 0;
        float distSum = 0f, aroundDistSum = 0f, absorptionSum = 0f;
        for (double[] d : DIRECTIONS) {
            // The 8 level and 9 upward rays (17) decide enclosure; the 9 downward ones only add to
            // distance and absorption.
            boolean isAround = d[1] >= 0;
            if (isAround) around++;
            // Only the 8 level rays reach OCCLUSION_MAX_RAY_DIST; all the rest stop at
            // OCCLUSION_MAX_CEIL_CHECK.
            double reach = d[1] == 0 ? AudioConfig.OCCLUSION_MAX_RAY_DIST : AudioConfig.OCCLUSION_MAX_CEIL_CHECK;
            walk.start(origin, d[0], d[1], d[2]);
            float dist = -1f;
            // The start block is never tested, and a block entered beyond reach is not tested
            // either.
            while (walk.step() <= reach) {
                if (stopsSound(level, walk.pos)) {
                    dist = (float) walk.t;
                    break;
                }
            }
            // An open direction adds open-air absorption but no distance, so avgDist averages only
            // the hits.
            if (dist < 0f) {
                absorptionSum += AudioConfig.ABSORPTION_OPEN;
                continue;
            }
            hits++;
            distSum += dist;
            absorptionSum += absorption(level.m_8055_(walk.pos));
            if (isAround) {
                aroundHits++;
                aroundDistSum += dist;
            }
            // Only the straight-up ray marks a ceiling; without it the place is neither enclosed
            // nor a cave, however many rays hit.
            if (d[0] == 0 && d[2] == 0 && d[1] > 0) ceiling = true;
        }
        // 16 of 17 hits gives 0.94, enclosed; 9 of 17 gives 0.53, a cave only.
        float closedShare = (float) aroundHits / around;
        return new RoomData(
                ceiling && closedShare >= ENCLOSED_SHARE,
                ceiling && closedShare >= CAVE_SHARE,
                hits > 0 ? distSum / hits : 0f,
                absorptionSum / DIRECTIONS.length,
                aroundHits > 0 ? aroundDistSum / aroundHits : 0f);
    }

    /**
     * How much the blocks between the speaker at speakerPos and the listener hide it: 0 for a clear line, 1 once
     * {@link AudioConfig#OCCLUSION_BLOCKS_FOR_FULL} solid blocks stand between (wool and leaves count for less).
     * The speaker's own block and the listener's are left out; the line is followed for at most
     * {@link AudioConfig#OCCLUSION_MAX_RAY_DIST} blocks.
     */
    public static float computeOcclusion(Level level, BlockPos speakerPos, Vec3 listener) {
        Vec3 from = new Vec3(speakerPos.m_123341_() + 0.5, speakerPos.m_123342_() + 0.5, speakerPos.m_123343_() + 0.5);
        double dx = listener.f_82479_ - from.f_82479_;
        double dy = listener.f_82480_ - from.f_82480_;
        double dz = listener.f_82481_ - from.f_82481_;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Speaker and listener at the same point: nothing stands between them.
        if (dist < 1.0E-6) return 0f;
        // Blocks beyond the maximum ray distance are not counted, so a far speaker behind a wall
        // may be only partly hidden.
        double reach = Math.min(dist, AudioConfig.OCCLUSION_MAX_RAY_DIST);
        BlockPos listenerBlock = BlockPos.m_274446_(listener);
        Walk walk = new Walk();
        walk.start(from, dx / dist, dy / dist, dz / dist);
        float blocked = 0f;
        // The walk starts by leaving the speaker's block, and stops at the listener's block or at
        // the listener's distance.
        while (walk.step() < reach && !walk.pos.equals(listenerBlock)) {
            if (!stopsSound(level, walk.pos)) continue;
            blocked += occlusionFactor(level.m_8055_(walk.pos));
            // Stops once the count is full, so the result never goes above 1.
            if (blocked >= AudioConfig.OCCLUSION_BLOCKS_FOR_FULL) return 1f;
        }
        return blocked / AudioConfig.OCCLUSION_BLOCKS_FOR_FULL;
    }

    private static boolean stopsSound(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
                && !state.m_204336_(RegisterTags.Blocks.NO_AUDIO_OCCLUSION)
                && !state.m_60812_(level, pos).m_83281_();
    }

    private static float occlusionFactor(BlockState state) {
        // The first matching tag decides, so a block in two tags gets the earlier value.
        if (state.m_204336_(BlockTags.f_13089_)) return AudioConfig.OCCLUSION_FACTOR_WOOL;
        if (state.m_204336_(BlockTags.f_13035_)) return AudioConfig.OCCLUSION_FACTOR_LEAVES;
        return AudioConfig.OCCLUSION_FACTOR_DEFAULT;
    }

    private static float absorption(BlockState state) {
        if (state.m_204336_(BlockTags.f_13089_)) return AudioConfig.ABSORPTION_WOOL;
        if (state.m_204336_(BlockTags.f_13035_)) return AudioConfig.ABSORPTION_LEAVES;
        if (state.m_204336_(BlockTags.f_13106_)) return AudioConfig.ABSORPTION_LOGS;
        if (state.m_204336_(BlockTags.f_13090_)) return AudioConfig.ABSORPTION_PLANKS;
        if (state.m_204336_(BlockTags.f_13029_)) return AudioConfig.ABSORPTION_SAND;
        if (state.m_204336_(BlockTags.f_13047_)) return AudioConfig.ABSORPTION_ICE;
        if (state.m_204336_(Tags.Blocks.STONE)) return AudioConfig.ABSORPTION_STONE;
        return AudioConfig.ABSORPTION_DEFAULT;
    }

    /** Walks the blocks a ray crosses, one face at a time (each block once, none skipped at its corners). */
    private static final class Walk {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /** Distance along the ray at which it entered the block at pos. */
        double t;
        private Direction stepX, stepY, stepZ;
        private double nextX, nextY, nextZ, deltaX, deltaY, deltaZ;

        void start(Vec3 from, double dx, double dy, double dz) {
            pos.m_122190_(BlockPos.m_274446_(from));
            t = 0;
            stepX = dx > 0 ? Direction.EAST : Direction.WEST;
            stepY = dy > 0 ? Direction.UP : Direction.DOWN;
            stepZ = dz > 0 ? Direction.SOUTH : Direction.NORTH;
            // An axis the ray does not move along gets an infinite spacing, so it is never the
            // smallest and never crossed.
            deltaX = dx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
            deltaY = dy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
            deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
            nextX = firstCrossing(from.f_82479_, dx, deltaX);
            nextY = firstCrossing(from.f_82480_, dy, deltaY);
            nextZ = firstCrossing(from.f_82481_, dz, deltaZ);
        }

        private static double firstCrossing(double p, double d, double delta) {
            if (d == 0) return Double.POSITIVE_INFINITY;
            double cell = Math.floor(p);
            // From the block centre with an axis direction of 1 the first crossing is 0.5; with
            // 0.707 it is 0.5 * 1.414 = 0.707.
            return (d > 0 ? cell + 1 - p : p - cell) * delta;
        }

        /** Moves into the next block; returns the distance at which the ray enters it. */
        double step() {
            // Ties go x, then y, then z, so at an exact edge or corner the ray crosses one face at
            // a time and never jumps diagonally.
            if (nextX <= nextY && nextX <= nextZ) {
                t = nextX;
                nextX += deltaX;
                pos.m_122173_(stepX);
            } else if (nextY <= nextZ) {
                t = nextY;
                nextY += deltaY;
                pos.m_122173_(stepY);
            } else {
                t = nextZ;
                nextZ += deltaZ;
                pos.m_122173_(stepZ);
            }
            return t;
        }
    }
}

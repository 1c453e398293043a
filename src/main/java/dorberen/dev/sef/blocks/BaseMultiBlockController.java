/*
 * A controller block at the centre of a square of parts on one layer. Placement is refused unless
 * every other cell of the square is replaceable. Once the block is placed on the server, each
 * other cell gets a collision part whose OFFSET_X and OFFSET_Z hold dx + half and dz + half and
 * whose SIZE holds size. On removal, the server clears only the parts whose offsets match this
 * controller.
 */
package dorberen.dev.sef.blocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import dorberen.dev.sef.blocks.parts.IMultiBlockController;
import dorberen.dev.sef.blocks.parts.StructurePartBlock;
import dorberen.dev.sef.registry.RegisterBlocks;

/**
 * The centre of a flat size x size multi-block: placing it fills the square around it with collision parts,
 * each holding its offset from the centre (shifted by size / 2, as {@link StructurePartBlock} reads it back).
 */
public class BaseMultiBlockController extends Block implements IMultiBlockController {
    /**
     * The square runs from -size/2 to size/2 on each axis; size 3 gives half 1, a 3x3 square with
     * stored offsets 0 to 2.
     */
    private final int size;

    public BaseMultiBlockController(Properties properties, int size) {
        super(properties);
        this.size = size;
    }

    /** Refuses the placement unless every block of the square can be replaced. */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        int half = size / 2;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                if (dx == 0 && dz == 0) continue;
                // One non-replaceable cell cancels the placement; the centre cell is left to the
                // normal placement rules.
                if (!level.m_8055_(pos.m_7918_(dx, 0, dz)).m_247087_()) return null;
            }
        }
        return super.m_5573_(context);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        // Only the server places parts, and a change from this same block, such as a state change,
        // does not place them again.
        if (level.f_46443_ || oldState.m_60713_(this)) return;
        int half = size / 2;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockState part = RegisterBlocks.COLLISION_PART.get().m_49966_()
                        .m_61124_(StructurePartBlock.OFFSET_X, dx + half)
                        .m_61124_(StructurePartBlock.OFFSET_Z, dz + half)
                        .m_61124_(StructurePartBlock.SIZE, size);
                // Flag 3 updates neighbours and sends the change to clients.
                level.m_7731_(pos.m_7918_(dx, 0, dz), part, 3);
            }
        }
    }

    /** Clears the parts that belong to this controller. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only on the server, and only when a different block replaces this one.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            int half = size / 2;
            for (int dx = -half; dx <= half; dx++) {
                for (int dz = -half; dz <= half; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos partPos = pos.m_7918_(dx, 0, dz);
                    BlockState part = level.m_8055_(partPos);
                    // The offset check leaves alone parts that belong to another controller
                    // overlapping this square.
                    if (part.m_60713_(RegisterBlocks.COLLISION_PART.get())
                            && part.m_61143_(StructurePartBlock.OFFSET_X) == dx + half
                            && part.m_61143_(StructurePartBlock.OFFSET_Z) == dz + half) {
                        level.m_7731_(partPos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
        // The parent's removal runs after the parts are cleared.
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}

/*
 * Defines a horizontally facing barrier block that stores a TYPE (one of the BarrierType values)
 * chosen from the barriers around it. The type is worked out by getBarrierShape when the block is
 * placed, and again when a neighbour on a horizontal axis changes. getBarrierShape checks the
 * block in front first and the block behind second, using canTakeShape to veto a corner. m_5940_
 * then maps each type to a fixed box, 24 units tall, that VoxelUtils turns to match the facing.
 */
package dorberen.dev.sef.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.blocks.types.BarrierType;
import dorberen.dev.sef.utils.VoxelUtils;

public class StructBarrierBlock extends HorizontalDirectionalBlock {
    /**
     * Corner type held in the block state next to the facing; the constructor makes NORMAL the
     * default.
     */
    public static final EnumProperty<BarrierType> TYPE = EnumProperty.m_61587_("type", BarrierType.class);

    public StructBarrierBlock() {
        super(Properties.m_284310_().m_60913_(1f, 10f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        // Both properties used here must also be registered in m_7926_, or setting them on the
        // default state fails.
        m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(TYPE, BarrierType.NORMAL));
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos blockpos = context.m_8083_();
        // The facing is set first because getBarrierShape reads the facing from the state it is
        // given, not from the context.
        BlockState blockstate = m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
        return blockstate.m_61124_(TYPE, getBarrierShape(blockstate, context.m_43725_(), blockpos));
    }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbourState, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change along a horizontal axis recomputes the type, and the whole shape is
        // rechecked from pos, not just the changed side; vertical changes go to the parent.
        return direction.m_122434_().m_122479_() ? state.m_61124_(TYPE, getBarrierShape(state, level, pos)) : super.m_7417_(state, direction, neighbourState, level, pos, neighbourPos);
    }

    private static BarrierType getBarrierShape(BlockState state, BlockGetter level, BlockPos pos) {
        Direction direction = state.m_61143_(f_54117_);

        // A barrier in front that faces along the other horizontal axis makes an inner corner,
        // unless the block on the side named by frontFacing.m_122424_() is a barrier facing the
        // same way as this one.
        BlockState inFront = level.m_8055_(pos.m_121945_(direction));
        if (isBarrier(inFront)) {
            Direction frontFacing = inFront.m_61143_(f_54117_);
            if (frontFacing.m_122434_() != state.m_61143_(f_54117_).m_122434_() && canTakeShape(state, level, pos, frontFacing.m_122424_())) {
                // Left only when the front barrier faces direction.m_122428_(); the other
                // cross-axis facing gives right.
                if (frontFacing == direction.m_122428_()) {
                    return BarrierType.INNER_LEFT;
                }

                return BarrierType.INNER_RIGHT;
            }
        }

        // Reached only when the front gives no corner, so a barrier with qualifying cross-axis
        // barriers both in front and behind becomes an inner corner; here canTakeShape tests the
        // side in behindFacing itself.
        BlockState behind = level.m_8055_(pos.m_121945_(direction.m_122424_()));
        if (isBarrier(behind)) {
            Direction behindFacing = behind.m_61143_(f_54117_);
            if (behindFacing.m_122434_() != state.m_61143_(f_54117_).m_122434_() && canTakeShape(state, level, pos, behindFacing)) {
               if (behindFacing == direction.m_122428_()) {
                  return BarrierType.OUTER_LEFT;
               }

               return BarrierType.OUTER_RIGHT;
            }
        }

        // No cross-axis barrier in front or behind, or both vetoed by canTakeShape, leaves the
        // straight shape.
        return BarrierType.NORMAL;
     }

    private static boolean isBarrier(BlockState state) {
        // Any StructBarrierBlock instance, subclasses included, matches, so reading f_54117_ from
        // such a state is valid.
        return state.m_60734_() instanceof StructBarrierBlock;
    }

    private static boolean canTakeShape(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        BlockState blockstate = level.m_8055_(pos.m_121945_(face));
        // A corner is refused only when the side block is a barrier facing exactly like this one,
        // which keeps a straight run straight; any non-barrier block allows the corner.
        return !isBarrier(blockstate) || blockstate.m_61143_(f_54117_) != state.m_61143_(f_54117_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        BarrierType shape = state.m_61143_(TYPE);
        // Each case gives a fixed box plus the facing property to VoxelUtils; NORMAL falls to the
        // default box, full width with z from 8 to 16.
        switch (shape) {
            case INNER_LEFT:
                return new VoxelUtils(0.0, 0.0, 0.0, 9.0, 24.0, 9.0).getBaked(state, f_54117_);
            case INNER_RIGHT:
                return new VoxelUtils(16.0, 0.0, 0.0, 7.0, 24.0, 9.0).getBaked(state, f_54117_);
            case OUTER_LEFT:
                return new VoxelUtils(7.0, 0.0, 7.0, 16.0, 24.0, 16.0).getBaked(state, f_54117_);
            case OUTER_RIGHT:
                return new VoxelUtils(0.0, 0.0, 7.0, 9.0, 24.0, 16.0).getBaked(state, f_54117_);
            default:
                return new VoxelUtils(0.0, 0.0, 8.0, 16.0, 24.0, 16.0).getBaked(state, f_54117_);
        }
    }

    @Override
    public int m_7753_(BlockState blockState, BlockGetter blockGetter, BlockPos blockPos) {
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        // Both properties set in the constructor and read by getBarrierShape must be listed here
        // for those state lookups to succeed.
        pBuilder.m_61104_(f_54117_, TYPE);
    }
}

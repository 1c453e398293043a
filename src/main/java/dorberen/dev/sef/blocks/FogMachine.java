/*
 * Redstone-driven fog block: it faces back toward the player who places it, and on the server it
 * keeps its POWER state equal to whether it receives a redstone signal. FogMachineBE is ticked
 * only on the client and sees the powered state once block updates deliver it. When a different
 * block replaces it, the client stops all looping sounds at that position.
 */
package dorberen.dev.sef.blocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.blocks.entities.machines.FogMachineBE;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.sfx.SoundLoopManager;
import dorberen.dev.sef.utils.VoxelUtils;

public class FogMachine extends BaseEntityBlock {
    /**
     * Set only by the server-side neighbour handler; placement starts it at false.
     */
    public static final BooleanProperty POWER = BooleanProperty.m_61465_("power");
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public FogMachine() {
        // No occlusion, a fixed sound type, hardness 0.5 and explosion resistance 10.
        super(BlockBehaviour.Properties.m_284310_().m_60955_().m_60918_(SoundType.f_56743_).m_60913_(0.5f, 10.f).m_246721_());
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(POWER, false));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FogMachineBE(pos,state);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties used in the constructor must be listed, or setValue would throw for an
        // unknown property.
        builder.m_61104_(FACING, POWER);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The block faces opposite the player's horizontal look; facing north while placing gives
        // a south-facing fog machine.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(POWER, false);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only for a real block change and only on the client; a POWER toggle leaves the loop
        // sounds running.
        if (!state.m_60713_(newState.m_60734_()) && level.f_46443_)
            SoundLoopManager.stopAll(pos);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos neighborPos, boolean isMoving) {
        // The server alone decides the power state; the result then reaches clients.
        if (!level.f_46443_) {
            // Uses the state stored in the level and exits early if another block now sits at pos.
            final BlockState blockState = level.m_8055_(pos);
            if (!blockState.m_60713_(this)) return;
            final boolean hasPower = level.m_276867_(pos);
            // Skips the write when the signal is unchanged, so neighbour spam with a steady signal
            // produces no updates.
            if (hasPower != blockState.m_61143_(POWER)) {
                final BlockState newState = blockState.m_61124_(POWER, hasPower);
                // Flag 3 both notifies neighbours and syncs to clients, followed by
                // sendBlockUpdated with flag 2 for the old and new states.
                level.m_7731_(pos, newState, 3);
                level.m_7260_(pos, blockState, newState, 2);
            }
        }
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        // Redstone dust connects from every side.
        return true;
    }

    @Override
    public boolean m_7899_(BlockState state) {
        // Never a signal source; getSignal below returns 0 for any face.
        return false;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter world, BlockPos pos, Direction face) {
        return 0;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Client-only ticker, returned only when the type is FOG_MACHINE_BE; the server receives
        // null.
        return level.m_5776_() ? m_152132_(type, RegisterBlocks.FOG_MACHINE_BE.get(),
                (level1, pos, state1, entity) -> FogMachineBE.tick(level1, pos, state1, entity)) : null;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter reader, BlockPos pos) {
        // Skylight is not stopped by this block.
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        // Light level through the block is not reduced.
        return 0;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Every call builds a fresh VoxelUtils from six fixed numbers and bakes it with the
        // state's FACING.
        return new VoxelUtils(12,0,3,4,7.5,13).getBaked(state,FACING);
    }
}

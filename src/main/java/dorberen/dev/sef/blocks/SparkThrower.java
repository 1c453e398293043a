/*
 * Defines a redstone-driven block that owns a SparkThrowerBE and keeps two state properties,
 * FACING and POWER. Placement sets FACING from the placement context and starts POWER at false.
 * After that, the neighbour-change handler on the server reads the signal at the position and
 * rewrites the state only when POWER differs. The ticker is handed out only on the client, where
 * SparkThrowerBE.tick runs. When the block is replaced by a different block, the client stops
 * every loop sound registered at its position through SoundLoopManager.
 */
package dorberen.dev.sef.blocks;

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

import org.jetbrains.annotations.Nullable;

import dorberen.dev.sef.blocks.entities.machines.SparkThrowerBE;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.sfx.SoundLoopManager;
import dorberen.dev.sef.utils.VoxelUtils;

/**
 * Block backed by a SparkThrowerBE that tracks whether it receives a redstone signal.
 */
public class SparkThrower extends BaseEntityBlock {

    /**
     * The POWER property indicates the block's receiving redstone signal state.
     */
    public static final BooleanProperty POWER = BooleanProperty.m_61465_("power");
    /**
     * The FACING property determines the direction the front faces.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * The default state sets both properties that m_7926_ adds to the builder: FACING to NORTH and
     * POWER to false.
     */
    public SparkThrower() {
        super(BlockBehaviour.Properties.m_284310_().m_60955_()
                .m_60918_(SoundType.f_56743_)
                .m_60913_(0.5F, 10.0F)
                .m_246721_()
        );
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(POWER, false)
        );
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed block gets its own SparkThrowerBE, built from its position and current
        // state.
        return new SparkThrowerBE(pos, state);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        // Only properties listed here can be set by the constructor, placement or the neighbour
        // handler, so a new property must be added here first.
        pBuilder.m_61104_(FACING, POWER);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext pContext) {
        // FACING comes from the context's direction passed through m_122424_. POWER always starts
        // false, whatever signal is nearby, and only m_6861_ raises it later.
        return m_49966_()
                .m_61124_(FACING, pContext.m_8125_().m_122424_())
                .m_61124_(POWER, false);
    }

    @Override
    public RenderShape m_7514_(BlockState pState) {
        return RenderShape.MODEL;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean pIsMoving) {
        // Cleanup runs only when the block becomes a different block and only on the client. A
        // state change of this same block, such as POWER flipping, keeps the loops playing.
        if (!state.m_60713_(newState.m_60734_()) && level.f_46443_) {
            // Stopping in place loop SFX loops on removal - in case we remove this block
            SoundLoopManager.stopAll(pos);
        }
        // The superclass handling runs on both sides and for every state change, after any sound
        // cleanup.
        super.m_6810_(state, level, pos, newState, pIsMoving);
    }

    /**
     * Keeps the POWER state in sync with the redstone signal on the server.
     */
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block pBlock, BlockPos fromPos, boolean pIsMoving) {
        if (!level.f_46443_) {
            // The state is re-read from the level rather than taken from the argument, so a block
            // already replaced during this update is caught by the check below.
            BlockState currentState = level.m_8055_(pos);

            if (!currentState.m_60713_(this)) {
                return; // Block was removed
            }

            // The signal is compared with the stored POWER, and equal values skip the write.
            // Repeated neighbour updates with an unchanged signal therefore cause no state writes.
            final var powerState = level.m_276867_(pos);

            if (powerState != currentState.m_61143_(POWER)) {
                // Update our blockstate
                BlockState newState = currentState.m_61124_(POWER, powerState);
                // The new state is written first. m_7260_ is then called with both the old and new
                // state so listeners see the transition.
                level.m_7731_(pos, newState, 3);
                level.m_7260_(pos, currentState, newState, 2);
            }
        }
    }

    @Override
    public boolean m_7899_(BlockState pState) {
        return false;
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter world, BlockPos pos, @Nullable Direction side) {
        // Reports a possible connection on every side, including a null side.
        return true;
    }

    @Override
    public int m_6378_(BlockState pState, BlockGetter pBlockAccess, BlockPos pPos,
                               Direction pSide) {
        return 0;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
        // Only ticks on the client.
        if (!pLevel.m_5776_())
            return null;
        // The requested type is passed alongside RegisterBlocks.SPARK_MACHINE_BE for m_152132_ to
        // build the ticker. The lambda only forwards its four arguments to the static
        // SparkThrowerBE.tick.
        return m_152132_(pBlockEntityType, RegisterBlocks.SPARK_MACHINE_BE.get(),
                (pLevel1, pPos, pState1, pBlockEntity) -> SparkThrowerBE.tick(pLevel1, pPos, pState1, pBlockEntity));
    }

    @Override
    public boolean m_7420_(BlockState pState, BlockGetter reader, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState pState, BlockGetter worldIn, BlockPos pos) {
        return 0;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // A new VoxelUtils is built on every call from the same six fixed numbers and oriented by
        // FACING. To change the box, edit these numbers here.
        return new VoxelUtils(12, 0, 3, 4, 7.5, 13).getBaked(state, FACING);
    }
}

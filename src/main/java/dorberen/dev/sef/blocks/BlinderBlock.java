/*
 * Defines a redstone-driven light block whose state holds a horizontal facing, a power flag and a
 * model index from 0 to 3. On the server, neighbor updates copy the redstone input into POWER,
 * which sets light emission to 10 or 0. A server-only ticker drives the BlinderBE, which is
 * created with this block's maximum light distance.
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import dorberen.dev.sef.blocks.entities.lights.BlinderBE;
import dorberen.dev.sef.registry.RegisterBlocks;

public class BlinderBlock extends BaseEntityBlock {

    public static final BooleanProperty POWER = BooleanProperty.m_61465_("power");
    /**
     * Only 0 to 3 are valid, and both the default state and placement start at 0.
     */
    public static final IntegerProperty MODEL = IntegerProperty.m_61631_("model", 0, 3);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    private static final VoxelShape HITBOX = Block.m_49796_(0, 0, 0, 16, 16, 16);
    /**
     * Passed unchanged to every BlinderBE this block creates; the no-argument constructor uses 16.
     */
    private final int maxLightDist;

    public BlinderBlock(int maxLightDistance) {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60955_()
                .m_60918_(SoundType.f_56743_)
                .m_60913_(0.5f, 10)
                .m_246721_());
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(POWER, false)
                .m_61124_(MODEL, 0));
        this.maxLightDist = maxLightDistance;
    }

    public BlinderBlock() {
        this(16);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BlinderBE(pos, state, this.maxLightDist);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, POWER, MODEL);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(POWER, false)
                .m_61124_(MODEL, 0);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        if (!level.f_46443_) {
            // Writes only when the input differs from POWER. For example, a lever turning on gives
            // true against false, while repeated updates with no change do nothing.
            boolean isPowered = level.m_276867_(pos);
            boolean hasPower = state.m_61143_(POWER);
            if (isPowered != hasPower) {
                level.m_7731_(pos, state.m_61124_(POWER, isPowered), 3);
                level.m_7260_(pos, state, state.m_61124_(POWER, isPowered), 2);
            }
        }
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction side) {
        // Accepts a redstone connection from every side, including a null side.
        return true;
    }

    @Override
    public boolean m_7899_(BlockState state) {
        // The block reads redstone but emits none: it is not a signal source, and its signal is 0
        // in every direction.
        return false;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        return 0;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // No ticker on the client; on the server a ticker is attached only when the type matches
        // LIGHTS_BE.
        if (level.m_5776_()) return null;

        return BaseEntityBlock.m_152132_(blockEntityType,
                RegisterBlocks.LIGHTS_BE.get(),
                BlinderBE::tick);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter reader, BlockPos pos) {
        // Skylight passes through this block, and the light-block value below is 0, even though
        // the hitbox is a full cube.
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        return 0;
    }

    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // Emission follows POWER only, whatever the model index: powered gives 10 and unpowered
        // gives 0.
        return state.m_61143_(POWER) ? 10 : 0;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return HITBOX;
    }
}

/*
 * Facing-aware seat block that, when used, spawns a GenericMountingEntity at its position with
 * seatHeight and makes the player ride it through player.m_7998_. There is at most one such entity
 * per block space: if one already lies in the block's AABB, or player.m_20159_() is true, the call
 * consumes without spawning. The outline is a fixed box rotated by FACING, and light and shading
 * return constant values.
 */
package dorberen.dev.sef.blocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.entities.GenericMountingEntity;
import dorberen.dev.sef.utils.VoxelUtils;

public class SeatBlock extends Block {

    /**
     * Height given to every GenericMountingEntity this block spawns; it stays 0.3 unless the float
     * constructor sets it.
     */
    private float seatHeight = 0.3f;
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public SeatBlock() {
        super(Properties.m_284310_()
            .m_60918_(SoundType.f_56743_)
            .m_60913_(0.5f, 10.0f)
            .m_246721_()
            .m_60955_());
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public SeatBlock(float seatHeight) {
        super(Properties.m_284310_()
                .m_60918_(SoundType.f_56743_)
                .m_60913_(0.5f, 10.0f)
                .m_246721_()
                .m_60955_());
        this.seatHeight = seatHeight;
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Spawning happens only when level.f_46443_ is false; a player for whom m_20159_() is true
        // gets CONSUME and nothing else.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player.m_20159_()) return InteractionResult.CONSUME;

        // new AABB(pos) spans the block's single cell, so an existing mounting entity there blocks
        // a second one while still consuming the use.
        List<GenericMountingEntity> seats = level.m_45976_(
                GenericMountingEntity.class, new AABB(pos)
        );

        if (!seats.isEmpty()) return InteractionResult.CONSUME;

        GenericMountingEntity seat = new GenericMountingEntity(level, pos, seatHeight);
        level.m_7967_(seat);
        // The entity is added to the level before the player is put on it.
        player.m_7998_(seat, false);

        return InteractionResult.CONSUME;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // A new VoxelUtils box from (1, 0, 2) to (15, 8, 14) is built on every call and rotated by
        // FACING, and seatHeight plays no part in it.
        return (new VoxelUtils(1.00d,0.00d,2.00d, 15.00d,8.00d,14.00d)).getBaked(state, FACING);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter reader, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        return 0;
    }

    /**
     * Emits no light for any state or position.
     */
    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

}

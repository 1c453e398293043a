/*
 * Facing-aware case block backed by a RoadCaseBE, which it passes to player.m_5893_ when used. A
 * custom name moves from the placing item stack onto the block entity, and back onto the item
 * through the creative-break path. When player.m_7500_ is true and the case is not empty, breaking
 * it spawns an item of this block carrying the case's contents; every other break calls m_59640_
 * on the block entity instead. Only the outline shape comes from the VoxelUtils shape.
 */
package dorberen.dev.sef.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import dorberen.dev.sef.blocks.entities.other.RoadCaseBE;
import dorberen.dev.sef.utils.VoxelUtils;

public class RoadCaseBlock extends BaseEntityBlock {

    /**
     * Read only by the outline shape method; the no-argument constructor keeps this default.
     */
    private VoxelUtils shape = VoxelUtils.getDefaultShape();
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public RoadCaseBlock() {
        super(Block.Properties.m_284310_().m_60913_(1.0f,10.0f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public RoadCaseBlock(VoxelUtils shape) {
        super(Block.Properties.m_284310_().m_60913_(1.0f,10.0f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
        this.shape = shape;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RoadCaseBE(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * With level.f_46443_ set it returns SUCCESS at once; otherwise it returns CONSUME, even when
     * no RoadCaseBE is present to pass to player.m_5893_.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        } else {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof RoadCaseBE) {
                player.m_5893_((RoadCaseBE)blockEntity);
            }
            return InteractionResult.CONSUME;
        }
    }

    /**
     * For a non-empty case with player.m_7500_ true, the new item gets the contents written by
     * m_187476_ plus any custom name, and m_32060_ is applied before spawning. Every other break
     * goes through roadCaseBE.m_59640_ with the player, and the superclass call runs in both
     * cases.
     */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        BlockEntity blockentity = level.m_7702_(pos);
        if (blockentity instanceof RoadCaseBE roadCaseBE) {
            if (!level.f_46443_ && player.m_7500_() && !roadCaseBE.m_7983_()) {
                ItemStack itemstack = new ItemStack(this);
                blockentity.m_187476_(itemstack);

                if (roadCaseBE.m_8077_()) {
                    itemstack.m_41714_(roadCaseBE.m_7770_());
                }

                // The +0.5 offsets place the spawned item at the block's centre rather than its
                // corner.
                ItemEntity itementity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, itemstack);
                itementity.m_32060_();
                level.m_7967_(itementity);

            } else {
                roadCaseBE.m_59640_(player);
            }
        }

        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Everything here, including the superclass call, runs only when the new state belongs to
        // a different block; for a RoadCaseBE, level.m_46717_ is called with this block first.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof RoadCaseBE) {
                level.m_46717_(pos, state.m_60734_());
            }

            super.m_6810_(state, level, pos, newState, isMoving);
        }
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // When stack.m_41788_() is true, the stack's name is copied onto the placed block entity,
        // which is where m_5707_ later reads it back.
        if (stack.m_41788_()) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof RoadCaseBE) {
                ((RoadCaseBE)blockEntity).m_58638_(stack.m_41786_());
            }
        }

    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        return 0;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    /**
     * Only the outline shape is overridden here, using the shape rotated by FACING.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return this.shape.getBaked(state, FACING);
    }

}

/*
 * Rack block that holds a RackBE with a fixed slot count and lets a player fill or empty one slot,
 * chosen by where the block was hit on its facing side. The interaction handler asks getHitSlot
 * for a slot using FACING from the state and the rack's blocked slots. It then puts the held stack
 * into an empty slot, or takes a filled slot's item out for the player. When the block is replaced
 * by a different block, each non-empty slot is dropped, and the outline and collision shapes both
 * come from the VoxelUtils shape rotated by FACING.
 */
package dorberen.dev.sef.blocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.blocks.entities.other.RackBE;
import dorberen.dev.sef.registry.RegisterSounds;
import dorberen.dev.sef.utils.VoxelUtils;

public class RackBlock extends BaseEntityBlock {

    /**
     * Facing stored in the block state; it rotates the shape and decides which half of the block
     * accepts slot clicks.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * SLOT_SPACING is 0.18 of a block, used both as the distance between slot centres and as the
     * height of each slot's hit band; SLOT_Y_OFFSET moves every centre down by 0.01.
     */
    private static final float SLOT_Y_OFFSET = -0.01F;
    private static final float SLOT_SPACING = (9.0F / 50.0F);

    /**
     * Passed to every RackBE this block creates, so the entity's slot count matches getSlots.
     */
    private final int slots;

    private VoxelUtils shape = VoxelUtils.getDefaultShape();

    public RackBlock(int slots) {
        super(Properties.m_284310_()
            .m_60918_(SoundType.f_56736_)
            .m_60913_(0.5f, 10.0f)
            .m_246721_()
            .m_60955_());
        this.slots = slots;
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public RackBlock(int slots, VoxelUtils shape) {
        super(Properties.m_284310_()
                .m_60918_(SoundType.f_56736_)
                .m_60913_(0.5f, 10.0f)
                .m_246721_()
                .m_60955_());
        this.slots = slots;
        this.shape = shape;
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public int getSlots() {
        return slots;
    }

    /**
     * Maps a hit point to a slot index, or returns -1 for a miss. The point is made relative to
     * the block centre, and rz is the depth along the facing, negative on the facing side; UP and
     * DOWN fall back to the NORTH axis.
     */
    private int getHitSlot(BlockPos pos, Direction facing, Vec3 hitLocation, int numberOfSlots, RackBE rack) {
        double lx = hitLocation.f_82479_ - (pos.m_123341_() + 0.5);
        double ly = hitLocation.f_82480_ - (pos.m_123342_() + 0.5);
        double lz = hitLocation.f_82481_ - (pos.m_123343_() + 0.5);

        double rz = switch (facing) {
            case NORTH -> lz;
            case SOUTH -> (-lz);
            case EAST -> (-lx);
            case WEST -> lx;
            default -> lz;
        };

        // Hits on the back half are ignored, so slots respond only from the facing side; a hit
        // exactly on the centre plane still counts.
        if (rz > 0) return -1;

        // Slots are centred on the block's middle height. With 4 slots: totalHeight = 3 × 0.18 =
        // 0.54 and startY = -0.27 - 0.01 = -0.28. That gives centres at -0.28, -0.10, 0.08 and
        // 0.26, each ±0.09, so a hit at ly = 0.0 lands in slot 2.
        float totalHeight = (numberOfSlots - 1) * SLOT_SPACING;
        float startY = (-totalHeight / 2.0F) + SLOT_Y_OFFSET;
        float halfSpacing = SLOT_SPACING / 2.0F;

        for (int i = 0; i < numberOfSlots; i++) {
            // A blocked slot can't be targeted, so a hit inside its band yields -1. Band edges are
            // inclusive, so on a shared edge the lower index wins.
            if (rack.isBlocked(i)) continue;
            float slotCenterY = startY + (i * SLOT_SPACING);

            if (ly >= (slotCenterY - halfSpacing) && ly <= (slotCenterY + halfSpacing)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // With level.f_46443_ set it answers SUCCESS without reading the rack, so slot changes and
        // sounds happen only when that flag is false.
        if (level.f_46443_) return InteractionResult.SUCCESS;

        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof RackBE rack)) return InteractionResult.PASS;

        Direction facing = state.m_61143_(FACING);
        int targetSlot = getHitSlot(pos, facing, hit.m_82450_(), rack.getSlots(), rack);

        ItemStack held = player.m_21120_(hand);

        if (targetSlot < 0) {
            return InteractionResult.PASS;
        }

        // A non-empty hand only fills an empty slot, and an occupied target returns PASS instead
        // of swapping. How much of the held stack is taken is left to insertItemAt, and only a
        // true result plays the sound and consumes.
        if (!held.m_41619_()) {
            if (!rack.getItem(targetSlot).m_41619_()) return InteractionResult.PASS;

            boolean inserted = rack.insertItemAt(targetSlot, held);
            if (inserted) {
                // Pitch varies randomly from 0.95 up to, but not including, 1.05.
                level.m_5594_(
                        null,
                        pos,
                        RegisterSounds.BLOCK_RACK_BLOCK_MODULE_INSERT.get(),
                        SoundSource.BLOCKS,
                        0.5f,
                        0.95f + (float)(Math.random() * 0.1f)
                );
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }

        if (rack.getItem(targetSlot).m_41619_()) return InteractionResult.PASS;

        ItemStack item = rack.removeItem(targetSlot);
        if (!item.m_41619_()) {
            level.m_5594_(
                    null,
                    pos,
                    RegisterSounds.BLOCK_RACK_BLOCK_MODULE_REMOVE.get(),
                    SoundSource.BLOCKS,
                    0.5f,
                    0.95f + (float)(Math.random() * 0.1f)
            );
            // If player.m_36356_ returns false, the stack goes to Containers.m_18992_ at the
            // block's integer corner coordinates instead.
            if (!player.m_36356_(item)) {
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), item);
            }
            return InteractionResult.CONSUME;
        }

        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Contents drop only when level.f_46443_ is false and the new state belongs to a different
        // block, so a state change that stays on this block keeps the items.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof RackBE rack) {
                for (int i = 0; i < rack.getSlots(); i++) {
                    ItemStack item = rack.getItem(i);
                    if (!item.m_41619_()) {
                        Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), item);
                    }
                }
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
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
        return this.shape.getBaked(state, FACING);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.shape.getBaked(state, FACING);
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RackBE(pos, state, slots);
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

}

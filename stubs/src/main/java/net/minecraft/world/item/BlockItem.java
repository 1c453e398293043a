// Stand-in for Minecraft's net.minecraft.world.item.BlockItem, holding only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;


import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    /** The item of each block, as the item registry binds them. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final String BLOCK_ENTITY_TAG = "BlockEntityTag";

    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block m_40614_() {
        return block;
    }

    /** Places the block: the block picks its state, the level takes it, the placer and the stack's data reach it. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        if (!place.m_7059_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(place);
        if (state == null) return InteractionResult.FAIL;
        // No survival or collision check follows, unlike the real item.
        Level level = place.m_43725_();
        BlockPos pos = place.m_8083_();
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        ItemStack stack = place.m_43722_();
        Player player = place.m_43723_();
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(block)) {
            CompoundTag data = stack.m_41737_(BLOCK_ENTITY_TAG);
            BlockEntity be = level.m_7702_(pos);
            if (data != null && be != null) {
                CompoundTag merged = be.m_187482_().m_128391_(data);
                be.m_142466_(merged);
                be.m_6596_();
            }
            block.m_6402_(level, pos, placed, player, stack);
        }
        if (player == null || !player.m_7500_()) stack.m_41774_(1);
        return InteractionResult.SUCCESS;
    }

    /** Stores block entity data on the stack, for the block placed from it. */
    public static void m_186338_(ItemStack stack, BlockEntityType<?> type, CompoundTag data) {
        // The type is ignored and any id is removed; the real method writes the type's id into the
        // tag.
        data.m_128473_("id");
        if (data.m_128456_()) stack.m_41784_().m_128473_(BLOCK_ENTITY_TAG);
        else stack.m_41784_().m_128365_(BLOCK_ENTITY_TAG, data);
    }

}

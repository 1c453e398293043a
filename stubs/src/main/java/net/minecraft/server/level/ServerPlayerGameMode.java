// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: the server's part of a player's clicks, holding only the members the start and tests call.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    /**
     * Right-click on a block: the block's use first, unless the player sneaks with something in hand; when the block
     * passes (or was skipped), the held item's useOn.
     */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        return useItemOn(player, level, stack, hand, hit);
    }

    /** The rule both sides share. */
    public static InteractionResult useItemOn(net.minecraft.world.entity.player.Player player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        boolean holdsSomething = !player.m_21205_().m_41619_() || !player.m_21120_(InteractionHand.OFF_HAND).m_41619_();
        if (!(player.m_6144_() && holdsSomething)) {
            InteractionResult result = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (result.m_19077_()) return result;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        int count = stack.m_41613_();
        InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
        if (player.m_7500_()) stack.m_41764_(count);
        return result;
    }

    /** Right-click in the air with the held item. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.m_41619_()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(level, player, hand);
        // The returned stack is not put back in the hand, unlike Minecraft.
        return result.m_19089_();
    }

    /** Breaks the block as the player: the block hears of it first; a player not in creative gets its drop. */
    public boolean m_9280_(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        state.m_60734_().m_5707_(level, pos, state, player);
        boolean removed = level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        // Drops with any tool; Minecraft drops only with the block's correct tool.
        if (removed && !player.m_7500_()) level.dropResources(state, pos);
        return removed;
    }
}

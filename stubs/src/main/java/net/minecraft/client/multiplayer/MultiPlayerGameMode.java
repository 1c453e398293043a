// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's part of the player's clicks, which then reach the server, holding only the members the start and tests call.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkRegistry;

public class MultiPlayerGameMode {
    /** Runs the click on the client, then sends it to the server, which handles it at its next tick. */
    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.m_21120_(hand);
        InteractionResult result = ServerPlayerGameMode.useItemOn(player, player.m_9236_(), stack, hand, hit);
        toServer(player, sp -> sp.gameMode.m_7179_(sp, sp.m_284548_(), sp.m_21120_(hand), hand, hit));
        return result;
    }

    public InteractionResult m_233721_(LocalPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        InteractionResult result = stack.m_41619_() ? InteractionResult.PASS : stack.m_41720_().m_7203_(player.m_9236_(), player, hand).m_19089_();
        toServer(player, sp -> sp.gameMode.m_6261_(sp, sp.m_284548_(), sp.m_21120_(hand), hand));
        return result;
    }

    /** Breaks the block on the client at once and asks the server to break it. */
    public boolean m_105267_(LocalPlayer player, BlockPos pos) {
        ClientLevel level = (ClientLevel) player.m_9236_();
        BlockState state = level.m_8055_(pos);
        // Only air is refused in this stub. Minecraft also refuses when the game mode or the held
        // item forbids breaking.
        if (state.m_60795_()) return false;
        state.m_60734_().m_5707_(level, pos, state, player);
        boolean removed = level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
        toServer(player, sp -> sp.gameMode.m_9280_(sp, pos));
        return removed;
    }

    private static void toServer(LocalPlayer player, java.util.function.Consumer<ServerPlayer> action) {
        MinecraftServer server = NetworkRegistry.getServer();
        if (server == null) return;
        server.m_6937_(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(player.m_20148_());
            if (sp != null) action.accept(sp);
        });
    }
}

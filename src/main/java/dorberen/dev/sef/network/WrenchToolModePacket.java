/*
 * An empty message that asks the server to switch the mode of the sender's wrench. Nothing is
 * written or read, so the message type alone carries the request.
 */
package dorberen.dev.sef.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import dorberen.dev.sef.items.WrenchTool;

public class WrenchToolModePacket {

    public WrenchToolModePacket() {}

    public WrenchToolModePacket(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public static void handle(WrenchToolModePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ItemStack stack = player.m_21205_();
            // Only the stack from m_21205_ is examined. If its item is not a WrenchTool, nothing
            // changes and no message or sound follows.
            if (stack.m_41720_() instanceof WrenchTool wrench) {
                wrench.toggleMode(stack);
                // The mode is read back after the toggle: 0 is reported as Editor and any other
                // value as Linker.
                player.m_5661_(Component.m_237113_("§7Wrench mode: " + (wrench.getMode(stack) == 0 ? "§aEditor" : "§bLinker")), true);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.get(), SoundSource.PLAYERS, 0.5f, 1.5f);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}

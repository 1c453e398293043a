/*
 * Carries one block position, and on arrival queues ClientHooks.closeEditorScreen for that
 * position on the main work queue instead of running it on the network thread.
 */
package dorberen.dev.sef.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import dorberen.dev.sef.client.ClientHooks;

public class CloseEditorPacket {
    private final BlockPos pos;

    public CloseEditorPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(CloseEditorPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
    }

    public static CloseEditorPacket decode(FriendlyByteBuf buf) {
        return new CloseEditorPacket(buf.m_130135_());
    }

    public static void handle(CloseEditorPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The position decoded from the buffer reaches the hook unchanged, and the packet is
        // marked handled right after the work is queued.
        ctx.get().enqueueWork(() -> ClientHooks.closeEditorScreen(msg.pos));
        ctx.get().setPacketHandled(true);
    }
}

package dorberen.dev.sef.audio.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import dorberen.dev.sef.audio.handler.PlayerJoinHandler;

/**
 * Client → Server: asks the server to send again every device playing near the player
 * (after log-in and after a sound-engine reload).
 */
public class AudioResyncRequestPacket {

    public AudioResyncRequestPacket() {}

    /**
     * No payload: receiving the packet is the whole request.
     */
    public static void encode(AudioResyncRequestPacket msg, FriendlyByteBuf buf) {}

    public static AudioResyncRequestPacket decode(FriendlyByteBuf buf) {
        return new AudioResyncRequestPacket();
    }

    public static void handle(AudioResyncRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Forge runs the enqueued work on the server's main thread, where device state can be
        // read.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // Only a player connection has a sender; anything else is ignored.
            if (sender == null) return;
            PlayerJoinHandler.syncActiveDevicesToPlayer(sender);
        });
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries raw PCM bytes tagged with a stream id in both directions. A client sends chunks with the
 * device position. The server checks that the sender owns the DevicePlayerBE there and relays the
 * bytes, without a position, to the other players in that level within the device range plus 32
 * blocks. A receiving client feeds each chunk to the NetworkAudioPlayer registered under the
 * stream id.
 */
package dorberen.dev.sef.audio.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import dorberen.dev.sef.audio.AudioManager;
import dorberen.dev.sef.audio.NetworkAudioPlayer;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.network.PacketHandler;

public class AudioChunkPacket {

    public static final int CHUNK_SAMPLES = 882;

    public final UUID streamId;
    public final BlockPos devicePos;
    public final byte[] pcm;

    public AudioChunkPacket(UUID streamId, BlockPos devicePos, byte[] pcm) {
        this.streamId  = streamId;
        this.devicePos = devicePos;
        this.pcm       = pcm;
    }

    public static void encode(AudioChunkPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.streamId);
        // A presence flag comes before the optional position, and decode reads the same fields in
        // the same order.
        buf.writeBoolean(msg.devicePos != null);
        if (msg.devicePos != null) buf.m_130064_(msg.devicePos);
        buf.m_130087_(msg.pcm);
    }

    public static AudioChunkPacket decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        BlockPos pos = buf.readBoolean() ? buf.m_130135_() : null;
        byte[] pcm = buf.m_130052_();
        return new AudioChunkPacket(id, pos, pcm);
    }

    public static void handle(AudioChunkPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                handleServer(msg, ctx.get().getSender());
            } else {
                handleClient(msg);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handleServer(AudioChunkPacket msg, ServerPlayer sender) {
        // Packets without a position cannot be tied to a device and are ignored.
        if (msg.devicePos == null) return;

        var level = sender.m_284548_();
        if (!level.m_46749_(msg.devicePos)) return;
        var be = level.m_7702_(msg.devicePos);
        if (!(be instanceof DevicePlayerBE device)) return;
        // Only the device's owner may broadcast audio through it.
        if (!sender.m_20148_().equals(device.getOwnerUUID())) return;

        // A max distance of 64 gives 96 blocks, and the check below compares squared distances
        // against 9216.
        float dist = device.getMaxDistance() + 32f;

        // The relay drops the position, so receivers only need the stream id to route the bytes.
        AudioChunkPacket relay = new AudioChunkPacket(msg.streamId, null, msg.pcm);

        double ox = msg.devicePos.m_123341_(), oy = msg.devicePos.m_123342_(), oz = msg.devicePos.m_123343_();
        UUID ownerUUID = sender.m_20148_();

        for (ServerPlayer p : level.m_6907_()) {
            // The owner is skipped because the audio came from that client.
            if (p.m_20148_().equals(ownerUUID)) continue;
            double dx = p.m_20185_() - ox, dy = p.m_20186_() - oy, dz = p.m_20189_() - oz;
            if (dx * dx + dy * dy + dz * dz <= dist * dist) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), relay);
            }
        }
    }

    private static void handleClient(AudioChunkPacket msg) {
        var track = AudioManager.get().getTrack(msg.streamId);
        // Chunks for unknown streams or for other track types are dropped.
        if (track instanceof NetworkAudioPlayer nap) {
            nap.feedChunk(msg.pcm);
        }
    }
}

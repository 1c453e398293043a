/*
 * Holds two seek messages. The clientbound one moves a client's track only when its position is
 * more than 0.15 seconds off. The nested serverbound one lets a player within 64 blocks reposition
 * a device: it back-dates the device's play start time and then sends a clientbound seek for each
 * running track to everyone in the sender's dimension.
 */
package dorberen.dev.sef.audio.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import dorberen.dev.sef.audio.AudioManager;
import dorberen.dev.sef.audio.AudioTrack;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.network.PacketHandler;

/**
 * Server → Client: seek playback to absolute position.
 * Also used on login resync.
 */
public class AudioSeekPacket {

    public final UUID trackId;
    public final float seconds;

    public AudioSeekPacket(UUID trackId, float seconds) {
        this.trackId = trackId;
        this.seconds = seconds;
    }

    public static void encode(AudioSeekPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.trackId);
        buf.writeFloat(msg.seconds);
    }

    public static AudioSeekPacket decode(FriendlyByteBuf buf) {
        return new AudioSeekPacket(buf.m_130259_(), buf.readFloat());
    }

    public static void handle(AudioSeekPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            var track = AudioManager.get().getTrack(msg.trackId);
            if (track instanceof AudioTrack audioTrack) {
                // Negative targets are ignored.
                if (msg.seconds < 0f) return;

                float currentPos = audioTrack.getPlaybackPosition();
                // A track that reports a negative position is not corrected.
                if (currentPos < 0) return;

                float drift = Math.abs(currentPos - msg.seconds);
                // Small drift is tolerated: at 10.1 s with a target of 10.2 s the drift is 0.1 and
                // nothing happens, while a target of 10.5 s causes a seek.
                if (drift > 0.15f) {
                    audioTrack.seekTo(msg.seconds);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Client → Server: request a seek to a specific position.
     */
    public static class ServerboundAudioSeekPacket {
        public final BlockPos devicePos;
        public final float seekSeconds;

        public ServerboundAudioSeekPacket(BlockPos devicePos, float seekSeconds) {
            this.devicePos    = devicePos;
            this.seekSeconds  = seekSeconds;
        }

        public static void encode(ServerboundAudioSeekPacket msg, FriendlyByteBuf buf) {
            buf.m_130064_(msg.devicePos);
            buf.writeFloat(msg.seekSeconds);
        }

        public static ServerboundAudioSeekPacket decode(FriendlyByteBuf buf) {
            return new ServerboundAudioSeekPacket(buf.m_130135_(), buf.readFloat());
        }

        public static void handle(ServerboundAudioSeekPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                var player = ctx.get().getSender();
                if (player == null) return;
                // Unloaded positions are rejected before the block entity lookup.
                if (!player.m_9236_().m_46749_(msg.devicePos)) return;
                var be = player.m_9236_().m_7702_(msg.devicePos);
                if (!(be instanceof DevicePlayerBE device)) return;

                // The value is compared with 64 squared (4096), which limits requests to devices
                // within 64 blocks.
                if (player.m_20183_().m_123331_(msg.devicePos) > 64 * 64) return;

                // Back-dating the start time keeps elapsed-time math consistent for later joiners:
                // a seek to 30 s sets the start to now minus 30000 ms.
                device.setPlayStartTime(System.currentTimeMillis() - (long)(msg.seekSeconds * 1000));

                for (UUID trackId : device.getRunningTrackIds()) {
                    AudioSeekPacket seekPkt = new AudioSeekPacket(trackId, msg.seekSeconds);
                    // Each seek goes to every player in the sender's dimension, not only to nearby
                    // ones.
                    PacketHandler.INSTANCE.send(
                        PacketDistributor.DIMENSION.with(player.m_284548_()::m_46472_),
                        seekPkt
                    );
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}

/*
 * Moves one chunk of an audio file from the server to the client. encode and decode must use the
 * same field order. The handler defers to the client's work queue and passes each chunk to the
 * AudioStreamReceiver singleton for reassembly.
 */
package dorberen.dev.sef.audio.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client: one chunk of a streamed audio file.
 *
 * Large files are split into {@link #CHUNK_SIZE}-byte chunks and reassembled
 * on the client by {@link AudioStreamReceiver}.
 */
public class AudioStreamPacket {

    /**
     * PlayerJoinHandler splits files by this size, so a 200000-byte file becomes 4 chunks, with
     * 3392 bytes in the last.
     */
    public static final int CHUNK_SIZE = 65_536; // 64 KB

    public final UUID   streamId;
    public final String filename;
    public final int    chunkIndex;
    public final int    totalChunks;
    public final byte[] data;

    public AudioStreamPacket(UUID streamId, String filename, int chunkIndex, int totalChunks, byte[] data) {
        this.streamId    = streamId;
        this.filename    = filename;
        this.chunkIndex  = chunkIndex;
        this.totalChunks = totalChunks;
        this.data        = data;
    }

    /**
     * Fields are written as id, name, index, count and then the bytes, the order decode reads them
     * back.
     */
    public static void encode(AudioStreamPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.streamId);
        buf.m_130070_(msg.filename);
        buf.writeInt(msg.chunkIndex);
        buf.writeInt(msg.totalChunks);
        buf.m_130087_(msg.data);
    }

    public static AudioStreamPacket decode(FriendlyByteBuf buf) {
        return new AudioStreamPacket(
            buf.m_130259_(),
            buf.m_130277_(),
            buf.readInt(),
            buf.readInt(),
            buf.m_130052_()
        );
    }

    public static void handle(AudioStreamPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Reassembly runs on the queued work task rather than on the network thread.
        ctx.get().enqueueWork(() ->
            AudioStreamReceiver.get().onChunk(msg)
        );
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Sends a full mixer snapshot from the client to the server: three bus faders with mute flags,
 * plus two floats and a label per channel. The server checks the position and reach, hands every
 * value to AudioMixerBE.batchApply in one call, then calls applyToActive with the level. Encode
 * and decode must keep the same field order, since fields are read purely by position.
 */
package dorberen.dev.sef.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;

public class UpdateMixerPacket {
    private final BlockPos mixerPos;

    private final float mainBusFader;
    private final boolean mainBusMuted;
    private final float midBusFader;
    private final boolean midBusMuted;
    private final float subBusFader;
    private final boolean subBusMuted;
    /**
     * Only indices 0 and 1 of each array are sent. A shorter array makes encode throw, and any
     * extra elements are lost.
     */
    private final List<float[]> channels;
    /**
     * May be shorter than channels, because missing labels go out as empty strings. After decode
     * both lists therefore have equal length.
     */
    private final List<String> channelLabels;

    public UpdateMixerPacket(BlockPos mixerPos, float mainBusFader, boolean mainBusMuted, float midBusFader, boolean midBusMuted, float subBusFader, boolean subBusMuted, List<float[]> channels, List<String> channelLabels) {
        this.mixerPos = mixerPos;

        this.mainBusFader = mainBusFader;
        this.mainBusMuted = mainBusMuted;
        this.midBusFader = midBusFader;
        this.midBusMuted = midBusMuted;
        this.subBusFader = subBusFader;
        this.subBusMuted = subBusMuted;
        this.channels = channels;
        this.channelLabels = channelLabels;
    }

    public static void encode(UpdateMixerPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.mixerPos);

        buf.writeFloat(msg.mainBusFader);
        buf.writeBoolean(msg.mainBusMuted);
        buf.writeFloat(msg.midBusFader);
        buf.writeBoolean(msg.midBusMuted);
        buf.writeFloat(msg.subBusFader);
        buf.writeBoolean(msg.subBusMuted);

        // The count comes from channels alone, which lets decode rebuild both lists in step.
        buf.writeInt(msg.channels.size());
        for (int i = 0; i < msg.channels.size(); i++) {
            float[] ch = msg.channels.get(i);
            buf.writeFloat(ch[0]);
            buf.writeFloat(ch[1]);

            String label = (i < msg.channelLabels.size()) ? msg.channelLabels.get(i) : "";
            // This 5 must match the 5 given to m_130136_ in decode.
            buf.m_130072_(label, 5);
        }
    }

    public static UpdateMixerPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();

        float main = buf.readFloat();
        boolean mainMuted = buf.readBoolean();
        float mid = buf.readFloat();
        boolean midMuted = buf.readBoolean();
        float sub = buf.readFloat();
        boolean subMuted = buf.readBoolean();

        int count = buf.readInt();
        List<float[]> chs = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // Array initializers evaluate left to right, so the first float read lands at index 0,
            // as encode wrote it.
            chs.add(new float[]{buf.readFloat(), buf.readFloat()});
            labels.add(buf.m_130136_(5));
        }

        return new UpdateMixerPacket(pos, main, mainMuted, mid, midMuted, sub, subMuted, chs, labels);
    }

    public static void handle(UpdateMixerPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerLevel level = ctx.get().getSender().m_284548_();
            // The edit is ignored when the position fails m_46749_ or when m_123331_ from the
            // sender exceeds 4096.
            if (!level.m_46749_(msg.mixerPos) || ctx.get().getSender().m_20183_().m_123331_(msg.mixerPos) > 64 * 64) return;
            BlockEntity be = level.m_7702_(msg.mixerPos);
            if (be instanceof AudioMixerBE mixer) {
                mixer.batchApply(msg.mainBusFader, msg.mainBusMuted, msg.midBusFader, msg.midBusMuted, msg.subBusFader, msg.subBusMuted, msg.channels, msg.channelLabels);
                mixer.applyToActive(level);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries a speaker's yaw, pitch and roll, a Vec3 offset and a local-transform flag from the
 * client to the server, which writes them all into the SpeakerBE at the given position. The
 * handler runs on the main work queue and skips positions that fail m_46749_ or whose m_123331_
 * from the sender exceeds 4096. It then calls m_6596_ and pushes the unchanged state through
 * m_7260_.
 */
package dorberen.dev.sef.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;

public class UpdateSpeakerPacket {
    private final BlockPos pos;
    private final float yaw;
    private final float pitch;
    private final float roll;
    private final Vec3 offset;
    private final boolean localTransform;

    public UpdateSpeakerPacket(BlockPos pos, float yaw, float pitch, float roll, Vec3 offset, boolean localTransform) {
        this.pos = pos;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.offset = offset;
        this.localTransform = localTransform;
    }

    /**
     * The order must mirror toBytes: position, three floats, three doubles for the offset, then
     * the flag.
     */
    public UpdateSpeakerPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.yaw = buf.readFloat();
        this.pitch = buf.readFloat();
        this.roll = buf.readFloat();
        this.offset = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.localTransform = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        buf.writeFloat(roll);
        // The offset is sent as doubles, so it keeps more precision than the float angles above.
        buf.writeDouble(offset.f_82479_);
        buf.writeDouble(offset.f_82480_);
        buf.writeDouble(offset.f_82481_);
        buf.writeBoolean(localTransform);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            Level level = player.m_9236_();

            if (!level.m_46749_(pos)) return;
            if (player.m_20183_().m_123331_(pos) > 64 * 64) return;

            BlockEntity be = level.m_7702_(pos);
            if (be instanceof SpeakerBE speaker) {
                // Angles are stored as received, with no clamping here, unlike the blinder packet.
                speaker.setYaw(yaw);
                speaker.setPitch(pitch);
                speaker.setRoll(roll);
                speaker.setOffset(offset);
                speaker.setLocalTransform(localTransform);
                speaker.m_6596_();
                // Old and new state are the same, so only the block entity's data is refreshed.
                level.m_7260_(pos, be.m_58900_(), be.m_58900_(), 3);
            }
        });
        return true;
    }
}

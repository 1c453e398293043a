/*
 * Carries a pitch from the client to the server. The server checks the sender, the position and
 * its reach, clamps the value into the BlinderBE and refreshes the block.
 */
package dorberen.dev.sef.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

import dorberen.dev.sef.blocks.entities.lights.BlinderBE;

public class UpdateBlinderPacket {

    private final BlockPos pos;
    private final float pitch;

    public UpdateBlinderPacket(BlockPos pos, float pitch) {
        this.pos = pos;
        this.pitch = pitch;
    }

    /**
     * Reads the position and then the pitch, the order toBytes writes them.
     */
    public UpdateBlinderPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.pitch = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeFloat(pitch);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Level level = player.m_9236_();

            if (!level.m_46749_(pos)) return;
            // The edit is dropped when m_123331_ from the player's position exceeds 64*64 = 4096.
            if (player.m_20183_().m_123331_(pos) > 64 * 64) return;

            BlockEntity be = level.m_7702_(pos);
            if (be instanceof BlinderBE blinder) {
                blinder.setPitch(Mth.m_14036_(pitch, -180f, 180f)); // the editor's pitch range
                blinder.m_6596_();
                // The same state is passed as old and new, so only the block entity's data
                // changes, not the block.
                level.m_7260_(pos, be.m_58900_(), be.m_58900_(), 3);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}

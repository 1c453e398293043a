/*
 * Carries one angle from the client to the server and writes it into the FogMachineBE at the given
 * position. Once the position passes m_46749_ and m_123331_ stays within 64*64, the angle is
 * stored, m_6596_ is called and m_7260_ gets the unchanged state.
 */
package dorberen.dev.sef.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

import dorberen.dev.sef.blocks.entities.machines.FogMachineBE;

public class UpdateThrowerMachinePacket {
    private final BlockPos pos;
    private final float angle;
    public UpdateThrowerMachinePacket(BlockPos pos, float angle) {
        this.pos = pos;
        this.angle = angle;
    }

    /**
     * Reads the position and then the angle, matching toBytes.
     */
    public UpdateThrowerMachinePacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.angle = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeFloat(angle);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            Level level = player.m_9236_();

            if (!level.m_46749_(pos)) return;
            if (player.m_20183_().m_123331_(pos) > 64 * 64) return;

            BlockEntity be = level.m_7702_(pos);
            if (be instanceof FogMachineBE fogMachine) {
                // Any float value is stored as sent, with no range check here.
                fogMachine.setAngle(angle);
                fogMachine.m_6596_();
                level.m_7260_(pos, be.m_58900_(), be.m_58900_(), 3);
            }
        });
        return true;
    }
}

// Stand-in for Forge's net.minecraftforge.network.NetworkEvent, holding only the members this mod calls.
package net.minecraftforge.network;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    /** What a message handler knows of the packet it handles: its direction, its sender, the receiving side's work queue. */
    public static class Context {
        private final NetworkDirection direction;
        @Nullable
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, @Nullable ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** Queues the work on the receiving side's thread: it runs at the start of that side's next tick. */
        public void enqueueWork(Runnable work) {
            if (direction.getReceptionSide().isServer()) sender.f_8924_.m_6937_(work);
            else Minecraft.m_91087_().m_6937_(work);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        /** The player who sent a packet to the server; null on the client. */
        @Nullable
        public ServerPlayer getSender() {
            return sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }
    }
}

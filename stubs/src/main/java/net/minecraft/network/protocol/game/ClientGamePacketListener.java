// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener, holding only the members this mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}

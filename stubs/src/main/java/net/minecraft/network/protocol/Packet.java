// Stand-in for Minecraft's net.minecraft.network.protocol.Packet, holding only the members this mod calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}

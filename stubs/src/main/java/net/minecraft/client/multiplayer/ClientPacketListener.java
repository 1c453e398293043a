// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's link to the server, holding only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: a remote server entry (none in singleplayer).
package net.minecraft.client.multiplayer;

public class ServerData {
}

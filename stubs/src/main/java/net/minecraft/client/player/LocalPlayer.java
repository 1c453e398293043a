// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer, holding only the members this mod calls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID id) {
        super(level, id);
    }
}

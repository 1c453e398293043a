// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer, holding only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    /** Whether this player is the one of the local client, which receives what is sent to it. */
    public final boolean hasClient;
    /** What was sent to a player with no client of its own, decoded, in order. */
    public final List<Object> received = new ArrayList<>();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, boolean hasClient) {
        super(level, id);
        this.f_8924_ = server;
        this.hasClient = hasClient;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }
}

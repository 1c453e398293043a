// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel, holding only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** The local client's copy of this level, which block changes are sent to. */
    @Nullable
    private ClientLevel mirror;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public void setMirror(@Nullable ClientLevel mirror) {
        this.mirror = mirror;
    }

    @Nullable
    public ClientLevel mirror() {
        return mirror;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return players;
    }

    public void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        players.add(player);
    }

    /** The level's tick, then the players': one who sneaks while riding gets off, as the game does. */
    @Override
    public void tick() {
        super.tick();
        for (ServerPlayer p : List.copyOf(players)) {
            // The shift key stays down after this; Minecraft's rider tick clears it.
            if (p.m_20159_() && p.m_6144_()) p.m_8127_();
            if (p.hasClient) sendHeldItem(p);
        }
    }

    /** A changed held stack reaches the local client's player, as the game's inventory menu sends changed slots each tick. */
    private static void sendHeldItem(ServerPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(p.m_20148_())) return;
        ItemStack held = p.m_21205_();
        ItemStack copy = mc.f_91074_.m_21205_();
        if (held.m_41720_() != copy.m_41720_() || held.m_41613_() != copy.m_41613_() || !java.util.Objects.equals(held.m_41783_(), copy.m_41783_()))
            mc.f_91074_.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, held.m_41777_());
    }

    /** The change reaches the client's copy of the level, then its block entity gets the update packet. */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (mirror == null) return;
        mirror.m_7731_(pos, newState, 19);
        BlockEntity be = m_7702_(pos);
        BlockEntity copy = mirror.m_7702_(pos);
        if (be == null || copy == null) return;
        Packet<ClientGamePacketListener> packet = be.m_58483_();
        // The connection is null here, where Forge passes the client's network connection.
        if (packet instanceof ClientboundBlockEntityDataPacket data) copy.onDataPacket(null, data);
    }

    /** The sound reaches the local client unless its own player made it (that client plays it itself). */
    @Override
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mirror == null || mc.f_91074_ == null) return;
        if (except != null && except.m_20148_().equals(mc.f_91074_.m_20148_())) return;
        mirror.m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch, false);
    }

    /** A broken block drops its item, unless it has no loot table. */
    @Override
    public void dropResources(BlockState state, BlockPos pos) {
        if (state.m_60734_().hasNoLootTable()) return;
        // One item of the block itself, where Minecraft rolls the block's loot table.
        ItemStack stack = new ItemStack(state.m_60734_());
        if (!stack.m_41619_()) m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
    }
}

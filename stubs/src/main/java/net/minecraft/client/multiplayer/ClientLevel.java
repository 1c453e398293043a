// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level, holding only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Client level that passes sounds to the client's sound manager and particles to its particle
 * engine.
 */
public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(Minecraft minecraft, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.minecraft = minecraft;
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        return players;
    }

    /** Plays the sound here when the local player made it. */
    @Override
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (player == minecraft.f_91074_) m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch, false);
    }

    /**
     * This stub ignores distanceDelay; Minecraft delays a far sound when it is true.
     */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, f_46441_, x, y, z));
    }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        minecraft.f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }
}

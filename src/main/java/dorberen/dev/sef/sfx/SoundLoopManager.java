package dorberen.dev.sef.sfx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Client side: the start and loop sounds the machines (flame, spark, fog) play at their block,
 * one pair per block, so that they can be stopped when the power goes off or the block goes away.
 */
public class SoundLoopManager {
    /**
     * Both maps are keyed by block, so each block has at most one start and one loop on record.
     */
    private static final Map<BlockPos, SoundInstance> STARTS = new HashMap<>();
    private static final Map<BlockPos, SoundInstance> LOOPS = new HashMap<>();

    /** Plays start at the block and keeps loop going there until stopped; a loop the block still had is stopped first. */
    public static void play(Level level, BlockPos pos, SoundEvent start, SoundEvent loop, float volume, float pitch) {
        if (!level.f_46443_) return;
        // The block's previous loop is stopped first, so repeated calls never stack loops at one
        // block.
        stopLoop(pos);
        // The sound sits at the block's centre: pos (3, 64, -2) gives (3.5, 64.5, -1.5).
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        SoundInstance startSound = new SimpleSoundInstance(start, SoundSource.BLOCKS, volume, pitch, SoundInstance.m_235150_(), x, y, z);
        // Looping true with delay 0 makes it repeat until stopLoop or stopAll stops it.
        SoundInstance loopSound = new SimpleSoundInstance(loop.m_11660_(), SoundSource.BLOCKS, volume, pitch, SoundInstance.m_235150_(), true, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false);
        Minecraft.m_91087_().m_91106_().m_120367_(startSound);
        Minecraft.m_91087_().m_91106_().m_120367_(loopSound);
        STARTS.put(pos.m_7949_(), startSound);
        LOOPS.put(pos.m_7949_(), loopSound);
    }

    /** Stops the loop at the block. */
    public static void stopLoop(BlockPos pos) {
        SoundInstance loopSound = LOOPS.remove(pos);
        if (loopSound != null) Minecraft.m_91087_().m_91106_().m_120399_(loopSound);
    }

    /** Stops both the start and the loop at the block. */
    public static void stopAll(BlockPos pos) {
        SoundInstance startSound = STARTS.remove(pos);
        if (startSound != null) Minecraft.m_91087_().m_91106_().m_120399_(startSound);
        stopLoop(pos);
    }
}

/*
 * Runs a spark-throwing block each tick from its POWER property. It starts a start-then-loop sound
 * when power turns on and stops the loop when power turns off. While powered, it sprays SPARKS
 * particles upward from an offset turned by FACING. The block keeps no angle, so its tags carry
 * only the base data.
 */
package dorberen.dev.sef.blocks.entities.machines;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import dorberen.dev.sef.blocks.SparkThrower;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.registry.RegisterParticles;
import dorberen.dev.sef.registry.RegisterSounds;
import dorberen.dev.sef.sfx.SoundLoopManager;
import dorberen.dev.sef.utils.GenericUtils;
import dorberen.dev.sef.utils.ParticleUtils;

public class SparkThrowerBE extends BlockEntity {
    // Ultimo stato conosciuto del segnale di redstone
    private boolean wasPowered = false;

    public SparkThrowerBE(BlockPos pos, BlockState blockState) {
        super(RegisterBlocks.SPARK_MACHINE_BE.get(), pos, blockState);
    }

    /**
     * Gestisco il suono e le particelle del blocco in base al segnale di redstone
     */
    public static void tick(Level level, BlockPos pos, BlockState state, SparkThrowerBE be) {
        // Stato attuale del segnale di redstone
        boolean powered = state.m_61143_(SparkThrower.POWER);

        // Non-SparkThrower states are ignored, which keeps the FACING read valid.
        if (state.m_60734_() instanceof SparkThrower) {
            // The offset is 0.13 up and 0.18 forward (2.6/20 and 3.6/20), the same local point the
            // flame thrower uses, turned by the facing.
            final Vec3 ofs = GenericUtils.correctedOffset(
                    state.m_61143_(SparkThrower.FACING),
                    new Vec3(0, 2.6F / 20, 3.6F / 20));

            // Controllo cambiamenti di stato del segnale di redstone
            if (powered && !be.wasPowered) {
                // Plays only on the off-to-on tick, with 0.2F and 1.5F as the last arguments.
                // wasPowered is not saved, so a block that is powered when loaded plays it again
                // on its first tick.
                SoundLoopManager.play(level, pos, RegisterSounds.BLOCK_SPARK_THROWER_START.get(), RegisterSounds.BLOCK_SPARK_THROWER_LOOP.get(), 0.2F, 1.5F);
            }
            if (!powered && be.wasPowered) {
                SoundLoopManager.stopLoop(pos);
            }
            // Updated after both edge tests, so the next tick compares against this one.
            be.wasPowered = powered;

            if (powered == false) {
                return;
            }

            // Spara le particelle
            final int particleCount = 20 + level.f_46441_.m_188503_(5);
            // Spawns 20 plus m_188503_(5) of the level's f_46441_ particles each powered tick,
            // each with the same offset and an upward Vec3(0,1,0).
            for (int loop = 0; loop < particleCount; ++loop) {
                ParticleUtils.spawnParticle(level, RegisterParticles.SPARKS.get(), pos, ofs, new Vec3(0, 1, 0));
            }
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag nbt) {
        // With no override of m_142466_ here, a received tag restores only what the base class
        // reads.
        m_142466_(nbt);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // The null check keeps f_46443_ from being read on a block entity with no level.
        if (f_58857_ != null && f_58857_.f_46443_) SoundLoopManager.stopAll(f_58858_);
    }
}

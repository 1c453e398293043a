/*
 * Drives a flame-throwing block each tick from its POWER property. When power turns on,
 * SoundLoopManager starts a start-then-loop sound, and when power turns off it stops the loop.
 * While powered, the block spawns a burst of FLAMES particles at an offset turned by the block's
 * FACING. The angle field travels in both saved and update tags under the key "angle". On removal,
 * every sound at the position is stopped, but only when the level's f_46443_ is set.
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

import dorberen.dev.sef.blocks.FlameThrower;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.registry.RegisterParticles;
import dorberen.dev.sef.registry.RegisterSounds;
import dorberen.dev.sef.sfx.SoundLoopManager;
import dorberen.dev.sef.utils.GenericUtils;
import dorberen.dev.sef.utils.ParticleUtils;

public class FlameThrowerBE extends BlockEntity {
    // Angolo di rotazione
    private float angle = 0F;

    // Ultimo stato conosciuto del segnale di redstone
    private boolean wasPowered = false;

    public FlameThrowerBE(BlockPos pos, BlockState blockState) {
        super(RegisterBlocks.FLAME_MACHINE_BE.get(), pos, blockState);
    }

    /**
     * Gestisco il suono e le particelle del blocco in base al segnale di redstone
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FlameThrowerBE be) {
        // Stato attuale del segnale di redstone
        boolean powered = state.m_61143_(FlameThrower.POWER);

        // The instanceof check guards the FACING read below, so a state belonging to another block
        // type does nothing here.
        if (state.m_60734_() instanceof FlameThrower){
            // The local offset is 0.13 up and 0.18 forward (2.6/20 and 3.6/20), turned by the
            // facing. It is computed before the power test, so it runs on unpowered ticks too.
            final Vec3 ofs = GenericUtils.correctedOffset(
                    state.m_61143_(FlameThrower.FACING),
                    new Vec3(0, 2.6F/20, 3.6F/20));

            // Controllo cambiamenti di stato del segnale di redstone
            if (powered && !be.wasPowered) {
                // Runs only on the tick where power goes from false to true. wasPowered is not
                // written to any tag, so it starts false after loading, and a block that is
                // already powered restarts its sound on its first tick.
                SoundLoopManager.play(level, pos, RegisterSounds.BLOCK_FLAME_THROWER_START.get(), RegisterSounds.BLOCK_FLAME_THROWER_LOOP.get(), 0.5F, 1.0F);
            }
            if (!powered && be.wasPowered) {
                SoundLoopManager.stopLoop(pos);
            }
            // Updated every tick, after both edge tests, so each change of power triggers its
            // sound action once.
            be.wasPowered = powered;

            if (powered == false) {
                return;
            }

            // Spara le particelle
            int particleCount = 8 + level.f_46441_.m_188503_(5);
            // Every particle uses the same offset and an upward Vec3(0,1,0). The count is a base
            // of 8 plus m_188503_(5) from the level's f_46441_, drawn again each tick.
            for(int loop = 0; loop < particleCount; ++loop) {
                ParticleUtils.spawnParticle(level, RegisterParticles.FLAMES.get(), pos, ofs, new Vec3(0,1,0));
            }

        }
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    // Aggiornamento del server al client
    @Override
    protected void m_183515_(CompoundTag nbt) {
        // Writes angle after the base data. m_142466_ reads the same key back, and m_5995_ reuses
        // this method, so update tags carry the angle as well.
        super.m_183515_(nbt);
        nbt.m_128350_("angle", angle);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        angle = nbt.m_128457_("angle");
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag nbt = new CompoundTag();
        // Builds a new tag and fills it through m_183515_, so the update tag holds the same fields
        // as a save.
        m_183515_(nbt);
        return nbt;
    }

    @Override
    public void handleUpdateTag(CompoundTag nbt) {
        // A received update tag goes through the same load path as saved data, so angle is
        // restored from "angle".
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
        // The null check comes first so f_46443_ is never read from a missing level. Sound cleanup
        // happens only when that flag is set.
        if (f_58857_ != null && f_58857_.f_46443_) SoundLoopManager.stopAll(f_58858_);
    }
}

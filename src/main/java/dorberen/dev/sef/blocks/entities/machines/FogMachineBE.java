/*
 * Runs a fog machine block each tick from its POWER property. A rising edge starts a
 * start-then-loop sound, and a falling edge stops the loop. While powered, the block emits a
 * single FOG particle per tick, whose direction vector depends on FACING. The rotation angle is
 * saved and synced under "angle", and removal stops the position's sounds when the level's
 * f_46443_ is set.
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

import dorberen.dev.sef.blocks.FogMachine;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.registry.RegisterParticles;
import dorberen.dev.sef.registry.RegisterSounds;
import dorberen.dev.sef.sfx.SoundLoopManager;
import dorberen.dev.sef.utils.GenericUtils;
import dorberen.dev.sef.utils.ParticleUtils;

public class FogMachineBE extends BlockEntity {
    // Angolo di rotazione
    private float angle = 0F;

    // Ultimo stato conosciuto del segnale di redstone
    private boolean wasPowered = false;

    public FogMachineBE(BlockPos pos, BlockState blockState) {
        super(RegisterBlocks.FOG_MACHINE_BE.get(), pos, blockState);
    }

    /**
     * Gestisco il suono e le particelle del blocco in base al segnale di redstone
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FogMachineBE be) {
        // Stato attuale del segnale di redstone
        boolean powered = state.m_61143_(FogMachine.POWER);

        // Only states of a FogMachine are handled, which keeps the FACING reads below valid.
        if (state.m_60734_() instanceof FogMachine){
            // The local offset is 0.3 down and 0.52 forward (-6.0/20 and 10.4/20), given to
            // correctedOffset with the facing. It is computed even on unpowered ticks, before the
            // early return.
            final Vec3 ofs = GenericUtils.correctedOffset(
                    state.m_61143_(FogMachine.FACING), // Asse
                    new Vec3(0,-6.0F/20, 10.4F/20)); // Coordinate relative

            // Controllo cambiamenti di stato del segnale di redstone
            if (powered && !be.wasPowered) {
                // Only a false-to-true change of power reaches this call, with 0.3F and 1F as the
                // last arguments. Because wasPowered is not saved, a block powered at load time
                // plays it again on its first tick.
                SoundLoopManager.play(level, pos, RegisterSounds.BLOCK_FOG_MACHINE_START.get(), RegisterSounds.BLOCK_FOG_MACHINE_LOOP.get(), 0.3F, 1F);
            }
            if (!powered && be.wasPowered) {
                // Only a true-to-false change of power stops the loop. An unchanged state, powered
                // or not, makes no sound call.
                SoundLoopManager.stopLoop(pos);
            }
            // Must follow both edge tests, otherwise neither of them could ever see a change.
            be.wasPowered = powered;

            // An unpowered block stops here, so fog is emitted only while the signal stays on.
            if (powered == false) {
                return;
            }

            // Spara le particelle
            switch (state.m_61143_(FogMachine.FACING)){
                // Each of the four horizontal facings passes its own Vec3 as the last argument:
                // NORTH gives all zeros, EAST +x, SOUTH +z and WEST -x. Any other facing value
                // spawns nothing this tick.
                case NORTH:
                    ParticleUtils.spawnParticle(level, RegisterParticles.FOG.get(), pos, ofs, new Vec3(0,0,0));
                    break;
                case EAST:
                    ParticleUtils.spawnParticle(level, RegisterParticles.FOG.get(), pos, ofs, new Vec3(1,0 ,0));
                    break;
                case SOUTH:
                    ParticleUtils.spawnParticle(level, RegisterParticles.FOG.get(), pos, ofs, new Vec3(0,0,1));
                    break;
                case WEST:
                    ParticleUtils.spawnParticle(level, RegisterParticles.FOG.get(), pos, ofs, new Vec3(-1,0, 0));
                    break;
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
        super.m_183515_(nbt);
        // Stored after the base data under "angle". m_142466_ reads that key back.
        nbt.m_128350_("angle", angle);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        angle = nbt.m_128457_("angle");
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is built from scratch through m_183515_, so it carries the same angle a
        // save would.
        CompoundTag nbt = new CompoundTag();
        m_183515_(nbt);
        return nbt;
    }

    @Override
    public void handleUpdateTag(CompoundTag nbt) {
        // Update tags are loaded like saved data.
        m_142466_(nbt);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The data packet is created from this block entity.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Sound cleanup runs only when the level exists and its f_46443_ is set.
        if (f_58857_ != null && f_58857_.f_46443_) SoundLoopManager.stopAll(f_58858_);
    }
}

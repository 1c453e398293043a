/*
 * Casts a light beam from a powered block. On each server tick it walks cells along the block's
 * facing and pitch until it meets a blocking cell, and keeps one light-source block at the last
 * open cell. previousLightPos remembers that block so it can be cleared when the beam moves, when
 * power is lost, when the entity is removed, or after a reload. Pitch, range and the last light
 * position are saved to NBT, and the same data is sent to clients.
 */
package dorberen.dev.sef.blocks.entities.lights;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import dorberen.dev.sef.blocks.BlinderBlock;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.GenericUtils;

public class BlinderBE extends BlockEntity {
    private float pitch = 0.0F;
    private BlockPos previousLightPos = null;
    /**
     * Number of cells the beam checks: 16 unless a constructor argument or loaded NBT sets it.
     */
    private int maxLightDistance;

    /**
     * Resolved once when the class initialises, so the registry entry must already be available by
     * then.
     */
    private static final Block lightEmissionBlock = RegisterBlocks.LIGHT_SOURCE.get();

    public BlinderBE(BlockPos pos, BlockState state, int maxLightDistance) {
        super(RegisterBlocks.LIGHTS_BE.get(), pos, state);
        this.maxLightDistance = maxLightDistance;
    }

    public BlinderBE(BlockPos pos, BlockState state) {
        this(pos, state, 16);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Rimuove il blocco di luce rimasto dal salvataggio precedente
        if (this.f_58857_ != null && !this.f_58857_.f_46443_ && this.previousLightPos != null) {
            // Only a light-source block is replaced with air; any other block at that position is
            // left alone.
            if (this.f_58857_.m_8055_(this.previousLightPos).m_60713_(lightEmissionBlock)) {
                this.f_58857_.m_7731_(this.previousLightPos, Blocks.f_50016_.m_49966_(), 3);
            }
            this.previousLightPos = null;
            m_6596_();
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BlinderBE blinder) {
        if (level.f_46443_) return;
        ServerLevel serverLevel = (ServerLevel) level;

        // Without power, any existing light is cleared and the beam scan is skipped.
        boolean isPowered = state.m_61143_(BlinderBlock.POWER);

        if (!isPowered) {
            if (blinder.previousLightPos != null) {
                // === PROTEZIONE INTEGRITÀ VANILLA ===
                if (serverLevel.m_8055_(blinder.previousLightPos).m_60713_(lightEmissionBlock)) {
                    serverLevel.m_7731_(blinder.previousLightPos, Blocks.f_50016_.m_49966_(), 3);
                }
                blinder.previousLightPos = null;
            }
            return;
        }

        Direction facing = state.m_61143_(BlinderBlock.FACING);
        Vec3 directionVector = GenericUtils.getVecFromAngle(facing, blinder.getPitch());

        BlockPos newLightPos = null;

        // === RAYTRACING DYNAMIC LENGTH ===
        for (int i = 1; i <= blinder.maxLightDistance; i++) {
            BlockPos currentPos = pos.m_7918_(
                    (int) Math.round(directionVector.f_82479_ * i),
                    (int) Math.round(directionVector.f_82480_ * i),
                    (int) Math.round(directionVector.f_82481_ * i));


            BlockState destState = serverLevel.m_8055_(currentPos);


            if (destState.m_60804_(serverLevel, currentPos)) {
                break;
            }
            newLightPos = currentPos;
        }


        // An unchanged target skips all work, but a null target never matches, so a blocked beam
        // still clears the old light.
        if (newLightPos != null && newLightPos.equals(blinder.previousLightPos)) return;

        // 1. Rimuovi vecchio blocco di luce
        if (blinder.previousLightPos != null && serverLevel.m_8055_(blinder.previousLightPos).m_60713_(lightEmissionBlock)) {
            serverLevel.m_7731_(blinder.previousLightPos, Blocks.f_50016_.m_49966_(), 3);
        }

        // 2. Piazza nuovo blocco di luce
        if (newLightPos != null && serverLevel.m_8055_(newLightPos).m_60795_()) {
            serverLevel.m_7731_(newLightPos, lightEmissionBlock.m_49966_(), 3);
        }

        blinder.previousLightPos = newLightPos;
        blinder.m_6596_();
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Only the server clears the light, and only when it is still a light-source block.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_ && this.previousLightPos != null) {
            if (this.f_58857_.m_8055_(this.previousLightPos).m_60713_(lightEmissionBlock)) {
                this.f_58857_.m_7731_(this.previousLightPos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    public float getPitch() { return pitch; }
    public void setPitch(float pitch) { this.pitch = pitch; }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128350_("pitch", pitch);
        nbt.m_128405_("max_light_dist", maxLightDistance);
        if (previousLightPos != null) {
            // Stored as a packed long and unpacked with BlockPos.m_122022_ on load.
            nbt.m_128356_("previousLightPos", previousLightPos.m_121878_());
        }
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        this.pitch = nbt.m_128457_("pitch");
        // A tag without a range falls back to 16, the same default as the two-argument
        // constructor.
        if (nbt.m_128441_("max_light_dist")) {
            this.maxLightDistance = nbt.m_128451_("max_light_dist");
        } else {
            this.maxLightDistance = 16;
        }

        // When the key is absent, previousLightPos keeps its current value.
        if (nbt.m_128441_("previousLightPos")) {
            this.previousLightPos = BlockPos.m_122022_(nbt.m_128454_("previousLightPos"));
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag nbt = new CompoundTag();
        m_183515_(nbt);
        return nbt;
    }
    /**
     * Client updates reuse the full load path.
     */
    public void handleUpdateTag(CompoundTag nbt) { m_142466_(nbt); }
    @Nullable @Override public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
}

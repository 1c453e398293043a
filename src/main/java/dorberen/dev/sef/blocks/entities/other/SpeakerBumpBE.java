/*
 * Keeps a speaker bump's STATE in line with the ANGLE of the line-array block directly beneath it,
 * checked every server tick. Angle 0 selects state 0 and angle 3 selects state 1, while other
 * angles, or no line array below, leave the state alone.
 */
package dorberen.dev.sef.blocks.entities.other;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import dorberen.dev.sef.blocks.SpeakerBumpBlock;
import dorberen.dev.sef.blocks.SpeakerLineArrayBlock;
import dorberen.dev.sef.registry.RegisterBlocks;

public class SpeakerBumpBE extends BlockEntity {
    public SpeakerBumpBE(BlockPos pos, BlockState blockState) {
        super(RegisterBlocks.BUMPS_BE.get(), pos, blockState);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SpeakerBumpBE be) {
        // Only the side where f_46443_ is false changes block states.
        if (level.f_46443_) return;

        // Only the block directly beneath is considered.
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);

        // Se la boccola (sotto) è stata rimossa, la barra rimane dov'è
        if (belowState.m_60734_() instanceof SpeakerLineArrayBlock) {
            // Both values are read fresh each tick, so a rotation below is matched on the next
            // tick.
            int angle = belowState.m_61143_(SpeakerLineArrayBlock.ANGLE);
            int currentStateVal = state.m_61143_(SpeakerBumpBlock.STATE);

            // Se la boccola si ruota ORIZZONTALE (0), scatta su STRAIGHT (0)
            if (angle == 0 && currentStateVal != 0) {
                // Written only when the value differs, so an aligned bump causes no block update.
                // Flag 3 is passed.
                level.m_7731_(pos, state.m_61124_(SpeakerBumpBlock.STATE, 0), 3);
                // Marks the block entity after the state change.
                be.m_6596_();
            }
            // Se la boccola si ruota VERTICALE (3), scatta su FLIPPED (1)
            else if (angle == 3 && currentStateVal != 1) {
                // Same rule as above, but the vertical angle 3 selects state 1.
                level.m_7731_(pos, state.m_61124_(SpeakerBumpBlock.STATE, 1), 3);
                be.m_6596_();
            }
        }
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The data packet is built from this block entity, which holds no fields of its own.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}

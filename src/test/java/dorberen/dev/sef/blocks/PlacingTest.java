/*
 * Places blocks as a player facing different yaws and checks the server's resulting state. The
 * helper also requires the client to hold the identical state.
 */
package dorberen.dev.sef.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.File;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.TestStage;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.registry.RegisterBlocks;

/** Job 3: blocks placed by the player face it; speakers take their type and cardioid defaults; the cover panel places. */
class PlacingTest {

    /** The player, looking along the yaw, right-clicks the top of a stone under pos with the block; the server's state. */
    private static BlockState place(Main host, Block block, BlockPos pos, float yaw) {
        // Stands the player 3.5 blocks along +z from the block's centre, at the given yaw and a
        // pitch of 30.
        host.moveTo(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 3.5, yaw, 30);
        TestStage.place(host, block, pos);
        BlockState state = host.level.m_8055_(pos);
        // Equal client and server states show the placement reached the client unchanged.
        assertEquals(state, host.clientLevel.m_8055_(pos));
        return state;
    }

    @Test
    void placedBlocksFaceThePlayerAndSpeakersTakeTheirDefaults() {
        Main host = Main.start(new File("."));

        // At yaw 90 the player looks west and the block faces east: each case expects the facing
        // opposite to the look direction.
        BlockState hoist = place(host, RegisterBlocks.CHAIN_HOIST.get(), new BlockPos(0, 64, 0), 90); // looking west
        assertEquals(RegisterBlocks.CHAIN_HOIST.get(), hoist.m_60734_());
        assertEquals(Direction.EAST, hoist.m_61143_(StructDirBlock.FACING));

        BlockState panel = place(host, RegisterBlocks.COVER_PANEL.get(), new BlockPos(2, 64, 0), 180); // looking north
        assertEquals(RegisterBlocks.COVER_PANEL.get(), panel.m_60734_());
        assertEquals(Direction.SOUTH, panel.m_61143_(StructDirBlock.FACING));

        BlockState sub = place(host, RegisterBlocks.T_ACOUSTICS_KS21.get(), new BlockPos(4, 64, 0), 0); // looking south
        assertEquals(Direction.NORTH, sub.m_61143_(SpeakerBlock.FACING));
        // A plain speaker places as SUB, with both cardioid flags off and STATE 0.
        assertEquals(SpeakerType.SUB, sub.m_61143_(SpeakerBlock.TYPE));
        assertFalse(sub.m_61143_(SpeakerBlock.SELF_CARDIOID));
        assertFalse(sub.m_61143_(SpeakerBlock.IS_VERTICAL_CARDIOID));
        assertEquals(0, sub.m_61143_(SpeakerBlock.STATE));

        // Placing the speaker also creates its block entity on the server.
        assertInstanceOf(SpeakerBE.class, host.level.m_7702_(new BlockPos(4, 64, 0)));

        BlockState array = place(host, RegisterBlocks.T_ACOUSTICS_K1.get(), new BlockPos(6, 64, 0), 270); // looking east
        assertEquals(Direction.WEST, array.m_61143_(SpeakerLineArrayBlock.FACING));
        assertEquals(SpeakerType.MID, array.m_61143_(SpeakerLineArrayBlock.TYPE));
        // A line array starts at ANGLE 0.
        assertEquals(0, array.m_61143_(SpeakerLineArrayBlock.ANGLE));
    }
}

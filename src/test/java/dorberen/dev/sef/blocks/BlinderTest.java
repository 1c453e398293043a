package dorberen.dev.sef.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.network.UpdateBlinderPacket;
import dorberen.dev.sef.registry.RegisterBlocks;

/** Job 14: a powered blinder puts a light block at the end of its beam, moves it with the pitch and takes it away. */
class BlinderTest {

    private static List<BlockPos> lights(Level level) {
        List<BlockPos> found = new ArrayList<>();
        Block light = RegisterBlocks.LIGHT_SOURCE.get();
        // Only x 0, y 60 to 84 and z -20 to 1 are searched. Every light this test expects lies in
        // that box, so a light anywhere else would go unseen.
        for (int y = 60; y <= 84; y++)
            for (int z = -20; z <= 1; z++)
                if (level.m_8055_(new BlockPos(0, y, z)).m_60713_(light)) found.add(new BlockPos(0, y, z));
        return found;
    }

    @Test
    void poweredBlinderLightsTheEndOfItsBeam() {
        Main host = Main.start(new File("."));
        BlockPos pos = new BlockPos(0, 64, 0);
        host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        host.level.m_7731_(pos.m_7918_(0, 0, -10), Blocks.f_50069_.m_49966_(), 3);
        host.moveTo(0.5, 64, 3.5, 0, 30); // looking south: the blinder faces north
        host.hold(new ItemStack(RegisterBlocks.BLINDER_2_LEDS.get()));
        host.rightClick(pos.m_7495_(), Direction.UP);
        host.tick(2);
        // The blinder is placed but not yet powered, so there is no light.
        assertEquals(List.of(), lights(host.level));

        // powered: the beam north stops before the stone
        host.level.setPower(pos.m_122029_(), 15);
        host.tick(2);
        assertTrue(host.level.m_8055_(pos).m_61143_(BlinderBlock.POWER));
        // The stone sits at z -10, so the beam ends one block short of it, at z -9. The client
        // copy must show the same light.
        assertEquals(List.of(pos.m_7918_(0, 0, -9)), lights(host.level));
        assertEquals(List.of(pos.m_7918_(0, 0, -9)), lights(host.clientLevel));

        // tilted up by 45 degrees, the light moves to the end of its 16 blocks
        PacketHandler.INSTANCE.sendToServer(new UpdateBlinderPacket(pos, 45));
        host.tick(2);
        // At 45 degrees the 16-block beam reaches about 16 × cos 45 ≈ 11.3 blocks up and the same
        // north, which rounds down to (0, 11, -11).
        assertEquals(List.of(pos.m_7918_(0, 11, -11)), lights(host.level));

        // unpowered, it goes
        host.level.setPower(pos.m_122029_(), 0);
        host.tick(2);
        assertEquals(List.of(), lights(host.level));
        assertEquals(List.of(), lights(host.clientLevel));
    }
}

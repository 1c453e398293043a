/*
 * Builds a ServerLevel in a temporary directory and places blocks with fill. It checks
 * CaveReverbDetector.analyze, which gives a RoomData with enclosure, cave context, absorption,
 * distances and a suggested wet gain, for open ground, a closed room and a room with one open
 * side. It also checks computeOcclusion along a line from a speaker to a listener's ears against
 * the AudioConfig constants. Tags are bound once for the whole class, and each test makes its own
 * level.
 */
package dorberen.dev.sef.audio.phys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorberen.dev.sef.registry.RegisterTags;

class CaveReverbDetectorTest {

    private static final Block STONE = Blocks.f_50069_;
    /**
     * WOOL and TRUSS have identical properties; only the tag each is bound to below sets them
     * apart.
     */
    private static final Block WOOL = new Block(BlockBehaviour.Properties.m_284310_());
    private static final Block TRUSS = new Block(BlockBehaviour.Properties.m_284310_());

    @TempDir
    static Path dir;

    @BeforeAll
    static void bindTags() {
        Block.bindTag(Tags.Blocks.STONE, Set.of(STONE));
        Block.bindTag(BlockTags.f_13089_, Set.of(WOOL));
        Block.bindTag(RegisterTags.Blocks.NO_AUDIO_OCCLUSION, Set.of(TRUSS));
    }

    /** Open ground, a closed stone room 7x4x7 inside, and the same room with one side open. */
    @Test
    void roomsAgainstOpenGround() {
        Level level = level();
        // A 25x25 floor at y 0; the point analysed stands one block above it.
        fill(level, -12, 0, -12, 12, 0, 12, STONE);
        CaveReverbDetector.RoomData open = CaveReverbDetector.analyze(level, new BlockPos(0, 1, 0));
        assertFalse(open.enclosed);
        assertFalse(open.hasCaveContext);

        // The first fill makes a solid stone block from -4 to 4 and y 1 to 5. The second replaces
        // the inside, from -3 to 3 and y 1 to 4, which leaves walls at ±4 and a ceiling at y 5.
        fill(level, -4, 1, -4, 4, 5, 4, STONE);
        fill(level, -3, 1, -3, 3, 4, 3, Blocks.f_50016_);
        CaveReverbDetector.RoomData room = CaveReverbDetector.analyze(level, new BlockPos(0, 1, 0));
        assertTrue(room.enclosed);
        assertTrue(room.hasCaveContext);
        assertEquals(AudioConfig.ABSORPTION_STONE, room.materialAbsorption, 1e-6);
        assertTrue(room.reverbAvgDist() > 3 && room.reverbAvgDist() < 6, "walls and ceiling " + room.reverbAvgDist());
        assertTrue(room.avgDist < room.reverbAvgDist(), "the floor is nearer");
        // In a closed all-stone room the wet gain is the first argument scaled by what stone does
        // not absorb.
        assertEquals(0.9f * (1 - AudioConfig.ABSORPTION_STONE), room.suggestedWetGain(0.9f, 0.24f), 1e-6);
        // Open ground gets no more than the second argument.
        assertTrue(open.suggestedWetGain(0.9f, 0.24f) <= 0.24f);

        // The fill replaces the whole east wall at x 4, y 1 to 4; the ceiling stays.
        fill(level, 4, 1, -4, 4, 4, 4, Blocks.f_50016_);
        CaveReverbDetector.RoomData mouth = CaveReverbDetector.analyze(level, new BlockPos(0, 1, 0));
        assertFalse(mouth.enclosed);
        assertTrue(mouth.hasCaveContext);
        float wet = mouth.suggestedWetGain(0.9f, 0.24f);
        assertTrue(wet > 0.24f && wet < room.suggestedWetGain(0.9f, 0.24f), "between open and enclosed: " + wet);
    }

    /** A speaker at x 0 (its own block solid) and a listener's eyes 10 blocks east, with walls between. */
    @Test
    void wallsBetweenSpeakerAndListener() {
        Level level = level();
        BlockPos speaker = new BlockPos(0, 1, 0);
        // The speaker's own block is solid, yet the assert below expects no occlusion, so that
        // block must not count.
        level.m_7731_(speaker, STONE.m_49966_(), 3);
        Vec3 ears = new Vec3(10.5, 1.6, 0.5);
        assertEquals(0f, CaveReverbDetector.computeOcclusion(level, speaker, ears));

        // A wall one block thick across the line, spanning z -2 to 2 and y 0 to 3, so it covers
        // the ray wherever it passes.
        fill(level, 5, 0, -2, 5, 3, 2, STONE);
        assertEquals(1f / AudioConfig.OCCLUSION_BLOCKS_FOR_FULL, CaveReverbDetector.computeOcclusion(level, speaker, ears), 1e-6);
        // Three blocks thick, from x 4 to 6.
        fill(level, 4, 0, -2, 6, 3, 2, STONE);
        assertEquals(3f / AudioConfig.OCCLUSION_BLOCKS_FOR_FULL, CaveReverbDetector.computeOcclusion(level, speaker, ears), 1e-6);
        // Seven blocks, from x 2 to 8, already give full occlusion.
        fill(level, 2, 0, -2, 8, 3, 2, STONE);
        assertEquals(1f, CaveReverbDetector.computeOcclusion(level, speaker, ears));

        // The same seven blocks as wool, each counting the wool factor instead of a whole block.
        fill(level, 2, 0, -2, 8, 3, 2, WOOL);
        assertEquals(7 * AudioConfig.OCCLUSION_FACTOR_WOOL / AudioConfig.OCCLUSION_BLOCKS_FOR_FULL,
                CaveReverbDetector.computeOcclusion(level, speaker, ears), 1e-5);
        fill(level, 2, 0, -2, 8, 3, 2, TRUSS);
        // Blocks in the no-occlusion tag count nothing at all.
        assertEquals(0f, CaveReverbDetector.computeOcclusion(level, speaker, ears), "sef:no_phys_occlusion lets sound by");
    }

    private static Level level() {
        // A fresh server and level on each call, so blocks placed by one test never reach another.
        return new ServerLevel(new MinecraftServer(dir.toFile()), Level.f_46428_);
    }

    private static void fill(Level level, int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++) level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 3);
    }
}

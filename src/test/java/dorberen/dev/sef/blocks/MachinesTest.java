/*
 * Places a flame thrower, a spark thrower and a fog machine in a row, then powers them, cuts the
 * power and breaks them, checking after each step what the client plays and spawns. The helpers
 * read the client's particle list and the sound manager's played, stopped and active records. The
 * test clears those records first, so list positions count from this test only.
 */
package dorberen.dev.sef.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.TestStage;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.registry.RegisterSounds;
import dorberen.dev.sef.vfx.FlamesParticle;
import dorberen.dev.sef.vfx.FogParticle;
import dorberen.dev.sef.vfx.SparkParticle;

/** Job 15: powered machines make their particles each client tick and play start then loop; the loop stops with the power, all stops with the block. */
class MachinesTest {
    /**
     * The three machines stand four blocks apart along one axis, so the position filter in at()
     * keeps their sounds apart.
     */
    private static final BlockPos FLAME = new BlockPos(0, 64, 0);
    private static final BlockPos SPARK = new BlockPos(4, 64, 0);
    private static final BlockPos FOG = new BlockPos(8, 64, 0);

    /**
     * Uses isInstance, so subclasses of the given particle type are counted too.
     */
    private static long count(Main host, Class<? extends Particle> type) {
        return host.client.f_91061_.particles().stream().filter(type::isInstance).count();
    }

    /** The sounds the client was asked to play at the block, in order. */
    private static List<SoundInstance> at(SoundManager sounds, BlockPos pos) {
        // A sound counts only when two of its coordinates equal the block's values plus 0.5
        // exactly. The third coordinate is not checked.
        return sounds.played.stream().filter(s -> s.m_7772_() == pos.m_123341_() + 0.5 && s.m_7778_() == pos.m_123343_() + 0.5).toList();
    }

    /**
     * Requires exactly two sounds, matched to the two events in order. m_7775_ must be false on
     * the first and true on the second.
     */
    private static void assertStartThenLoop(List<SoundInstance> played, SoundEvent start, SoundEvent loop) {
        assertEquals(2, played.size());
        assertEquals(start.m_11660_(), played.get(0).m_7904_());
        assertFalse(played.get(0).m_7775_());
        assertEquals(loop.m_11660_(), played.get(1).m_7904_());
        assertTrue(played.get(1).m_7775_());
    }

    @Test
    void poweredMachinesMakeParticlesAndLoopSounds() {
        Main host = Main.start(new File("."));
        SoundManager sounds = host.client.m_91106_();
        sounds.played.clear();
        sounds.stopped.clear();
        TestStage.place(host, RegisterBlocks.FLAME_THROWER.get(), FLAME);
        TestStage.place(host, RegisterBlocks.SPARK_THROWER.get(), SPARK);
        TestStage.place(host, RegisterBlocks.FOG_MACHINE.get(), FOG);
        // Unpowered, the placed machines make no sound and no particles.
        host.tick(1);
        assertTrue(sounds.played.isEmpty());
        assertTrue(host.client.f_91061_.particles().isEmpty());

        for (BlockPos pos : List.of(FLAME, SPARK, FOG)) host.level.setPower(pos.m_122029_(), 15);
        host.tick(1);
        assertStartThenLoop(at(sounds, FLAME), RegisterSounds.BLOCK_FLAME_THROWER_START.get(), RegisterSounds.BLOCK_FLAME_THROWER_LOOP.get());
        assertStartThenLoop(at(sounds, SPARK), RegisterSounds.BLOCK_SPARK_THROWER_START.get(), RegisterSounds.BLOCK_SPARK_THROWER_LOOP.get());
        assertStartThenLoop(at(sounds, FOG), RegisterSounds.BLOCK_FOG_MACHINE_START.get(), RegisterSounds.BLOCK_FOG_MACHINE_LOOP.get());
        long flames = count(host, FlamesParticle.class);
        long sparks = count(host, SparkParticle.class);
        // One tick gives 8 to 12 flames and 20 to 24 sparks, but only one fog particle.
        assertTrue(flames >= 8 && flames <= 12, "flames " + flames);
        assertTrue(sparks >= 20 && sparks <= 24, "sparks " + sparks);
        assertEquals(1, count(host, FogParticle.class));

        // every tick makes more; the starts have ended, the loops go on
        host.tick(2);
        // Two more ticks add at least 16 flames, so at least 8 a tick; the fog count reaches 3 at
        // one a tick.
        assertTrue(count(host, FlamesParticle.class) >= flames + 16);
        assertEquals(3, count(host, FogParticle.class));
        assertEquals(List.of(at(sounds, FLAME).get(1), at(sounds, SPARK).get(1), at(sounds, FOG).get(1)), sounds.active());

        // unpowered, the loops stop; the engine ticks the particles out of their lives
        host.level.setPower(FLAME.m_122029_(), 0);
        host.level.setPower(SPARK.m_122029_(), 0);
        // 36 ticks is long enough for every flame and spark to expire, while fog keeps coming: 3 +
        // 36 = 39.
        host.tick(36);
        assertEquals(List.of(at(sounds, FLAME).get(1), at(sounds, SPARK).get(1)), sounds.stopped);
        assertEquals(List.of(at(sounds, FOG).get(1)), sounds.active());
        // Still 6 sounds played (3 machines × start + loop), so cutting the power plays nothing
        // new.
        assertEquals(6, sounds.played.size());
        assertEquals(0, count(host, FlamesParticle.class) + count(host, SparkParticle.class));
        assertEquals(39, count(host, FogParticle.class));

        // powered again it starts again; broken as the player does, both its sounds stop
        host.level.setPower(FLAME.m_122029_(), 15);
        host.tick(1);
        // Indices 2 and 3 are the flame thrower's second start and loop, after its first pair.
        List<SoundInstance> again = at(sounds, FLAME).subList(2, 4);
        host.breakBlock(FLAME);
        host.breakBlock(FOG);
        // Breaking stops both of a block's sounds, start before loop, in the order the blocks were
        // broken.
        assertEquals(List.of(again.get(0), again.get(1), at(sounds, FOG).get(0), at(sounds, FOG).get(1)), sounds.stopped.subList(2, 6));
        assertTrue(sounds.active().isEmpty());
    }
}

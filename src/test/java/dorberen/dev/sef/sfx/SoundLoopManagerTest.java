package dorberen.dev.sef.sfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import org.junit.jupiter.api.Test;

class SoundLoopManagerTest {
    private static final SoundEvent START = SoundEvent.m_262824_(new ResourceLocation("sef", "test_start"));
    private static final SoundEvent LOOP = SoundEvent.m_262824_(new ResourceLocation("sef", "test_loop"));

    @Test
    void startsLoopsAndStopsAtTheBlock() {
        Main host = Main.start(new File("."));
        ClientLevel level = host.clientLevel;
        SoundManager sounds = host.client.m_91106_();
        sounds.played.clear();
        sounds.stopped.clear();
        BlockPos pos = new BlockPos(3, 64, -2);

        SoundLoopManager.play(level, pos, START, LOOP, 0.5F, 1.0F);
        assertEquals(2, sounds.played.size());
        SoundInstance start = sounds.played.get(0);
        SoundInstance loop = sounds.played.get(1);
        assertEquals(START.m_11660_(), start.m_7904_());
        assertFalse(start.m_7775_());
        assertEquals(LOOP.m_11660_(), loop.m_7904_());
        assertTrue(loop.m_7775_());
        assertEquals(3.5, loop.m_7772_());
        assertEquals(-1.5, loop.m_7778_());

        // the start plays once; the loop keeps going until stopped
        sounds.tick();
        sounds.tick();
        assertEquals(List.of(loop), sounds.active());
        SoundLoopManager.stopLoop(pos);
        assertEquals(List.of(loop), sounds.stopped);
        assertTrue(sounds.active().isEmpty());

        // playing again and removing the block stops both
        SoundLoopManager.play(level, pos, START, LOOP, 0.5F, 1.0F);
        SoundLoopManager.stopAll(new BlockPos(3, 64, -2));
        assertEquals(List.of(loop, sounds.played.get(2), sounds.played.get(3)), sounds.stopped);
        assertTrue(sounds.active().isEmpty());

        // the server side plays nothing
        SoundLoopManager.play(host.level, pos, START, LOOP, 0.5F, 1.0F);
        assertEquals(4, sounds.played.size());
    }
}

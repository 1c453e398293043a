/*
 * Checks that a client which leaves and rejoins while a laptop is playing gets the track back at
 * the point the server has reached. The test writes a WAV into the music directory, links a laptop
 * to one speaker, starts the file from the laptop's screen and waits 1.5 s. It then rejoins and
 * checks that the client built a new AudioTrack under the same id, playing within 0.3 s of the
 * measured elapsed time. tearDown hands host, device and music to leave so the music file and the
 * world are undone after each run.
 */
package dorberen.dev.sef.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static dorberen.dev.sef.TestStage.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.gui.widget.FileListWidget;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.FileUtils;

/** Job 12, late join: a player who logs in while a laptop plays gets the stream and the elapsed time. */
class LateJoinTest {
    private static final BlockPos LAPTOP = new BlockPos(0, 64, 2);
    private static final BlockPos SPEAKER = new BlockPos(2, 64, 3);

    private Main host;
    private Path music;
    private DevicePlayerBE device;

    @AfterEach
    void tearDown() throws Exception {
        // host stays null when Main.start throws, and then there is nothing to leave.
        if (host == null) return;
        leave(host, device, music);
    }

    @Test
    void aPlayerLoggingInHearsThePlayingTrackFromWhereItIs() throws Exception {
        host = Main.start(new File("."));
        music = FileUtils.getMusicDir();
        Files.write(music.resolve("long.wav"), wav(5));
        host.moveTo(0.5, 64, 0.5, 0, 0);
        place(host, RegisterBlocks.MUSIC_PLAYER.get(), LAPTOP);
        place(host, RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), SPEAKER);
        link(host, LAPTOP, SPEAKER);
        device = (DevicePlayerBE) host.level.m_7702_(LAPTOP);
        host.tick(60); // past the resync the client asks for after logging in

        host.rightClick(LAPTOP, Direction.UP);
        Screen screen = host.client.f_91080_;
        FileListWidget files = widget(screen, FileListWidget.class, "Files");
        clickAt(host, files.m_252754_() + 20, files.m_252907_() + 6); // long.wav
        press(host, screen, "Play");
        screen.m_7933_(256, 0, 0); // Escape
        host.tick(2);
        // The laptop is linked to one speaker only, so there is a single running track.
        UUID id = device.getRunningTrackIds().get(0);
        // The first instance is kept so the track after the rejoin can be told apart from it.
        AudioTrack first = assertInstanceOf(AudioTrack.class, AudioManager.get().getTrack(id));
        // Waiting past 1.5 s makes a correct seek clearly different from a restart at 0, even with
        // the 0.3 s tolerance below.
        tickUntil(host, () -> System.currentTimeMillis() - device.getPlayStartTime() > 1500, "1.5 s played");

        // the player logs out (its client drops the track) and in again: the next tick brings the stream and the seek
        host.rejoin();
        // Elapsed is measured before the tick that brings the stream and the seek. For example,
        // with play started 1.6 s ago, the position must land between 1.3 and 1.9 s.
        float elapsed = (System.currentTimeMillis() - device.getPlayStartTime()) / 1000f;
        host.tick(1);
        AudioTrack track = assertInstanceOf(AudioTrack.class, AudioManager.get().getTrack(id));
        // A different instance proves the client rebuilt the track rather than keeping the one it
        // had.
        assertNotSame(first, track);
        // The position reads 0 until the source plays, so comparing before this point would fail.
        tickUntil(host, () -> state(track.getAlSourceId()) == AL10.AL_PLAYING && track.getPlaybackPosition() > 0, "playing");
        assertEquals(elapsed, track.getPlaybackPosition(), 0.3f);
    }
}

/*
 * Drives the music player end to end in a started game. start fills the music folder, places a
 * laptop with a near and a far speaker and links them. The tests then work the player's screen
 * with simulated mouse and key input and watch the results in three places: the server-side block
 * entity, the client AudioManager's tracks, and OpenAL source state and gain. Each test must call
 * start first, since it sets host, music and device, which tearDown passes to leave. open sets
 * screen, which the widget, press and type helpers read, so open has to run before them. Playback
 * runs asynchronously, so most checks go through tickUntil.
 */
package dorberen.dev.sef.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dorberen.dev.sef.TestStage.*;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.sound.SoundEngineLoadEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

import dorberen.dev.sef.audio.AudioManager;
import dorberen.dev.sef.audio.AudioTrack;
import dorberen.dev.sef.audio.network.AudioSeekPacket;
import dorberen.dev.sef.audio.network.AudioSyncPacket;
import dorberen.dev.sef.audio.network.SpeakerControlPacket;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.gui.screen.MusicPlayerScreen;
import dorberen.dev.sef.gui.widget.FileListWidget;
import dorberen.dev.sef.gui.widget.SimpleSlider;
import dorberen.dev.sef.network.FileListPacket;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.TestStage;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.FileUtils;

/** Jobs 5 to 7 (and the resync of job 12): the music player plays a file or URL at its linked speakers. */
class MusicPlayerTest {
    private static final BlockPos LAPTOP = new BlockPos(0, 64, 2);
    private static final BlockPos NEAR = new BlockPos(2, 64, 3);
    /**
     * FAR lies 27 blocks further along z than NEAR, so from the player's spot near the origin its
     * gain is expected to be lower.
     */
    private static final BlockPos FAR = new BlockPos(2, 64, 30);
    /**
     * The listing expected for the folder start fills: the sub-folder first with its [DIR] mark,
     * then the three audio files. notes.txt, also written there, must not appear.
     */
    private static final List<String> ROOT = List.of("[DIR] sub", "long.wav", "tone.mp3", "tone.ogg");
    /**
     * The listing inside the sub-folder: its title, then its one file.
     */
    private static final List<String> SUB = List.of("sub", "inner.mp3");

    private Main host;
    private Path music;
    private DevicePlayerBE device;
    private MusicPlayerScreen screen;

    /** A world with the music folder filled, a laptop and two speakers placed and linked with the wrench. */
    private void start(boolean remote) throws IOException {
        // remote is handed to the host; with it true the list tests expect the title Server,
        // otherwise sef_tracks.
        host = Main.start(new File("."), remote);
        music = FileUtils.getMusicDir();
        copy("tone.ogg", music.resolve("tone.ogg"));
        copy("tone.mp3", music.resolve("tone.mp3"));
        // long.wav lasts five seconds, which lets a seek to 80 % land at 4 s.
        Files.write(music.resolve("long.wav"), wav(5));
        Files.createDirectories(music.resolve("sub"));
        copy("tone.mp3", music.resolve("sub/inner.mp3"));
        // A file that isn't a track is written on purpose: ROOT leaves it out, so the listing must
        // filter it away.
        Files.writeString(music.resolve("notes.txt"), "not a track");

        host.moveTo(0.5, 64, 0.5, 0, 0);
        place(host, RegisterBlocks.MUSIC_PLAYER.get(), LAPTOP);
        place(host, RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), NEAR);
        place(host, RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), FAR);
        // Both speakers are linked in one call, and getOwnSpeakers must list them in that order.
        link(host, LAPTOP, NEAR, FAR);
        device = (DevicePlayerBE) host.level.m_7702_(LAPTOP);
        assertEquals(List.of(NEAR, FAR), device.getOwnSpeakers());
        host.tick(60); // past the resync the client asks for after logging in
    }

    @AfterEach
    void tearDown() throws IOException {
        if (host == null) return;
        leave(host, device, music);
    }

    @Test
    void browsePlayPauseSeekSetAndStop() throws IOException {
        start(false);
        FileListWidget files = open();
        assertEquals(root("sef_tracks"), listed(files));
        // At the root, row 0 is the [DIR] sub entry, so clicking it enters the folder; back at the
        // root, row 1 is long.wav, which fills the URL box.
        clickRow(files, 0);
        assertEquals(SUB, listed(files));
        clickAt(files.m_252754_() + 20, files.m_252907_() - 6); // < Back
        assertEquals(root("sef_tracks"), listed(files));
        clickRow(files, 1);
        assertEquals("long.wav", widget(EditBox.class, "URL / Path").m_94155_());

        press("Play");
        GuiGraphics g = new GuiGraphics();
        // The button is drawn into a recording GuiGraphics, whose drawnText collects the strings
        // drawn.
        widget(AbstractWidget.class, "Play").m_88315_(g, 0, 0, 0);
        assertEquals(List.of("2s"), g.drawnText); // the Play button counts down the 2 s it waits before another press
        // Two ticks let the play request reach the server and come back. Two ids are expected, one
        // per linked speaker, with ids.get(0) treated as the near speaker's track.
        host.tick(2);
        List<UUID> ids = List.copyOf(device.getRunningTrackIds());
        assertEquals(2, ids.size());
        AudioTrack track = assertInstanceOf(AudioTrack.class, AudioManager.get().getTrack(ids.get(0)));
        int near = track.getAlSourceId(), far = AudioManager.get().getTrack(ids.get(1)).getAlSourceId();
        // A position past 0.2 s shows the audio has really advanced, not just that the sources are
        // marked playing.
        tickUntil(() -> state(near) == AL10.AL_PLAYING && state(far) == AL10.AL_PLAYING && track.getPlaybackPosition() > 0.2f, "playing");
        tickUntil(() -> gain(near) > gain(far) && gain(far) > 0, "the nearer speaker louder");

        press("Pause");
        tickUntil(() -> state(near) == AL10.AL_PAUSED && state(far) == AL10.AL_PAUSED, "paused");
        // The paused position is kept so that a resumed track can be told apart from one that is
        // only marked playing.
        float at = track.getPlaybackPosition();
        press("Resume");
        tickUntil(() -> state(near) == AL10.AL_PLAYING && track.getPlaybackPosition() > at, "resumed");

        // the seek bar lies under the buttons, as wide as the sliders: drag it to 80 % (4 s)
        SimpleSlider vol = widget(SimpleSlider.class, "\u00A76Vol");
        // The seek bar has no message to find it by, so its y is taken as 34 below the Play button
        // and its x range is borrowed from the Vol slider.
        int barY = widget(AbstractWidget.class, "Play").m_252907_() + 34;
        host.client.f_91067_.moveTo(vol.m_252754_() + 10, barY);
        host.client.f_91067_.press(0, true);
        // The release point is 0.8 of the slider's width; 0.8 × 5 s gives the 4 s checked next.
        host.client.f_91067_.moveTo(vol.m_252754_() + width(vol) * 0.8, barY);
        host.client.f_91067_.press(0, false);
        host.tick(1);
        // On the server a seek shows as the start time moving back: now minus the start time must
        // be about 4000 ms, give or take 200.
        assertEquals(4000, System.currentTimeMillis() - device.getPlayStartTime(), 200); // the server's start time moved
        tickUntil(() -> track.getPlaybackPosition() >= 3.9f, "seeked");
        // a seek to the start, as another player's seek bar sends it: the server passes it to this client too
        PacketHandler.INSTANCE.sendToServer(new AudioSeekPacket.ServerboundAudioSeekPacket(LAPTOP, 0f));
        tickUntil(() -> track.getPlaybackPosition() < 1f, "back at the start");

        press(""); // the loop toggle
        // Slider clicks keep a 4-pixel inset at each end, so the travel is width − 8. A quarter
        // along sets volume 0.25; half along sets the distance the server then reports as about
        // 130.5.
        clickAt(vol.m_252754_() + 4 + (width(vol) - 8) * 0.25, vol.m_252907_() + 5);
        SimpleSlider dist = widget(SimpleSlider.class, "\u00A7bDist");
        clickAt(dist.m_252754_() + 4 + (width(dist) - 8) * 0.5, dist.m_252907_() + 5);
        tickUntil(() -> device.isLoop() && Math.abs(device.getVolume() - 0.25f) < 0.01f
                && Math.abs(device.getMaxDistance() - 130.5f) < 1f, "loop, volume and distance on the server");

        // the far speaker broken as the player does: the client stops the track there and its source goes
        host.breakBlock(FAR);
        assertFalse(AL10.alIsSource(far));

        // Stop must remove both client tracks and free the near source; the far source went when
        // FAR was broken.
        press("Stop");
        host.tick(2);
        assertFalse(device.isPlaying());
        assertNull(AudioManager.get().getTrack(ids.get(0)));
        assertNull(AudioManager.get().getTrack(ids.get(1)));
        assertFalse(AL10.alIsSource(near));
    }

    @Test
    void remoteListComesFromTheServerWithinTheMusicFolder() throws IOException {
        start(true);
        FileListWidget files = open();
        // The remote list arrives over the network, so the test ticks until it shows rather than
        // asserting at once.
        tickUntil(() -> listed(files).equals(root("Server")), "the server's list");
        clickRow(files, 0);
        tickUntil(() -> listed(files).equals(SUB), "the sub-folder's list");
        // Inside the sub-folder row 0 is inner.mp3, since the title is not a row. The box gets its
        // path relative to the music folder.
        clickRow(files, 0);
        assertEquals("sub/inner.mp3", widget(EditBox.class, "URL / Path").m_94155_());
        clickAt(files.m_252754_() + 20, files.m_252907_() - 6); // < Back
        tickUntil(() -> listed(files).equals(root("Server")), "back to the root");

        // a path outside the music folder gets no answer
        PacketHandler.INSTANCE.sendToServer(FileListPacket.request(".."));
        PacketHandler.INSTANCE.sendToServer(FileListPacket.request("sub/../.."));
        host.tick(3);
        // After three ticks the list must still be the root's, so no reply has replaced it.
        assertEquals(root("Server"), listed(files));
    }

    @Test
    void playsAnHttpUrlButNotAMistake() throws IOException {
        start(false);
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts requests for the song, so the test can check how many downloads two speakers
        // cause.
        AtomicInteger served = new AtomicInteger();
        byte[] song = wav(2);
        http.createContext("/song.wav", exchange -> {
            served.incrementAndGet();
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        // slow.wav holds back its reply until this latch is released, which keeps a download
        // running while Stop is pressed.
        CountDownLatch release = new CountDownLatch(1);
        http.createContext("/slow.wav", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        http.start();
        try {
            // an empty box, then a file that isn't in the folder: nothing plays
            for (String mistake : List.of("", "missing.ogg")) {
                type(mistake);
                press("Play");
                host.tick(3);
                // None of the ids the device reports may have a track on the client, and the
                // mistake is the failure message.
                assertTrue(device.getRunningTrackIds().stream().allMatch(id -> AudioManager.get().getTrack(id) == null), mistake);
            }
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            type(base + "/song.wav");
            press("Play");
            host.tick(2);
            List<UUID> ids = List.copyOf(device.getRunningTrackIds());
            // A URL track appears only once its download is done, so the test waits for the second
            // track before reading any source.
            tickUntil(() -> AudioManager.get().getTrack(ids.get(1)) != null, "downloaded");
            int near = AudioManager.get().getTrack(ids.get(0)).getAlSourceId(), far = AudioManager.get().getTrack(ids.get(1)).getAlSourceId();
            tickUntil(() -> state(near) == AL10.AL_PLAYING && state(far) == AL10.AL_PLAYING, "playing");
            // Exactly one request is expected, although the file plays at two speakers.
            assertEquals(1, served.get());

            // Play, then Stop while the download still runs: the downloaded track never plays
            type(base + "/slow.wav");
            press("Play");
            host.tick(2);
            // The slow track's id is also in its download thread's name, AudioHTTPDownload-<id>,
            // which is how the test waits for that download to end.
            UUID slow = device.getRunningTrackIds().get(0);
            press("Stop");
            host.tick(2);
            // The reply is released only after Stop has gone through, so the download finishes for
            // a track that was already stopped.
            release.countDown();
            tickUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AudioHTTPDownload-" + slow)), "downloaded");
            host.tick(2);
            // Once the download thread is gone and two more ticks have passed, its finished
            // download must not have made a track.
            assertNull(AudioManager.get().getTrack(slow));
        } finally {
            // The latch is released here as well, so a failed assertion doesn't leave the slow
            // handler waiting when the server stops.
            release.countDown();
            http.stop(0);
        }
    }

    @Test
    void resyncRequestBringsThePlayingDeviceBack() throws IOException {
        start(false);
        clickRow(open(), 1);
        press("Play");
        host.tick(2);
        List<UUID> ids = List.copyOf(device.getRunningTrackIds());
        tickUntil(() -> AudioManager.get().exists(ids.get(0)), "playing");

        // the client's tracks are gone (stopped here, as a sound-engine reload loses them) and the engine's load
        // event comes: 60 ticks later the client sends AudioResyncRequestPacket and the server streams and plays again
        ids.forEach(AudioManager.get()::stopTrack);
        host.mod.modBus().post(new SoundEngineLoadEvent());
        // 59 ticks is one short of the 60-tick delay, so no track may exist again yet.
        host.tick(59);
        assertFalse(AudioManager.get().exists(ids.get(0)));
        tickUntil(() -> ids.stream().allMatch(AudioManager.get()::exists), "streamed and played again");
        // The far source id is read only now, after the resync, not reused from before it.
        int far = AudioManager.get().getTrack(ids.get(1)).getAlSourceId();
        tickUntil(() -> state(far) == AL10.AL_PLAYING, "playing at the far speaker");
    }

    @Test
    void aContextReloadPlaysTheTrackOn() throws IOException {
        start(false);
        clickRow(open(), 1);
        press("Play");
        host.tick(2);
        UUID id = device.getRunningTrackIds().get(0);
        tickUntil(() -> AudioManager.get().getTrack(id) instanceof AudioTrack t && t.getPlaybackPosition() > 0.5f, "playing");
        AudioTrack track = (AudioTrack) AudioManager.get().getTrack(id);
        track.reloadOpenALContext(); // the streamed file is loaded again and plays on from where it was
        // The source id is read afresh on each check rather than once before the reload.
        tickUntil(() -> state(track.getAlSourceId()) == AL10.AL_PLAYING && track.getPlaybackPosition() > 1f, "playing on");
    }

    @Test
    void aShortClipPlaysAtBothSpeakersAndItsEndStopsTheDeviceKeepingItsUrl() throws IOException {
        start(false);
        Files.write(music.resolve("short.wav"), wav(0.5)); // fills one of the track's four buffers
        type("short.wav");
        press("Play");
        host.tick(2);
        List<UUID> ids = List.copyOf(device.getRunningTrackIds());
        tickUntil(() -> ids.stream().allMatch(AudioManager.get()::exists), "streamed");
        int near = AudioManager.get().getTrack(ids.get(0)).getAlSourceId(), far = AudioManager.get().getTrack(ids.get(1)).getAlSourceId();
        tickUntil(() -> state(near) == AL10.AL_PLAYING && state(far) == AL10.AL_PLAYING, "playing at both speakers");

        // it ends by itself: the client tells the server, which stops the device and keeps the URL the user set
        tickUntil(() -> !device.isPlaying(), "stopped on the server");
        // The device keeps no running ids, but it keeps the URL as short.wav.
        assertTrue(device.getRunningTrackIds().isEmpty());
        assertEquals("short.wav", device.getCurrentUrl());
    }

    @Test
    void stopReachesEveryPlayerThatPlayReached() throws IOException {
        start(false);
        // The added player stands 140 blocks from the laptop along z, so it must receive the play
        // sync and then the stop as a second one.
        ServerPlayer listener = host.addPlayer(0.5, 64, LAPTOP.m_123343_() + 140); // within Dist 100 + 64
        // Play and stop go straight to the server as packets, bypassing the screen and its 2 s
        // wait between presses.
        PacketHandler.INSTANCE.sendToServer(new SpeakerControlPacket(LAPTOP, "long.wav", 1f, 100f, false, SpeakerControlPacket.Action.PLAY));
        host.tick(2);
        assertEquals(1, syncs(listener));
        PacketHandler.INSTANCE.sendToServer(new SpeakerControlPacket(LAPTOP, "long.wav", 1f, 100f, false, SpeakerControlPacket.Action.STOP));
        host.tick(2);
        assertEquals(2, syncs(listener));
    }

    /**
     * Counts the AudioSyncPacket instances among the packets recorded as sent to that player.
     */
    private static long syncs(ServerPlayer p) {
        return p.received.stream().filter(AudioSyncPacket.class::isInstance).count();
    }

    /** Right-clicks the laptop: the music player screen opens. */
    private FileListWidget open() {
        // Any open screen is closed first, so the right-click opens a fresh one.
        if (host.client.f_91080_ != null) host.client.f_91080_.m_7933_(256, 0, 0); // Escape
        host.rightClick(LAPTOP, Direction.UP);
        screen = assertInstanceOf(MusicPlayerScreen.class, host.client.f_91080_);
        return widget(FileListWidget.class, "Files");
    }

    /** Opens the screen afresh (its Play button waits 2 s between presses), clears the URL box and types the text. */
    private void type(String text) {
        open();
        EditBox url = widget(EditBox.class, "URL / Path");
        clickAt(url.m_252754_() + 5, url.m_252907_() + 5);
        // GLFW key A with the Control modifier (2) selects the whole text, and Backspace (259)
        // then clears it.
        screen.m_7933_(65, 0, 2);
        screen.m_7933_(259, 0, 0);
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        // The box must hold exactly what was typed, so any character it refuses fails here.
        assertEquals(text, url.m_94155_());
    }

    /**
     * Finds a widget of the given type on the screen that open last set, by its message.
     */
    private <T> T widget(Class<T> type, String message) {
        return TestStage.widget(screen, type, message);
    }

    /** What the file list shows: its title, then its entries. */
    private static List<String> listed(FileListWidget files) {
        GuiGraphics g = new GuiGraphics();
        files.m_88315_(g, 0, 0, 0);
        // Dropping '< Back' lets the same comparison work both at the root and inside a folder.
        g.drawnText.remove("< Back");
        return g.drawnText;
    }

    private static List<String> root(String title) {
        // The title comes first, then ROOT's entries in order.
        return Stream.concat(Stream.of(title), ROOT.stream()).toList();
    }

    private void clickRow(FileListWidget files, int row) {
        // Rows are 12 pixels high from the list's top, and +6 aims at a row's middle, so row 1 is
        // clicked at the top + 18.
        clickAt(files.m_252754_() + 20, files.m_252907_() + row * 12 + 6);
    }

    /**
     * Passes this test's host and the screen open set on to TestStage.
     */
    private void press(String button) {
        TestStage.press(host, screen, button);
    }

    private void clickAt(double x, double y) {
        TestStage.clickAt(host, x, y);
    }

    private void tickUntil(BooleanSupplier done, String what) {
        TestStage.tickUntil(host, done, what);
    }
}

package dorberen.dev.sef.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dorberen.dev.sef.TestStage.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

import dorberen.dev.sef.audio.AudioManager;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.gui.screen.AudioMixerScreen;
import dorberen.dev.sef.gui.screen.MusicPlayerScreen;
import dorberen.dev.sef.gui.widget.FileListWidget;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.FileUtils;

/** Job 10: the mixer screen sets faders, mutes and labels; the server keeps them in bounds and playing tracks follow. */
class AudioMixerTest {
    /**
     * Laptop east of the mixer, both speakers west of it; all at the player's height of 64.
     */
    private static final BlockPos MIXER = new BlockPos(0, 64, 2);
    private static final BlockPos LAPTOP = new BlockPos(2, 64, 2);
    private static final BlockPos MID = new BlockPos(-2, 64, 3);
    private static final BlockPos SUB = new BlockPos(-5, 64, 3);

    private Main host;
    private Path music;
    private DevicePlayerBE device;

    /** A world with a 4-channel mixer, a laptop on its first channel, and a MID and a SUB speaker driven by it. */
    private AudioMixerBE start() {
        host = Main.start(new File("."));
        music = FileUtils.getMusicDir();
        host.moveTo(0.5, 64, 0.5, 0, 0);
        place(host, RegisterBlocks.MIXER_ME_500.get(), MIXER);
        place(host, RegisterBlocks.MUSIC_PLAYER.get(), LAPTOP);
        place(host, RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), MID);
        place(host, RegisterBlocks.T_ACOUSTICS_DVSUB.get(), SUB);
        link(host, LAPTOP, MIXER);
        link(host, MIXER, MID); // the mixer clicked again would be a link to itself: it is selected anew for each speaker
        link(host, MIXER, SUB);
        device = (DevicePlayerBE) host.level.m_7702_(LAPTOP);
        // The laptop reaches both speakers through the mixer, in the order they were linked.
        assertEquals(List.of(MID, SUB), device.getConnectedSpeakers());
        return (AudioMixerBE) host.level.m_7702_(MIXER);
    }

    @AfterEach
    void tearDown() throws IOException {
        // host is null only if start() never ran, and there is nothing to leave then.
        if (host == null) return;
        leave(host, device, music);
    }

    @Test
    void screenFadersMutesAndLabelsReachTheServerAndThePlayingTracks() throws IOException {
        AudioMixerBE mixer = start();
        // Ten seconds of sound, long enough to outlast every step below.
        Files.write(music.resolve("song.wav"), wav(10));
        host.tick(60); // past the resync the client asks for after logging in

        // the laptop plays the file; a new mixer is all muted, so both speakers are silent
        host.rightClick(LAPTOP, Direction.UP);
        MusicPlayerScreen player = assertInstanceOf(MusicPlayerScreen.class, host.client.f_91080_);
        FileListWidget files = widget(player, FileListWidget.class, "Files");
        // Rows are 12 pixels tall; 6 below the list's top is the middle of the first row.
        clickAt(host, files.m_252754_() + 20, files.m_252907_() + 6);
        press(host, player, "Play");
        host.tick(2);
        // Copied, so later changes to the device's list leave these ids alone.
        List<UUID> ids = List.copyOf(device.getRunningTrackIds());
        tickUntil(host, () -> ids.stream().allMatch(AudioManager.get()::exists), "streamed and playing");
        // The first track is taken as MID's and the second as SUB's, following the speaker order
        // asserted in start().
        int mid = AudioManager.get().getTrack(ids.get(0)).getAlSourceId(), sub = AudioManager.get().getTrack(ids.get(1)).getAlSourceId();
        tickUntil(host, () -> state(mid) == AL10.AL_PLAYING, "playing");
        // A zero gain while the source plays: the new mixer's mute, not a stopped track.
        assertEquals(0f, gain(mid));
        player.m_7933_(256, 0, 0); // Escape

        // the mixer's screen: a strip per channel, the MID and SUB buses, the master
        host.rightClick(MIXER, Direction.UP);
        AudioMixerScreen screen = assertInstanceOf(AudioMixerScreen.class, host.client.f_91080_);
        List<AbstractWidget> strips = screen.m_6702_().stream().map(AbstractWidget.class::cast).toList();
        assertEquals(List.of("CH1", "CH2", "CH3", "CH4", "MID OUT", "SUB OUT", "MASTER"), strips.stream().map(s -> s.m_6035_().getString()).toList());
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0);
        // Only the laptop's channel is in use: 1 of 4.
        assertTrue(g.drawnText.contains("1/4 channels"));

        // channel 1: fader up to 0 dB, unmuted, renamed (the label keeps letters, digits, _ and -, five at most)
        AbstractWidget ch1 = strips.get(0), midBus = strips.get(4), master = strips.get(6);
        // From the bottom to 0.75 of the travel, which is 0 dB and a fader value of 1.
        drag(ch1, 0, 0.75f);
        mute(ch1);
        // A click 10 pixels below the strip's top, on its label, starts the rename.
        clickAt(host, ch1.m_252754_() + width(ch1) / 2, ch1.m_252907_() + 10);
        for (int i = 0; i < 3; i++) screen.m_7933_(259, 0, 0); // Backspace over "CH1"
        // The ! is dropped and the rest upper-cased: k!ck1x becomes KCK1X, exactly five
        // characters.
        for (char c : "k!ck1x".toCharArray()) screen.m_5534_(c, 0);
        screen.m_7933_(257, 0, 0); // Enter
        // the buses and the master lie past the panel's right edge: the wheel scrolls there; MID and master go up
        host.client.f_91067_.moveTo(240, 135);
        host.client.f_91067_.scroll(-10);
        for (AbstractWidget s : List.of(midBus, master)) {
            drag(s, 0, 0.75f);
            mute(s);
        }
        // Waits on the master, the last control set; the other values are then only asserted.
        tickUntil(host, () -> mixer.getMasterFader() == 1f && !mixer.isMasterMuted(), "the master on the server");
        AudioMixerBE.MixerChannel ch = mixer.getChannels().get(0);
        assertEquals(1f, ch.fader);
        assertFalse(ch.muted);
        assertEquals("KCK1X", ch.label);
        assertEquals(1f, mixer.getMidBusFader());
        assertFalse(mixer.isMidBusMuted());

        // the MID speaker sounds; the SUB speaker's bus is still muted
        tickUntil(host, () -> gain(mid) > 0, "the MID speaker sounding");
        // The gain with channel, bus and master all at 0 dB, the reference for the lowered master.
        float full = gain(mid);
        assertEquals(0f, gain(sub));

        // the master muted silences; unmuted and pulled down to 0.2 (-14 dB), the speaker is quieter
        mute(master);
        tickUntil(host, () -> gain(mid) == 0, "the master muted");
        mute(master);
        tickUntil(host, () -> gain(mid) > 0, "the master unmuted");
        // The travel is a cube root of the value: 0.75 × ∛0.2 ≈ 0.75 × 0.585 ≈ 0.439, and
        // 20·log10(0.2) ≈ -14 dB.
        drag(master, 0.75f, 0.75f * (float) Math.cbrt(0.2));
        // 0.6 is a loose bound well above the 0.2 the master is set to.
        tickUntil(host, () -> gain(mid) > 0 && gain(mid) < full * 0.6f, "the master lower");
        assertEquals(0.2f, mixer.getMasterFader(), 1e-4);

        // back to the channels: channel 1 muted silences the laptop
        host.client.f_91067_.scroll(10);
        mute(ch1);
        tickUntil(host, () -> gain(mid) == 0 && mixer.getChannels().get(0).muted, "the channel muted");
    }

    @Test
    void batchApplyKeepsFadersInBoundsCleansLabelsAndTheChannelCountSurvivesAReload() {
        AudioMixerBE mixer = start();
        // Three of these are linked and fill the mixer's four channels with the first laptop; the
        // fourth is kept for after the reload.
        List<BlockPos> laptops = List.of(new BlockPos(4, 64, 2), new BlockPos(6, 64, 2), new BlockPos(8, 64, 2), new BlockPos(10, 64, 2));
        laptops.forEach(pos -> place(host, RegisterBlocks.MUSIC_PLAYER.get(), pos));
        for (BlockPos pos : laptops.subList(0, 3)) link(host, pos, MIXER);
        assertEquals(4, mixer.getChannels().size());

        // faders between 0 and 1.5; labels of letters, digits, _ and - only, upper-cased, five at most, else "CHn";
        // an update for a channel the mixer doesn't have is dropped
        mixer.batchApply(2f, false, -1f, false, 0.7f, true,
                List.of(new float[] {-0.5f, 0}, new float[] {1.2f, 1}, new float[] {3f, 0}, new float[] {0.3f, 1}, new float[] {1f, 0}),
                List.of("a b!c", "toolong7", "!!!", "\u00e9-x_1", "EXTRA"));
        // One tick for the update to reach the client's copy of the mixer.
        host.tick(1);
        // Server and client mixer are checked alike.
        for (AudioMixerBE m : List.of(mixer, (AudioMixerBE) host.clientLevel.m_7702_(MIXER))) {
            assertEquals(List.of(1.5f, false, 0f, false, 0.7f, true),
                    List.of(m.getMasterFader(), m.isMasterMuted(), m.getMidBusFader(), m.isMidBusMuted(), m.getSubBusFader(), m.isSubBusMuted()));
            assertEquals(List.of("0.0 false ABC", "1.2 true TOOLO", "1.5 false CH3", "0.3 true -X_1"),
                    m.getChannels().stream().map(c -> c.fader + " " + c.muted + " " + c.label).toList());
        }

        // the world saved and opened again: the chunk's data makes the block entity anew through its type, as the game
        // does; it keeps its block's four channels, so a fifth laptop finds none free
        AudioMixerBE loaded = RegisterBlocks.AUDIO_MIXER_BE.get().m_155264_(MIXER, host.level.m_8055_(MIXER));
        loaded.m_142466_(mixer.m_187480_());
        host.level.m_151523_(loaded);
        assertEquals(4, loaded.getMaxChannels());
        assertEquals(List.of("ABC", "TOOLO", "CH3", "-X_1"), loaded.getChannels().stream().map(c -> c.label).toList());
        link(host, laptops.get(3), MIXER);
        assertEquals("\u00A7cMixer has no free channels!", host.player.messages.get(host.player.messages.size() - 1).getString());
        // Still four: the refused link added no channel.
        assertEquals(4, loaded.getChannels().size());
    }

    /** Drags the strip's fader knob from one fraction of its travel to another (0.75 is 0 dB, 1 is +3.5 dB). */
    private void drag(AbstractWidget strip, float from, float to) {
        // Six pixels right of the strip's middle; y is the strip's top.
        int x = strip.m_252754_() + width(strip) / 2 + 6, y = strip.m_252907_();
        // From 0: y + 181 clamped to y + 170; from 0.75: 181 - 116 = y + 65; from 1: 181 - 155 =
        // 26, clamped to y + 37.
        double at = Math.max(y + 37, Math.min(y + 170, y + 181 - (int) (155 * from))); // the knob's middle
        host.client.f_91067_.moveTo(x, at);
        host.client.f_91067_.press(0, true);
        // 165 pixels of mouse travel per full fader travel; 0 to 0.75 moves 123.75 pixels up.
        host.client.f_91067_.moveTo(x, at - (to - from) * 165);
        host.client.f_91067_.press(0, false);
    }

    /** Presses the strip's M button. */
    private void mute(AbstractWidget strip) {
        // The M button lies 222 pixels below the strip's top, on its middle.
        clickAt(host, strip.m_252754_() + width(strip) / 2, strip.m_252907_() + 222);
    }
}

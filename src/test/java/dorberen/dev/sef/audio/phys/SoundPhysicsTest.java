package dorberen.dev.sef.audio.phys;

import static dorberen.dev.sef.TestStage.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

import dorberen.dev.sef.audio.AudioManager;
import dorberen.dev.sef.audio.network.SpeakerControlPacket;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.config.ConfigManager;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.FileUtils;

/**
 * Job 13: the client audio tick applies the sound physics to a file playing at linked speakers. OpenAL lets a
 * source's direct filter and send be set but not read, so the filters and the reverb effect that
 * {@link PhysicsManager} made for a source are looked up in it and their values read back from OpenAL.
 */
class SoundPhysicsTest {
    private static final BlockPos LAPTOP = new BlockPos(2, 64, -2);
    /** The listener stands at 0.5 64 0.5, looking south at the speakers. */
    private static final BlockPos AHEAD = new BlockPos(0, 64, 6);
    private static final BlockPos FACING = new BlockPos(-1, 64, 6);
    private static final BlockPos AWAY = new BlockPos(1, 64, 6);
    private static final BlockPos SUB = new BlockPos(-3, 64, -3);
    /**
     * Sent as the maximum distance in the play packet. The test walks to half of it and then all
     * of it.
     */
    private static final float MAX_DISTANCE = 24f;

    private Main host;
    private Path music;
    private DevicePlayerBE device;

    @AfterEach
    void tearDown() throws IOException {
        if (host == null) return;
        leave(host, device, music);
    }

    @Test
    void wallsMuffleTheDirectPathAndRoomsGetReverb() throws IOException, ReflectiveOperationException {
        host = Main.start(new File("."));
        speaker(RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), AHEAD, 0);
        int src = play(AHEAD)[0];

        // in the open, a clear line: the whole direct path, no reverb send
        host.tick(AudioConfig.REVERB_INTERVAL_TICKS + 1);
        assertEquals(1f, direct(src), 1e-6);
        // In the open there is no send filter at all, not merely one at zero.
        assertNull(filters("sendFilters").get(src));

        // a stone wall between
        fill(-3, 64, 3, 3, 67, 3, Blocks.f_50069_);
        tickUntil(host, () -> direct(src) < 0.6f, "the wall lowers the direct path");

        // a closed stone room round both: the listener steps in and the source gets a send, less behind the wall
        box(-4, 63, -4, 4, 68, 10);
        host.moveTo(0.5, 64, 1.5, 0, 0);
        tickUntil(host, () -> filters("sendFilters").get(src) != null, "a reverb send");
        // With the wall still in, the send stays below the enclosed value.
        assertTrue(wet(src) < AudioConfig.REVERB_SEND_WET_ENCLOSED, "occluded: " + wet(src));
        fill(-3, 64, 3, 3, 67, 3, Blocks.f_50016_);
        // Exact equality: with nothing between, the direct gain is 1 and the send is exactly the
        // enclosed value.
        tickUntil(host, () -> direct(src) == 1f && wet(src) == AudioConfig.REVERB_SEND_WET_ENCLOSED, "clear again, the full send");

        // the ceiling raised: a larger room, a longer reverb
        float small = decay();
        assertTrue(small > AudioConfig.REVERB_DECAY_MIN * 0.9f && small < AudioConfig.REVERB_DECAY_MAX, "decay " + small);
        // The ceiling goes up from y 68 to 78, then the old ceiling at y 68 is cleared inside the
        // walls.
        box(-4, 63, -4, 4, 78, 10);
        fill(-3, 68, -3, 3, 68, 9, Blocks.f_50016_);
        host.moveTo(0.5, 64, 2.5, 0, 0);
        tickUntil(host, () -> decay() > small, "a longer reverb in the larger room");

        // the older ReverbManager, started again with the physics on, keeps its one effect slot
        ReverbManager reverb = ReverbManager.get();
        // A second initialize must reuse the first slot, not make another.
        var slot = ReverbManager.class.getDeclaredField("effectSlot");
        slot.setAccessible(true);
        assertTrue(reverb.initialize());
        int first = slot.getInt(reverb);
        assertTrue(reverb.initialize());
        assertEquals(first, slot.getInt(reverb));
        reverb.cleanup();
    }

    @Test
    void midSpeakersAimSubsCrossOverAndWithoutPhysicsOnlyDistanceCounts() throws IOException {
        host = Main.start(new File("."));
        speaker(RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), FACING, 0);
        speaker(RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), AWAY, 180);
        speaker(RegisterBlocks.T_ACOUSTICS_KS21.get(), SUB, 0);
        int[] src = play(FACING, AWAY, SUB);
        int facing = src[0], away = src[1], sub = src[2];
        // OpenAL's own roll-off is off at every speaker, the mirrors too: the mod's distance gain alone fades them
        for (int s : src) assertEquals(0f, AL10.alGetSourcef(s, AL10.AL_ROLLOFF_FACTOR));

        // as far from the listener, the MID speaker facing away is down to its off-axis floor
        tickUntil(host, () -> Math.abs(gain(away) / gain(facing) - AudioConfig.DIR_MIN_GAIN_MID) < 1e-3, "the speaker facing away quieter");
        // The facing speaker loses nothing to direction: its gain is the distance gain alone.
        assertEquals(AudioManager.get().getTrack(device.getRunningTrackIds().get(0)).getDistanceGain(), gain(facing), 1e-6);
        // the SUB's direct path is low-passed with no highs; the MIDs' is a high-pass
        int subFilter = filters("crossoverFilters").get(sub);
        assertEquals(EXTEfx.AL_FILTER_LOWPASS, EXTEfx.alGetFilteri(subFilter, EXTEfx.AL_FILTER_TYPE));
        assertEquals(0f, EXTEfx.alGetFilterf(subFilter, EXTEfx.AL_LOWPASS_GAINHF));
        assertEquals(EXTEfx.AL_FILTER_HIGHPASS, EXTEfx.alGetFilteri(filters("crossoverFilters").get(away), EXTEfx.AL_FILTER_TYPE));

        // Physics off for the rest of the test; the finally turns it back on so later tests are
        // not affected.
        ConfigManager.SOUND_PHYSICS.set(false);
        try {
            // only the distance gain: both MIDs alike
            host.tick(1);
            float near = gain(facing);
            assertEquals(near, gain(away), 1e-6);
            assertEquals(AudioManager.get().getTrack(device.getRunningTrackIds().get(1)).getDistanceGain(), gain(away), 1e-6);

            // walking away: less, then nothing from the speaker's maximum distance on
            host.moveTo(-0.5, 64.5, 6.5 - MAX_DISTANCE / 2, 0, 0);
            host.tick(1);
            assertTrue(gain(facing) > 0 && gain(facing) < near, "half-way " + gain(facing));
            // Exactly the maximum distance away, where the gain is 0.
            host.moveTo(-0.5, 64.5, 6.5 - MAX_DISTANCE, 0, 0);
            host.tick(1);
            assertEquals(0f, gain(facing));
        } finally {
            ConfigManager.SOUND_PHYSICS.set(true);
        }
    }

    /** Places the speaker standing at the listening spot, turned by yaw: it faces back at the player. */
    private void speaker(Block block, BlockPos pos, float yaw) {
        // Placed while turned by yaw, so the speaker faces that way; then the player turns back
        // south.
        host.moveTo(0.5, 64, 0.5, yaw, 0);
        place(host, block, pos);
        host.moveTo(0.5, 64, 0.5, 0, 0);
    }

    /** Links a laptop to the speakers and plays a file on it, as its Play button does; returns their sources. */
    private int[] play(BlockPos... speakers) throws IOException {
        music = FileUtils.getMusicDir();
        Files.write(music.resolve("song.wav"), wav(5));
        place(host, RegisterBlocks.MUSIC_PLAYER.get(), LAPTOP);
        link(host, LAPTOP, speakers);
        device = (DevicePlayerBE) host.level.m_7702_(LAPTOP);
        host.tick(60); // past the resync the client asks for after logging in
        PacketHandler.INSTANCE.sendToServer(new SpeakerControlPacket(LAPTOP, "song.wav", 1f, MAX_DISTANCE, true, SpeakerControlPacket.Action.PLAY));
        host.tick(2);
        List<UUID> ids = List.copyOf(device.getRunningTrackIds());
        // One track per speaker. The callers take the sources in the order the speakers were
        // passed.
        assertEquals(speakers.length, ids.size());
        // Waits until every track exists on the client before reading its source.
        tickUntil(host, () -> ids.stream().allMatch(AudioManager.get()::exists), "playing");
        return ids.stream().mapToInt(id -> AudioManager.get().getTrack(id).getAlSourceId()).toArray();
    }

    /** The gain of the MID source's direct path (its high-pass filter). */
    private static float direct(int src) {
        return EXTEfx.alGetFilterf(filters("crossoverFilters").get(src), EXTEfx.AL_HIGHPASS_GAIN);
    }

    /** The wet gain of the MID source's reverb send (its high-pass send filter). */
    private static float wet(int src) {
        return EXTEfx.alGetFilterf(filters("sendFilters").get(src), EXTEfx.AL_HIGHPASS_GAIN);
    }

    /** The decay time of the reverb effect in the effect slot. */
    private static float decay() {
        return EXTEfx.alGetEffectf(physics("reverbEffect", Integer.class), EXTEfx.AL_EAXREVERB_DECAY_TIME);
    }

    /** The OpenAL filter of each source that {@link PhysicsManager} made. */
    @SuppressWarnings("unchecked")
    private static Map<Integer, Integer> filters(String name) {
        return physics(name, Map.class);
    }

    private static <T> T physics(String field, Class<T> type) {
        try {
            var f = PhysicsManager.class.getDeclaredField(field);
            f.setAccessible(true);
            // Reads the field off the PhysicsManager instance. A wrong name or type fails the test
            // as an assertion.
            return type.cast(f.get(PhysicsManager.get()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) host.level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 3);
    }

    /** Stone walls, floor and ceiling of the box. */
    private void box(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Floor, ceiling, then the west, east, north and south walls, each one block thick.
        fill(x0, y0, z0, x1, y0, z1, Blocks.f_50069_);
        fill(x0, y1, z0, x1, y1, z1, Blocks.f_50069_);
        fill(x0, y0, z0, x0, y1, z1, Blocks.f_50069_);
        fill(x1, y0, z0, x1, y1, z1, Blocks.f_50069_);
        fill(x0, y0, z0, x1, y1, z0, Blocks.f_50069_);
        fill(x0, y0, z1, x1, y1, z1, Blocks.f_50069_);
    }
}

package dorberen.dev.sef.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static dorberen.dev.sef.TestStage.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

import dorberen.dev.sef.audio.network.AudioChunkPacket;
import dorberen.dev.sef.audio.network.SpeakerControlPacket;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.gui.screen.MusicPlayerScreen;
import dorberen.dev.sef.gui.widget.DeviceDropdownWidget;
import dorberen.dev.sef.gui.widget.SimpleSlider;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.AudioUtils;

/** Job 11: live input from a capture device (pulseaudio's null-sink monitor), played and relayed to the players near. */
class LiveInputTest {
    private static final BlockPos LAPTOP = new BlockPos(0, 64, 2);
    private static final BlockPos LEFT = new BlockPos(-2, 64, 3);
    private static final BlockPos RIGHT = new BlockPos(2, 64, 3);

    private Main host;
    private DevicePlayerBE device;
    /**
     * The OpenAL source and buffer of the tone played into the sink; 0 means none was made, which
     * tearDown checks.
     */
    private int tone, toneBuffer;

    /** A world with a laptop linked to two speakers, past the client's log-in resync. */
    private void start() {
        host = Main.start(new File("."));
        host.moveTo(0.5, 64, 0.5, 0, 0);
        place(host, RegisterBlocks.MUSIC_PLAYER.get(), LAPTOP);
        place(host, RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), LEFT);
        place(host, RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), RIGHT);
        link(host, LAPTOP, LEFT, RIGHT);
        device = (DevicePlayerBE) host.level.m_7702_(LAPTOP);
        host.tick(60);
    }

    @AfterEach
    void tearDown() {
        if (host == null) return;
        // Stops every track the laptop started, so no capture or stream outlives the host.
        device.getRunningTrackIds().forEach(AudioManager.get()::stopTrack);
        if (tone != 0) {
            AL10.alSourceStop(tone);
            AL10.alDeleteSources(tone);
            AL10.alDeleteBuffers(toneBuffer);
        }
        // Clears the OpenAL error flag left by the deletes, so it is not seen by the next test.
        AL10.alGetError();
        host.client.m_91152_(null);
        host.stop();
    }

    @Test
    void captureFromTheMonitorPlaysAtTheOwnersSpeakersAndGoesToThePlayersNear() {
        start();
        // One player 4 blocks from the laptop and one 400 blocks out; only the near one may get
        // relayed chunks.
        ServerPlayer near = host.addPlayer(4, 64, 4), far = host.addPlayer(4, 64, 400);
        host.rightClick(LAPTOP, Direction.UP);
        MusicPlayerScreen screen = assertInstanceOf(MusicPlayerScreen.class, host.client.f_91080_);

        // the dropdown opens on the capture devices: pick the null sink's monitor
        DeviceDropdownWidget devices = widget(screen, DeviceDropdownWidget.class, "");
        clickAt(host, devices.m_252754_() + 5, devices.m_252907_() + 5);
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0);
        // The monitor's row among the listed devices, counted in the drawn text from the ▲ marker.
        int row = g.drawnText.indexOf("Monitor of Null Output") - g.drawnText.indexOf("\u25B2") - 1;
        assertTrue(row > 0, "the monitor listed after the default device: " + g.drawnText);
        // Rows lie one widget height apart below the closed box, so row r is (r + 1) heights down.
        clickAt(host, devices.m_252754_() + 5, devices.m_252907_() + devices.m_93694_() * (row + 1) + 5);
        assertEquals("device://" + row, widget(screen, EditBox.class, "URL / Path").m_94155_());

        // something plays into the sink; Play captures it at the owner's two speakers
        tone = AL10.alGenSources();
        toneBuffer = AL10.alGenBuffers();
        byte[] wav = wav(1);
        // Skips the 44-byte WAV header and queues the samples as mono 16-bit at 8 kHz.
        AL10.alBufferData(toneBuffer, AL10.AL_FORMAT_MONO16, BufferUtils.createByteBuffer(wav.length - 44).put(wav, 44, wav.length - 44).flip(), 8000);
        AL10.alSourcei(tone, AL10.AL_BUFFER, toneBuffer);
        AL10.alSourcei(tone, AL10.AL_LOOPING, AL10.AL_TRUE);
        // Relative to the listener, so the tone plays the same wherever the player stands.
        AL10.alSourcei(tone, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        AL10.alSourcePlay(tone);
        press(host, screen, "Play");
        host.tick(2);
        List<UUID> ids = List.copyOf(device.getRunningTrackIds());
        // One track per linked speaker: the first is the capture, the second a reference to it.
        assertEquals(2, ids.size());
        AudioInput input = assertInstanceOf(AudioInput.class, AudioManager.get().getTrack(ids.get(0)));
        // An RMS above 0.05 shows real signal is captured, not silence.
        tickUntil(host, () -> AudioManager.get().getTrack(ids.get(1)) instanceof AudioReference
                && state(input.getAlSourceId()) == AL10.AL_PLAYING && state(input.getMirrorSourceId(0)) == AL10.AL_PLAYING
                && input.getCurrentRMS() > 0.05f, "the captured tone playing at both speakers");

        // the owner's client sends the captured chunks: the server relays them to the player near, not the far one
        tickUntil(host, () -> near.received.stream().anyMatch(m -> m instanceof AudioChunkPacket c
                && c.streamId.equals(ids.get(0)) && c.devicePos == null && c.pcm.length > 0), "relayed to the player near");
        // Checked only after the near player got chunks, so the far one had as long to receive
        // any.
        assertTrue(far.received.isEmpty());

        // Vol at a quarter: the owner's speaker takes its type's gain as the mirror speaker does, both as loud
        SimpleSlider vol = widget(screen, SimpleSlider.class, "\u00A76Vol");
        // The slider's track is inset 4 pixels at each end, so a quarter lies 4 + (width - 8) *
        // 0.25 from its left edge.
        clickAt(host, vol.m_252754_() + 4 + (width(vol) - 8) * 0.25, vol.m_252907_() + 5);
        // A volume under 0.3 shows the quarter took. Gains equal within 1e-4 show the owner's
        // source takes the same type gain as the mirror.
        tickUntil(host, () -> device.getVolume() < 0.3f && gain(input.getMirrorSourceId(0)) > 0
                && Math.abs(gain(input.getAlSourceId()) - gain(input.getMirrorSourceId(0))) < 1e-4, "both speakers as loud");

        // a SUB mirror at half gain, added while the capture streams, is fed; an OpenAL reload keeps its type and gain
        input.addMirrorSource(SpeakerType.SUB, 0, 0, 0.5f);
        tickUntil(host, () -> state(input.getMirrorSourceId(1)) == AL10.AL_PLAYING, "the added mirror playing");
        // Read right after the reload with no tick, so the gain must come from the kept type and
        // factor: computeEffectiveGain(volume, SUB) * 0.5.
        input.reloadOpenALContext();
        assertEquals(AudioUtils.computeEffectiveGain(device.getVolume(), SpeakerType.SUB) * 0.5f, gain(input.getMirrorSourceId(1)), 1e-3);
    }

    @Test
    void chunksOfAnotherOwnerPlayHereButAChunkFromNotTheOwnerIsNotRelayed() {
        start();
        ServerPlayer owner = host.addPlayer(4, 64, 4), other = host.addPlayer(-4, 64, 4);
        // the owner's own client asks to play its capture device (here its packet arrives as from that client)
        SpeakerControlPacket.handle(new SpeakerControlPacket(LAPTOP, "device://1", 1f, 64f, false, SpeakerControlPacket.Action.PLAY), from(owner));
        host.tick(2);
        List<UUID> ids = List.copyOf(device.getRunningTrackIds());
        NetworkAudioPlayer player = assertInstanceOf(NetworkAudioPlayer.class, AudioManager.get().getTrack(ids.get(0)));

        // the owner's chunks come through the server to this client, which plays them at both speakers
        byte[] wav = wav(0.25);
        // One chunk of CHUNK_SAMPLES 16-bit samples, two bytes each, taken after the header.
        byte[] pcm = Arrays.copyOfRange(wav, 44, 44 + 2 * AudioChunkPacket.CHUNK_SAMPLES);
        // A chunk is handled on every tick until playback starts, as a live stream keeps coming.
        tickUntil(host, () -> {
            AudioChunkPacket.handle(new AudioChunkPacket(ids.get(0), LAPTOP, pcm), from(owner));
            return state(player.getAlSourceId()) == AL10.AL_PLAYING && state(player.getMirrorSourceId(0)) == AL10.AL_PLAYING
                    && player.getCurrentRMS() > 0.05f;
        }, "the relayed chunks playing");
        host.tick(1); // the last chunk sent
        long relayed = chunks(other);
        assertTrue(relayed > 0);
        // The server never sends an owner's chunks back to that owner.
        assertEquals(0, chunks(owner));

        // this client is not the owner: its chunk goes no further than the server
        PacketHandler.INSTANCE.sendToServer(new AudioChunkPacket(ids.get(0), LAPTOP, pcm));
        host.tick(2);
        assertEquals(relayed, chunks(other));
        assertEquals(0, chunks(owner));
    }

    @Test
    void chunksPastItsBuffersWaitAndPlayAfterStopPlaysAgain() {
        start();
        NetworkAudioPlayer nap = new NetworkAudioPlayer(UUID.randomUUID());
        byte[] silence = new byte[2 * 4410], tone = Arrays.copyOfRange(wav(1), 44, 44 + silence.length); // 0.1 s at 44.1 kHz
        nap.play();
        // eight silent chunks fill its eight buffers: the tone that comes with them waits for a free one
        for (int i = 0; i < 16; i++) nap.feedChunk(i < 8 ? silence : tone);
        tickUntil(host, () -> nap.getCurrentRMS() > 0.05f, "the tone queued");

        // stopped, its stream thread done: it plays again
        int source = nap.getAlSourceId();
        nap.stop();
        // Plays again only once the old source is deleted, the sign that its stream thread ended.
        tickUntil(host, () -> !AL10.alIsSource(source), "the stream cleaned up");
        nap.play();
        for (int i = 0; i < 4; i++) nap.feedChunk(tone);
        tickUntil(host, () -> state(nap.getAlSourceId()) == AL10.AL_PLAYING, "playing again");
        nap.dispose();
    }

    private static long chunks(ServerPlayer p) {
        return p.received.stream().filter(AudioChunkPacket.class::isInstance).count();
    }

    /** What a packet from the player's own client (not this JVM's) is handled with on the server. */
    private static Supplier<NetworkEvent.Context> from(ServerPlayer p) {
        // One context is reused for every call; its direction and player make the handler see a
        // packet from p.
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, p);
        return () -> context;
    }
}

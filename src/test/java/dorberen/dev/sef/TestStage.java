package dorberen.dev.sef;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.lwjgl.openal.AL10;

import dorberen.dev.sef.audio.AudioManager;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.items.WrenchTool;
import dorberen.dev.sef.registry.RegisterItems;

/** Test helpers: what a player does on the stage (placing, linking with the wrench, clicking screens), and waiting. */
public final class TestStage {
    private TestStage() {}

    /** Places the block as the player does, on the block under pos (a stone put there if there is none). */
    public static void place(Main host, Block block, BlockPos pos) {
        place(host, new ItemStack(block), pos);
    }

    /** Right-clicks the top of the block under pos (a stone put there if there is none) holding the stack. */
    public static void place(Main host, ItemStack stack, BlockPos pos) {
        // The click goes to the top face of the block under pos, so there must be a block to
        // click.
        if (host.level.m_8055_(pos.m_7495_()).m_60795_()) host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        host.hold(stack);
        host.rightClick(pos.m_7495_(), Direction.UP);
    }

    /** With the wrench in linker mode, sneak-right-clicks the controller, then each target, selecting it again each time. */
    public static void link(Main host, BlockPos controller, BlockPos... targets) {
        ItemStack wrench = new ItemStack(RegisterItems.WRENCH_TOOL.get());
        ((WrenchTool) wrench.m_41720_()).toggleMode(wrench);
        host.hold(wrench);
        host.sneak(true);
        for (BlockPos target : targets) {
            // The controller is selected again before each target, so every target links to it and
            // not to the previous target.
            host.rightClick(controller, Direction.UP);
            host.rightClick(target, Direction.UP);
        }
        host.sneak(false);
        host.hold(ItemStack.f_41583_);
    }

    /** The screen's widget whose message is the text, or starts with "text:". */
    public static <T> T widget(Screen screen, Class<T> type, String message) {
        return screen.m_6702_().stream().filter(type::isInstance).map(type::cast).filter(w -> {
            String m = ((AbstractWidget) w).m_6035_().getString();
            // The ":" is required so that "Volume" matches "Volume: 50" but not "Volume Up".
            return m.equals(message) || m.startsWith(message + ":");
        }).findFirst().orElseThrow();
    }

    public static void press(Main host, Screen screen, String button) {
        AbstractWidget b = widget(screen, AbstractWidget.class, button);
        // The click lands 5 pixels in from the corner, inside any widget at least 6 wide and tall.
        clickAt(host, b.m_252754_() + 5, b.m_252907_() + 5);
    }

    public static void clickAt(Main host, double x, double y) {
        host.client.f_91067_.moveTo(x, y);
        // Button 0 is pressed and then released, so the screen sees a whole click.
        host.client.f_91067_.press(0, true);
        host.client.f_91067_.press(0, false);
    }

    /** The widget's width, found as the mouse would. */
    public static int width(AbstractWidget w) {
        int x = w.m_252754_();
        while (w.m_5953_(x, w.m_252907_())) x++;
        return x - w.m_252754_();
    }

    public static int state(int source) {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
    }

    public static float gain(int source) {
        return AL10.alGetSourcef(source, AL10.AL_GAIN);
    }

    /** Runs ticks (with real time passing for the audio threads) until done, for at most 3 s. */
    public static void tickUntil(Main host, BooleanSupplier done, String what) {
        // A wall-clock deadline is used because the audio threads run in real time, not in ticks.
        long deadline = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out: " + what);
            host.tick(1);
            try {
                // The 10 ms sleep gives the audio threads time to work between ticks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Copies a test resource of src/test/resources/audio. */
    public static void copy(String resource, Path to) throws IOException {
        try (InputStream in = TestStage.class.getResourceAsStream("/audio/" + resource)) {
            // A missing resource gives a null stream and the copy throws; an existing target file
            // also makes it throw.
            Files.copy(in, to);
        }
    }

    /** A WAV file of a 440 Hz tone: 8 kHz, mono, 16 bits. */
    public static byte[] wav(double seconds) {
        // 0.5 s gives 4000 samples, 8000 data bytes and an 8044-byte file.
        int rate = 8000, samples = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data bytes. Format 1 is PCM, with one channel, a byte rate
        // of rate × 2 and a block align of 2 for 16-bit mono.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        // An amplitude of 8000 is about a quarter of full scale, so nothing clips.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    /** Leaves the world: the device's tracks stop, a stale OpenAL error is cleared, the screen closes, the music folder empties. */
    public static void leave(Main host, DevicePlayerBE device, Path music) throws IOException {
        device.getRunningTrackIds().forEach(AudioManager.get()::stopTrack);
        AL10.alGetError(); // a failed test may have read a source that is gone: the next track must not see that error
        host.client.m_91152_(null);
        host.stop();
        if (music != null) empty(music);
    }

    /** Deletes everything in the folder. */
    public static void empty(Path folder) throws IOException {
        try (var files = Files.walk(folder)) {
            // Reverse order puts children before their folders, so each folder is empty when
            // deleted. The folder itself is kept, and failed deletes are ignored.
            files.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.equals(folder)).forEach(p -> p.toFile().delete());
        }
    }
}

package dorberen.dev.sef.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.TestStage;
import dorberen.dev.sef.blocks.SpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerBumpBlock;
import dorberen.dev.sef.blocks.SpeakerLineArrayBlock;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.blocks.entities.lights.BlinderBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBumpBE;
import dorberen.dev.sef.blocks.renderer.SpeakerBumpRenderer;
import dorberen.dev.sef.config.ConfigManager;
import dorberen.dev.sef.gui.screen.EditorScreen;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.registry.RegisterItems;
import dorberen.dev.sef.registry.RegisterKeybinds;

/** Jobs 8, 9 and 18: the wrench edits speakers and blinders, links devices, mixers and speakers; bumps follow. */
class WrenchToolTest {
    /**
     * Each test starts its own host and assigns it here before any helper runs.
     */
    private Main host;

    /** Places the block as the player does, on the block under pos (a stone if there is none); looking south, it faces north. */
    private BlockPos place(Block block, BlockPos pos) {
        TestStage.place(host, block, pos);
        return pos;
    }

    /**
     * Ticks once after the click so the change has been handled before the checks that follow.
     */
    private void click(double x, double y) {
        TestStage.clickAt(host, x, y);
        host.tick(1);
    }

    /** Turns the wheel over the editor's panel and lets it draw until the scroll has settled. */
    private void scroll(double delta) {
        // The wheel acts on what lies under the cursor, so the cursor goes over the panel first.
        host.client.f_91067_.moveTo(400, 100);
        host.client.f_91067_.scroll(delta);
        for (int i = 0; i < 200; i++) host.client.f_91080_.m_88315_(new GuiGraphics(), 400, 100, 0);
    }

    private void assertSpeaker(BlockPos pos, float yaw, float pitch, float roll, Vec3 offset, boolean local) {
        // Checks the server copy, then the client copy; a change that reached only one side fails
        // here.
        for (var be : new Object[] {host.level.m_7702_(pos), host.clientLevel.m_7702_(pos)}) {
            SpeakerBE s = assertInstanceOf(SpeakerBE.class, be);
            assertEquals(yaw, s.getYaw(), 1e-4);
            assertEquals(pitch, s.getPitch(), 1e-4);
            assertEquals(roll, s.getRoll(), 1e-4);
            assertEquals(offset.f_82479_, s.getOffset().f_82479_, 1e-4);
            assertEquals(offset.f_82480_, s.getOffset().f_82480_, 1e-4);
            assertEquals(offset.f_82481_, s.getOffset().f_82481_, 1e-4);
            assertEquals(local, s.isLocalTransform());
        }
    }

    @Test
    void editorSendsEachChangeToBothCopiesOfTheBlockEntity() {
        host = Main.start(new File("."));
        // At yaw 0 the player looks south at the row along z 0, so each block placed below faces
        // north, the side every click uses.
        host.moveTo(2.5, 64, -3.5, 0, 0);
        BlockPos a = place(RegisterBlocks.T_ACOUSTICS_DVSUB.get(), new BlockPos(0, 64, 0));
        BlockPos b = place(RegisterBlocks.T_ACOUSTICS_DVSUB.get(), new BlockPos(2, 64, 0));
        ItemStack wrench = new ItemStack(RegisterItems.WRENCH_TOOL.get());
        host.hold(wrench);

        // right-click: edit state on both sides, editor open
        host.rightClick(a, Direction.NORTH);
        assertEquals(1, host.level.m_8055_(a).m_61143_(SpeakerBlock.STATE));
        assertEquals(1, host.clientLevel.m_8055_(a).m_61143_(SpeakerBlock.STATE));
        assertInstanceOf(EditorScreen.class, host.client.f_91080_);

        // sliders: x from 290 to 470, their track from 294 to 466; yaw at y 35, pitch 60, roll 85
        click(294 + 172 * 0.75, 45); // yaw 90
        assertSpeaker(a, 90, 0, 0, Vec3.f_82478_, false);
        // A point 294 + 172 f along the track sets -180 + 360 f degrees: 0.75 gave yaw 90, 0.25
        // gives pitch -90 and 0.375 gives -45.
        host.client.f_91067_.moveTo(294 + 172 * 0.25, 70); // pitch dragged from -90 to -45
        // The left button is held from -90 and let go at -45, so only where the drag ends should
        // stay.
        host.client.f_91067_.press(0, true);
        host.client.f_91067_.moveTo(294 + 172 * 0.375, 70);
        host.client.f_91067_.press(0, false);
        host.tick(1);
        assertSpeaker(a, 90, -45, 0, Vec3.f_82478_, false);

        // scrolled down: the snaps (15° and 1/4 block) and Local
        scroll(-10);
        click(294 + 172 * 0.55, 175); // snap angle 15
        click(294 + 172 * 0.7, 200); // snap offset 0.25
        click(380, 225); // Transform: Local
        // Setting the snaps stores nothing on the speaker; only Local turns the last flag on.
        assertSpeaker(a, 90, -45, 0, Vec3.f_82478_, true);
        // Scrolled back up, the rows are where the slider note above puts them.
        scroll(10);
        // (400 - 294) / 172 ≈ 0.616, and -180 + 0.616 × 360 ≈ 41.9, which the 15° snap takes to
        // 45.
        click(400, 95); // roll 41.9 snaps to 45
        click(294 + 172 * 0.75, 153); // offset X 0.75
        // Offsets span -1.5 to 1.5: 0.75 of the track gave 0.75, and 400 gives -1.5 + 0.616 × 3 ≈
        // 0.35, which the 1/4 snap takes to 0.25.
        click(400, 178); // offset Y 0.35 snaps to 0.25
        assertSpeaker(a, 90, -45, 45, new Vec3(0.75, 0.25, 0), true);

        // copy, then paste on the other speaker
        click(300, 260);
        // Key 256 is GLFW's Escape; it closes the editor, and the copied values outlive it for the
        // paste on b.
        host.client.f_91080_.m_7933_(256, 0, 0);
        assertNull(host.client.f_91080_);
        host.rightClick(b, Direction.NORTH);
        click(400, 260);
        assertSpeaker(b, 90, -45, 45, new Vec3(0.75, 0.25, 0), true);

        // the resets
        click(380, 120);
        // The rotation reset leaves the offset and Local as they were.
        assertSpeaker(b, 0, 0, 0, new Vec3(0.75, 0.25, 0), true);
        click(380, 228);
        // The offset reset clears only the offset; speaker a, the copy's source, keeps everything.
        assertSpeaker(b, 0, 0, 0, Vec3.f_82478_, true);
        assertSpeaker(a, 90, -45, 45, new Vec3(0.75, 0.25, 0), true);
        host.client.f_91080_.m_7933_(256, 0, 0);

        // a blinder: yaw and roll are locked and say so; the pitch slider sends its pitch
        BlockPos blinder = place(RegisterBlocks.BLINDER_2_LEDS.get(), new BlockPos(4, 64, 0));
        host.hold(wrench);
        host.rightClick(blinder, Direction.NORTH);
        assertInstanceOf(EditorScreen.class, host.client.f_91080_);
        // § and the character after it are stripped first; only the two locked sliders may give a
        // message ending in Locked.
        assertEquals(List.of("Yaw (Locked): Locked", "Roll (Locked): Locked"), host.client.f_91080_.m_6702_().stream()
                .map(w -> ((AbstractWidget) w).m_6035_().getString().replaceAll("§.", "")).filter(m -> m.endsWith("Locked")).toList());
        // 0.25 of the pitch track is -90, as for a speaker, and both copies of the blinder must
        // hold it.
        click(294 + 172 * 0.25, 70);
        assertEquals(-90, ((BlinderBE) host.level.m_7702_(blinder)).getPitch(), 1e-4);
        assertEquals(-90, ((BlinderBE) host.clientLevel.m_7702_(blinder)).getPitch(), 1e-4);
        host.client.f_91080_.m_7933_(256, 0, 0);

        // a line array with a bump placed on it: right-click puts it in its edit state (angle 3) and the bump hides;
        // sneak-right-click cycles the angle and the bump shows again
        BlockPos array = place(RegisterBlocks.T_ACOUSTICS_K1.get(), new BlockPos(6, 64, 0));
        place(RegisterBlocks.K1_BUMP.get(), array.m_7494_());
        host.hold(wrench);
        host.rightClick(array, Direction.NORTH);
        // Only the client copy is read here; the bump above must switch to hidden (1) with it.
        assertEquals(3, host.clientLevel.m_8055_(array).m_61143_(SpeakerLineArrayBlock.ANGLE));
        assertEquals(1, host.clientLevel.m_8055_(array.m_7494_()).m_61143_(SpeakerBumpBlock.STATE));
        host.sneak(true);
        // From the edit angle 3, sneak-clicks step to 1, 2, then 0, and the bump is shown (0)
        // after each.
        for (int angle : new int[] {1, 2, 0}) {
            host.rightClick(array, Direction.NORTH);
            assertEquals(angle, host.level.m_8055_(array).m_61143_(SpeakerLineArrayBlock.ANGLE));
            assertEquals(angle, host.clientLevel.m_8055_(array).m_61143_(SpeakerLineArrayBlock.ANGLE));
            assertEquals(0, host.clientLevel.m_8055_(array.m_7494_()).m_61143_(SpeakerBumpBlock.STATE));
        }
        host.sneak(false);
    }

    @Test
    void aSpeakerLeftIdleInItsEditStateResetsAndClosesTheEditorWhenTheConfigSaysSo() {
        host = Main.start(new File("."));
        host.moveTo(0.5, 64, -3.5, 0, 0);
        BlockPos speaker = place(RegisterBlocks.T_ACOUSTICS_DVSUB.get(), new BlockPos(0, 64, 0));
        BlockPos bump = place(RegisterBlocks.DV_BUMP.get(), speaker.m_7494_());
        // placed on the speaker, the bump follows it at once: hidden as a block, drawn by its renderer as the speaker's
        assertEquals(1, host.clientLevel.m_8055_(bump).m_61143_(SpeakerBumpBlock.STATE));
        BlockRenderDispatcher dispatcher = host.client.m_91289_();
        // Cleared so the count below holds only what this one render call draws.
        dispatcher.rendered().clear();
        new SpeakerBumpRenderer(new BlockEntityRendererProvider.Context(dispatcher))
                .m_6922_((SpeakerBumpBE) host.clientLevel.m_7702_(bump), 0, new PoseStack(), new MultiBufferSource() {}, 0, 0);
        assertEquals(1, dispatcher.rendered().size());
        host.hold(new ItemStack(RegisterItems.WRENCH_TOOL.get()));
        try {
            // Runs with closing on, then off; each pass starts from the reset state the one before
            // left.
            for (boolean close : new boolean[] {true, false}) {
                ConfigManager.CLOSE_EDITOR_ON_SPEAKER_RESET.set(close);
                host.rightClick(speaker, Direction.NORTH);
                assertEquals(1, host.clientLevel.m_8055_(bump).m_61143_(SpeakerBumpBlock.STATE)); // the bump follows
                // The idle reset must come after tick 195 and by tick 205 from the right-click; a
                // timeout outside that window fails here.
                host.tick(195);
                assertEquals(1, host.level.m_8055_(speaker).m_61143_(SpeakerBlock.STATE));
                host.tick(10);
                assertEquals(0, host.level.m_8055_(speaker).m_61143_(SpeakerBlock.STATE));
                assertEquals(0, host.clientLevel.m_8055_(speaker).m_61143_(SpeakerBlock.STATE));
                // With closing on, the screen is null; with it off, the editor stays open after
                // the reset.
                assertEquals(close, host.client.f_91080_ == null);
            }
        } finally {
            // Put back to true whatever the loop did, since the setting is reached statically and
            // would outlive this test.
            ConfigManager.CLOSE_EDITOR_ON_SPEAKER_RESET.set(true);
        }
    }

    /** The last message the player was shown. */
    private String told() {
        // Needs at least one message; with none the index is -1.
        return host.player.messages.get(host.player.messages.size() - 1).getString();
    }

    @Test
    void linkerLinksDevicesMixersAndSpeakersAndRefusesLoopsSelfLinksAndTakenSpeakers() {
        host = Main.start(new File("."));
        host.moveTo(5.5, 64, -3.5, 0, 0);
        BlockPos laptop = place(RegisterBlocks.MUSIC_PLAYER.get(), new BlockPos(0, 64, 0));
        BlockPos mixerA = place(RegisterBlocks.MIXER_ME_500.get(), new BlockPos(2, 64, 0));
        BlockPos mixerB = place(RegisterBlocks.MIXER_DM3.get(), new BlockPos(4, 64, 0));
        BlockPos s1 = place(RegisterBlocks.T_ACOUSTICS_DVSUB.get(), new BlockPos(6, 64, 0));
        BlockPos s2 = place(RegisterBlocks.T_ACOUSTICS_K1.get(), new BlockPos(8, 64, 0));
        host.hold(new ItemStack(RegisterItems.WRENCH_TOOL.get()));
        // The registered item is the WrenchTool whose getMode reads the mode from a stack.
        WrenchTool wrench = (WrenchTool) RegisterItems.WRENCH_TOOL.get();

        // F6 with the wrench in hand: the packet toggles the mode on the server, and the client's copy follows
        RegisterKeybinds.CHANGE_TOOL_MODE.press();
        // Two ticks for the round trip, then the mode is read from the server player's and the
        // client player's main-hand stacks.
        host.tick(2);
        assertEquals(1, wrench.getMode(host.player.m_21205_()));
        assertEquals(1, wrench.getMode(host.localPlayer.m_21205_()));
        assertEquals("Wrench mode: Linker", told().replaceAll("§.", ""));

        // a laptop is selected; a speaker links, again unlinks, and another links
        host.sneak(true);
        host.rightClick(laptop, Direction.NORTH);
        assertTrue(told().contains("Device Selected"));
        DevicePlayerBE device = (DevicePlayerBE) host.level.m_7702_(laptop);
        host.rightClick(s1, Direction.NORTH);
        assertTrue(told().contains("Speaker linked to Device! §7(Total: 1)"));
        assertEquals(laptop, ((SpeakerBE) host.clientLevel.m_7702_(s1)).getController());
        // Clicking a linked speaker again with the same selection unlinks it.
        host.rightClick(s1, Direction.NORTH);
        assertTrue(told().contains("Speaker unlinked from Device. §7(Total: 0)"));
        assertNull(((SpeakerBE) host.level.m_7702_(s1)).getController());
        host.rightClick(s2, Direction.NORTH);
        // s1 was unlinked, so only s2 is the laptop's own.
        assertEquals(List.of(s2), device.getOwnSpeakers());

        // the selected laptop goes on the mixer's first free channel
        host.rightClick(mixerA, Direction.NORTH);
        assertTrue(told().contains("Device linked to Mixer!"));
        AudioMixerBE a = (AudioMixerBE) host.level.m_7702_(mixerA);
        assertEquals(laptop, a.getChannels().get(0).devicePos);
        assertEquals(mixerA, device.getConnectedMixer());

        // mixer A chains into mixer B; B into A would loop, B into B is itself
        host.rightClick(mixerA, Direction.NORTH);
        host.rightClick(mixerB, Direction.NORTH);
        assertTrue(told().contains("Mixer linked to Mixer!"));
        AudioMixerBE b = (AudioMixerBE) host.level.m_7702_(mixerB);
        assertEquals(mixerB, a.getConnectedMixer());
        assertTrue(b.hasInput(mixerA));
        host.rightClick(mixerB, Direction.NORTH);
        host.rightClick(mixerA, Direction.NORTH);
        assertTrue(told().contains("would create a loop"));
        host.rightClick(mixerB, Direction.NORTH);
        host.rightClick(mixerB, Direction.NORTH);
        assertTrue(told().contains("cannot link to itself"));
        // Both refusals leave B with no connected mixer.
        assertNull(b.getConnectedMixer());

        // mixer B drives speaker 1, which the laptop now reaches through both mixers; speaker 2 is the laptop's
        host.rightClick(mixerB, Direction.NORTH);
        host.rightClick(s1, Direction.NORTH);
        assertTrue(told().contains("Speaker linked to Mixer! §7(Total: 1)"));
        // Only speakers reached through the mixers count here: s1 via A and B, not s2, which is
        // the laptop's own.
        assertEquals(List.of(s1), device.getConnectedSpeakers());
        // B is still selected; s2 already has the laptop as controller, so it is refused and keeps
        // it.
        host.rightClick(s2, Direction.NORTH);
        assertTrue(told().contains("already linked to another Controller"));
        assertEquals(laptop, ((SpeakerBE) host.level.m_7702_(s2)).getController());

        // sneak-right-click on air clears the selection
        host.rightClickAir();
        assertTrue(told().contains("Selection cleared."));
        // With the selection cleared, a speaker click has no controller to link to.
        host.rightClick(s1, Direction.NORTH);
        assertTrue(told().contains("No Controller selected!"));
    }
}

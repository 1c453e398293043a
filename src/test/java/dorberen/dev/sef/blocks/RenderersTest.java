/*
 * Builds blocks on the server, changes them through network packets and then runs each renderer
 * directly on the client's block entity. The dispatcher records every model draw with its state
 * and pose, and the test checks both. A second test posts one frame's stage event and counts the
 * vertices drawn, with the device-link setting off and then on.
 */
package dorberen.dev.sef.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.TestStage;
import dorberen.dev.sef.blocks.entities.lights.BlinderBE;
import dorberen.dev.sef.blocks.entities.machines.FlameThrowerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBumpBE;
import dorberen.dev.sef.blocks.renderer.BlinderRenderer;
import dorberen.dev.sef.blocks.renderer.FlameThrowerRenderer;
import dorberen.dev.sef.blocks.renderer.SpeakerBumpRenderer;
import dorberen.dev.sef.blocks.renderer.SpeakerRenderer;
import dorberen.dev.sef.config.ConfigManager;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.network.UpdateBlinderPacket;
import dorberen.dev.sef.network.UpdateSpeakerPacket;
import dorberen.dev.sef.registry.RegisterBlocks;

/**
 * Job 19: the block entity renderers draw their block model turned by the block entity's rotation and moved by its
 * offset: each request's pose takes the model's centre and its corner (0,0,0) to the points given.
 */
class RenderersTest {
    /**
     * An anonymous implementation with no overrides, shared by every renderer call.
     */
    private static final MultiBufferSource BUFFERS = new MultiBufferSource() {};

    /**
     * Sends the model's centre (0.5, 0.5, 0.5) and its corner (0, 0, 0) through the recorded pose
     * and compares them with the expected points within 1e-4. Two points pin down both the shift
     * and the turn.
     */
    private static void assertPose(Vec3 centre, Vec3 corner, BlockRenderDispatcher.Rendered rendered) {
        for (Vec3[] p : new Vec3[][] {{new Vec3(0.5, 0.5, 0.5), centre}, {Vec3.f_82478_, corner}}) {
            Vector3f at = rendered.pose().transformPosition(new Vector3f((float) p[0].f_82479_, (float) p[0].f_82480_, (float) p[0].f_82481_));
            Vector3f expected = new Vector3f((float) p[1].f_82479_, (float) p[1].f_82480_, (float) p[1].f_82481_);
            assertTrue(at.distance(expected) < 1e-4, p[0] + " drawn at " + at + ", expected " + expected);
        }
    }

    @Test
    void renderersTurnAndMoveTheirModels() {
        Main host = Main.start(new File("."));
        // Puts the player by the stage so the update packets below are accepted.
        host.moveTo(0.5, 64, 0.5, 0, 0); // on the stage, within reach of what the editor changes
        BlockRenderDispatcher dispatcher = host.client.m_91289_();
        var context = new BlockEntityRendererProvider.Context(dispatcher);

        // a line array in its edit state, turned 90 degrees and moved a quarter block; its bump follows it
        BlockPos speaker = new BlockPos(0, 64, 0);
        host.level.m_7731_(speaker, RegisterBlocks.T_ACOUSTICS_K1.get().m_49966_().m_61124_(SpeakerLineArrayBlock.ANGLE, 3), 3);
        host.level.m_7731_(speaker.m_7494_(), RegisterBlocks.K1_BUMP.get().m_49966_(), 3);
        // a powered blinder facing east, tilted 90 degrees
        BlockPos blinder = new BlockPos(4, 64, 0);
        host.level.m_7731_(blinder, RegisterBlocks.BLINDER_4_LEDS.get().m_49966_().m_61124_(BlinderBlock.FACING, Direction.EAST), 3);
        host.level.setPower(blinder.m_7495_(), 15);
        // a flame thrower facing east
        BlockPos flame = new BlockPos(8, 64, 0);
        host.level.m_7731_(flame, RegisterBlocks.FLAME_THROWER.get().m_49966_().m_61124_(FlameThrower.FACING, Direction.EAST), 3);
        // Arguments: a 90-degree turn, two zero values, an offset of a quarter block along x and
        // true.
        PacketHandler.INSTANCE.sendToServer(new UpdateSpeakerPacket(speaker, 90, 0, 0, new Vec3(0.25, 0, 0), true));
        PacketHandler.INSTANCE.sendToServer(new UpdateBlinderPacket(blinder, 90));
        // Two ticks let the packets reach the server and the changes come back to the client's
        // block entities.
        host.tick(2);
        // Clears the draws the setup caused, so only the renderer calls below are recorded.
        dispatcher.rendered().clear();

        new SpeakerRenderer(context).m_6922_((SpeakerBE) host.clientLevel.m_7702_(speaker), 0, new PoseStack(), BUFFERS, 0, 0);
        assertEquals(List.of(RegisterBlocks.T_ACOUSTICS_K1.get().m_49966_()), states(dispatcher));
        // Worked example: the corner starts half a block from the centre along -x and -z. The
        // 90-degree turn takes it to -x and +z, so it lands at (-0.25, 0, 1), around a centre
        // shifted to x = 0.25.
        assertPose(new Vec3(0.25, 0.5, 0.5), new Vec3(-0.25, 0, 1), dispatcher.rendered().get(0));

        dispatcher.rendered().clear();
        new SpeakerBumpRenderer(context).m_6922_((SpeakerBumpBE) host.clientLevel.m_7702_(speaker.m_7494_()), 0, new PoseStack(), BUFFERS, 0, 0);
        assertEquals(List.of(RegisterBlocks.K1_BUMP.get().m_49966_()), states(dispatcher));
        // The bump's corner lands at (0, 0, 1), the same quarter turn, but its centre stays at
        // (0.5, 0.5, 0.5), so it takes the turn without the offset.
        assertPose(new Vec3(0.5, 0.5, 0.5), new Vec3(0, 0, 1), dispatcher.rendered().get(0));

        // the blinder's body, then its lit lens
        dispatcher.rendered().clear();
        new BlinderRenderer(context).m_6922_((BlinderBE) host.clientLevel.m_7702_(blinder), 0, new PoseStack(), BUFFERS, 0, 0);
        // Two draws, MODEL 1 and then MODEL 3.
        assertEquals(List.of(1, 3), states(dispatcher).stream().map(s -> s.m_61143_(BlinderBlock.MODEL)).toList());
        // Both draws share one pose. The centre stays put while the corner goes from below the
        // centre to above it, at (0, 1, 0).
        for (var r : dispatcher.rendered()) assertPose(new Vec3(0.5, 0.5, 0.5), new Vec3(0, 1, 0), r);

        // the flame thrower's nozzle, rolled by its angle
        dispatcher.rendered().clear();
        FlameThrowerBE thrower = (FlameThrowerBE) host.clientLevel.m_7702_(flame);
        // Sets the angle straight on the client's copy, with no packet sent.
        thrower.setAngle(90);
        new FlameThrowerRenderer(context).m_6922_(thrower, 0, new PoseStack(), BUFFERS, 0, 0);
        assertEquals(List.of(1), states(dispatcher).stream().map(s -> s.m_61143_(FlameThrower.MODEL)).toList());
        // One draw: the centre moves to (0.69, 0.38, 0.5), and the corner sits at (-0.5, +0.5,
        // -0.5) from it.
        assertPose(new Vec3(0.69, 0.38, 0.5), new Vec3(0.19, 0.88, 0), dispatcher.rendered().get(0));
    }

    /** The device links: a frame after the translucent blocks draws a line from the laptop to its speaker, when shown. */
    @Test
    void linksFromADeviceToItsSpeakersAreDrawnWhenShown() {
        Main host = Main.start(new File("."));
        BlockPos laptop = new BlockPos(0, 64, 0), speaker = new BlockPos(3, 64, 0);
        TestStage.place(host, RegisterBlocks.MUSIC_PLAYER.get(), laptop);
        TestStage.place(host, RegisterBlocks.T_ACOUSTICS_A15_ORZ.get(), speaker);
        TestStage.link(host, laptop, speaker);
        // One tick before drawing lets the placed blocks and the link settle on both sides.
        host.tick(1);
        // The show-links setting is static; the finally block turns it off again even when an
        // assertion fails.
        try {
            assertEquals(0, frame(), "hidden links draw nothing");
            ConfigManager.setShowDeviceLinks(true);
            assertTrue(frame() > 0, "a linked speaker's line is drawn");
        } finally {
            ConfigManager.setShowDeviceLinks(false);
        }
    }

    /** The vertices one frame's stage event makes the mod draw. */
    private static int frame() {
        // The vertex counter is global, so only the difference across the single posted event is
        // measured.
        int before = BufferUploader.drawnVertices();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), 0, new Camera()));
        return BufferUploader.drawnVertices() - before;
    }

    /**
     * Lists the states of the recorded draws, in draw order.
     */
    private static List<BlockState> states(BlockRenderDispatcher dispatcher) {
        return dispatcher.rendered().stream().map(BlockRenderDispatcher.Rendered::state).toList();
    }
}

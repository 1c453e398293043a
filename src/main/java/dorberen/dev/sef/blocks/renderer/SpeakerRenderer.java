/*
 * Draws a speaker block entity by re-rendering a variant of its block state, chosen by the block's
 * class and one of its properties. Multi-model speakers with STATE 1 draw two parts: a MODEL 2
 * part turned by yaw only and a MODEL 1 part turned by yaw and pitch and shifted on y; plain
 * speakers with STATE 1 and line arrays with ANGLE 3 draw their STATE 0 or ANGLE 0 variant with
 * the full rotation. Any other state draws nothing.
 */
package dorberen.dev.sef.blocks.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import dorberen.dev.sef.blocks.MultiModelSpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerLineArrayBlock;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.types.SpeakerModelVariant;
import dorberen.dev.sef.utils.BlockRenderHelper;
import dorberen.dev.sef.utils.GenericUtils;

public class SpeakerRenderer implements BlockEntityRenderer<SpeakerBE> {
    private final BlockRenderHelper rendererHelper;

    public SpeakerRenderer(BlockEntityRendererProvider.Context context) {
        this.rendererHelper = new BlockRenderHelper(context.m_173584_());
    }
    // ---------------- HOOKS ----------------

    public int m_142163_() {
        return Minecraft.m_91087_().f_91066_.m_193772_() * 16;
    }

    public boolean m_5932_(SpeakerBE blockEntity) {
        return false;
    }

    public void m_6922_(SpeakerBE speaker, float pPartialTick, PoseStack poseStack, MultiBufferSource pBufferSource, int pPackedLight, int pPackedOverlay) {

        BlockState state = speaker.m_58900_();
        // Light is sampled at the neighbouring position pos.m_7494_(), not at the speaker's own
        // block.
        int light = LevelRenderer.m_109541_(speaker.m_58904_(),speaker.m_58899_().m_7494_());
        // Yaw, pitch and roll fill the three components; the multi-model branch builds its own
        // vectors instead.
        Vec3 rot = new Vec3(speaker.getYaw(),speaker.getPitch(),speaker.getRoll());
        // The speaker's stored offset is passed through correctedOffset with FACING, and both
        // multi-model parts start from this result.
        Vec3 offset = GenericUtils.correctedOffset(state.m_61143_(SpeakerBlock.FACING),speaker.getOffset());
        // Checked first, so a state matching it never reaches the later branches, even when its
        // switch draws nothing.
        if (state.m_60734_() instanceof MultiModelSpeakerBlock && state.m_61143_(MultiModelSpeakerBlock.STATE) == 1) {
            SpeakerModelVariant modelType = state.m_61143_(MultiModelSpeakerBlock.VARIANT);
            // STATE is reset to 0 before MODEL is set, so both parts are drawn from the STATE 0
            // variant.
            state = state.m_61124_(MultiModelSpeakerBlock.STATE, 0);

            // Only the two listed variants draw; the switch has no default, so other variants draw
            // nothing.
            switch (modelType) {
                case TET_Q7_WITH_RIG:
                    rendererHelper.render(state.m_61124_(MultiModelSpeakerBlock.MODEL, 2),
                            state.m_61143_(MultiModelSpeakerBlock.FACING),
                            new Vec3(speaker.getYaw(),0,0),
                            offset,
                            true,
                            poseStack,
                            pBufferSource,
                            light, pPackedOverlay);
                    // For the rig variant the MODEL 1 part is shifted by +0.35 on y from the MODEL
                    // 2 part's offset.
                    rendererHelper.render(state.m_61124_(MultiModelSpeakerBlock.MODEL, 1),
                            state.m_61143_(MultiModelSpeakerBlock.FACING),
                            new Vec3(speaker.getYaw(),speaker.getPitch(),0),
                            offset.m_82520_(0,+0.35f,0),
                            true,
                            poseStack,
                            pBufferSource,
                            light, pPackedOverlay);
                    break;

                case TET_Q7_WITH_RIG_HANG:
                    rendererHelper.render(state.m_61124_(MultiModelSpeakerBlock.MODEL, 2),
                            state.m_61143_(MultiModelSpeakerBlock.FACING),
                            new Vec3(speaker.getYaw(),0,0),
                            offset,
                            true,
                            poseStack,
                            pBufferSource,
                            light, pPackedOverlay);
                    // The hanging variant shifts the MODEL 1 part by -0.35 on y instead.
                    rendererHelper.render(state.m_61124_(MultiModelSpeakerBlock.MODEL, 1),
                            state.m_61143_(MultiModelSpeakerBlock.FACING),
                            new Vec3(speaker.getYaw(),speaker.getPitch(),0),
                            offset.m_82520_(0,-0.35f,0),
                            true,
                            poseStack,
                            pBufferSource,
                            light, pPackedOverlay);
                    break;
            }
        }
        else if (state.m_60734_() instanceof SpeakerBlock && state.m_61143_(SpeakerBlock.STATE) == 1) {
            state = state.m_61124_(SpeakerBlock.STATE, 0);
            // Unlike the multi-model parts, which always pass true, this uses the speaker's own
            // local-transform flag.
            rendererHelper.render(state,
                    state.m_61143_(SpeakerBlock.FACING),
                    rot,
                    offset,
                    speaker.isLocalTransform(),
                    poseStack,
                    pBufferSource,
                    light, pPackedOverlay);
        } else if (state.m_60734_() instanceof SpeakerLineArrayBlock && state.m_61143_(SpeakerLineArrayBlock.ANGLE) == 3) {
            // Line arrays are drawn only when ANGLE is 3, and then from the ANGLE 0 variant.
            state = state.m_61124_(SpeakerLineArrayBlock.ANGLE, 0);
            rendererHelper.render(state,
                    state.m_61143_(SpeakerLineArrayBlock.FACING),
                    rot,
                    offset,
                    speaker.isLocalTransform(),
                    poseStack,
                    pBufferSource,
                    light, pPackedOverlay);
        }

    }


}

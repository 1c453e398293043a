/*
 * Draws a speaker bump only while its STATE is 1 and a SpeakerBE sits at the position given by
 * pos.m_7495_(); the model then follows that speaker's yaw and local-transform flag. The rendered
 * model is the STATE 0 variant of the bump's state, lit by light sampled at the bump's own
 * position.
 */
package dorberen.dev.sef.blocks.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import dorberen.dev.sef.blocks.SpeakerBumpBlock;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBumpBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.utils.BlockRenderHelper;
import dorberen.dev.sef.utils.GenericUtils;

public class SpeakerBumpRenderer implements BlockEntityRenderer<SpeakerBumpBE> {
    private final BlockRenderHelper rendererHelper;

    public SpeakerBumpRenderer(BlockEntityRendererProvider.Context context) {
        this.rendererHelper = new BlockRenderHelper(context.m_173584_());
    }
    // ---------------- HOOKS ----------------

    public int m_142163_() {
        return Minecraft.m_91087_().f_91066_.m_193772_() * 16;
    }

    public boolean m_5932_(SpeakerBumpBE blockEntity) {
        return false;
    }

    @Override
    public void m_6922_(SpeakerBumpBE speakerbump, float pPartialTick, PoseStack poseStack, MultiBufferSource pBufferSource, int pPackedLight, int pPackedOverlay) {
        // Without a level there is no neighbour to look up, so nothing is drawn.
        if (speakerbump.m_58904_() == null) return;

        BlockState state = speakerbump.m_58900_();

        // Any STATE other than 1 draws nothing.
        if (state.m_61143_(SpeakerBumpBlock.STATE) != 1) return;

        BlockPos pos = speakerbump.m_58899_();
        BlockEntity belowBE = speakerbump.m_58904_().m_7702_(pos.m_7495_());

        // If that neighbour is missing or of another type, nothing is drawn.
        if (!(belowBE instanceof SpeakerBE spkBE)) return;

        // --- Modello ---
        float yaw      = spkBE.getYaw();
        boolean local  = spkBE.isLocalTransform();

        // The placed block carries STATE 1, but the STATE 0 variant is what gets drawn.
        state = state.m_61124_(SpeakerBumpBlock.STATE, 0);
        int light = LevelRenderer.m_109541_(speakerbump.m_58904_(), pos);
        // Only the first component carries yaw; the other two stay zero.
        Vec3 rot = new Vec3(yaw,0,0);
        Vec3 offset = GenericUtils.correctedOffset(state.m_61143_(SpeakerBumpBlock.FACING),Vec3.f_82478_);
        rendererHelper.render(state, state.m_61143_(SpeakerBumpBlock.FACING), rot,offset,local, poseStack,pBufferSource,light,pPackedOverlay);
    }
}

/*
 * Draws the flame thrower block entity as the MODEL 1 variant of its block state, rotated by the
 * block entity's angle and shifted by a facing-corrected offset, through a BlockRenderHelper built
 * from the renderer context.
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

import dorberen.dev.sef.blocks.FlameThrower;
import dorberen.dev.sef.blocks.entities.machines.FlameThrowerBE;
import dorberen.dev.sef.utils.BlockRenderHelper;
import dorberen.dev.sef.utils.GenericUtils;

public class FlameThrowerRenderer implements BlockEntityRenderer<FlameThrowerBE> {
    private final BlockRenderHelper rendererHelper;

    public FlameThrowerRenderer(BlockEntityRendererProvider.Context context) {
        this.rendererHelper = new BlockRenderHelper(context.m_173584_());
    }
    // ---------------- HOOKS ----------------

    public int m_142163_() {
        // Unlike the speaker and blinder renderers, this value is not multiplied.
        return Minecraft.m_91087_().f_91066_.m_193772_();
    }

    public boolean m_5932_(FlameThrowerBE blockEntity) {
        return false;
    }

    public void m_6922_(FlameThrowerBE flameThrower, float pPartialTick, PoseStack poseStack, MultiBufferSource pBufferSource, int pPackedLight, int pPackedOverlay) {

        BlockState state = flameThrower.m_58900_();
        // Light is sampled from the level at this block's position, not taken from pPackedLight.
        int light = LevelRenderer.m_109541_(flameThrower.m_58904_(),flameThrower.m_58899_());
        // The angle goes in the third component, so only that axis changes with getAngle.
        Vec3 rot = new Vec3(0,0,flameThrower.getAngle());
        // The fixed offset (0, -0.12, 0.19) is passed to correctedOffset together with FACING, so
        // the shift follows the direction the block faces.
        Vec3 offset = GenericUtils.correctedOffset(state.m_61143_(FlameThrower.FACING),new Vec3(0,-0.12f,0.19f));
        // Nothing is drawn when the block in the state is not a FlameThrower.
        if (state.m_60734_() instanceof FlameThrower) {
            rendererHelper.render(state.m_61124_(FlameThrower.MODEL,1),state.m_61143_(FlameThrower.FACING),rot,offset,true,poseStack,pBufferSource,light,pPackedOverlay);
        }

    }

}

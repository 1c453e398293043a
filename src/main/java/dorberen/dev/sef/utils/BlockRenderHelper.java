package dorberen.dev.sef.utils;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a single block state inside a block entity renderer, turned to its facing and moved by the given rotation and offset.
 */
public class BlockRenderHelper {
    /**
     * This is the only state kept; one helper can serve every render call.
     */
    private final BlockRenderDispatcher dispatcher;

    public BlockRenderHelper(BlockRenderDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void render(BlockState state, Direction facing, Vec3 rotation, Vec3 offset, boolean localTransform,
                       PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        poseStack.m_85836_();
        // localTransform goes straight to RenderUtils.stackConsumer, which decides how rotation
        // and offset combine with the facing.
        RenderUtils.stackConsumer(facing, rotation, offset, localTransform).accept(poseStack);
        dispatcher.m_110912_(state, poseStack, bufferSource, light, overlay);
        poseStack.m_85849_();
    }
}

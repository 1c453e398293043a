// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher, holding only the members this mod calls: nothing is drawn, each request is kept.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class BlockRenderDispatcher {
    private final List<Rendered> rendered = new ArrayList<>();

    /** Draws the block state's model alone, with the pose on top of the stack. */
    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        rendered.add(new Rendered(state, new Matrix4f(poseStack.m_85850_().m_252922_()), light, overlay));
    }

    /** What was asked to be drawn so far, oldest first (a caller may clear it). */
    public List<Rendered> rendered() {
        return rendered;
    }

    /** One request: the state and the pose matrix at that moment. */
    public record Rendered(BlockState state, Matrix4f pose, int light, int overlay) {
    }
}

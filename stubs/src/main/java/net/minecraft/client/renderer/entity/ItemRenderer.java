// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer, holding only the members this mod calls: nothing is drawn, each request is kept.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public class ItemRenderer {
    private final List<Rendered> rendered = new ArrayList<>();

    /** Draws the stack's model as shown in the display context, with the pose on top of the stack. */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
                          MultiBufferSource buffers, @Nullable Level level, int seed) {
        rendered.add(new Rendered(stack.m_41777_(), context, new Matrix4f(poseStack.m_85850_().m_252922_()), light, overlay));
    }

    /** What was asked to be drawn so far, oldest first (a caller may clear it). */
    public List<Rendered> rendered() {
        return rendered;
    }

    /** One request: a copy of the stack, the context and the pose matrix at that moment. */
    public record Rendered(ItemStack stack, ItemDisplayContext context, Matrix4f pose, int light, int overlay) {
    }
}

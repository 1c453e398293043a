// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderer, holding only the members this mod calls or overrides.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    /** Draws the block entity; the pose is at the block's corner. */
    void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay);

    /** Whether it is drawn even when its block is out of view. */
    default boolean m_5932_(T blockEntity) {
        return false;
    }

    /** How far away, in blocks, it is still drawn. */
    default int m_142163_() {
        return 64;
    }
}

/*
 * Injects at the start of LevelRenderer.renderClouds so each cloud pass begins with blending off,
 * depth writes on, depth testing off and face culling off.
 */
package dorberen.dev.sef.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class CloudsRender {
    @Inject(method = "renderClouds", at = @At("HEAD"))
    private void onRenderClouds(PoseStack poseStack, Matrix4f projectionMatrix, float partialTicks, double camX, double camY, double camZ, CallbackInfo ci) {
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
    }
}

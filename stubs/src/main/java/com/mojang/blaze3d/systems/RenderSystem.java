// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem, holding only the members this mod calls: nothing is drawn.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void blendFunc(int src, int dst) {}
    public static void defaultBlendFunc() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean flag) {}
    /**
     * This stub keeps no colour, unlike Minecraft's RenderSystem, which stores it for
     * getShaderColor to return.
     */
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static void applyModelViewMatrix() {}
}

// Stand-in for Minecraft's net.minecraft.client.particle.ParticleRenderType, holding only the members this mod calls: how a group of particles is drawn (the stand-in draws none).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    /** Sets the draw state and begins the builder for the group. */
    void m_6505_(BufferBuilder builder, TextureManager textures);

    /** Draws the group. */
    void m_6294_(Tesselator tesselator);
}

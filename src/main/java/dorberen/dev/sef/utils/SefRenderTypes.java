/*
 * Defines the mod's particle render types through one record: its begin call stops depth writes,
 * binds the particle atlas, blends source alpha against a per-type destination factor and starts a
 * quad batch, and its end call draws that batch and restores default blending and depth writes.
 * Flames and sparks add their light with ONE, while fog covers what is behind it with
 * ONE_MINUS_SRC_ALPHA.
 */
package dorberen.dev.sef.utils;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types of the mod's particles: flames and sparks glow (their colours add up), fog is plain translucent.
 */
public final class SefRenderTypes {
    private static final ResourceLocation PARTICLE_ATLAS = new ResourceLocation("textures/atlas/particles.png");

    // GL blend factors
    private static final int SRC_ALPHA = 770;
    private static final int ONE = 1;
    private static final int ONE_MINUS_SRC_ALPHA = 771;

    /**
     * With destination factor ONE nothing behind is dimmed, so overlapping flames only grow
     * brighter.
     */
    public static final ParticleRenderType PARTICLE_FLAMES = new SheetType("PARTICLE_FLAMES", ONE);
    public static final ParticleRenderType PARTICLE_FOG = new SheetType("PARTICLE_FOG", ONE_MINUS_SRC_ALPHA);
    public static final ParticleRenderType PARTICLE_SPARK = new SheetType("PARTICLE_SPARK", ONE);

    private SefRenderTypes() {}

    /** Particles of the particle atlas, blended onto what is behind them with the given destination factor. */
    private record SheetType(String name, int dstFactor) implements ParticleRenderType {
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textures) {
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, PARTICLE_ATLAS);
            RenderSystem.enableBlend();
            // Only the destination factor differs between the types; the source factor is always
            // the quad's own alpha.
            RenderSystem.blendFunc(SRC_ALPHA, dstFactor);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            // The batch is finished before the state is reset, so its quads still draw with this
            // type's blend function and without depth writes.
            tesselator.m_85914_();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

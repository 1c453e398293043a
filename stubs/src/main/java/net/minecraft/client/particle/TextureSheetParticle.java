// Stand-in for Minecraft's net.minecraft.client.particle.TextureSheetParticle, holding only the members this mod calls: a square showing a sprite of the particle atlas.
package net.minecraft.client.particle;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    @Nullable
    private TextureAtlasSprite sprite;

    protected TextureSheetParticle(@Nullable ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /** Shows a sprite of the set picked at random. */
    protected void m_108335_(SpriteSet sprites) {
        this.sprite = sprites.m_213979_(this.f_107223_);
    }

    /** Shows the sprite of the set that matches its age. */
    protected void m_108339_(SpriteSet sprites) {
        if (isAlive()) this.sprite = sprites.m_5819_(this.f_107224_, this.f_107225_);
    }
}

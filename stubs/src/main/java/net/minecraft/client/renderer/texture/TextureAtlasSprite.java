// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite, holding only the members this mod calls: a picture on a texture atlas; no texture is loaded.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}

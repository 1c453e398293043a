// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager, holding only the members this mod calls: no texture is loaded.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}

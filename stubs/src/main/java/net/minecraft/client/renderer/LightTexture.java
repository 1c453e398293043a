// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture, holding only the members this mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Packs block light and sky light (0 to 15 each) into one light value. */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}

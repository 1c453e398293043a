// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType, holding only the members this mod calls: nothing is drawn.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType CUTOUT = new RenderType("cutout");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    /** The layer for blocks with fully transparent holes in their textures. */
    public static RenderType m_110463_() {
        return CUTOUT;
    }

    @Override
    public String toString() {
        return name;
    }
}

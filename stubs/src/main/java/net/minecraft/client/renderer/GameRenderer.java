// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, holding only the members this mod calls: nothing is drawn.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");

    /** The shader for vertices with a position and a colour. */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }
}

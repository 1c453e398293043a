// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, holding only the members this mod calls: nothing is drawn.
package net.minecraft.client.renderer;

public class LevelRenderer {
}

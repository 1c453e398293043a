// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher, holding only the members this mod calls: nothing is drawn.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}

// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer, holding only the members this mod calls: nothing is drawn.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}

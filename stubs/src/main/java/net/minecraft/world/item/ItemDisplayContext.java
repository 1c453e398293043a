// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext, holding only the members this mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    /**
     * Only three of the real contexts, so ordinals differ from the real enum.
     */
    NONE, FIXED, GUI
}

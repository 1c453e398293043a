// Stand-in for Minecraft's net.minecraft.world.item.Items, holding only the members this mod calls.
package net.minecraft.world.item;

public final class Items {
    private Items() {}

    public static final Item f_41852_ = new Item(new Item.Properties());
}

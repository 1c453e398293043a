// Stand-in for Minecraft's net.minecraft.world.level.ItemLike, holding only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item m_5456_();
}

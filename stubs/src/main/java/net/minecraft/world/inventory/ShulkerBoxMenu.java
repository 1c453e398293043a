// Stand-in for Minecraft's net.minecraft.world.inventory.ShulkerBoxMenu: a 27-slot container menu, holding only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    private final Container container;
    private final Inventory playerInventory;

    public ShulkerBoxMenu(int id, Inventory playerInventory, Container container) {
        super(id);
        if (container.m_6643_() < 27) throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected 27");
        // No slots are added and container.startOpen is not called, unlike the real menu.
        this.container = container;
        this.playerInventory = playerInventory;
    }

    public Container getContainer() {
        return container;
    }
}

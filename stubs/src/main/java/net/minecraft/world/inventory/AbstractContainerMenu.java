// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu, holding only the members this mod calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int f_38840_;

    protected AbstractContainerMenu(int id) {
        this.f_38840_ = id;
    }
}

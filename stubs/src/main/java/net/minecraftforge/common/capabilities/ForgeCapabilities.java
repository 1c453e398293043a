// Stand-in for Forge's net.minecraftforge.common.capabilities.ForgeCapabilities, holding only the members this mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {
    private ForgeCapabilities() {}

    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("IItemHandler");
}

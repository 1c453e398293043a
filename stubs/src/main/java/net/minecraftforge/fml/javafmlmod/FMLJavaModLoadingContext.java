// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, holding only the members this mod calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private final IEventBus modEventBus;

    /** The host builds it around the mod's own event bus and hands it to the mod's constructor. */
    public FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    /** The bus of the mod's loading events (registries, setup, client registration). */
    public IEventBus getModEventBus() {
        return modEventBus;
    }
}

package dorberen.dev.sef.registry;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Test helper: registers the mod's blocks, block entity types and items once per JVM, as the host does
 * (a mod bus, the registers on it, one RegisterEvent per registry in the host's order).
 */
public final class TestRegistries {
    private static boolean loaded;

    private TestRegistries() {}

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        IEventBus bus = new EventBus();
        RegisterBlocks.register(bus);
        RegisterItems.register(bus);
        ForgeRegistries.ALL.keySet().forEach(key -> bus.post(new RegisterEvent(key)));
    }
}

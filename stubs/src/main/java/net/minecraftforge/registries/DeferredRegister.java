// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister, holding only the members this mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private final List<RegistryObject<T>> view = new ArrayList<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    /** Adds an entry made when the registry event is posted; too late once it was. */
    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        // Forge rejects a name already used here with IllegalArgumentException, and a null name or
        // supplier with NullPointerException. This stub checks neither, so a repeated name fails
        // only when the event is posted, in ForgeRegistry.register.
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.put((RegistryObject<T>) object, supplier);
        view.add((RegistryObject<T>) object);
        return object;
    }

    /** Listens on the mod bus for this registry's event. */
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        ForgeRegistry<T> registry = ForgeRegistries.byKey(registryKey);
        entries.forEach((object, supplier) -> {
            T value = supplier.get();
            registry.register(object.getId(), value);
            object.bind(value);
        });
    }

    public Collection<RegistryObject<T>> getEntries() {
        return Collections.unmodifiableList(view);
    }
}

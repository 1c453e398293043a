// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: one registry's ids and values.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> ids = new IdentityHashMap<>();

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    /** Binds the value to the id; an id or a value registered twice is refused. */
    public void register(ResourceLocation id, V value) {
        if (values.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        if (ids.containsKey(value)) throw new IllegalStateException("Value registered twice: " + id + " and " + ids.get(value));
        values.put(id, value);
        ids.put(value, id);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    @Nullable
    public ResourceLocation getKey(V value) {
        return ids.get(value);
    }

    @Override
    @Nullable
    public V getValue(ResourceLocation id) {
        return values.get(id);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return values.containsKey(id);
    }

    @Override
    public Collection<V> getValues() {
        return values.values();
    }

    @Override
    public Iterator<V> iterator() {
        return values.values().iterator();
    }
}

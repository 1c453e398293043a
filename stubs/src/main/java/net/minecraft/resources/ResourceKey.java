// Stand-in for Minecraft's net.minecraft.resources.ResourceKey, holding only the members this mod calls.
package net.minecraft.resources;

/**
 * Each call makes a new record compared by value, where the game reuses one shared instance per
 * key.
 */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, ResourceLocation location) {
        return new ResourceKey<>(registry.location(), location);
    }

    public static <T> ResourceKey<net.minecraft.core.Registry<T>> m_135788_(ResourceLocation location) {
        return new ResourceKey<>(new ResourceLocation("root"), location);
    }

}

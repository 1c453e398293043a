// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemProperties, holding only the members this mod calls: it keeps the property functions.
package net.minecraft.client.renderer.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new LinkedHashMap<>();

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, i -> new LinkedHashMap<>()).put(name, function);
    }

    /** The functions registered so far, by item and property name. */
    public static Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> properties() {
        return Collections.unmodifiableMap(PROPERTIES);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootItem: a loot entry giving one item, written as JSON text.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraftforge.registries.ForgeRegistries;

public final class LootItem {
    private LootItem() {}

    /** An entry giving the item (a block gives its block item). */
    public static Builder m_79579_(ItemLike item) {
        return new Builder(item.m_5456_());
    }

    public static class Builder {
        private final Item item;
        private final List<LootItemFunction.Builder> functions = new ArrayList<>();

        Builder(Item item) {
            this.item = item;
        }

        /** Adds a function applied to the dropped stack. */
        public Builder m_79078_(LootItemFunction.Builder function) {
            functions.add(function);
            return this;
        }

        public String toJson() {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id == null) throw new IllegalStateException("Loot item not registered: " + item);
            String json = "{\"type\":\"minecraft:item\",\"name\":\"" + id + "\"";
            if (!functions.isEmpty())
                json += functions.stream().map(LootItemFunction.Builder::toJson).collect(Collectors.joining(",", ",\"functions\":[", "]"));
            return json + "}";
        }
    }
}

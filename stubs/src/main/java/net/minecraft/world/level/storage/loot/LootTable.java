// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: here only its builder, written as JSON text.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public final class LootTable {
    private LootTable() {}

    public static Builder m_79147_() {
        return new Builder();
    }

    public static class Builder {
        private final List<LootPool.Builder> pools = new ArrayList<>();

        /** Adds a pool. */
        public Builder m_79161_(LootPool.Builder pool) {
            pools.add(pool);
            return this;
        }

        /** The table as a loot table file's JSON text, of the given type. */
        public String toJson(LootContextParamSet type) {
            return pools.stream().map(LootPool.Builder::toJson)
                    .collect(Collectors.joining(",", "{\"type\":\"" + type.name() + "\",\"pools\":[", "]}"));
        }
    }
}

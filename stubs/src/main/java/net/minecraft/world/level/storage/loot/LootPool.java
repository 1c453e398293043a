// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootPool: here only its builder, written as JSON text.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

public final class LootPool {
    private LootPool() {}

    public static Builder m_79043_() {
        return new Builder();
    }

    public static class Builder {
        private ConstantValue rolls = ConstantValue.m_165692_(1.0F);
        private final List<LootItem.Builder> entries = new ArrayList<>();

        /** How many times the pool is rolled. */
        public Builder m_165133_(ConstantValue rolls) {
            // Only a fixed count fits here, while Minecraft's builder takes any number provider.
            this.rolls = rolls;
            return this;
        }

        /** Adds an entry. */
        public Builder m_79076_(LootItem.Builder entry) {
            entries.add(entry);
            return this;
        }

        public String toJson() {
            return entries.stream().map(LootItem.Builder::toJson)
                    .collect(Collectors.joining(",", "{\"rolls\":" + rolls.toJson() + ",\"entries\":[", "]}"));
        }
    }
}

// Stand-in for Minecraft's net.minecraft.data.loot.LootTableProvider: writes the loot tables its sub-providers make.
package net.minecraft.data.loot;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootTableProvider implements DataProvider {
    private final PackOutput output;
    private final List<SubProviderEntry> subProviders;

    /** requiredTables: tables that must be made; the mod names none, so they are not checked here. */
    public LootTableProvider(PackOutput output, Set<ResourceLocation> requiredTables, List<SubProviderEntry> subProviders) {
        this.output = output;
        this.subProviders = subProviders;
    }

    /** Writes each table to data/<namespace>/loot_tables/<path>.json, typed by its entry's parameter set. */
    @Override
    public void run() throws IOException {
        // Unlike Minecraft, tables are not validated against their parameter set.
        for (SubProviderEntry entry : subProviders) {
            Map<ResourceLocation, LootTable.Builder> tables = new LinkedHashMap<>();
            entry.provider().get().generate(tables::put);
            for (Map.Entry<ResourceLocation, LootTable.Builder> table : tables.entrySet()) {
                ResourceLocation id = table.getKey();
                output.writeJson("data/" + id.m_135827_() + "/loot_tables/" + id.m_135815_() + ".json",
                        table.getValue().toJson(entry.paramSet()));
            }
        }
    }

    public record SubProviderEntry(Supplier<? extends BlockLootSubProvider> provider, LootContextParamSet paramSet) {
    }
}

// Stand-in for Minecraft's net.minecraft.data.loot.BlockLootSubProvider: the loot tables of a set of blocks.
package net.minecraft.data.loot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class BlockLootSubProvider {
    private final Map<Block, LootTable.Builder> tables = new LinkedHashMap<>();

    /** explosionResistant items and the enabled features play no part in the tables made here. */
    protected BlockLootSubProvider(Set<Item> explosionResistant, FeatureFlagSet enabledFeatures) {
    }

    /** Makes the tables, through m_246481_ and m_245724_. */
    protected abstract void m_245660_();

    /** Forge: the blocks that must each get a table. */
    protected Iterable<Block> getKnownBlocks() {
        return ForgeRegistries.BLOCKS.getValues();
    }

    /** Gives the block the table that the factory makes for it. */
    protected void m_246481_(Block block, Function<Block, LootTable.Builder> factory) {
        tables.put(block, factory.apply(block));
    }

    /** Gives the block a table dropping its own item. */
    protected void m_245724_(Block block) {
        // Unlike Minecraft, no survives-explosion condition is added to this pool.
        m_246481_(block, b -> LootTable.m_79147_().m_79161_(LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1.0F)).m_79076_(LootItem.m_79579_(b))));
    }

    /** Makes the tables and hands each on under "<namespace>:blocks/<path>"; every known block needs one, no other may have one. */
    public void generate(BiConsumer<ResourceLocation, LootTable.Builder> output) {
        tables.clear();
        m_245660_();
        // Unlike Minecraft, does not skip blocks without loot tables or disabled by features.
        for (Block block : getKnownBlocks()) {
            LootTable.Builder table = tables.remove(block);
            if (table == null) throw new IllegalStateException("Missing loot table for " + block);
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            output.accept(new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_()), table);
        }
        if (!tables.isEmpty()) throw new IllegalStateException("Loot tables made for blocks not known: " + tables.keySet());
    }
}

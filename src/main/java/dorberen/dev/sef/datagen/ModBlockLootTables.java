/*
 * Produces block loot tables for the SEF_CONTAINERS registry. m_245660_ assigns each entry a
 * table, and getKnownBlocks reports the same registry's blocks so the superclass can match tables
 * to blocks. RoadCaseBlock entries get a custom table from createRoadCaseDrop, and every other
 * container goes through m_245724_.
 */
package dorberen.dev.sef.datagen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.CopyNameFunction;
import net.minecraft.world.level.storage.loot.functions.CopyNbtFunction;
import net.minecraft.world.level.storage.loot.providers.nbt.ContextNbtProvider;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

import dorberen.dev.sef.blocks.RoadCaseBlock;
import dorberen.dev.sef.registry.RegisterBlocks;

public class ModBlockLootTables extends BlockLootSubProvider {
    public ModBlockLootTables() {
        super(Set.of(), FeatureFlags.f_244280_.m_247355_());
    }

    @Override
    protected void m_245660_() {
        RegisterBlocks.SEF_CONTAINERS.getEntries()
                .forEach(block -> {
                    if (block.get() instanceof RoadCaseBlock)
                        this.m_246481_(block.get(), this::createRoadCaseDrop);
                    else
                        this.m_245724_(block.get());
                });
    }

    /**
     * Built from the same registry as m_245660_, so each block listed here has been given a table.
     * Adding a block to one list but not the other breaks that pairing.
     */
    @Override
    protected Iterable<Block> getKnownBlocks() {
        List<Block> knownBlocks = new ArrayList<>();

        RegisterBlocks.SEF_CONTAINERS.getEntries()
                .forEach(b -> knownBlocks.add(b.get()));

        return knownBlocks;
    }

    /**
     * Builds one pool with a constant single roll that drops the block itself. The block entity's
     * name is copied onto the stack, and its "Items" data is copied to "BlockEntityTag.Items", so
     * the dropped item carries the case's name and Items list.
     */
    protected LootTable.Builder createRoadCaseDrop(Block block) {
        return LootTable.m_79147_()
                .m_79161_(LootPool.m_79043_()
                        .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79076_(((LootItem.Builder)LootItem.m_79579_(block)
                        .m_79078_(CopyNameFunction.m_80187_(CopyNameFunction.NameSource.BLOCK_ENTITY)))
                        .m_79078_(CopyNbtFunction.m_165180_(ContextNbtProvider.f_165562_)
                                .m_80279_("Items","BlockEntityTag.Items"))));
    }
}

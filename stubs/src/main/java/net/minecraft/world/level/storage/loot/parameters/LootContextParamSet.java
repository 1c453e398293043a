// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSet: here only the type a loot table is written with.
package net.minecraft.world.level.storage.loot.parameters;

/** name: the loot table type, e.g. "minecraft:block". */
public record LootContextParamSet(String name) {
}

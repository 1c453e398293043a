// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets, holding only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    private LootContextParamSets() {}

    /** Loot of a broken block. */
    public static final LootContextParamSet f_81421_ = new LootContextParamSet("minecraft:block");
}

// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.LootItemFunction: here only the type of a function's builder.
package net.minecraft.world.level.storage.loot.functions;

public interface LootItemFunction {
    interface Builder {
        /** The function as JSON text. */
        String toJson();
    }
}

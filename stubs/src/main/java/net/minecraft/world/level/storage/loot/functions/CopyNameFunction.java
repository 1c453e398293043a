// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.CopyNameFunction: copies a custom name onto the dropped stack.
package net.minecraft.world.level.storage.loot.functions;

public final class CopyNameFunction {
    private CopyNameFunction() {}

    /** Copies the custom name of the source. */
    public static LootItemFunction.Builder m_80187_(NameSource source) {
        return () -> "{\"function\":\"minecraft:copy_name\",\"source\":\"" + source.name + "\"}";
    }

    public enum NameSource {
        BLOCK_ENTITY("block_entity");

        final String name;

        NameSource(String name) {
            this.name = name;
        }
    }
}

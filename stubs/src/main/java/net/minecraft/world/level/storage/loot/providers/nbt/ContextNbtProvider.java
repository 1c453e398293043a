// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.nbt.ContextNbtProvider: the data of a target of the loot context.
package net.minecraft.world.level.storage.loot.providers.nbt;

public final class ContextNbtProvider {
    /** The block entity of the broken block. */
    public static final ContextNbtProvider f_165562_ = new ContextNbtProvider("block_entity");

    private final String target;

    private ContextNbtProvider(String target) {
        this.target = target;
    }

    public String toJson() {
        return "\"" + target + "\"";
    }
}

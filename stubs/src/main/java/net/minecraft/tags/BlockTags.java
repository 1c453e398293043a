// Stand-in for Minecraft's net.minecraft.tags.BlockTags, holding only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> f_13089_ = create(new ResourceLocation("wool"));
    public static final TagKey<Block> f_13090_ = create(new ResourceLocation("planks"));
    public static final TagKey<Block> f_13106_ = create(new ResourceLocation("logs"));
    public static final TagKey<Block> f_13035_ = create(new ResourceLocation("leaves"));
    public static final TagKey<Block> f_13029_ = create(new ResourceLocation("sand"));
    public static final TagKey<Block> f_13047_ = create(new ResourceLocation("ice"));

    /** Forge: the block tag with this id. */
    public static TagKey<Block> create(ResourceLocation name) {
        // Equal ids give equal but separate keys here, while the game interns tag keys so they
        // share one object.
        return TagKey.m_203882_(Registries.f_256747_, name);
    }
}

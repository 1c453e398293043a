// Stand-in for Forge's net.minecraftforge.common.Tags, holding only the members this mod calls.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {}

    public static final class Blocks {
        private Blocks() {}

        /** forge:stone, the stone kinds (stone, granite, diorite, andesite, deepslate, tuff...). */
        public static final TagKey<Block> STONE = BlockTags.create(new ResourceLocation("forge", "stone"));
    }
}

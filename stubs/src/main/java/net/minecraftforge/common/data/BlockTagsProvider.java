// Stand-in for Forge's net.minecraftforge.common.data.BlockTagsProvider: block tags, written under data/<namespace>/tags/blocks.
package net.minecraftforge.common.data;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.IntrinsicHolderTagsProvider;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class BlockTagsProvider extends IntrinsicHolderTagsProvider<Block> {
    public BlockTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider, String modId,
                             @Nullable ExistingFileHelper existingFileHelper) {
        // Ignores modId and existingFileHelper, which Forge passes on to its super constructor.
        super(output, "blocks", lookupProvider, ForgeRegistries.BLOCKS::getKey);
    }
}

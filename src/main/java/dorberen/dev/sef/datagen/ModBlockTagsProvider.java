/*
 * Writes the block tag sef:loudspeakers, filled with every block registered in SEF_SPEAKERS. The
 * tag key is public and static, so it can be used wherever blocks are tested against this tag.
 */
package dorberen.dev.sef.datagen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.IntrinsicHolderTagsProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.data.BlockTagsProvider;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.minecraftforge.registries.RegistryObject;

import dorberen.dev.sef.registry.RegisterBlocks;

public class ModBlockTagsProvider extends BlockTagsProvider {

    public ModBlockTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider, ExistingFileHelper helper) {
        super(output, lookupProvider, "sef", helper);
    }

    public static final TagKey<Block> SEF_SPEAKERS_TAG = BlockTags.create(
            new ResourceLocation("sef","loudspeakers"));
    @Override
    protected void m_6577_(HolderLookup.Provider provider) {
        // The appender is fetched once, and each speaker block is resolved from its RegistryObject
        // before it is added, so the registry must be populated when tags are generated.
        IntrinsicHolderTagsProvider.IntrinsicTagAppender<Block> appender = this.m_206424_(SEF_SPEAKERS_TAG);

        RegisterBlocks.SEF_SPEAKERS.getEntries().stream()
                .map(RegistryObject::get)
                .forEach(appender::m_255245_);
    }
}

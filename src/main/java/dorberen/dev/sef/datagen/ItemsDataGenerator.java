/*
 * Generates item models for the mod's blocks. registerModels walks eight block registries and, for
 * each entry, writes an item model named after that entry whose parent is the block model at
 * sef:block/<name>. Only the first registry is filtered through a blacklist, and the other seven
 * loops are identical. The string passed to the superclass sets the namespace the models are
 * written under.
 */
package dorberen.dev.sef.datagen;

import java.util.Arrays;

import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.model.generators.ItemModelProvider;
import net.minecraftforge.common.data.ExistingFileHelper;

import dorberen.dev.sef.registry.RegisterBlocks;

public class ItemsDataGenerator extends ItemModelProvider {
    public ItemsDataGenerator(PackOutput output, ExistingFileHelper existingFileHelper) {
        super(output, "sef", existingFileHelper);
    }

    /**
     * Checked only against SEF_BLOCKS entries, so a name listed here still gets a model if it
     * appears in another registry.
     */
    private final String[] itemBlackList = {
            "chain"
    };

    @Override
    protected void registerModels() {
        RegisterBlocks.SEF_BLOCKS.getEntries()
                .forEach(block -> {
                    // The return below exits only this entry's lambda, so an entry named "chain"
                    // is skipped and the rest still get models.
                    String name = block.getId().m_135815_();
                    //Skip blacklisted items
                    if (Arrays.asList(itemBlackList).contains(name))
                        return;

                    // For an entry named x, this writes item model x with parent sef:block/x. The
                    // parent must already exist or be known to the ExistingFileHelper, otherwise
                    // generation stops with an error.
                    withExistingParent(name,
                            new ResourceLocation("sef:block/" +name));
                });

        // The remaining loops apply no blacklist, so every entry in these registries needs a
        // matching block model.
        RegisterBlocks.SEF_CONTAINERS.getEntries()
                .forEach(block -> {
                    String name = block.getId().m_135815_();

                    withExistingParent(name,
                            new ResourceLocation("sef:block/" +name));
                });

        RegisterBlocks.SEF_DEVICES.getEntries()
                .forEach(block -> {
                    String name = block.getId().m_135815_();

                    withExistingParent(name,
                            new ResourceLocation("sef:block/" +name));
                });

        RegisterBlocks.SEF_SPEAKERS.getEntries()
                .forEach(block -> {
                    String name = block.getId().m_135815_();

                    withExistingParent(name,
                            new ResourceLocation("sef:block/" +name));
                });

        RegisterBlocks.SEF_LIGHTS.getEntries()
                .forEach(block -> {
                    String name = block.getId().m_135815_();

                    withExistingParent(name,
                            new ResourceLocation("sef:block/"+name));
                });

        RegisterBlocks.SEF_MAHCINES.getEntries()
                .forEach(block -> {
                    String name = block.getId().m_135815_();

                    withExistingParent(name,
                            new ResourceLocation("sef:block/"+name));
                });

        RegisterBlocks.SEF_BUMPS.getEntries()
                .forEach(block -> {
                    String name = block.getId().m_135815_();

                    withExistingParent(name,
                            new ResourceLocation("sef:block/"+name));
                });
        RegisterBlocks.SEF_RACKS.getEntries()
                        .forEach(block -> {
                            String name = block.getId().m_135815_();

                            withExistingParent(name,
                                    new ResourceLocation("sef:block/"+name));
                        });
    }
}

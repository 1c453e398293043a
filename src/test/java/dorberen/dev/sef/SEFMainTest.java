/*
 * Boots the client host once through Main.start, then checks in a single test that loading
 * registered the mod's blocks, items, block entities, particles, entity, config, packets and
 * client renderers. It also checks that each of the three creative tabs shows exactly the expected
 * item ids. The ids and tabIds helpers turn registry entries and tab contents into id sets, so the
 * comparisons ignore order.
 */
package dorberen.dev.sef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.config.ConfigManager;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.registry.RegisterEntities;
import dorberen.dev.sef.registry.RegisterItems;
import dorberen.dev.sef.registry.RegisterKeybinds;
import dorberen.dev.sef.registry.RegisterParticles;
import dorberen.dev.sef.registry.RegisterTabs;
import dorberen.dev.sef.utils.FileUtils;

/** Job 1 and 2: loading the mod through the start registers everything, and the three tabs list what they should. */
class SEFMainTest {

    @Test
    void loadingRegistersEverythingAndTheTabsListTheirItems() {
        // Every assertion below reads the state this start call leaves, either in the static
        // registries or in the returned host.
        Main host = Main.start(new File("."));

        // every block has its item, and every block entity type is made
        List<Block> blocks = List.copyOf(ForgeRegistries.BLOCKS.getValues());
        // The nine block registers together must account for the whole block registry, so any
        // block registered outside them makes the count differ.
        assertEquals(RegisterBlocks.SEF_SPEAKERS.getEntries().size() + RegisterBlocks.SEF_DEVICES.getEntries().size()
                + RegisterBlocks.SEF_BUMPS.getEntries().size() + RegisterBlocks.SEF_LIGHTS.getEntries().size()
                + RegisterBlocks.SEF_CONTAINERS.getEntries().size() + RegisterBlocks.SEF_BLOCKS.getEntries().size()
                + RegisterBlocks.SEF_MAHCINES.getEntries().size() + RegisterBlocks.SEF_PARTS.getEntries().size()
                + RegisterBlocks.SEF_RACKS.getEntries().size(), blocks.size());
        for (Block b : blocks) {
            // Each block must be either a part or have a BlockItem, never both: parts are the only
            // blocks expected to have no item.
            boolean part = RegisterBlocks.SEF_PARTS.getEntries().stream().anyMatch(o -> o.get() == b);
            assertEquals(!part, b.m_5456_() instanceof BlockItem, "item of " + b);
        }
        assertTrue(RegisterBlocks.SEF_BE.getEntries().stream().allMatch(RegistryObject::isPresent));
        assertTrue(RegisterBlocks.RACKS_BE.isPresent() && RegisterBlocks.ROAD_CASE_BE.isPresent());
        assertEquals(3, RegisterParticles.SEF_PARTICLES.getEntries().size());
        assertTrue(RegisterEntities.SEAT.isPresent());
        assertEquals(3, ForgeRegistries.CREATIVE_MODE_TABS.getValues().size());

        // config, packets, client setup
        assertTrue(ModLoadingContext.get().configs.containsKey(ModConfig.Type.CLIENT));
        assertTrue(ConfigManager.SOUND_PHYSICS.get());
        assertEquals(14, PacketHandler.INSTANCE.messageCount());
        assertTrue(NetworkRegistry.CHANNELS.contains(PacketHandler.INSTANCE));
        assertTrue(ItemBlockRenderTypes.renderLayers().containsKey(RegisterBlocks.T_ACOUSTICS_K1.get()));
        assertTrue(BlockEntityRenderers.providers().containsKey(RegisterBlocks.SPEAKER_BE.get()));
        assertTrue(ItemProperties.properties().get(RegisterItems.WRENCH_TOOL.get()).containsKey(new ResourceLocation("sef", "mode")));
        assertTrue(host.mod.keys().contains(RegisterKeybinds.CHANGE_TOOL_MODE));
        assertTrue(host.mod.entityRenderers().renderers().containsKey(RegisterEntities.SEAT.get()));
        // Three particle providers, one for each of the three registered particle types.
        assertEquals(3, host.client.f_91061_.providerCount());
        // getMusicDir creates the folder when it is missing, so this passes on a fresh working
        // directory too.
        assertTrue(FileUtils.getMusicDir().toFile().isDirectory());

        // the tabs
        assertEquals(ids(RegisterBlocks.SEF_SPEAKERS.getEntries()), tabIds(RegisterTabs.SEF_SPEAKERS_TAB.get()));
        // The blocks tab holds SEF_BLOCKS plus six other registers; speakers have their own tab,
        // and parts are not in any tab.
        Set<ResourceLocation> blockTab = ids(RegisterBlocks.SEF_BLOCKS.getEntries());
        for (var register : List.of(RegisterBlocks.SEF_RACKS, RegisterBlocks.SEF_DEVICES, RegisterBlocks.SEF_LIGHTS,
                RegisterBlocks.SEF_MAHCINES, RegisterBlocks.SEF_BUMPS, RegisterBlocks.SEF_CONTAINERS))
            blockTab.addAll(ids(register.getEntries()));
        assertEquals(blockTab, tabIds(RegisterTabs.SEF_BLOCKS_TAB.get()));
        // Block items are left out, so the items tab must list only the nine non-block items of
        // SEF_ITEMS.
        Set<ResourceLocation> items = RegisterItems.SEF_ITEMS.getEntries().stream()
                .filter(o -> !(o.get() instanceof BlockItem)).map(RegistryObject::getId).collect(Collectors.toSet());
        assertEquals(items, tabIds(RegisterTabs.SEF_ITEMS_TAB.get()));
        assertEquals(9, items.size());
    }

    /**
     * Maps registry objects to their ids as a set, so order and duplicates do not matter in the
     * comparisons.
     */
    private static <T> Set<ResourceLocation> ids(java.util.Collection<RegistryObject<T>> objects) {
        return objects.stream().map(RegistryObject::getId).collect(Collectors.toSet());
    }

    private static Set<ResourceLocation> tabIds(CreativeModeTab tab) {
        // The tab's display items are built here first, so the list read next reflects these
        // parameters.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.VANILLA, false));
        List<ItemStack> stacks = List.copyOf(tab.m_261235_());
        Set<ResourceLocation> ids = stacks.stream().map(s -> ForgeRegistries.ITEMS.getKey(s.m_41720_())).collect(Collectors.toSet());
        // Building a set would hide repeats, so the sizes are compared: one item shown twice fails
        // here.
        assertEquals(stacks.size(), ids.size(), "no item twice");
        return ids;
    }
}

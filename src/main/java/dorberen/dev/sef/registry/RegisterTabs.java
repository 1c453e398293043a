/*
 * Builds the mod's three creative tabs in a deferred register: speakers, blocks and items. Each
 * tab has an icon taken from one registered entry, a translated title, and a display lambda that
 * copies entries from the block or item registers into the tab's output. The blocks tab walks
 * seven block registers in a fixed order and sorts each one separately, so entries are ordered by
 * group first and by registry key within a group. All three tabs share the same background, button
 * textures, search bar and label color.
 */
package dorberen.dev.sef.registry;

import java.util.Comparator;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.utils.GenericUtils;

public class RegisterTabs {
    /**
     * Both textures are shared by all three tabs below.
     */
    private final static ResourceLocation TAB_BKG = new ResourceLocation("sef","textures/gui/sef_tabs.png");
    private final static ResourceLocation TAB_UIB = new ResourceLocation("sef","textures/gui/sef_tab_buttons.png");
    public static final DeferredRegister<CreativeModeTab> SEF_TABS = DeferredRegister.create(Registries.f_279569_, "sef");
    public static void register(IEventBus eventBus){
        SEF_TABS.register(eventBus);
        SEFMain.LOGGER.info("[sef]: Loaded -> " + SEF_TABS.getEntries().size() + " TABS.");
    }

    /**
     * The icon supplier calls get() on T_ACOUSTICS_K1, so it must not run before blocks are
     * registered; the lambda keeps that lookup lazy.
     */
    public static final RegistryObject<CreativeModeTab> SEF_SPEAKERS_TAB = SEF_TABS.register("sef_speakers_tab", () -> CreativeModeTab.builder()
            .m_257737_(() -> new ItemStack(RegisterBlocks.T_ACOUSTICS_K1.get()))
            .m_257941_(Component.m_237115_("seftabs.sef_speakers_tab"))
            .m_257501_((parameters, output) -> {
                // Entries are sorted by the value m_135815_ gives for each block's registry key,
                // not by declaration order, and m_5456_ of each block is added to the output.
                RegisterBlocks.SEF_SPEAKERS.getEntries().stream()
                        .sorted(Comparator.comparing(registryObject -> ForgeRegistries.BLOCKS.getKey(registryObject.get()).m_135815_()))
                        .forEach(block -> output.m_246326_(block.get().m_5456_()));
            })
            .withBackgroundLocation(TAB_BKG)
            .withSearchBar()
            .withTabsImage(TAB_UIB)
            .withLabelColor(GenericUtils.colorHex(255,255,255))
            .m_257652_());
    public static final RegistryObject<CreativeModeTab> SEF_BLOCKS_TAB = SEF_TABS.register("sef_blocks_tab", () -> CreativeModeTab.builder()
            .m_257737_(() -> new ItemStack(RegisterBlocks.QUAD_TRUSS_JOINT.get()))
            .m_257941_(Component.m_237115_("seftabs.sef_blocks_tab"))
            .m_257501_((parameters, output) -> {
                // Each group is sorted and written on its own before the next group starts, so a
                // block from SEF_BLOCKS whose key sorts last still comes before every rack from
                // SEF_RACKS.
                RegisterBlocks.SEF_BLOCKS.getEntries().stream()
                        .sorted(Comparator.comparing(registryObject -> ForgeRegistries.BLOCKS.getKey(registryObject.get()).m_135815_()))
                        .forEach(block -> output.m_246326_(block.get().m_5456_()));
                RegisterBlocks.SEF_RACKS.getEntries().stream()
                        .sorted(Comparator.comparing(registryObject -> ForgeRegistries.BLOCKS.getKey(registryObject.get()).m_135815_()))
                        .forEach(block -> output.m_246326_(block.get().m_5456_()));
                RegisterBlocks.SEF_DEVICES.getEntries().stream()
                        .sorted(Comparator.comparing(registryObject -> ForgeRegistries.BLOCKS.getKey(registryObject.get()).m_135815_()))
                        .forEach(block -> output.m_246326_(block.get().m_5456_()));
                RegisterBlocks.SEF_LIGHTS.getEntries().stream()
                        .sorted(Comparator.comparing(registryObject -> ForgeRegistries.BLOCKS.getKey(registryObject.get()).m_135815_()))
                        .forEach(block -> output.m_246326_(block.get().m_5456_()));
                RegisterBlocks.SEF_MAHCINES.getEntries().stream()
                        .sorted(Comparator.comparing(registryObject -> ForgeRegistries.BLOCKS.getKey(registryObject.get()).m_135815_()))
                        .forEach(block -> output.m_246326_(block.get().m_5456_()));
                RegisterBlocks.SEF_BUMPS.getEntries().stream()
                        .sorted(Comparator.comparing(registryObject -> ForgeRegistries.BLOCKS.getKey(registryObject.get()).m_135815_()))
                        .forEach(block -> output.m_246326_(block.get().m_5456_()));
                // SEF_CONTAINERS is the last group, so containers close the tab after the bumps.
                RegisterBlocks.SEF_CONTAINERS.getEntries().stream()
                        .sorted(Comparator.comparing(registryObject -> ForgeRegistries.BLOCKS.getKey(registryObject.get()).m_135815_()))
                        .forEach(block -> output.m_246326_(block.get().m_5456_()));
            })
            .withBackgroundLocation(TAB_BKG)
            .withSearchBar()
            .withTabsImage(TAB_UIB)
            .withLabelColor(GenericUtils.colorHex(255,255,255))
            .m_257652_());
    /**
     * The wrench is the icon, so WRENCH_TOOL must already be registered when the tab is first
     * shown.
     */
    public static final RegistryObject<CreativeModeTab> SEF_ITEMS_TAB = SEF_TABS.register("sef_items_tab", () -> CreativeModeTab.builder()
            .m_257737_(() -> new ItemStack(RegisterItems.WRENCH_TOOL.get()))
            .m_257941_(Component.m_237115_("seftabs.sef_items_tab"))
            .m_257501_((parameters, output) -> {
                // Any entry that is a BlockItem is skipped, so only standalone items such as the
                // wrench, modules and microphone appear here; the item itself is added, unlike the
                // block tabs, which add m_5456_ of a block.
                RegisterItems.SEF_ITEMS.getEntries().stream()
                        .filter(object -> !(object.get() instanceof BlockItem))
                        .sorted(Comparator.comparing(registryObject -> ForgeRegistries.ITEMS.getKey(registryObject.get()).m_135815_()))
                        .forEach(block -> output.m_246326_(block.get()));
            })
            .withBackgroundLocation(TAB_BKG)
            .withSearchBar()
            .withTabsImage(TAB_UIB)
            .withLabelColor(GenericUtils.colorHex(255,255,255))
            .m_257652_());
}

/*
 * Declares the mod's items in a deferred register under the sef namespace: one wrench, seven rack
 * modules and a plain wireless microphone item. Every module is a RackModule given
 * MAX_MODULE_STACK through m_41487_ and a ModuleSize, while the wrench and microphone pass 1 there
 * instead. register attaches the register to the mod bus so the suppliers run, and only after that
 * do the RegistryObject fields resolve.
 */
package dorberen.dev.sef.registry;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.blocks.types.ModuleSize;
import dorberen.dev.sef.items.RackModule;
import dorberen.dev.sef.items.WrenchTool;

public class RegisterItems {
    public static final DeferredRegister<Item> SEF_ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "sef");
    public static void register(IEventBus eventBus){
        SEF_ITEMS.register(eventBus);
        // All nine entries declared here exist by now, because static initialization finishes
        // before this runs; SEF_ITEMS is public, so entries added elsewhere before this call are
        // counted too.
        SEFMain.LOGGER.info("[sef]: Loaded -> " + SEF_ITEMS.getEntries().size() + " Items.");
    }
    //ITEM STACKS
    final static int MAX_MODULE_STACK = 16;
    //TOOLS
    public static final RegistryObject<Item> WRENCH_TOOL = SEF_ITEMS.register("wrench_tool",
            () -> new WrenchTool(new Item.Properties().m_41487_(1)));
    //MODULES
    public static final RegistryObject<Item> POWER_MODULE_1 = SEF_ITEMS.register("power_module_1",
            () -> new RackModule(new Item.Properties().m_41487_(MAX_MODULE_STACK), ModuleSize.NORMAL));
    /**
     * The only module given ModuleSize.BIG; the other six modules use NORMAL.
     */
    public static final RegistryObject<Item> POWER_MODULE_2 = SEF_ITEMS.register("power_module_2",
            () -> new RackModule(new Item.Properties().m_41487_(MAX_MODULE_STACK), ModuleSize.BIG));
    public static final RegistryObject<Item> TA7_16_MODULE = SEF_ITEMS.register("ta7_16_module",
            () -> new RackModule(new Item.Properties().m_41487_(MAX_MODULE_STACK), ModuleSize.NORMAL));
    /**
     * Registered as xps_16k, without the _module suffix most other module ids carry, so lookups
     * and asset names must use that id.
     */
    public static final RegistryObject<Item> XPS_16K_MODULE = SEF_ITEMS.register("xps_16k",
            () -> new RackModule(new Item.Properties().m_41487_(MAX_MODULE_STACK), ModuleSize.NORMAL));
    public static final RegistryObject<Item> TET_D80_MODULE = SEF_ITEMS.register("tet_d80_module",
            () -> new RackModule(new Item.Properties().m_41487_(MAX_MODULE_STACK), ModuleSize.NORMAL));
    public static final RegistryObject<Item> TBX_DSP_MODULE = SEF_ITEMS.register("tbx_dsp_module",
            () -> new RackModule(new Item.Properties().m_41487_(MAX_MODULE_STACK), ModuleSize.NORMAL));
    public static final RegistryObject<Item> LAYER_SOUND_GALILEO_GALAXY_816 = SEF_ITEMS.register("layer_sound_galileo_galaxy_816",
            () -> new RackModule(new Item.Properties().m_41487_(MAX_MODULE_STACK), ModuleSize.NORMAL));
    //PORTABLES
    public static final RegistryObject<Item> WIRELESS_MICROPHONE = SEF_ITEMS.register("wireless_microphone",
            () -> new Item(new Item.Properties().m_41487_(1)));



}

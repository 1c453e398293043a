/*
 * Registers the mod's sound events in a deferred register under the sef namespace. Each entry goes
 * through one helper that uses the same string as both the registry name and the path of the
 * sound's sef ResourceLocation. Machine sounds come in start and loop pairs for the flame thrower,
 * spark thrower and fog machine, next to a slider sound and insert and remove sounds for rack
 * modules.
 */
package dorberen.dev.sef.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import dorberen.dev.sef.SEFMain;

public class RegisterSounds {
    public static final DeferredRegister<SoundEvent> SFX_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "sef");
    public static void register(IEventBus eventBus){
        SFX_EVENTS.register(eventBus);
        // Nine entries are declared below; static initialization adds them before this runs, so
        // the count includes them.
        SEFMain.LOGGER.info("[sef]: Loaded -> " + SFX_EVENTS.getEntries().size() + " SFX.");
    }
    //UTILS
    private static RegistryObject<SoundEvent> registerSoundEvents(String name){
        // Dotted names are kept whole, so block.rack_block.module.insert gives the id
        // sef:block.rack_block.module.insert for both the registry entry and the event.
        return SFX_EVENTS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("sef", name)));
    }
    //EFFECTS
    public static final RegistryObject<SoundEvent> UI_SLIDER_USE = registerSoundEvents("ui.slider.use");

    public static final RegistryObject<SoundEvent> BLOCK_FLAME_THROWER_START = registerSoundEvents("block.flame_thrower.start");
    public static final RegistryObject<SoundEvent> BLOCK_FLAME_THROWER_LOOP = registerSoundEvents("block.flame_thrower.loop");

    public static final RegistryObject<SoundEvent> BLOCK_SPARK_THROWER_START = registerSoundEvents("block.spark_thrower.start");
    public static final RegistryObject<SoundEvent> BLOCK_SPARK_THROWER_LOOP = registerSoundEvents("block.spark_thrower.loop");

    public static final RegistryObject<SoundEvent> BLOCK_FOG_MACHINE_START = registerSoundEvents("block.fog_machine.start");
    public static final RegistryObject<SoundEvent> BLOCK_FOG_MACHINE_LOOP = registerSoundEvents("block.fog_machine.loop");

    public static final RegistryObject<SoundEvent> BLOCK_RACK_BLOCK_MODULE_INSERT = registerSoundEvents("block.rack_block.module.insert");
    public static final RegistryObject<SoundEvent> BLOCK_RACK_BLOCK_MODULE_REMOVE = registerSoundEvents("block.rack_block.module.remove");

}

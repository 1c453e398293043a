/*
 * Declares the mod's entity types in a deferred register under the sef namespace and attaches it
 * to a mod event bus. Its only entry is a seat type built from GenericMountingEntity in
 * MobCategory.MISC.
 */
package dorberen.dev.sef.registry;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.entities.GenericMountingEntity;

public class RegisterEntities {
    public static final DeferredRegister<EntityType<?>> SEF_ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "sef");
    public static void register(IEventBus eventBus){
        SEF_ENTITIES.register(eventBus);
        // Static initializers, including SEAT below, finish before this body runs, so the logged
        // count already includes the seat entry.
        SEFMain.LOGGER.info("[sef]: Loaded -> " + SEF_ENTITIES.getEntries().size() + " Entities.");
    }
    //SEATS
    public static final RegistryObject<EntityType<GenericMountingEntity>> SEAT = SEF_ENTITIES.register("seat", () -> EntityType.Builder.<GenericMountingEntity>m_20704_(GenericMountingEntity::new, MobCategory.MISC)
                .m_20699_(0.0F, 0.0F)
                .m_20702_(8)
                .m_20717_(Integer.MAX_VALUE)
                .m_20712_("seat"));
}

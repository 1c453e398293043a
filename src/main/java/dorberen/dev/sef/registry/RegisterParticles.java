/*
 * Registers three simple particle types, flames, fog and sparks, in a deferred register under the
 * sef namespace and attaches it to the mod event bus.
 */
package dorberen.dev.sef.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import dorberen.dev.sef.SEFMain;

public class RegisterParticles {
    public static final DeferredRegister<ParticleType<?>> SEF_PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "sef");
    public static void register(IEventBus eventBus){
        SEF_PARTICLES.register(eventBus);
        // Counts entries at call time; static initialization has already added the three fields
        // below, even though they are declared after this method.
        SEFMain.LOGGER.info("[sef]: Loaded -> " + SEF_PARTICLES.getEntries().size() + " Particles.");
    }
    /**
     * All three pass true to the SimpleParticleType constructor, and each supplier runs only when
     * the register event fires, so get() has no value before that.
     */
    public static final RegistryObject<SimpleParticleType> FLAMES = SEF_PARTICLES.register("flames", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> FOG = SEF_PARTICLES.register("fog", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> SPARKS = SEF_PARTICLES.register("sparks", () -> new SimpleParticleType(true));
}

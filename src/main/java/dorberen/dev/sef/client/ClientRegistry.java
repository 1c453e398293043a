/*
 * Client-side mod-bus listeners that connect visuals to Forge's registration events. They add an
 * item property for the wrench, the renderer for the seat entity, and sprite-set particle
 * providers for flames, fog and sparks. Forge calls each method when its own event fires, and the
 * methods do not depend on each other.
 */
package dorberen.dev.sef.client;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import dorberen.dev.sef.entities.renderer.GenericMountingEntityRenderer;
import dorberen.dev.sef.registry.RegisterEntities;
import dorberen.dev.sef.registry.RegisterItems;
import dorberen.dev.sef.registry.RegisterParticles;
import dorberen.dev.sef.vfx.FlamesParticle;
import dorberen.dev.sef.vfx.FogParticle;
import dorberen.dev.sef.vfx.SparkParticle;

@Mod.EventBusSubscriber(modid = "sef", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientRegistry {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of running it during
        // parallel mod setup.
        event.enqueueWork(() -> {
            // Property sef:mode returns the int stored under "Mode" in the stack's tag, so item
            // model overrides can switch on the wrench's current mode.
            ItemProperties.register(
                    RegisterItems.WRENCH_TOOL.get(),
                    new ResourceLocation("sef", "mode"),
                    (stack, world, entity, seed) -> {
                        CompoundTag tag = stack.m_41784_();
                        return tag.m_128451_("Mode");
                    }
            );
        });
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Seat entities are drawn by GenericMountingEntityRenderer, which is built once per
        // renderer context.
        event.registerEntityRenderer(RegisterEntities.SEAT.get(), GenericMountingEntityRenderer::new);
    }

    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // Each particle type is tied to a provider factory that receives the sprite set loaded for
        // that type.
        event.registerSpriteSet(RegisterParticles.FLAMES.get(), FlamesParticle::provider);
        event.registerSpriteSet(RegisterParticles.FOG.get(), FogParticle::provider);
        event.registerSpriteSet(RegisterParticles.SPARKS.get(), SparkParticle::provider);
    }
}

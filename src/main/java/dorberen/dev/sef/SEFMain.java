/*
 * Forge mod entry point. The constructor takes the mod event bus from the loading context, passes
 * it to each registry class, and sets up configuration and networking. It then hooks client setup
 * on the mod bus and registers itself on the global Forge bus so the server-start handler below is
 * called.
 */
package dorberen.dev.sef;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import dorberen.dev.sef.client.ClientRendersRegistry;
import dorberen.dev.sef.config.ConfigManager;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.registry.RegisterEntities;
import dorberen.dev.sef.registry.RegisterItems;
import dorberen.dev.sef.registry.RegisterParticles;
import dorberen.dev.sef.registry.RegisterSounds;
import dorberen.dev.sef.registry.RegisterTabs;
import dorberen.dev.sef.utils.FileUtils;

@Mod(SEFMain.MODID)
public class SEFMain {
    public static final String MODID = "sef";
    public static final Logger LOGGER = LogManager.getLogger(MODID.toLowerCase());

    public SEFMain(FMLJavaModLoadingContext context) {
        IEventBus modEventBus = context.getModEventBus();
        // Each registry class is handed the same mod bus, in the order listed inside
        // loadRegisters.
        this.loadRegisters(modEventBus);
        ConfigManager.register();
        PacketHandler.register();

        modEventBus.addListener(this::clientSetup);
        // Needed for onServerStarting: its @SubscribeEvent instance method only receives
        // ServerStartingEvent once this object is registered on the global Forge bus, not the mod
        // bus.
        MinecraftForge.EVENT_BUS.register(this);
    }

    private void loadRegisters(IEventBus bus) {
        RegisterSounds.register(bus);
        RegisterParticles.register(bus);
        RegisterEntities.register(bus);
        RegisterBlocks.register(bus);
        RegisterItems.register(bus);
        RegisterTabs.register(bus);
        LOGGER.info("[" + this.getClass().getName() + "] Registrations complete.");
    }

    private void clientSetup(final FMLClientSetupEvent event) {
        // enqueueWork defers the render setup to the main thread instead of running it on the
        // parallel setup worker that delivers this event.
        event.enqueueWork(() -> {
            ClientRendersRegistry.setup();
            LOGGER.info("[" + MODID + "]: Client setup completed!");
        });
    }

    @SubscribeEvent
    public void onServerStarting(final ServerStartingEvent event) {
        LOGGER.info("[" + MODID + "]: Server setup -> Done.");
        // The call is made only for what it does; its return value is discarded.
        FileUtils.getMusicDir();
    }
}

/*
 * Schedules delayed audio resync requests to the server after the sound engine reloads or the
 * player logs in, and forwards tool-mode key presses to the server while the player holds a
 * WrenchTool. Both subscriber classes share RESYNC_COUNTDOWNS, a list of pending tick counts. On
 * each END client tick every count drops by one, and any count that reaches zero is removed and
 * sends one AudioResyncRequestPacket.
 */
package dorberen.dev.sef.audio.handler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.SoundEngineLoadEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import dorberen.dev.sef.audio.network.AudioResyncRequestPacket;
import dorberen.dev.sef.audio.phys.PhysicsManager;
import dorberen.dev.sef.items.WrenchTool;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.network.WrenchToolModePacket;
import dorberen.dev.sef.registry.RegisterKeybinds;

public class AudioClientHandler {

    /**
     * Each entry is an independent countdown in client ticks, so several resyncs can be pending at
     * once.
     */
    private static final List<Integer> RESYNC_COUNTDOWNS = new ArrayList<>();

    @Mod.EventBusSubscriber(modid = "sef", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBusEvents {
        @SubscribeEvent
        public static void onSoundEngineLoad(SoundEngineLoadEvent event) {
            // The physics and acoustic caches are reset before the countdowns are cleared, so
            // exactly one fresh 60-tick resync is left after a reload.
            PhysicsManager.get().cleanup();
            AudioTickHandler.resetAcousticCaches();
            RESYNC_COUNTDOWNS.clear();
            scheduleResync(60);
        }
    }

    @Mod.EventBusSubscriber(modid = "sef", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class ForgeBusEvents {
        
        @SubscribeEvent
        public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
            // Replaces any pending countdowns with a single 60-tick one, so a login never triggers
            // stacked requests.
            RESYNC_COUNTDOWNS.clear();
            scheduleResync(60);
        }

        @SubscribeEvent
        public static void onWrenchModeKey(TickEvent.ClientTickEvent event) {
            // Both tick handlers act only in the END phase, so each runs once per client tick.
            if (event.phase != TickEvent.Phase.END) return;
            // The loop repeats while the key binding keeps returning true, so each queued press
            // can send its own mode packet in the same tick.
            while (RegisterKeybinds.CHANGE_TOOL_MODE.m_90859_()) {
                var player = Minecraft.m_91087_().f_91074_;
                if (player != null && player.m_21205_().m_41720_() instanceof WrenchTool)
                    PacketHandler.INSTANCE.sendToServer(new WrenchToolModePacket());
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END || RESYNC_COUNTDOWNS.isEmpty()) return;
            
            // Iterates backwards so remove(i) only shifts entries that were already visited.
            for (int i = RESYNC_COUNTDOWNS.size() - 1; i >= 0; i--) {
                // An entry of 60 becomes 59 and is stored; an entry of 1 becomes 0, is removed and
                // fires, so a 60-tick delay fires on the 60th END tick.
                int ticks = RESYNC_COUNTDOWNS.get(i) - 1;
                if (ticks > 0) {
                    RESYNC_COUNTDOWNS.set(i, ticks);
                } else {
                    RESYNC_COUNTDOWNS.remove(i);
                    requestResync();
                }
            }
        }
    }

    private static void scheduleResync(int delayTicks) {
        // Delays below 1 are stored as 1, so they fire on the next tick.
        RESYNC_COUNTDOWNS.add(Math.max(1, delayTicks));
    }

    private static void requestResync() {
        var minecraft = Minecraft.m_91087_();
        // The countdown is already removed when this returns early, so a request skipped for lack
        // of a player or connection is dropped, not retried.
        if (minecraft.f_91074_ == null || minecraft.m_91403_() == null) return;

        PacketHandler.INSTANCE.sendToServer(new AudioResyncRequestPacket());
    }
}

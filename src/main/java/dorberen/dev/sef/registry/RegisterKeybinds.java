/*
 * Creates one client-only key mapping for switching the wrench mode and hands it to Forge when the
 * mod bus fires RegisterKeyMappingsEvent.
 */
package dorberen.dev.sef.registry;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sef", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class RegisterKeybinds {
    /**
     * The integer 295 is passed as the default key code, and both strings are translation keys,
     * one for the binding's name and one for its category.
     */
    public static KeyMapping CHANGE_TOOL_MODE = new KeyMapping("key.sef.change_wrench_mode", 295, "key.categories.sef");

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent e) {
        e.register(CHANGE_TOOL_MODE);
    }
}

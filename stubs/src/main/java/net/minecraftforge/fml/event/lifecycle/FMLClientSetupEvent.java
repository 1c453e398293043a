// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent, holding only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** Runs the work at once: the stand-in loads mods on the one thread that the game's later work runs on. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}

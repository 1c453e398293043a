// Stand-in for Forge's net.minecraftforge.client.event.sound.SoundEngineLoadEvent, holding only the members this mod calls: posted on the mod bus once the sound engine is open.
package net.minecraftforge.client.event.sound;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class SoundEngineLoadEvent extends Event implements IModBusEvent {
}

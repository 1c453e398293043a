// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent, holding only the members this mod calls: posted on the game's bus when the server starts.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStartingEvent extends Event {
}

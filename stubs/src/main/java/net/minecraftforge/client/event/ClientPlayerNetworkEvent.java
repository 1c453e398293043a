// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent, holding only the members this mod calls: posted on the game's bus when the client's player joins or leaves a server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}

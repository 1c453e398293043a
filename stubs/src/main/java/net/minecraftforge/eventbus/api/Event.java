// Stand-in for Forge's net.minecraftforge.eventbus.api.Event, holding only the members this mod calls.
package net.minecraftforge.eventbus.api;

public class Event {
}

// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus, holding only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the @SubscribeEvent methods of an object (its instance methods) or of a class (its static ones). */
    void register(Object target);

    /** Adds a listener for the event type its consumer takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    /** Hands the event to every listener of its type; true when a listener cancelled it (none of this mod's events can be). */
    boolean post(Event event);
}

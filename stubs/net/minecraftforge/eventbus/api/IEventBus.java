// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An instance: its instance @SubscribeEvent methods; a Class: its static ones. */
    void register(Object target);
    /** Event type found on the first posts (the consumer's cast fails on other types). */
    <T extends Event> void addListener(Consumer<T> consumer);
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);
    /** Returns whether the event was cancelled. */
    boolean post(Event event);
}

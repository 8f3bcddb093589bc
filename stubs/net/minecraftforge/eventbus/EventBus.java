// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** The one bus class behind MinecraftForge.EVENT_BUS and the mod bus. */
public class EventBus implements IEventBus {
    /** type null: taken from a plain Consumer; whether it takes an event class is learnt on the first post of that class. */
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> fn, Map<Class<?>, Boolean> accepts) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> fn) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority().ordinal() <= priority.ordinal()) i++;
        listeners.add(i, new Listener(priority, receiveCanceled, type, fn, new ConcurrentHashMap<>()));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class;
        Class<?> c = statics ? (Class<?>) target : target.getClass();
        Object recv = statics ? null : target;
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            // Forge rejects a @SubscribeEvent method with the wrong parameter count or static kind
            // by throwing IllegalArgumentException; this stub silently skips it.
            if (s == null || Modifier.isStatic(m.getModifiers()) != statics || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            add(s.priority(), s.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, recv, e));
        }
    }

    private static void invoke(Method m, Object recv, Event e) {
        try {
            m.invoke(recv, e);
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        } catch (InvocationTargetException x) {
            Throwable t = x.getCause();
            if (t instanceof RuntimeException r) throw r;
            if (t instanceof Error er) throw er;
            throw new RuntimeException(t);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        add(EventPriority.NORMAL, false, null, (Consumer<Event>) consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(priority, receiveCanceled, eventType, (Consumer<Event>) consumer);
    }

    @Override
    public boolean post(Event event) {
        Class<?> ec = event.getClass();
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            if (l.type() != null) {
                if (l.type().isInstance(event)) l.fn().accept(event);
                continue;
            }
            Boolean ok = l.accepts().get(ec);
            if (ok == Boolean.FALSE) continue;
            if (ok != null) { l.fn().accept(event); continue; }
            // Forge resolves a plain consumer's event type from its generic signature when it is
            // added; this stub calls it and, on a ClassCastException naming the posted class,
            // records that class as not accepted.
            try {
                l.fn().accept(event);
                l.accepts().put(ec, true);
            } catch (ClassCastException x) {
                if (x.getMessage() == null || !x.getMessage().startsWith("class " + ec.getName() + " cannot be cast")) throw x;
                l.accepts().put(ec, false);
            }
        }
        return event.isCanceled();
    }
}

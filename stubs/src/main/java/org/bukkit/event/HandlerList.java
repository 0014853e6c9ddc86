// Stand-in for the Paper API (org.bukkit.event.HandlerList), written from the plugin's calls.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Every registered @EventHandler method, for all events; call() dispatches by event type. */
public final class HandlerList {
    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled) {
    }

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    /** Records the @EventHandler methods (any visibility) of the listener's class and superclasses. */
    public static void register(Listener listener, Plugin plugin) {
        List<Handler> found = new ArrayList<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.isBridge() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                found.add(new Handler(listener, plugin, method, method.getParameterTypes()[0],
                        annotation.priority(), annotation.ignoreCancelled()));
            }
        }
        HANDLERS.addAll(found);
    }

    /**
     * Runs the matching handlers from LOWEST to MONITOR, in registration order within a priority.
     * A handler's exception is printed and does not stop the others.
     */
    public static void call(Event event) {
        // Unlike Paper, handlers of disabled plugins still run, and isAsynchronous() is never
        // checked against the calling thread, where Paper throws IllegalStateException.
        List<Handler> snapshot = List.copyOf(HANDLERS);
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : snapshot) {
                if (handler.priority() != priority || !handler.eventType().isInstance(event)) {
                    continue;
                }
                if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException exception) {
                    report(event, handler, exception.getCause());
                } catch (IllegalAccessException exception) {
                    report(event, handler, exception);
                }
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(handler -> handler.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Drops every handler, for a new server in the same process. */
    public static void unregisterAll() {
        HANDLERS.clear();
    }

    private static void report(Event event, Handler handler, Throwable failure) {
        handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), failure);
    }
}

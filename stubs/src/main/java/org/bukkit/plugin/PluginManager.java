// Stand-in for the Bukkit API: keeps the @EventHandler methods of listeners and hands events to them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler tag) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public handlers are found here, while Bukkit also takes the class's own non-public
        // ones.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler tag = method.getAnnotation(EventHandler.class);
            if (tag != null) {
                handlers.add(new Handler(listener, method, tag));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.tag().priority()));
    }

    /** Each handler whose parameter takes the event runs, lower priorities first. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || (handler.tag().ignoreCancelled() && event.isCancelled())) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException ex) {
                // A failing handler throws and stops the rest, where Bukkit logs the error and
                // goes on to the next handler.
                throw new RuntimeException(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}

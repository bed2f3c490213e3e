// Stand-in for the Bukkit server API: hands each event to the @EventHandler methods of the
// registered listeners that take its type.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(listener, m));
        }
    }

    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0].isInstance(event)) h.method.invoke(h.listener, event);
        }
    }
}

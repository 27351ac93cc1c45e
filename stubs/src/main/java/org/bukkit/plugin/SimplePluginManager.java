// Stand-in of the Bukkit API (not the real server API): loads, enables and disables plug-ins and
// passes events to their listeners by priority.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class SimplePluginManager implements PluginManager {

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();

    public JavaPlugin loadPlugin(File file, File pluginsFolder) throws IOException, ReflectiveOperationException {
        JavaPlugin plugin = JavaPluginLoader.loadPlugin(file, pluginsFolder);
        plugins.add(plugin);
        return plugin;
    }

    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins);
    }

    public void enablePlugin(JavaPlugin plugin) {
        JavaPluginLoader.enablePlugin(plugin);
    }

    public void disablePlugin(JavaPlugin plugin) {
        JavaPluginLoader.disablePlugin(plugin);
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared by the listener's own class are scanned. Bukkit also takes the
        // public ones it inherits, and logs an @EventHandler with a wrong signature instead of
        // skipping it silently.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                registrations.add(new Registration(plugin, listener, method, handler));
            }
        }
    }

    public void callEvent(Event event) {
        List<Registration> handlers = registrations.stream()
                .filter(registration -> registration.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(registration -> registration.handler().priority()))
                .toList();
        for (Registration registration : handlers) {
            if (registration.handler().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.getLogger("").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + registration.plugin().getName(), e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }

    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }
}

// Stand-in of the Bukkit API (not the real server API): creates a plug-in from its jar (or classes
// folder) and its plugin.yml, and enables or disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    public static JavaPlugin loadPlugin(File file, File pluginsFolder) throws IOException, ReflectiveOperationException {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {file.toURI().toURL()},
                JavaPluginLoader.class.getClassLoader());
        URL descriptionUrl = classLoader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IOException(file + " holds no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new Yaml().load(in);
        }
        // The plugin.yml is not checked here. No version is needed, and a missing name or main
        // fails with a runtime exception, where Bukkit throws InvalidDescriptionException.
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, classLoader)
                .getDeclaredConstructor().newInstance();
        Object commands = description.get("commands");
        plugin.init(name, new File(pluginsFolder, name), classLoader,
                commands instanceof Map<?, ?> map ? map.keySet() : Set.of());
        return plugin;
    }

    public static void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            plugin.setEnabled(false);
        }
    }

    public static void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}

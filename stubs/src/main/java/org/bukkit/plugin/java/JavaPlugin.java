// Stand-in of the Bukkit API (not the real server API): the base class of a plug-in, with its data
// folder, config.yml, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private String name;
    private File dataFolder;
    private URLClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    void init(String name, File dataFolder, URLClassLoader classLoader, Collection<?> commandNames) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        commandNames.forEach(command -> commands.put(command.toString().toLowerCase(Locale.ROOT),
                new PluginCommand(command.toString())));
        // Every line this logger takes is prefixed with the plug-in's name, as a server does.
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger(""));
    }

    @Override
    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Null for a command that plugin.yml does not declare.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Rereads config.yml from the data folder; a missing file gives an empty configuration.
     */
    public void reloadConfig() {
        config = new FileConfiguration();
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | RuntimeException e) {
                logger.log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
    }

    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + file, e);
        }
    }

    /**
     * Copies the jar's config.yml into the data folder only when no config.yml is there yet.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        URL resource = classLoader.findResource("config.yml");
        if (resource == null) {
            throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + name);
        }
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }
}

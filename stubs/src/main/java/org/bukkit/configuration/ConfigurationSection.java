// Stand-in of the Bukkit API (not the real server API): a section of a configuration, read by dotted paths.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    String getString(String path, String def);

    boolean isSet(String path);

    boolean contains(String path);
}

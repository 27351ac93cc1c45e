// Stand-in of the Bukkit API (not the real server API): what Bukkit's static calls hand on to.
package org.bukkit;

import java.util.List;

import org.bukkit.plugin.PluginManager;

public interface Server {

    List<World> getWorlds();

    PluginManager getPluginManager();
}

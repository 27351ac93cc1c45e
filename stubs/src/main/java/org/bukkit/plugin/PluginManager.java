// Stand-in of the Bukkit API (not the real server API): what a plug-in asks of the server's plug-in manager.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);
}

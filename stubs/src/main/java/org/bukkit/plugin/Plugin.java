// Stand-in of the Bukkit API (not the real server API): a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}

// Stand-in of the Bukkit API (not the real server API): marks a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}

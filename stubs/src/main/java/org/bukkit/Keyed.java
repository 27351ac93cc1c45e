// Stand-in of the Bukkit API (not the real server API): anything named by a namespaced key.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}

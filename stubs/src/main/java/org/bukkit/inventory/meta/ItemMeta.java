// Stand-in of the Bukkit API (not the real server API): the meta data of an item.
package org.bukkit.inventory.meta;

public interface ItemMeta {
}

// Stand-in of the Bukkit API (not the real server API): the item types the plug-in and the stand-in's trades use.
package org.bukkit;

public enum Material {
    BOOK,
    BREAD,
    EMERALD,
    ENCHANTED_BOOK,
    PAPER,
    WHEAT
}

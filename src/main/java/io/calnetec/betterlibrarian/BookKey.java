/*
 * Identifies a book by its enchantment key plus level, so equal pairs compare equal.
 */
package io.calnetec.betterlibrarian;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

record BookKey(NamespacedKey enchantmentKey, int level) {

static BookKey from(Enchantment enchantment, int level) {
return new BookKey(enchantment.getKey(), level);
}
}

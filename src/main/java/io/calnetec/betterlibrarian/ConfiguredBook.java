/*
 * Holds one configured book entry and derives its lookup key from enchantment and level.
 */
package io.calnetec.betterlibrarian;

import org.bukkit.enchantments.Enchantment;

record ConfiguredBook(String id, Enchantment enchantment, int level, int weight, int minEmeralds, int maxEmeralds) {

BookKey key() {
return BookKey.from(enchantment, level);
}
}

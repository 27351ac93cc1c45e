// Stand-in of the Bukkit API (not the real server API): a stack of items with its meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Bukkit's ItemStack compares type, amount and meta in equals; this stub keeps Object's identity
 * equality.
 */
public class ItemStack {

    private final Material type;
    private final int amount;
    private final Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Gives a copy of the meta; changes reach the item through setItemMeta. Only enchanted books
     * store enchantments.
     */
    public ItemMeta getItemMeta() {
        return type == Material.ENCHANTED_BOOK ? new StoredEnchantments(storedEnchants) : new ItemMeta() {
        };
    }

    /**
     * Always returns true here, where Bukkit returns false for meta that does not suit the item's
     * type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        storedEnchants.clear();
        if (meta instanceof EnchantmentStorageMeta storage) {
            storedEnchants.putAll(storage.getStoredEnchants());
        }
        return true;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (storedEnchants.isEmpty() ? "" : " " + storedEnchants);
    }

    private static final class StoredEnchantments implements EnchantmentStorageMeta {

        private final Map<Enchantment, Integer> enchants;

        StoredEnchantments(Map<Enchantment, Integer> enchants) {
            this.enchants = new LinkedHashMap<>(enchants);
        }

        @Override
        public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
                return false;
            }
            return !Integer.valueOf(level).equals(enchants.put(enchantment, level));
        }

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return Map.copyOf(enchants);
        }
    }
}

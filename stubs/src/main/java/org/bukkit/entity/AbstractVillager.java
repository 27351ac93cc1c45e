// Stand-in of the Bukkit API (not the real server API): a trading villager and its trades.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.inventory.MerchantRecipe;

public interface AbstractVillager {

    List<MerchantRecipe> getRecipes();

    void setRecipes(List<MerchantRecipe> recipes);
}

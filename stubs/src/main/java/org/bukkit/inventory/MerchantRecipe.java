// Stand-in of the Bukkit API (not the real server API): one villager trade.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field but the ingredients is fixed at construction here, while Bukkit's MerchantRecipe has
 * setters for uses, max uses, experience, price multiplier and demand.
 */
public class MerchantRecipe {

    private final ItemStack result;
    private final int uses;
    private final int maxUses;
    private final boolean experienceReward;
    private final int villagerExperience;
    private final float priceMultiplier;
    private final int demand;
    private final int specialPrice;
    private final boolean ignoreDiscounts;
    private List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
            float priceMultiplier, int demand, int specialPrice, boolean ignoreDiscounts) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
        this.specialPrice = specialPrice;
        this.ignoreDiscounts = ignoreDiscounts;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public boolean hasExperienceReward() {
        return experienceReward;
    }

    public int getVillagerExperience() {
        return villagerExperience;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getDemand() {
        return demand;
    }

    public int getSpecialPrice() {
        return specialPrice;
    }

    public boolean shouldIgnoreDiscounts() {
        return ignoreDiscounts;
    }

    public List<ItemStack> getIngredients() {
        return List.copyOf(ingredients);
    }

    /**
     * Takes any number of ingredients, while Bukkit's MerchantRecipe refuses more than two with an
     * exception.
     */
    public void setIngredients(List<ItemStack> ingredients) {
        this.ingredients = new ArrayList<>(ingredients);
    }
}

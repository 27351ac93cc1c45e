// Stand-in of the Bukkit API (not the real server API): a villager is about to acquire a trade.
package org.bukkit.event.entity;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Unlike Bukkit's event, this stub has no HandlerList, getHandlers or getHandlerList.
 */
public class VillagerAcquireTradeEvent extends Event implements Cancellable {

    private final AbstractVillager entity;
    private MerchantRecipe recipe;
    private boolean cancelled;

    public VillagerAcquireTradeEvent(AbstractVillager entity, MerchantRecipe recipe) {
        this.entity = entity;
        this.recipe = recipe;
    }

    public AbstractVillager getEntity() {
        return entity;
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }

    public void setRecipe(MerchantRecipe recipe) {
        this.recipe = recipe;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}

/*
 * Listens for villagers gaining a trade and, for librarians only, asks the plugin for a
 * replacement recipe.
 */
package io.calnetec.betterlibrarian;

import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.inventory.MerchantRecipe;

final class LibrarianTradeListener implements Listener {

private final BetterLibrarianPlugin plugin;

LibrarianTradeListener(BetterLibrarianPlugin plugin) {
this.plugin = plugin;
}

/**
 * Because ignoreCancelled is set, events already cancelled by another handler are skipped.
 */
@EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
public void onVillagerAcquireTrade(VillagerAcquireTradeEvent event) {
// The event entity can be a merchant other than a villager, which has no profession to check.
if (!(event.getEntity() instanceof Villager villager)) {
return;
}
if (villager.getProfession() != Villager.Profession.LIBRARIAN) {
return;
}

MerchantRecipe replacement = plugin.buildReplacementTrade(villager, event.getRecipe());
// A null result leaves the original recipe in the event.
if (replacement != null) {
event.setRecipe(replacement);
}
}
}

// Stand-in of a server's villager (not a real server): it acquires its profession's trades one at a
// time, each first passed through a VillagerAcquireTradeEvent.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.plugin.SimplePluginManager;

final class StandInVillager implements Villager {

    private final int id;
    private final Profession profession;
    private List<MerchantRecipe> recipes = new ArrayList<>();

    StandInVillager(int id, Profession profession) {
        this.id = id;
        this.profession = profession;
    }

    @Override
    public Profession getProfession() {
        return profession;
    }

    @Override
    public List<MerchantRecipe> getRecipes() {
        return List.copyOf(recipes);
    }

    @Override
    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes = new ArrayList<>(recipes);
    }

    /**
     * What the event leaves, unless it is cancelled, is added before the next trade is offered.
     */
    void acquireTrades(SimplePluginManager pluginManager) {
        // All of the profession's trades are offered at once when the villager is summoned, while
        // a server's villager gains its trades a level at a time.
        List<MerchantRecipe> offers = profession == Profession.LIBRARIAN
                ? List.of(trade(new ItemStack(Material.EMERALD), 16, new ItemStack(Material.PAPER, 24)),
                        enchantedBookTrade(), enchantedBookTrade(), enchantedBookTrade())
                : List.of(trade(new ItemStack(Material.EMERALD), 16, new ItemStack(Material.WHEAT, 20)),
                        trade(new ItemStack(Material.BREAD, 6), 16, new ItemStack(Material.EMERALD)));
        for (MerchantRecipe offer : offers) {
            VillagerAcquireTradeEvent event = new VillagerAcquireTradeEvent(this, offer);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                recipes.add(event.getRecipe());
            }
        }
    }

    void printTrades(PrintStream out) {
        out.println("Villager #" + id + " (" + profession + "):");
        for (MerchantRecipe recipe : recipes) {
            out.println("  " + recipe.getResult() + " for "
                    + recipe.getIngredients().stream().map(ItemStack::toString).collect(Collectors.joining(" + "))
                    + " (uses " + recipe.getUses() + "/" + recipe.getMaxUses() + ")");
        }
    }

    /**
     * A book with a random registry enchantment and level, for emeralds and a book.
     */
    private static MerchantRecipe enchantedBookTrade() {
        Random random = ThreadLocalRandom.current();
        // Any registry enchantment can be picked here, though vanilla keeps some, such as Soul
        // Speed, out of trades. The 5 to 64 emerald price also ignores the level, which raises
        // vanilla's price.
        List<NamespacedKey> keys = Registry.ENCHANTMENT.keyStream().toList();
        Enchantment enchantment = Registry.ENCHANTMENT.get(keys.get(random.nextInt(keys.size())));
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        meta.addStoredEnchant(enchantment, 1 + random.nextInt(enchantment.getMaxLevel()), false);
        book.setItemMeta(meta);
        return trade(book, 12, new ItemStack(Material.EMERALD, 5 + random.nextInt(60)), new ItemStack(Material.BOOK));
    }

    private static MerchantRecipe trade(ItemStack result, int maxUses, ItemStack... ingredients) {
        MerchantRecipe recipe = new MerchantRecipe(result, 0, maxUses, true, 1, 0.05f, 0, 0, false);
        recipe.setIngredients(List.of(ingredients));
        return recipe;
    }
}

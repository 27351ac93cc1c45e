/*
 * Replaces the enchanted-book trades of librarian villagers with books drawn from a list in
 * config.yml, and gives admins a command tree to edit that list and its feature and pricing flags
 * in game. reloadSettings turns the raw config into one PluginSettings snapshot, and every trade
 * decision reads that snapshot. buildReplacementTrade handles a single trade, while
 * rewriteLoadedLibrarians re-rolls every book trade on loaded librarians. Each editing command
 * writes into getConfig(), then saveAndApplyConfigChanges saves, reloads and may rewrite
 * villagers. Permissions stack: the admin node, a category node or a per-key node each grants an
 * action.
 */
package io.calnetec.betterlibrarian;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BetterLibrarianPlugin extends JavaPlugin implements CommandExecutor, TabCompleter {

    /**
     * Permission nodes in three tiers: the admin node, a category node such as
     * betterlibrarian.book, and one node per action or field. Every check below accepts any one
     * node from the matching tiers, so granting a category node covers all of its leaf nodes.
     */
    private static final String ADMIN_PERMISSION = "betterlibrarian.admin";
    private static final String RELOAD_PERMISSION = "betterlibrarian.reload";
    private static final String FEATURE_PERMISSION = "betterlibrarian.feature";
    private static final String FEATURE_ENABLED_PERMISSION = "betterlibrarian.feature.enabled";
    private static final String FEATURE_REPLACE_PERMISSION = "betterlibrarian.feature.replace";
    private static final String FEATURE_AFFECT_EXISTING_PERMISSION = "betterlibrarian.feature.affect_existing";
    private static final String FEATURE_AVOID_DUPLICATES_PERMISSION = "betterlibrarian.feature.avoid_duplicates";
    private static final String FEATURE_DEBUG_PERMISSION = "betterlibrarian.feature.debug";
    private static final String PRICING_PERMISSION = "betterlibrarian.pricing";
    private static final String PRICING_MIN_PERMISSION = "betterlibrarian.pricing.min";
    private static final String PRICING_MAX_PERMISSION = "betterlibrarian.pricing.max";
    private static final String PRICING_REQUIRE_BOOK_PERMISSION = "betterlibrarian.pricing.require_book";
    private static final String BOOK_PERMISSION = "betterlibrarian.book";
    private static final String BOOK_LIST_PERMISSION = "betterlibrarian.book.list";
    private static final String BOOK_ADD_PERMISSION = "betterlibrarian.book.add";
    private static final String BOOK_REMOVE_PERMISSION = "betterlibrarian.book.remove";
    private static final String BOOK_ENABLE_PERMISSION = "betterlibrarian.book.enable";
    private static final String BOOK_DISABLE_PERMISSION = "betterlibrarian.book.disable";
    private static final String BOOK_SET_PERMISSION = "betterlibrarian.book.set";
    private static final String BOOK_SET_ENCHANTMENT_PERMISSION = "betterlibrarian.book.set.enchantment";
    private static final String BOOK_SET_LEVEL_PERMISSION = "betterlibrarian.book.set.level";
    private static final String BOOK_SET_WEIGHT_PERMISSION = "betterlibrarian.book.set.weight";
    private static final String BOOK_SET_MIN_PERMISSION = "betterlibrarian.book.set.min";
    private static final String BOOK_SET_MAX_PERMISSION = "betterlibrarian.book.set.max";
    private static final String BOOK_SET_ENABLED_PERMISSION = "betterlibrarian.book.set.enabled";

    /**
     * Canonical keys under the features section of the config, in the order used for tab
     * completion and for the list of valid features in error messages.
     */
    private static final List<String> FEATURE_KEYS = List.of(
            "enabled",
            "replace-enchanted-book-trades",
            "affect-existing-villagers",
            "avoid-duplicates-per-villager",
            "debug-logging");
    /**
     * Canonical keys under the pricing section; aliases typed by players are mapped onto these by
     * normalizePricingKey.
     */
    private static final List<String> PRICING_KEYS = List.of(
            "default-min-emeralds",
            "default-max-emeralds",
            "require-book-item");
    /**
     * Book subcommands in suggestion order. Each entry must have a case in
     * hasPermissionForBookAction, or tab completion will never offer it.
     */
    private static final List<String> BOOK_ACTIONS = List.of("list", "add", "remove", "enable", "disable", "set");
    /**
     * Fields editable through book set, in suggestion order. Each entry must also be handled by
     * normalizeBookSetField, hasPermissionForBookSetField and the switch in handleBookSetCommand.
     */
    private static final List<String> BOOK_SET_KEYS = List.of(
            "enchantment",
            "level",
            "weight",
            "min-emeralds",
            "max-emeralds",
            "enabled");
    private static final List<String> TOP_LEVEL_COMMANDS = List.of("reload", "feature", "pricing", "book");

    /**
     * Placeholder snapshot held only until onEnable calls reloadSettings, with replacement off and
     * no books. Each reload swaps in a whole new PluginSettings rather than changing this one, so
     * readers always see one consistent set of values.
     */
    private PluginSettings settings = new PluginSettings(
            new PluginSettings.FeatureFlags(false, false, false, true, false),
            new PluginSettings.PricingSettings(8, 64, true),
            List.of(),
            Set.of());

    @Override
    public void onEnable() {
        // saveDefaultConfig must run first, so that the bundled config.yml is on disk before
        // reloadSettings reads it.
        saveDefaultConfig();
        reloadSettings();

        // Enabling fails with a clear message if plugin.yml does not declare the command, rather
        // than failing later with a bare NullPointerException.
        PluginCommand command = Objects.requireNonNull(getCommand("betterlibrarian"),
                "betterlibrarian command missing from plugin.yml");
        command.setExecutor(this);
        command.setTabCompleter(this);

        // The listener is registered after settings are loaded, so the first trade event it
        // handles already sees the real config and not the placeholder snapshot.
        Bukkit.getPluginManager().registerEvents(new LibrarianTradeListener(this), this);

        // Librarians that are already loaded keep their vanilla book trades unless
        // affect-existing-villagers is on, in which case all of them are re-rolled once at
        // startup.
        if (settings.features().affectExistingVillagers()) {
            RewriteStats stats = rewriteLoadedLibrarians();
            getLogger().info("Rewrote " + stats.tradesRewritten() + " enchanted-book trades across "
                    + stats.villagersTouched() + " loaded librarian(s) on startup.");
        }

        getLogger().info("BetterLibrarian enabled with " + settings.books().size() + " configured book(s).");
    }

    @Override
    public void onDisable() {
        getLogger().info("BetterLibrarian disabled.");
    }

    /**
     * Package-private entry point for replacing one trade. It returns null to mean leave the trade
     * alone: replacement is off, the villager is not a librarian, or the trade does not sell an
     * enchanted book. Books that this villager already sells are gathered first, so the duplicate
     * filter in chooseBook can skip them.
     */
    @Nullable
    MerchantRecipe buildReplacementTrade(Villager villager, MerchantRecipe originalRecipe) {
        if (!shouldReplaceTrades(villager, originalRecipe)) {
            return null;
        }

        Set<BookKey> usedBooks = collectUsedBookKeys(villager.getRecipes());
        return createReplacementRecipe(originalRecipe, usedBooks);
    }

    private boolean shouldReplaceTrades(Villager villager, MerchantRecipe recipe) {
        // All three conditions must hold. Trades of other professions and a librarian's non-book
        // trades, such as paper or bookshelves, pass through unchanged.
        return settings.isReplacementEnabled()
                && villager.getProfession() == Villager.Profession.LIBRARIAN
                && recipe.getResult().getType() == Material.ENCHANTED_BOOK;
    }

    /**
     * Builds the new trade and records its book in usedBooks, which belongs to the caller, so
     * later picks in the same pass can avoid it. It throws if no book can be chosen, which can
     * happen only when the configured list is empty, so callers must check that replacement is
     * enabled first.
     */
    private MerchantRecipe createReplacementRecipe(MerchantRecipe originalRecipe, Set<BookKey> usedBooks) {
        ConfiguredBook configuredBook = chooseBook(usedBooks)
                .orElseThrow(() -> new IllegalStateException("No configured books are available."));
        int emeraldCost = rollPrice(configuredBook);

        ItemStack result = createEnchantedBook(configuredBook);
        // Copies the uses, max uses, experience, price multiplier, demand, special price and
        // discount flag of the original trade. Trade progress and the game's price changes
        // therefore carry over, and only the result and the ingredients differ.
        MerchantRecipe replacement = new MerchantRecipe(
                result,
                originalRecipe.getUses(),
                originalRecipe.getMaxUses(),
                originalRecipe.hasExperienceReward(),
                originalRecipe.getVillagerExperience(),
                originalRecipe.getPriceMultiplier(),
                originalRecipe.getDemand(),
                originalRecipe.getSpecialPrice(),
                originalRecipe.shouldIgnoreDiscounts());

        replacement.setIngredients(buildIngredients(emeraldCost));
        usedBooks.add(configuredBook.key());
        debug("Replaced trade with %s %d for %d emerald(s).",
                configuredBook.enchantment().getKey(),
                configuredBook.level(),
                emeraldCost);
        return replacement;
    }

    /**
     * The first ingredient is always the emeralds, whose count the price rules keep within 1 to
     * 64. A plain book is added as the second ingredient only when require-book-item is on.
     */
    private List<ItemStack> buildIngredients(int emeraldCost) {
        List<ItemStack> ingredients = new ArrayList<>(2);
        ingredients.add(new ItemStack(Material.EMERALD, emeraldCost));

        if (settings.pricing().requireBookItem()) {
            ingredients.add(new ItemStack(Material.BOOK, 1));
        }

        return ingredients;
    }

    /**
     * Weighted random pick. With avoid-duplicates on, books this villager already sells are
     * dropped from the pool. If that would leave nothing, the full list is used again, so a
     * villager selling every configured book still gets a duplicate and not an error.
     */
    private Optional<ConfiguredBook> chooseBook(Set<BookKey> usedBooks) {
        List<ConfiguredBook> pool = settings.books();
        if (settings.features().avoidDuplicatesPerVillager()) {
            List<ConfiguredBook> filtered = pool.stream()
                    .filter(candidate -> !usedBooks.contains(candidate.key()))
                    .toList();
            if (!filtered.isEmpty()) {
                pool = filtered;
            }
        }

        if (pool.isEmpty()) {
            return Optional.empty();
        }

        // Weights below 1 count as 1, so each book keeps some chance and the total can never be
        // zero. Example: weights 3, 1 and 2 give a total of 6.
        int totalWeight = 0;
        for (ConfiguredBook book : pool) {
            totalWeight += Math.max(1, book.weight());
        }

        // The roll lies in 0 to total minus 1, and the loop subtracts each weight until the roll
        // drops below zero. With weights 3, 1, 2: a roll of 4 goes 1, 0, then -2 and picks the
        // third book, and a roll of 3 goes 0, then -1 and picks the second.
        int roll = ThreadLocalRandom.current().nextInt(totalWeight);
        for (ConfiguredBook book : pool) {
            roll -= Math.max(1, book.weight());
            if (roll < 0) {
                return Optional.of(book);
            }
        }

        // Because the roll is less than the sum of the weights, the loop has always returned
        // before this point. The statement exists because Java needs a return after the loop.
        return Optional.of(pool.get(pool.size() - 1));
    }

    /**
     * Inclusive price roll. Both bounds were already clamped to 1 to 64 and ordered by readRange,
     * so max + 1 cannot overflow. Example: min 10 and max 12 give 10, 11 or 12 with equal odds.
     */
    private int rollPrice(ConfiguredBook configuredBook) {
        int min = configuredBook.minEmeralds();
        int max = configuredBook.maxEmeralds();

        // When min equals max the result is fixed, and no random roll is made.
        if (min == max) {
            return min;
        }

        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * The enchantment is stored on the book, as for a vanilla enchanted book, rather than applied
     * to the item. Levels above the maximum are not forced, which matches the level check
     * loadBooks makes.
     */
    private ItemStack createEnchantedBook(ConfiguredBook configuredBook) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        if (meta == null) {
            throw new IllegalStateException("ENCHANTED_BOOK did not provide EnchantmentStorageMeta");
        }

        meta.addStoredEnchant(configuredBook.enchantment(), configuredBook.level(), false);
        book.setItemMeta(meta);
        return book;
    }

    /**
     * Rebuilds the settings snapshot from the file on disk. Any in-memory config change that was
     * not saved first is lost here, which is why saveAndApplyConfigChanges saves before it calls
     * this.
     */
    private void reloadSettings() {
        reloadConfig();
        // Comment parsing is turned on so that the comments in config.yml, and those added by
        // applyBookComments, survive the next saveConfig.
        getConfig().options().parseComments(true);

        FileConfiguration config = getConfig();

        // These fallbacks apply only when a key is missing from the file. With a config that has
        // no features section, replacement is on, existing villagers are left alone and duplicates
        // are avoided.
        boolean enabled = config.getBoolean("features.enabled", true);
        boolean replaceTrades = config.getBoolean("features.replace-enchanted-book-trades", true);
        boolean affectExistingVillagers = config.getBoolean("features.affect-existing-villagers", false);
        boolean avoidDuplicates = config.getBoolean("features.avoid-duplicates-per-villager", true);
        boolean debugLogging = config.getBoolean("features.debug-logging", false);

        // Default prices are clamped and ordered here, and then serve as the fallback range for
        // every book without its own min-emeralds or max-emeralds.
        IntRange defaultPricing = readRange(
                config.getInt("pricing.default-min-emeralds", 8),
                config.getInt("pricing.default-max-emeralds", 64),
                "pricing.default");

        boolean requireBookItem = config.getBoolean("pricing.require-book-item", true);

        List<ConfiguredBook> books = loadBooks(config.getConfigurationSection("books"), defaultPricing);

        // The settings are still applied in this case. With an empty book list nothing can be
        // rolled, so the warning tells the admin why trades stay vanilla.
        if (replaceTrades && enabled && books.isEmpty()) {
            getLogger().warning("No valid enabled books were found in config.yml. Trade replacement has been disabled until the config is fixed.");
        }

        // The book list is copied into an immutable list, and the set of book keys is built once
        // from the same books, so checking whether a key is configured does not scan the list.
        this.settings = new PluginSettings(
                new PluginSettings.FeatureFlags(enabled, replaceTrades, affectExistingVillagers, avoidDuplicates, debugLogging),
                new PluginSettings.PricingSettings(defaultPricing.min(), defaultPricing.max(), requireBookItem),
                List.copyOf(books),
                books.stream().map(ConfiguredBook::key).collect(Collectors.toUnmodifiableSet()));
    }

    /**
     * Turns each child section of books into a ConfiguredBook, or skips it. Entries that are not
     * sections and disabled entries are skipped quietly. A missing or unknown enchantment, or a
     * level outside 1 to the enchantment's maximum, is skipped with a warning. A missing section
     * yields an empty list.
     */
    private List<ConfiguredBook> loadBooks(@Nullable ConfigurationSection booksSection, IntRange defaultPricing) {
        if (booksSection == null) {
            return Collections.emptyList();
        }

        List<ConfiguredBook> books = new ArrayList<>();
        for (String id : booksSection.getKeys(false)) {
            ConfigurationSection section = booksSection.getConfigurationSection(id);
            if (section == null || !section.getBoolean("enabled", true)) {
                continue;
            }

            // Blank and whitespace-only values count as missing, and surrounding spaces are
            // trimmed before the registry lookup.
            String enchantmentToken = section.getString("enchantment", "").trim();
            if (enchantmentToken.isEmpty()) {
                getLogger().warning("Book '" + id + "' is missing an enchantment key and was skipped.");
                continue;
            }

            Enchantment enchantment = resolveEnchantment(enchantmentToken);
            if (enchantment == null) {
                getLogger().warning("Book '" + id + "' references unknown enchantment '" + enchantmentToken + "' and was skipped.");
                continue;
            }

            int configuredLevel = section.getInt("level", 1);
            if (configuredLevel < 1 || configuredLevel > enchantment.getMaxLevel()) {
                getLogger().warning("Book '" + id + "' has invalid level " + configuredLevel + " for enchantment " + enchantment.getKey() + " and was skipped.");
                continue;
            }

            // Weight is raised to at least 1 here as well as in chooseBook, so a stored weight of
            // 0 or less acts as 1.
            int weight = Math.max(1, section.getInt("weight", 1));
            // Per-book prices fall back to the default range one bound at a time. Example: a book
            // with only min-emeralds 20 and a default max of 64 gets a range of 20 to 64.
            IntRange priceRange = readRange(
                    section.getInt("min-emeralds", defaultPricing.min()),
                    section.getInt("max-emeralds", defaultPricing.max()),
                    "books." + id);

            books.add(new ConfiguredBook(id, enchantment, configuredLevel, weight, priceRange.min(), priceRange.max()));
        }

        return books;
    }

    /**
     * Accepts bare names or namespaced keys, in any case. "Mending" becomes minecraft:mending and
     * "MyPack:Foo" becomes mypack:foo. It returns null when the text is not a valid key or no
     * enchantment is registered under it.
     */
    @Nullable
    private Enchantment resolveEnchantment(String token) {
        String normalized = token.contains(":") ? token.toLowerCase(Locale.ROOT) : "minecraft:" + token.toLowerCase(Locale.ROOT);
        NamespacedKey key = NamespacedKey.fromString(normalized);
        if (key == null) {
            return null;
        }

        return Registry.ENCHANTMENT.get(key);
    }

    /**
     * Clamps both bounds to 1 to 64 and then swaps them if they are inverted, warning for each
     * change. Example: raw 70 and 5 clamp to 64 and 5, then swap to 5 and 64, logging two
     * warnings. The label only tags the warnings.
     */
    private IntRange readRange(int rawMin, int rawMax, String label) {
        int min = clampEmeraldPrice(rawMin);
        int max = clampEmeraldPrice(rawMax);

        if (min != rawMin || max != rawMax) {
            getLogger().warning(label + " price range was clamped into the valid 1-64 emerald range.");
        }

        if (min > max) {
            getLogger().warning(label + " price range had min greater than max. Swapping the values.");
            int swap = min;
            min = max;
            max = swap;
        }

        return new IntRange(min, max);
    }

    private int clampEmeraldPrice(int value) {
        return Math.max(1, Math.min(64, value));
    }

    /**
     * Gathers the configured books a villager already sells. Only results that map back to a
     * configured book are counted, so vanilla books never block a pick.
     */
    private Set<BookKey> collectUsedBookKeys(List<MerchantRecipe> recipes) {
        Set<BookKey> used = new HashSet<>();
        for (MerchantRecipe recipe : recipes) {
            extractConfiguredBookKey(recipe.getResult()).ifPresent(used::add);
        }
        return used;
    }

    /**
     * A result counts only if it is an enchanted book holding exactly one stored enchantment whose
     * enchantment and level form a key found among the configured books. Books with several
     * enchantments or with none are ignored.
     */
    private Optional<BookKey> extractConfiguredBookKey(ItemStack itemStack) {
        if (itemStack.getType() != Material.ENCHANTED_BOOK) {
            return Optional.empty();
        }

        if (!(itemStack.getItemMeta() instanceof EnchantmentStorageMeta meta)) {
            return Optional.empty();
        }

        if (meta.getStoredEnchants().size() != 1) {
            return Optional.empty();
        }

        Map.Entry<Enchantment, Integer> entry = meta.getStoredEnchants().entrySet().iterator().next();
        BookKey key = BookKey.from(entry.getKey(), entry.getValue());
        return settings.isConfiguredBook(key) ? Optional.of(key) : Optional.empty();
    }

    /**
     * Rewrites the trades of every librarian in currently loaded chunks across all worlds. Every
     * enchanted-book trade is re-rolled, including ones this plugin made before, so running it
     * again changes prices and books. It returns zero counts when replacement is off.
     */
    private RewriteStats rewriteLoadedLibrarians() {
        if (!settings.isReplacementEnabled()) {
            return new RewriteStats(0, 0);
        }

        int villagersTouched = 0;
        int tradesRewritten = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                if (villager.getProfession() != Villager.Profession.LIBRARIAN) {
                    continue;
                }

                // A fresh list is built in the same order as the old one, so trade slots keep
                // their positions. usedBooks starts empty for each villager, so only the newly
                // rolled books are kept apart from one another.
                List<MerchantRecipe> currentRecipes = villager.getRecipes();
                List<MerchantRecipe> rewrittenRecipes = new ArrayList<>(currentRecipes.size());
                Set<BookKey> usedBooks = new HashSet<>();
                int rewrittenForVillager = 0;

                for (MerchantRecipe recipe : currentRecipes) {
                    if (recipe.getResult().getType() == Material.ENCHANTED_BOOK) {
                        MerchantRecipe replacement = createReplacementRecipe(recipe, usedBooks);
                        rewrittenRecipes.add(replacement);
                        rewrittenForVillager++;
                    } else {
                        rewrittenRecipes.add(recipe);
                        extractConfiguredBookKey(recipe.getResult()).ifPresent(usedBooks::add);
                    }
                }

                // setRecipes is called only for villagers that actually had a book trade, and only
                // those count toward villagersTouched.
                if (rewrittenForVillager > 0) {
                    villager.setRecipes(rewrittenRecipes);
                    villagersTouched++;
                    tradesRewritten += rewrittenForVillager;
                }
            }
        }

        return new RewriteStats(villagersTouched, tradesRewritten);
    }

    /**
     * The message is formatted only when debug logging is on. Locale.ROOT keeps number formatting
     * the same whatever the server's locale.
     */
    private void debug(String pattern, Object... args) {
        if (settings.features().debugLogging()) {
            getLogger().info(String.format(Locale.ROOT, pattern, args));
        }
    }

    /**
     * Dispatches on the first argument, ignoring case. Every path returns true, so Bukkit never
     * prints the usage text from plugin.yml. Each handler makes its own permission checks.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no arguments, a sender holding any plugin permission gets help trimmed to what they
        // may use, and anyone else gets a single refusal.
        if (args.length == 0) {
            if (!canUseAnyCommand(sender)) {
                sender.sendMessage("§cYou do not have permission to use this command.");
                return true;
            }
            sendHelp(sender, label);
            return true;
        }

        String root = args[0].toLowerCase(Locale.ROOT);
        // "price" and "books" are accepted as aliases. Unknown subcommands take the no-argument path
        // (help or a refusal) and return true, so Bukkit does not print its own usage text.
        return switch (root) {
            case "reload" -> handleReloadCommand(sender);
            case "feature" -> handleFeatureCommand(sender, label, args);
            case "pricing", "price" -> handlePricingCommand(sender, label, args);
            case "book", "books" -> handleBookCommand(sender, label, args);
            default -> onCommand(sender, command, label, new String[0]);
        };
    }

    /**
     * Needs the admin or reload node. Changes made by hand to the file are read here. The rewrite
     * summary is shown only when affect-existing-villagers is on after the reload, because only
     * then were villagers rewritten.
     */
    private boolean handleReloadCommand(CommandSender sender) {
        if (!hasAnyPermission(sender, ADMIN_PERMISSION, RELOAD_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to reload BetterLibrarian.");
            return true;
        }

        reloadSettings();
        RewriteStats stats = settings.features().affectExistingVillagers() ? rewriteLoadedLibrarians() : new RewriteStats(0, 0);
        sender.sendMessage("§aBetterLibrarian config reloaded. Enabled books: §f" + settings.books().size());
        if (settings.features().affectExistingVillagers()) {
            sender.sendMessage("§aRewrote §f" + stats.tradesRewritten() + "§a trade(s) across §f"
                    + stats.villagersTouched() + "§a loaded librarian(s).");
        }
        return true;
    }

    private boolean handleFeatureCommand(CommandSender sender, String label, String[] args) {
        // A broad gate first, passed by any feature node. The per-key check after parsing then
        // limits which feature the sender may change.
        if (!hasAnyPermission(sender,
                ADMIN_PERMISSION,
                FEATURE_PERMISSION,
                FEATURE_ENABLED_PERMISSION,
                FEATURE_REPLACE_PERMISSION,
                FEATURE_AFFECT_EXISTING_PERMISSION,
                FEATURE_AVOID_DUPLICATES_PERMISSION,
                FEATURE_DEBUG_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to edit features.");
            return true;
        }

        // Needs exactly feature, key and value. Example: "feature debug on" maps to debug-logging
        // set to true.
        if (args.length != 3) {
            sender.sendMessage("§eUsage: /" + label + " feature <feature> <true|false>");
            return true;
        }

        String featureKey = normalizeFeatureKey(args[1]);
        if (featureKey == null) {
            sender.sendMessage("§cUnknown feature. Valid features: §f" + String.join(", ", FEATURE_KEYS));
            return true;
        }

        if (!hasPermissionForFeature(sender, featureKey)) {
            sender.sendMessage("§cYou do not have permission to edit feature §f" + featureKey + "§c.");
            return true;
        }

        Boolean value = parseBoolean(args[2]);
        if (value == null) {
            sender.sendMessage("§cValue must be true or false.");
            return true;
        }

        // The value goes into the in-memory config first. It takes effect only through the
        // save-and-reload step that follows.
        getConfig().set("features." + featureKey, value);
        RewriteStats stats = saveAndApplyConfigChanges();
        sender.sendMessage("§aSet feature §f" + featureKey + "§a to §f" + value + "§a.");
        sendRewriteSummaryIfNeeded(sender, stats);
        return true;
    }

    private boolean handlePricingCommand(CommandSender sender, String label, String[] args) {
        if (!hasAnyPermission(sender,
                ADMIN_PERMISSION,
                PRICING_PERMISSION,
                PRICING_MIN_PERMISSION,
                PRICING_MAX_PERMISSION,
                PRICING_REQUIRE_BOOK_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to edit pricing.");
            return true;
        }

        // Needs exactly pricing, key and value. Example: "pricing min 10" sets
        // default-min-emeralds to 10.
        if (args.length != 3) {
            sender.sendMessage("§eUsage: /" + label + " pricing <default-min-emeralds|default-max-emeralds|require-book-item> <value>");
            return true;
        }

        String pricingKey = normalizePricingKey(args[1]);
        if (pricingKey == null) {
            sender.sendMessage("§cUnknown pricing key. Valid keys: §f" + String.join(", ", PRICING_KEYS));
            return true;
        }

        if (!hasPermissionForPricing(sender, pricingKey)) {
            sender.sendMessage("§cYou do not have permission to edit pricing key §f" + pricingKey + "§c.");
            return true;
        }

        // require-book-item takes a boolean, while the other two keys take numbers, so it is
        // handled first and returns early.
        if (pricingKey.equals("require-book-item")) {
            Boolean value = parseBoolean(args[2]);
            if (value == null) {
                sender.sendMessage("§cValue must be true or false.");
                return true;
            }

            getConfig().set("pricing.require-book-item", value);
            RewriteStats stats = saveAndApplyConfigChanges();
            sender.sendMessage("§aSet pricing.require-book-item to §f" + value + "§a.");
            sendRewriteSummaryIfNeeded(sender, stats);
            return true;
        }

        // The range is checked, but not the order of the two bounds. Setting a default min above
        // the current max is accepted here, and readRange swaps the two on the next load with a
        // warning.
        Integer value = parseInteger(args[2]);
        if (value == null || value < 1 || value > 64) {
            sender.sendMessage("§cValue must be a whole number from 1 to 64.");
            return true;
        }

        getConfig().set("pricing." + pricingKey, value);
        RewriteStats stats = saveAndApplyConfigChanges();
        sender.sendMessage("§aSet pricing." + pricingKey + " to §f" + value + "§a.");
        sendRewriteSummaryIfNeeded(sender, stats);
        return true;
    }

    /**
     * A broad gate passed by any book node, followed by a dispatch on the action. Each action
     * handler then checks its own narrower nodes, so holding only book.list lets a sender through
     * here but not into add.
     */
    private boolean handleBookCommand(CommandSender sender, String label, String[] args) {
        if (!hasAnyPermission(sender,
                ADMIN_PERMISSION,
                BOOK_PERMISSION,
                BOOK_LIST_PERMISSION,
                BOOK_ADD_PERMISSION,
                BOOK_REMOVE_PERMISSION,
                BOOK_ENABLE_PERMISSION,
                BOOK_DISABLE_PERMISSION,
                BOOK_SET_PERMISSION,
                BOOK_SET_ENCHANTMENT_PERMISSION,
                BOOK_SET_LEVEL_PERMISSION,
                BOOK_SET_WEIGHT_PERMISSION,
                BOOK_SET_MIN_PERMISSION,
                BOOK_SET_MAX_PERMISSION,
                BOOK_SET_ENABLED_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to manage configured books.");
            return true;
        }

        if (args.length < 2) {
            sendBookUsage(sender, label);
            return true;
        }

        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "list" -> handleBookListCommand(sender);
            case "add" -> handleBookAddCommand(sender, label, args);
            case "remove" -> handleBookRemoveCommand(sender, label, args);
            case "enable" -> handleBookEnableDisableCommand(sender, label, args, true);
            case "disable" -> handleBookEnableDisableCommand(sender, label, args, false);
            case "set" -> handleBookSetCommand(sender, label, args);
            default -> {
                sendBookUsage(sender, label);
                yield true;
            }
        };
    }

    /**
     * Lists the ids found in the raw config, including disabled entries and entries that loadBooks
     * skipped as invalid, sorted so the output is stable.
     */
    private boolean handleBookListCommand(CommandSender sender) {
        if (!hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_LIST_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to list books.");
            return true;
        }

        ConfigurationSection booksSection = getConfig().getConfigurationSection("books");
        if (booksSection == null || booksSection.getKeys(false).isEmpty()) {
            sender.sendMessage("§eNo book entries are currently configured.");
            return true;
        }

        List<String> bookIds = new ArrayList<>(booksSection.getKeys(false));
        Collections.sort(bookIds);
        sender.sendMessage("§aConfigured books (§f" + bookIds.size() + "§a): §f" + String.join(", ", bookIds));
        return true;
    }

    private boolean handleBookAddCommand(CommandSender sender, String label, String[] args) {
        if (!hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_ADD_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to add books.");
            return true;
        }

        // Accepted lengths are 5 (id, enchantment, level), 6 (plus weight) and 8 (plus min and
        // max). A length of 7 is rejected, so min and max must be given together.
        if (args.length != 5 && args.length != 6 && args.length != 8) {
            sender.sendMessage("§eUsage: /" + label + " book add <id> <enchantment> <level> [weight] [min max]");
            return true;
        }

        // Ids are lowercased and limited to letters, digits and underscores. "Mending_1" becomes
        // mending_1, while "my-book" is refused.
        String id = normalizeBookId(args[2]);
        if (id == null) {
            sender.sendMessage("§cBook id must use only letters, numbers, and underscores.");
            return true;
        }

        // If the config has no books section, an empty one is created in memory. It is written to
        // disk only if this command reaches the save.
        ConfigurationSection booksSection = getOrCreateBooksSection();
        if (booksSection.isSet(id)) {
            sender.sendMessage("§cA book entry with id '" + id + "' already exists.");
            return true;
        }

        // Example: "book add fast efficiency 5 3 10 20" adds a minecraft:efficiency V book with
        // weight 3 and a price of 10 to 20 emeralds.
        Enchantment enchantment = resolveEnchantment(args[3]);
        if (enchantment == null) {
            sender.sendMessage("§cUnknown enchantment key: §f" + args[3]);
            return true;
        }

        Integer level = parseInteger(args[4]);
        if (level == null || level < 1 || level > enchantment.getMaxLevel()) {
            sender.sendMessage("§cLevel must be between 1 and " + enchantment.getMaxLevel() + " for " + enchantment.getKey() + ".");
            return true;
        }

        int weight = 1;
        if (args.length >= 6) {
            Integer parsedWeight = parseInteger(args[5]);
            if (parsedWeight == null || parsedWeight < 1) {
                sender.sendMessage("§cWeight must be a whole number of at least 1.");
                return true;
            }
            weight = parsedWeight;
        }

        Integer min = null;
        Integer max = null;
        if (args.length == 8) {
            min = parseInteger(args[6]);
            max = parseInteger(args[7]);
            if (min == null || max == null || min < 1 || min > 64 || max < 1 || max > 64) {
                sender.sendMessage("§cMin and max must be whole numbers from 1 to 64.");
                return true;
            }
        }

        // The enchantment is stored as its full namespaced key, so the value reloads the same way
        // whatever form was typed. Without explicit min and max, the book follows the default
        // price range.
        String basePath = "books." + id;
        FileConfiguration config = getConfig();
        config.set(basePath + ".enabled", true);
        config.set(basePath + ".enchantment", enchantment.getKey().toString());
        config.set(basePath + ".level", level);
        config.set(basePath + ".weight", weight);
        if (min != null && max != null) {
            config.set(basePath + ".min-emeralds", min);
            config.set(basePath + ".max-emeralds", max);
        }
        applyBookComments(basePath);

        RewriteStats stats = saveAndApplyConfigChanges();
        sender.sendMessage("§aAdded book §f" + id + "§a (" + enchantment.getKey() + " " + level + ").");
        sendRewriteSummaryIfNeeded(sender, stats);
        return true;
    }

    /**
     * Needs exactly book, remove and id. The id is only lowercased here, not checked against the
     * id pattern, and it must already be a key of the books section.
     */
    private boolean handleBookRemoveCommand(CommandSender sender, String label, String[] args) {
        if (!hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_REMOVE_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to remove books.");
            return true;
        }

        if (args.length != 3) {
            sender.sendMessage("§eUsage: /" + label + " book remove <id>");
            return true;
        }

        String id = args[2].toLowerCase(Locale.ROOT);
        ConfigurationSection booksSection = getConfig().getConfigurationSection("books");
        if (booksSection == null || !booksSection.contains(id)) {
            sender.sendMessage("§cNo configured book exists with id '" + id + "'.");
            return true;
        }

        // Setting the path to null deletes the whole entry from the config before it is saved.
        getConfig().set("books." + id, null);
        RewriteStats stats = saveAndApplyConfigChanges();
        sender.sendMessage("§aRemoved book §f" + id + "§a.");
        sendRewriteSummaryIfNeeded(sender, stats);
        return true;
    }

    /**
     * One handler serves both enable and disable. The flag chooses the permission node, the
     * wording and the value stored at enabled. A disabled entry stays in the file, but loadBooks
     * skips it.
     */
    private boolean handleBookEnableDisableCommand(CommandSender sender, String label, String[] args, boolean enabled) {
        if (!hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, enabled ? BOOK_ENABLE_PERMISSION : BOOK_DISABLE_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to " + (enabled ? "enable" : "disable") + " books.");
            return true;
        }

        if (args.length != 3) {
            sender.sendMessage("§eUsage: /" + label + " book " + (enabled ? "enable" : "disable") + " <id>");
            return true;
        }

        String id = args[2].toLowerCase(Locale.ROOT);
        if (!bookExists(id)) {
            sender.sendMessage("§cNo configured book exists with id '" + id + "'.");
            return true;
        }

        getConfig().set("books." + id + ".enabled", enabled);
        RewriteStats stats = saveAndApplyConfigChanges();
        sender.sendMessage("§aSet book §f" + id + "§a to enabled=§f" + enabled + "§a.");
        sendRewriteSummaryIfNeeded(sender, stats);
        return true;
    }

    /**
     * Changes one field of an existing entry. Each new value is checked against the entry's other
     * fields, so the saved entry still passes loadBooks.
     */
    private boolean handleBookSetCommand(CommandSender sender, String label, String[] args) {
        if (!hasAnyPermission(sender,
                ADMIN_PERMISSION,
                BOOK_PERMISSION,
                BOOK_SET_PERMISSION,
                BOOK_SET_ENCHANTMENT_PERMISSION,
                BOOK_SET_LEVEL_PERMISSION,
                BOOK_SET_WEIGHT_PERMISSION,
                BOOK_SET_MIN_PERMISSION,
                BOOK_SET_MAX_PERMISSION,
                BOOK_SET_ENABLED_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to edit book fields.");
            return true;
        }

        // Needs exactly book, set, id, field and value. Example: "book set fast weight 5".
        if (args.length != 5) {
            sender.sendMessage("§eUsage: /" + label + " book set <id> <enchantment|level|weight|min-emeralds|max-emeralds|enabled> <value>");
            return true;
        }

        String id = args[2].toLowerCase(Locale.ROOT);
        // The entry must be a section, not merely a key, because its other fields are read below.
        if (getConfig().getConfigurationSection("books." + id) == null) {
            sender.sendMessage("§cNo configured book exists with id '" + id + "'.");
            return true;
        }

        String field = normalizeBookSetField(args[3]);
        if (field == null) {
            sender.sendMessage("§cUnknown book field. Valid fields: §f" + String.join(", ", BOOK_SET_KEYS));
            return true;
        }

        if (!hasPermissionForBookSetField(sender, field)) {
            sender.sendMessage("§cYou do not have permission to edit book field §f" + field + "§c.");
            return true;
        }

        String basePath = "books." + id;
        // The presence check above makes this lookup non-null. requireNonNull only states that.
        ConfigurationSection bookSection = Objects.requireNonNull(getConfig().getConfigurationSection(basePath));

        switch (field) {
            case "enchantment" -> {
                Enchantment updatedEnchantment = resolveEnchantment(args[4]);
                if (updatedEnchantment == null) {
                    sender.sendMessage("§cUnknown enchantment key: §f" + args[4]);
                    return true;
                }

                // Changing the enchantment keeps the stored level, so a level too high for the new
                // enchantment is refused. Example: a level 5 book cannot switch to an enchantment
                // whose maximum level is 1 until its level is set to 1.
                int currentLevel = bookSection.getInt("level", 1);
                if (currentLevel > updatedEnchantment.getMaxLevel()) {
                    sender.sendMessage("§cCurrent level " + currentLevel + " is too high for " + updatedEnchantment.getKey()
                            + ". Set the level first or choose another enchantment.");
                    return true;
                }

                getConfig().set(basePath + ".enchantment", updatedEnchantment.getKey().toString());
            }
            case "level" -> {
                // The level limit comes from the enchantment already stored. If that no longer
                // resolves, the level cannot be checked and the edit is refused.
                Enchantment enchantment = resolveEnchantment(bookSection.getString("enchantment", ""));
                if (enchantment == null) {
                    sender.sendMessage("§cThis book currently has an invalid enchantment configured. Fix enchantment first.");
                    return true;
                }

                Integer level = parseInteger(args[4]);
                if (level == null || level < 1 || level > enchantment.getMaxLevel()) {
                    sender.sendMessage("§cLevel must be between 1 and " + enchantment.getMaxLevel() + " for "
                            + enchantment.getKey() + ".");
                    return true;
                }

                getConfig().set(basePath + ".level", level);
            }
            case "weight" -> {
                Integer weight = parseInteger(args[4]);
                if (weight == null || weight < 1) {
                    sender.sendMessage("§cWeight must be a whole number of at least 1.");
                    return true;
                }

                getConfig().set(basePath + ".weight", weight);
            }
            // Both bounds share this branch, and field is already the canonical key. As with the
            // pricing command, an inverted min and max is saved and then swapped on load.
            case "min-emeralds", "max-emeralds" -> {
                Integer value = parseInteger(args[4]);
                if (value == null || value < 1 || value > 64) {
                    sender.sendMessage("§cValue must be a whole number from 1 to 64.");
                    return true;
                }

                getConfig().set(basePath + "." + field, value);
            }
            case "enabled" -> {
                Boolean enabled = parseBoolean(args[4]);
                if (enabled == null) {
                    sender.sendMessage("§cValue must be true or false.");
                    return true;
                }

                getConfig().set(basePath + ".enabled", enabled);
            }
            // Reached only if normalizeBookSetField returns a field this switch does not handle.
            default -> {
                sender.sendMessage("§cUnsupported field.");
                return true;
            }
        }

        RewriteStats stats = saveAndApplyConfigChanges();
        sender.sendMessage("§aUpdated book §f" + id + "§a field §f" + field + "§a.");
        sendRewriteSummaryIfNeeded(sender, stats);
        return true;
    }

    /**
     * Shows one line for each command group the sender may use, with the same permission sets that
     * gate the handlers, so the help never offers a command that would be refused.
     */
    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage("§6BetterLibrarian commands:");
        if (hasAnyPermission(sender, ADMIN_PERMISSION, RELOAD_PERMISSION)) {
            sender.sendMessage("§e/" + label + " reload");
        }
        if (hasAnyPermission(sender,
                ADMIN_PERMISSION,
                FEATURE_PERMISSION,
                FEATURE_ENABLED_PERMISSION,
                FEATURE_REPLACE_PERMISSION,
                FEATURE_AFFECT_EXISTING_PERMISSION,
                FEATURE_AVOID_DUPLICATES_PERMISSION,
                FEATURE_DEBUG_PERMISSION)) {
            sender.sendMessage("§e/" + label + " feature <feature> <true|false>");
        }
        if (hasAnyPermission(sender,
                ADMIN_PERMISSION,
                PRICING_PERMISSION,
                PRICING_MIN_PERMISSION,
                PRICING_MAX_PERMISSION,
                PRICING_REQUIRE_BOOK_PERMISSION)) {
            sender.sendMessage("§e/" + label + " pricing <default-min-emeralds|default-max-emeralds|require-book-item> <value>");
        }
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_LIST_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book list");
        }
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_ADD_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book add <id> <enchantment> <level> [weight] [min max]");
        }
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_REMOVE_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book remove <id>");
        }
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_ENABLE_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book enable <id>");
        }
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_DISABLE_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book disable <id>");
        }
        if (hasAnyPermission(sender,
                ADMIN_PERMISSION,
                BOOK_PERMISSION,
                BOOK_SET_PERMISSION,
                BOOK_SET_ENCHANTMENT_PERMISSION,
                BOOK_SET_LEVEL_PERMISSION,
                BOOK_SET_WEIGHT_PERMISSION,
                BOOK_SET_MIN_PERMISSION,
                BOOK_SET_MAX_PERMISSION,
                BOOK_SET_ENABLED_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book set <id> <field> <value>");
        }
    }

    /**
     * The book section of the help, sent when an action is missing or unknown and filtered by the
     * same per-action nodes.
     */
    private void sendBookUsage(CommandSender sender, String label) {
        sender.sendMessage("§eUsage:");
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_LIST_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book list");
        }
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_ADD_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book add <id> <enchantment> <level> [weight] [min max]");
        }
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_REMOVE_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book remove <id>");
        }
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_ENABLE_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book enable <id>");
        }
        if (hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_DISABLE_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book disable <id>");
        }
        if (hasAnyPermission(sender,
                ADMIN_PERMISSION,
                BOOK_PERMISSION,
                BOOK_SET_PERMISSION,
                BOOK_SET_ENCHANTMENT_PERMISSION,
                BOOK_SET_LEVEL_PERMISSION,
                BOOK_SET_WEIGHT_PERMISSION,
                BOOK_SET_MIN_PERMISSION,
                BOOK_SET_MAX_PERMISSION,
                BOOK_SET_ENABLED_PERMISSION)) {
            sender.sendMessage("§e/" + label + " book set <id> <field> <value>");
        }
    }

    /**
     * Saves and then reloads, in that order: reloadSettings re-reads the file, so edits not yet
     * saved would be lost. Going through the file also puts command edits through the same
     * clamping and skipping as a manual edit. Villagers are rewritten when
     * affect-existing-villagers is on after the reload.
     */
    private RewriteStats saveAndApplyConfigChanges() {
        getConfig().options().parseComments(true);
        saveConfig();
        reloadSettings();

        if (settings.features().affectExistingVillagers()) {
            return rewriteLoadedLibrarians();
        }

        return new RewriteStats(0, 0);
    }

    /**
     * Checks the flag after the reload, matching the choice made in saveAndApplyConfigChanges, so
     * the counts shown are the ones that were actually applied.
     */
    private void sendRewriteSummaryIfNeeded(CommandSender sender, RewriteStats stats) {
        if (settings.features().affectExistingVillagers()) {
            sender.sendMessage("§aRewrote §f" + stats.tradesRewritten() + "§a trade(s) across §f"
                    + stats.villagersTouched() + "§a loaded librarian(s).");
        }
    }

    private ConfigurationSection getOrCreateBooksSection() {
        ConfigurationSection booksSection = getConfig().getConfigurationSection("books");
        if (booksSection == null) {
            booksSection = getConfig().createSection("books");
        }
        return booksSection;
    }

    /**
     * False when there is no books section or no value under the id.
     */
    private boolean bookExists(String id) {
        ConfigurationSection booksSection = getConfig().getConfigurationSection("books");
        return booksSection != null && booksSection.isSet(id);
    }

    /**
     * True if the sender holds any one of the plugin's permission nodes. It decides between help
     * and refusal, and whether tab completion offers anything.
     */
    private boolean canUseAnyCommand(CommandSender sender) {
        return hasAnyPermission(sender,
                ADMIN_PERMISSION,
                RELOAD_PERMISSION,
                FEATURE_PERMISSION,
                FEATURE_ENABLED_PERMISSION,
                FEATURE_REPLACE_PERMISSION,
                FEATURE_AFFECT_EXISTING_PERMISSION,
                FEATURE_AVOID_DUPLICATES_PERMISSION,
                FEATURE_DEBUG_PERMISSION,
                PRICING_PERMISSION,
                PRICING_MIN_PERMISSION,
                PRICING_MAX_PERMISSION,
                PRICING_REQUIRE_BOOK_PERMISSION,
                BOOK_PERMISSION,
                BOOK_LIST_PERMISSION,
                BOOK_ADD_PERMISSION,
                BOOK_REMOVE_PERMISSION,
                BOOK_ENABLE_PERMISSION,
                BOOK_DISABLE_PERMISSION,
                BOOK_SET_PERMISSION,
                BOOK_SET_ENCHANTMENT_PERMISSION,
                BOOK_SET_LEVEL_PERMISSION,
                BOOK_SET_WEIGHT_PERMISSION,
                BOOK_SET_MIN_PERMISSION,
                BOOK_SET_MAX_PERMISSION,
                BOOK_SET_ENABLED_PERMISSION);
    }

    /**
     * Stops at the first node the sender holds. An empty list returns false.
     */
    private boolean hasAnyPermission(CommandSender sender, String... permissions) {
        for (String permission : permissions) {
            if (sender.hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each feature key accepts the admin node, the feature category node or its own node. Null and
     * unknown keys return false, so a null from normalizeFeatureKey can be passed in directly.
     */
    private boolean hasPermissionForFeature(CommandSender sender, @Nullable String featureKey) {
        if (featureKey == null) {
            return false;
        }

        return switch (featureKey) {
            case "enabled" -> hasAnyPermission(sender, ADMIN_PERMISSION, FEATURE_PERMISSION, FEATURE_ENABLED_PERMISSION);
            case "replace-enchanted-book-trades" ->
                    hasAnyPermission(sender, ADMIN_PERMISSION, FEATURE_PERMISSION, FEATURE_REPLACE_PERMISSION);
            case "affect-existing-villagers" ->
                    hasAnyPermission(sender, ADMIN_PERMISSION, FEATURE_PERMISSION, FEATURE_AFFECT_EXISTING_PERMISSION);
            case "avoid-duplicates-per-villager" ->
                    hasAnyPermission(sender, ADMIN_PERMISSION, FEATURE_PERMISSION, FEATURE_AVOID_DUPLICATES_PERMISSION);
            case "debug-logging" ->
                    hasAnyPermission(sender, ADMIN_PERMISSION, FEATURE_PERMISSION, FEATURE_DEBUG_PERMISSION);
            default -> false;
        };
    }

    private boolean hasPermissionForPricing(CommandSender sender, @Nullable String pricingKey) {
        if (pricingKey == null) {
            return false;
        }

        return switch (pricingKey) {
            case "default-min-emeralds" -> hasAnyPermission(sender, ADMIN_PERMISSION, PRICING_PERMISSION, PRICING_MIN_PERMISSION);
            case "default-max-emeralds" -> hasAnyPermission(sender, ADMIN_PERMISSION, PRICING_PERMISSION, PRICING_MAX_PERMISSION);
            case "require-book-item" -> hasAnyPermission(sender, ADMIN_PERMISSION, PRICING_PERMISSION, PRICING_REQUIRE_BOOK_PERMISSION);
            default -> false;
        };
    }

    /**
     * Expects a lowercase action name from BOOK_ACTIONS. The set action passes with any set-field
     * node, matching the gate in handleBookSetCommand.
     */
    private boolean hasPermissionForBookAction(CommandSender sender, String action) {
        return switch (action) {
            case "list" -> hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_LIST_PERMISSION);
            case "add" -> hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_ADD_PERMISSION);
            case "remove" -> hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_REMOVE_PERMISSION);
            case "enable" -> hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_ENABLE_PERMISSION);
            case "disable" -> hasAnyPermission(sender, ADMIN_PERMISSION, BOOK_PERMISSION, BOOK_DISABLE_PERMISSION);
            case "set" -> hasAnyPermission(sender,
                    ADMIN_PERMISSION,
                    BOOK_PERMISSION,
                    BOOK_SET_PERMISSION,
                    BOOK_SET_ENCHANTMENT_PERMISSION,
                    BOOK_SET_LEVEL_PERMISSION,
                    BOOK_SET_WEIGHT_PERMISSION,
                    BOOK_SET_MIN_PERMISSION,
                    BOOK_SET_MAX_PERMISSION,
                    BOOK_SET_ENABLED_PERMISSION);
            default -> false;
        };
    }

    /**
     * Each field accepts the admin, book or book.set nodes, or its own leaf node. Null returns
     * false, so the result of normalizeBookSetField can be passed in unchecked.
     */
    private boolean hasPermissionForBookSetField(CommandSender sender, @Nullable String field) {
        if (field == null) {
            return false;
        }

        return switch (field) {
            case "enchantment" -> hasAnyPermission(sender,
                    ADMIN_PERMISSION,
                    BOOK_PERMISSION,
                    BOOK_SET_PERMISSION,
                    BOOK_SET_ENCHANTMENT_PERMISSION);
            case "level" -> hasAnyPermission(sender,
                    ADMIN_PERMISSION,
                    BOOK_PERMISSION,
                    BOOK_SET_PERMISSION,
                    BOOK_SET_LEVEL_PERMISSION);
            case "weight" -> hasAnyPermission(sender,
                    ADMIN_PERMISSION,
                    BOOK_PERMISSION,
                    BOOK_SET_PERMISSION,
                    BOOK_SET_WEIGHT_PERMISSION);
            case "min-emeralds" -> hasAnyPermission(sender,
                    ADMIN_PERMISSION,
                    BOOK_PERMISSION,
                    BOOK_SET_PERMISSION,
                    BOOK_SET_MIN_PERMISSION);
            case "max-emeralds" -> hasAnyPermission(sender,
                    ADMIN_PERMISSION,
                    BOOK_PERMISSION,
                    BOOK_SET_PERMISSION,
                    BOOK_SET_MAX_PERMISSION);
            case "enabled" -> hasAnyPermission(sender,
                    ADMIN_PERMISSION,
                    BOOK_PERMISSION,
                    BOOK_SET_PERMISSION,
                    BOOK_SET_ENABLED_PERMISSION);
            default -> false;
        };
    }

    /**
     * Adds explanatory YAML comments above a new entry and each of its fields. They reach the file
     * because comment parsing is turned on before the save.
     */
    private void applyBookComments(String basePath) {
        FileConfiguration config = getConfig();
        config.setComments(basePath, List.of("Added or updated in-game with /betterlibrarian book commands."));
        config.setComments(basePath + ".enabled", List.of("Set to false to keep the entry without rolling it."));
        config.setComments(basePath + ".enchantment", List.of("Use a namespaced enchantment key, for example minecraft:mending."));
        config.setComments(basePath + ".level", List.of("Must stay within the enchantment's valid level range."));
        config.setComments(basePath + ".weight", List.of("Higher weight means the book is rolled more often."));
        config.setComments(basePath + ".min-emeralds", List.of("Optional per-book minimum emerald price override."));
        config.setComments(basePath + ".max-emeralds", List.of("Optional per-book maximum emerald price override."));
    }

    /**
     * Maps typed aliases, in any case, to a canonical key from FEATURE_KEYS. Example: "Replace"
     * and "replace-trades" both become replace-enchanted-book-trades. Unknown text returns null.
     */
    @Nullable
    private String normalizeFeatureKey(String token) {
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "enabled" -> "enabled";
            case "replace", "replace-trades", "replace-enchanted-book-trades" -> "replace-enchanted-book-trades";
            case "affect-existing", "affect-existing-villagers" -> "affect-existing-villagers";
            case "avoid-duplicates", "avoid-duplicates-per-villager" -> "avoid-duplicates-per-villager";
            case "debug", "debug-logging" -> "debug-logging";
            default -> null;
        };
    }

    /**
     * Short aliases for pricing keys: min, max and book map to the full key names. Unknown text
     * returns null.
     */
    @Nullable
    private String normalizePricingKey(String token) {
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "min", "default-min", "default-min-emeralds" -> "default-min-emeralds";
            case "max", "default-max", "default-max-emeralds" -> "default-max-emeralds";
            case "book", "require-book", "require-book-item" -> "require-book-item";
            default -> null;
        };
    }

    /**
     * min, max and enable are shorthands for min-emeralds, max-emeralds and enabled. The other
     * fields must be typed in full.
     */
    @Nullable
    private String normalizeBookSetField(String token) {
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "enchantment" -> "enchantment";
            case "level" -> "level";
            case "weight" -> "weight";
            case "min", "min-emeralds" -> "min-emeralds";
            case "max", "max-emeralds" -> "max-emeralds";
            case "enabled", "enable" -> "enabled";
            default -> null;
        };
    }

    @Nullable
    private String normalizeBookId(String token) {
        String normalized = token.toLowerCase(Locale.ROOT);
        return normalized.matches("[a-z0-9_]+") ? normalized : null;
    }

    /**
     * Accepts several spellings in any case, such as "ON" or "disabled". Anything else returns
     * null so the caller can send an error instead of assuming false.
     */
    @Nullable
    private Boolean parseBoolean(String token) {
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes", "enable", "enabled" -> true;
            case "false", "off", "no", "disable", "disabled" -> false;
            default -> null;
        };
    }

    /**
     * Returns null for text that is not a number and for numbers beyond the int range, such as
     * "ten" or "99999999999". Range checks are left to the callers.
     */
    @Nullable
    private Integer parseInteger(String token) {
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * args.length includes the word being typed, so case 1 completes the subcommand, and so on.
     * Every list is filtered by the sender's permissions, so completion offers only what the
     * command would allow.
     */
    @NotNull
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!canUseAnyCommand(sender)) {
            return List.of();
        }

        return switch (args.length) {
            case 1 -> matchPrefix(availableTopLevelCommands(sender), args[0]);
            case 2 -> switch (args[0].toLowerCase(Locale.ROOT)) {
                case "feature" -> matchPrefix(availableFeatureKeys(sender), args[1]);
                case "pricing", "price" -> matchPrefix(availablePricingKeys(sender), args[1]);
                case "book", "books" -> matchPrefix(availableBookActions(sender), args[1]);
                default -> List.of();
            };
            case 3 -> switch (args[0].toLowerCase(Locale.ROOT)) {
                case "feature" -> hasPermissionForFeature(sender, normalizeFeatureKey(args[1]))
                        ? matchPrefix(List.of("true", "false"), args[2]) : List.of();
                // Only require-book-item gets true and false suggestions. The numeric pricing keys
                // get none, because any whole number from 1 to 64 is valid.
                case "pricing", "price" -> normalizePricingKey(args[1]) != null
                        && normalizePricingKey(args[1]).equals("require-book-item")
                        && hasPermissionForPricing(sender, normalizePricingKey(args[1]))
                        ? matchPrefix(List.of("true", "false"), args[2]) : List.of();
                // Ids are suggested only for actions that take an existing id. add takes a new id,
                // so nothing is suggested for it.
                case "book", "books" -> switch (args[1].toLowerCase(Locale.ROOT)) {
                    case "remove", "enable", "disable", "set" -> hasPermissionForBookAction(sender, args[1].toLowerCase(Locale.ROOT))
                            ? matchPrefix(currentBookIds(), args[2]) : List.of();
                    default -> List.of();
                };
                default -> List.of();
            };
            case 4 -> switch (args[0].toLowerCase(Locale.ROOT)) {
                case "book", "books" -> switch (args[1].toLowerCase(Locale.ROOT)) {
                    case "add" -> hasPermissionForBookAction(sender, "add")
                            ? matchPrefix(availableEnchantments(), args[3]) : List.of();
                    // The field list does not depend on the id typed before it, and is filtered
                    // only by the sender's field permissions.
                    case "set" -> matchPrefix(availableBookSetFields(sender), args[3]);
                    default -> List.of();
                };
                default -> List.of();
            };
            case 5 -> switch (args[0].toLowerCase(Locale.ROOT)) {
                case "book", "books" -> switch (args[1].toLowerCase(Locale.ROOT)) {
                    case "set" -> suggestBookSetValue(sender, args[2], args[3], args[4]);
                    default -> List.of();
                };
                default -> List.of();
            };
            default -> List.of();
        };
    }

    /**
     * Suggests typical values for the chosen field. Level and weight offer fixed numbers from 1 to
     * 5 without checking the book's enchantment; the command itself enforces the real limits. The
     * id argument does not affect the result.
     */
    private List<String> suggestBookSetValue(CommandSender sender, String id, String fieldToken, String prefix) {
        String field = normalizeBookSetField(fieldToken);
        if (field == null || !hasPermissionForBookSetField(sender, field)) {
            return List.of();
        }

        return switch (field) {
            case "enchantment" -> matchPrefix(availableEnchantments(), prefix);
            case "enabled" -> matchPrefix(List.of("true", "false"), prefix);
            case "level" -> matchPrefix(List.of("1", "2", "3", "4", "5"), prefix);
            case "weight" -> matchPrefix(List.of("1", "2", "3", "4", "5"), prefix);
            case "min-emeralds", "max-emeralds" -> matchPrefix(List.of("8", "16", "32", "64"), prefix);
            default -> List.of();
        };
    }

    /**
     * A group is offered only if at least one of its keys or actions is permitted. The aliases
     * price and books work when typed but are never suggested.
     */
    private List<String> availableTopLevelCommands(CommandSender sender) {
        List<String> commands = new ArrayList<>();
        if (hasAnyPermission(sender, ADMIN_PERMISSION, RELOAD_PERMISSION)) {
            commands.add("reload");
        }
        if (!availableFeatureKeys(sender).isEmpty()) {
            commands.add("feature");
        }
        if (!availablePricingKeys(sender).isEmpty()) {
            commands.add("pricing");
        }
        if (!availableBookActions(sender).isEmpty()) {
            commands.add("book");
        }
        return commands;
    }

    private List<String> availableFeatureKeys(CommandSender sender) {
        List<String> keys = new ArrayList<>();
        for (String featureKey : FEATURE_KEYS) {
            if (hasPermissionForFeature(sender, featureKey)) {
                keys.add(featureKey);
            }
        }
        return keys;
    }

    private List<String> availablePricingKeys(CommandSender sender) {
        List<String> keys = new ArrayList<>();
        for (String pricingKey : PRICING_KEYS) {
            if (hasPermissionForPricing(sender, pricingKey)) {
                keys.add(pricingKey);
            }
        }
        return keys;
    }

    private List<String> availableBookActions(CommandSender sender) {
        List<String> actions = new ArrayList<>();
        for (String action : BOOK_ACTIONS) {
            if (hasPermissionForBookAction(sender, action)) {
                actions.add(action);
            }
        }
        return actions;
    }

    private List<String> availableBookSetFields(CommandSender sender) {
        List<String> fields = new ArrayList<>();
        for (String field : BOOK_SET_KEYS) {
            if (hasPermissionForBookSetField(sender, field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Ids come from the raw config, so disabled and invalid entries are offered too, in sorted
     * order.
     */
    private List<String> currentBookIds() {
        ConfigurationSection booksSection = getConfig().getConfigurationSection("books");
        if (booksSection == null) {
            return List.of();
        }

        return booksSection.getKeys(false).stream().sorted().toList();
    }

    /**
     * Suggests full namespaced keys for every registered enchantment. Because matching is by
     * prefix, typing "mend" matches nothing, while "minecraft:mend" matches minecraft:mending.
     */
    private List<String> availableEnchantments() {
        return Registry.ENCHANTMENT.keyStream().map(NamespacedKey::toString).sorted().toList();
    }

    /**
     * Case-insensitive prefix filter with sorted output. An empty prefix returns every option.
     */
    private List<String> matchPrefix(Collection<String> options, String prefix) {
        String loweredPrefix = prefix.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(loweredPrefix))
                .sorted()
                .toList();
    }

    /**
     * An inclusive emerald price range. readRange builds it with both bounds in 1 to 64 and min no
     * greater than max.
     */
    private record IntRange(int min, int max) {
    }

    /**
     * Counts from one rewrite pass: librarians whose trades changed, and the book trades replaced
     * across them.
     */
    private record RewriteStats(int villagersTouched, int tradesRewritten) {
    }
}

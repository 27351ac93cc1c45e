/*
 * Drives the BetterLibrarian plug-in through console lines and checks what it prints, writes to
 * config.yml and offers on villagers. Each test gets a new temporary server root and a freshly
 * loaded but not yet enabled plug-in. A test may write config.yml with withConfig before start(),
 * so enabling reads a hand-made file instead of the bundled one. After that, run() feeds command
 * lines and returns only what they printed, because StandInConsole clears its buffer on every
 * call. Trade lines are compared through bookTrades, so the order of a villager's trades never
 * matters.
 */
package io.calnetec.betterlibrarian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, each run from the stand-in server's console as an admin types it.
 */
class BetterLibrarianPluginTest {

    /**
     * Three entries are enabled here, because silk_touch is switched off. Each enabled entry has
     * min equal to max, so its price is fixed: mending 10, unbreaking_3 30, and efficiency_5,
     * which has no price of its own, takes the default 20. Bare keys such as mending are written
     * out as minecraft:mending in trades, and mending, given no level, appears at level 1.
     */
    static final String CONFIG = """
            # Hand-written settings.
            features:
              debug-logging: true
            pricing:
              default-min-emeralds: 20
              default-max-emeralds: 20
              require-book-item: false
            books:
              mending:
                enchantment: mending
                min-emeralds: 10
                max-emeralds: 10
              efficiency_5:
                enchantment: minecraft:efficiency
                level: 5
              unbreaking_3:
                enchantment: unbreaking
                level: 3
                min-emeralds: 30
                max-emeralds: 30
              silk_touch:
                enabled: false
                enchantment: silk_touch
            """;
    /**
     * These are in sorted order to match bookTrades. There is one line per enabled CONFIG entry,
     * so equality shows that each of the librarian's three book trades got a different book. No "+
     * BOOK x1" appears, because CONFIG sets require-book-item to false.
     */
    static final List<String> CONFIGURED_TRADES = List.of(
            "  ENCHANTED_BOOK x1 {minecraft:efficiency=5} for EMERALD x20 (uses 0/12)",
            "  ENCHANTED_BOOK x1 {minecraft:mending=1} for EMERALD x10 (uses 0/12)",
            "  ENCHANTED_BOOK x1 {minecraft:unbreaking=3} for EMERALD x30 (uses 0/12)");

    /**
     * JUnit gives each test a new empty directory, so a config.yml written or rewritten by one
     * test never reaches the next.
     */
    @TempDir
    File root;
    StandInConsole console;

    /**
     * The constructor only loads the plug-in, which leaves each test free to call withConfig
     * before start() enables it.
     */
    @BeforeEach
    void loadPlugin() {
        console = new StandInConsole(root);
    }

    /**
     * Only indented enchanted-book lines are kept, which drops the "Villager #n (...)" headings,
     * other trades and log lines. Sorting makes lists comparable however the trades were printed.
     */
    static List<String> bookTrades(String output) {
        return output.lines().filter(line -> line.startsWith("  ENCHANTED_BOOK")).sorted().toList();
    }

    @Test
    void startsWithTheBundledBooksAndStops() {
        // No config.yml is written first, so the bundled one is used. The startup count of 5
        // counts enabled books only, as the CONFIG tests show with 3 of 4. The list below names
        // six, because listing also includes disabled entries.
        assertTrue(console.start().contains("[BetterLibrarian] BetterLibrarian enabled with 5 configured book(s)."));
        String output = console.run("betterlibrarian book list", "summon librarian");
        assertTrue(output.contains(
                "Configured books (6): efficiency_5, mending, protection_4, sharpness_5, silk_touch, unbreaking_3"));
        List<String> trades = bookTrades(output);
        assertEquals(3, trades.size());
        // Bundled prices are not checked since they may vary, so only the enchantment and the
        // required book are matched. silk_touch is missing from the pattern, which means it is
        // never offered.
        assertTrue(trades.stream().allMatch(trade -> trade.matches(
                ".*\\{minecraft:(mending=1|efficiency=5|unbreaking=3|sharpness=5|protection=4)}.* \\+ BOOK x1 .*")), trades::toString);
        assertTrue(console.stop().contains("[BetterLibrarian] BetterLibrarian disabled."));
    }

    @Test
    void enableKeepsAHandEditedConfigAndRewritesLoadedLibrarians() {
        assertTrue(console.withConfig(CONFIG).start().contains("enabled with 3 configured book(s)."));
        // The file must come back byte for byte, comment and missing keys included, so enabling
        // neither rewrites the file nor fills in defaults.
        assertEquals(CONFIG, console.configText());
        // The librarian is summoned while affect-existing is still off, so its trades are already
        // set when the switch is turned on. The short name "affect-existing" is accepted for
        // affect-existing-villagers.
        console.run("summon librarian", "betterlibrarian feature affect-existing true");
        // The startup pass that runs on reload now may touch loaded villagers, so it rewrites all
        // 3 book trades of the one librarian summoned before.
        String output = console.run("reload");
        assertTrue(output.contains("Rewrote 3 enchanted-book trades across 1 loaded librarian(s) on startup."), output);
        assertEquals(CONFIGURED_TRADES, bookTrades(console.run("trades")));
    }

    @Test
    void replacesEachEnchantedBookTradeWithADifferentConfiguredBook() {
        console.withConfig(CONFIG).start();
        // Both villagers are summoned in one run, so one output holds both trade lists.
        String output = console.run("summon librarian", "summon farmer");
        assertEquals(CONFIGURED_TRADES, bookTrades(output));
        // The librarian's non-book trade is left as the server made it.
        assertTrue(output.contains("  EMERALD x1 for PAPER x24 (uses 0/16)"));
        // The farmer has no enchanted-book trades, so its trades print unchanged.
        assertTrue(output.contains("Villager #2 (FARMER):\n  EMERALD x1 for WHEAT x20 (uses 0/16)\n"
                + "  BREAD x6 for EMERALD x1 (uses 0/16)\n"));
        // This line appears only because CONFIG turns debug-logging on.
        assertTrue(output.contains("Replaced trade with minecraft:mending 1 for 10 emerald(s)."));
    }

    @Test
    void leavesTradesAsTheServerMadeThemWhenReplacementIsOff() {
        console.withConfig(CONFIG).start();
        // The server's own book trades ask for a book, which the configured trades do not.
        for (String off : List.of("feature enabled off", "feature replace off", "book disable mending")) {
            // Each pass first resets everything to on, with only mending enabled. Turning mending
            // off in the last case then leaves no enabled book at all, rather than falling back to
            // the other two.
            console.run("betterlibrarian feature enabled on", "betterlibrarian feature replace on",
                    "betterlibrarian book disable efficiency_5", "betterlibrarian book disable unbreaking_3",
                    "betterlibrarian book enable mending");
            List<String> trades = bookTrades(console.run("betterlibrarian " + off, "summon librarian"));
            assertEquals(3, trades.size());
            // All three server-made trades stay, and each still asks for a book.
            assertTrue(trades.stream().allMatch(trade -> trade.contains(" + BOOK x1 ")), off + ": " + trades);
        }
    }

    @Test
    void helpShowsThePermittedLinesAndRefusesASenderWithoutPermission() {
        console.start();
        // The console holds every permission, so help prints its full 10 lines.
        assertEquals(10, console.run("betterlibrarian").lines().count());
        // "as <permission>" runs the rest of the line for a sender holding only that permission.
        // An unknown subcommand falls back to help, which lists only the one permitted line.
        assertEquals("BetterLibrarian commands:\n/betterlibrarian book list\n",
                console.run("as betterlibrarian.book.list betterlibrarian nonsense"));
        // "none" holds no permission, so both the bare command and an unknown subcommand are
        // refused.
        assertEquals("You do not have permission to use this command.\n".repeat(2),
                console.run("as none betterlibrarian", "as none betterlibrarian nonsense"));
    }

    @Test
    void reloadAppliesAHandEditAndKeepsItInTheFile() {
        console.withConfig(CONFIG).start();
        // "level: 5" occurs only in efficiency_5 and "level: 3" only in unbreaking_3, so each edit
        // adds enabled: false at that entry's indent. With silk_touch already off, only mending is
        // left enabled.
        String edited = CONFIG.replace("level: 5", "level: 5\n    enabled: false")
                .replace("level: 3", "level: 3\n    enabled: false");
        // The file is rewritten while the plug-in runs, so only the reload below can pick the
        // change up.
        console.withConfig(edited);
        assertTrue(console.run("betterlibrarian reload").contains("BetterLibrarian config reloaded. Enabled books: 1"));
        assertEquals(edited, console.configText());
        // With a single enabled book, every book trade gets mending at its fixed price of 10.
        // distinct folds the repeated lines into one.
        assertEquals(List.of("  ENCHANTED_BOOK x1 {minecraft:mending=1} for EMERALD x10 (uses 0/12)"),
                bookTrades(console.run("summon librarian")).stream().distinct().toList());
    }

    @Test
    void featureSwitchesAreWrittenAndApplied() {
        console.withConfig(CONFIG).start();
        // "debug" is accepted for debug-logging, and "no" is read as false.
        assertEquals("Set feature debug-logging to false.\n", console.run("betterlibrarian feature debug no"));
        assertTrue(console.configText().contains("debug-logging: false"));
        // The trades are still replaced, but with debug-logging off the per-trade log line is
        // gone.
        assertFalse(console.run("summon librarian").contains("Replaced trade"));
        // Each message answers one line, in order. "speed" is no feature. "avoid-duplicates" is
        // recognised, so the bad value "maybe" is what gets reported. A missing value prints
        // usage. A sender holding only the debug permission may set debug-logging but not enabled.
        assertEquals("""
                Unknown feature. Valid features: enabled, replace-enchanted-book-trades, affect-existing-villagers, \
                avoid-duplicates-per-villager, debug-logging
                Value must be true or false.
                Usage: /betterlibrarian feature <feature> <true|false>
                Set feature debug-logging to true.
                You do not have permission to edit feature enabled.
                """, console.run("betterlibrarian feature speed on", "betterlibrarian feature avoid-duplicates maybe",
                "betterlibrarian feature debug", "as betterlibrarian.feature.debug betterlibrarian feature debug on",
                "as betterlibrarian.feature.debug betterlibrarian feature enabled off"));
    }

    @Test
    void pricingIsCheckedWrittenAndUsedByNewTrades() {
        console.withConfig(CONFIG).start();
        // 65 is above the range, "x" is not a number ("price" works in place of "pricing"), and
        // "maybe" is not a boolean.
        assertEquals("Value must be a whole number from 1 to 64.\n".repeat(2) + "Value must be true or false.\n",
                console.run("betterlibrarian pricing min 65", "betterlibrarian price max x", "betterlibrarian pricing book maybe"));
        console.run("betterlibrarian price min 5", "betterlibrarian pricing max 5", "betterlibrarian pricing book yes");
        // The three keys are changed where they stand in the file, keeping their order.
        assertTrue(console.configText().contains("default-min-emeralds: 5\n  default-max-emeralds: 5\n  require-book-item: true"));
        // efficiency_5 has no price of its own, so it takes the new default min and max of 5.
        // require-book-item now adds "+ BOOK x1".
        assertTrue(bookTrades(console.run("summon librarian"))
                .contains("  ENCHANTED_BOOK x1 {minecraft:efficiency=5} for EMERALD x5 + BOOK x1 (uses 0/12)"));
    }

    @Test
    void bookListNamesEveryEntryOrSaysThereIsNone() {
        console.withConfig(CONFIG).start();
        // "books" works in place of "book". All 4 entries are counted, including the disabled
        // silk_touch, and the names are sorted.
        assertEquals("Configured books (4): efficiency_5, mending, silk_touch, unbreaking_3\n",
                console.run("betterlibrarian books list"));
        // An empty books map loaded by reload leaves nothing to list.
        console.withConfig("books: {}\n").run("betterlibrarian reload");
        assertEquals("No book entries are currently configured.\n", console.run("betterlibrarian book list"));
    }

    @Test
    void bookAddWritesTheEntryWithCommentsAndOffersIt() {
        console.withConfig("# Kept comment.\npricing:\n  default-min-emeralds: 20\n  default-max-emeralds: 20\nbooks: {}\n").start();
        // Arguments go id, enchantment, level, then an optional weight and an optional min and max
        // pair. So "1 2 7 9" means level 1, weight 2, min 7, max 9, and "2 4" means level 2,
        // weight 4.
        assertEquals("""
                Added book luck (minecraft:luck_of_the_sea 3).
                Added book fixed (minecraft:mending 1).
                Added book weighted (minecraft:unbreaking 2).
                """, console.run("betterlibrarian book add luck luck_of_the_sea 3",
                "betterlibrarian book add fixed minecraft:mending 1 2 7 9",
                "betterlibrarian book add weighted unbreaking 2 4"));
        String file = console.configText();
        // The leading hand-written comment survives the rewrite.
        assertTrue(file.startsWith("# Kept comment.\n"), file);
        // A new entry is written with explanatory comments, and the bare key is stored with the
        // minecraft: namespace.
        assertTrue(file.contains("""
                  luck:
                    # Set to false to keep the entry without rolling it.
                    enabled: true
                    # Use a namespaced enchantment key, for example minecraft:mending.
                    enchantment: minecraft:luck_of_the_sea
                """), file);
        assertTrue(file.contains("min-emeralds: 7\n    # Optional per-book maximum emerald price override.\n    max-emeralds: 9"), file);
        // luck has no price of its own, so it takes the default 20. This file has no
        // require-book-item, and the trade still asks for a book.
        assertTrue(bookTrades(console.run("summon librarian")).contains(
                "  ENCHANTED_BOOK x1 {minecraft:luck_of_the_sea=3} for EMERALD x20 + BOOK x1 (uses 0/12)"));
    }

    @Test
    void bookAddRefusesBadArguments() {
        console.start();
        // Each line trips one check. "1 1 5" gives a min without a max, so usage is shown. The
        // hyphen breaks the id rule. The bundled config already has mending. speed is no
        // enchantment. Mending goes only to level 1. Weight 0 is below 1. Min 0 and max 65 are
        // outside 1-64.
        assertEquals("""
                Usage: /betterlibrarian book add <id> <enchantment> <level> [weight] [min max]
                Book id must use only letters, numbers, and underscores.
                A book entry with id 'mending' already exists.
                Unknown enchantment key: speed
                Level must be between 1 and 1 for minecraft:mending.
                Weight must be a whole number of at least 1.
                Min and max must be whole numbers from 1 to 64.
                """, console.run("betterlibrarian book add x mending 1 1 5",
                "betterlibrarian book add bad-id mending 1", "betterlibrarian book add mending mending 1",
                "betterlibrarian book add x speed 1", "betterlibrarian book add x mending 2",
                "betterlibrarian book add x mending 1 0", "betterlibrarian book add x mending 1 1 0 65"));
    }

    @Test
    void bookRemoveDeletesTheEntry() {
        console.withConfig(CONFIG).start();
        console.run("betterlibrarian book remove mending");
        // The whole entry is removed, and no other line of CONFIG mentions mending.
        assertFalse(console.configText().contains("mending"));
        assertEquals("No configured book exists with id 'mending'.\n", console.run("betterlibrarian book remove mending"));
    }

    @Test
    void bookDisableStopsOfferingABookAndEnableBringsItBack() {
        console.withConfig(CONFIG).start();
        assertEquals("Set book mending to enabled=false.\n", console.run("betterlibrarian book disable mending"));
        // enabled: false is added after the entry's existing keys, which keep their order and
        // values.
        assertTrue(console.configText().contains("mending:\n    enchantment: mending\n    min-emeralds: 10\n    max-emeralds: 10\n    enabled: false"));
        // Neither a trade line nor, with debug-logging on, a replacement log line names mending
        // any more.
        assertFalse(console.run("summon librarian").contains("mending"));
        // Disabling keeps the entry in the file, so the list still names it.
        assertTrue(console.run("betterlibrarian book list").contains("mending"));
        console.run("betterlibrarian book enable mending");
        assertEquals(CONFIGURED_TRADES, bookTrades(console.run("summon librarian")));
    }

    @Test
    void bookSetWritesEachFieldWithinItsLimits() {
        console.withConfig(CONFIG).start();
        // efficiency_5 is at level 5, above mending's maximum of 1, so the enchantment cannot
        // change first. Level 2 is refused for mending. A sender allowed only the weight field
        // cannot touch level.
        assertEquals("""
                Current level 5 is too high for minecraft:mending. Set the level first or choose another enchantment.
                Level must be between 1 and 1 for minecraft:mending.
                You do not have permission to edit book field level.
                """, console.run("betterlibrarian book set efficiency_5 enchantment mending",
                "betterlibrarian book set mending level 2",
                "as betterlibrarian.book.set.weight betterlibrarian book set mending level 1"));
        // Level 1 is set before the enchantment changes. The weight-only sender succeeds here
        // because it edits its own field.
        console.run("betterlibrarian book set efficiency_5 level 1", "betterlibrarian book set efficiency_5 enchantment sharpness",
                "as betterlibrarian.book.set.weight betterlibrarian book set efficiency_5 weight 4",
                "betterlibrarian book set efficiency_5 min 3", "betterlibrarian book set efficiency_5 max 3");
        // The id stays efficiency_5 even though the entry now holds sharpness 1. New keys go after
        // the existing ones.
        assertTrue(console.configText().contains("""
                  efficiency_5:
                    enchantment: minecraft:sharpness
                    level: 1
                    weight: 4
                    min-emeralds: 3
                    max-emeralds: 3
                """), console.configText());
        List<String> trades = bookTrades(console.run("summon librarian"));
        // Min and max of 3 fix the price at 3.
        assertTrue(trades.contains("  ENCHANTED_BOOK x1 {minecraft:sharpness=1} for EMERALD x3 (uses 0/12)"), trades::toString);
        // "enable" is accepted for the enabled field. Turning silk_touch on brings the enabled
        // count from 3 to 4.
        console.run("betterlibrarian book set silk_touch enable true");
        assertTrue(console.run("betterlibrarian reload").contains("Enabled books: 4"));
    }

    @Test
    void tabCompletionFollowsPositionPrefixAndPermissions() {
        console.withConfig(CONFIG).start();
        // A trailing space asks for the next argument. Otherwise the last word is matched as a
        // prefix ignoring case, so "E" gives efficiency_5, "minecraft:UNB" gives
        // minecraft:unbreaking and "m" gives both price fields. Restricted senders see only the
        // branches their permission reaches, and "none" gets nothing.
        assertEquals("""
                Completions: book, feature, pricing, reload
                Completions: default-max-emeralds, default-min-emeralds, require-book-item
                Completions: efficiency_5
                Completions: minecraft:unbreaking
                Completions: max-emeralds, min-emeralds
                Completions: false
                Completions: feature
                Completions: set
                Completions: weight
                Completions: (none)
                """, console.run("tab betterlibrarian ", "tab betterlibrarian price ", "tab betterlibrarian book set E",
                "tab betterlibrarian book add x minecraft:UNB", "tab betterlibrarian book set mending m",
                "tab betterlibrarian book set mending enable F", "as betterlibrarian.feature.debug tab betterlibrarian ",
                "as betterlibrarian.book.set.weight tab betterlibrarian book ",
                "as betterlibrarian.book.set.weight tab betterlibrarian book set mending ", "as none tab betterlibrarian "));
    }

    @Test
    void loadingSkipsClampsAndSwapsBadEntriesWithWarnings() {
        // Each entry breaks one loading rule. Only clamped, reversed and one_end survive, which
        // gives the 3 books counted at startup.
        String output = console.withConfig("""
                pricing:
                  default-min-emeralds: 25
                  default-max-emeralds: 20
                books:
                  no_enchantment:
                    level: 1
                  unknown:
                    enchantment: speed
                  level_zero:
                    enchantment: mending
                    level: 0
                  too_high:
                    enchantment: mending
                    level: 2
                  clamped:
                    enchantment: mending
                    weight: -5
                    min-emeralds: 0
                    max-emeralds: 100
                  reversed:
                    enchantment: efficiency
                    min-emeralds: 40
                    max-emeralds: 10
                  one_end:
                    enchantment: unbreaking
                    max-emeralds: 21
                """).start();
        for (String warning : List.of("pricing.default price range had min greater than max. Swapping the values.",
                "Book 'no_enchantment' is missing an enchantment key and was skipped.",
                "Book 'unknown' references unknown enchantment 'speed' and was skipped.",
                "Book 'level_zero' has invalid level 0 for enchantment minecraft:mending and was skipped.",
                "Book 'too_high' has invalid level 2 for enchantment minecraft:mending and was skipped.",
                "books.clamped price range was clamped into the valid 1-64 emerald range.",
                "books.reversed price range had min greater than max. Swapping the values.",
                "BetterLibrarian enabled with 3 configured book(s).")) {
            assertTrue(output.contains("[BetterLibrarian] " + warning), warning);
        }
        for (String trade : bookTrades(console.run("summon librarian"))) {
            // The price is the number after "for EMERALD x".
            int price = Integer.parseInt(trade.replaceAll(".* for EMERALD x(\\d+) .*", "$1"));
            // mending comes from clamped, whose 0 and 100 become 1-64. efficiency comes from
            // reversed, whose 40 and 10 are swapped to 10-40. unbreaking, from one_end, takes min
            // 20 from the swapped defaults of 25 and 20, and its own max of 21.
            int[] range = trade.contains("mending") ? new int[] {1, 64}
                    : trade.contains("efficiency") ? new int[] {10, 40} : new int[] {20, 21};
            assertTrue(price >= range[0] && price <= range[1], trade);
        }
    }

    @Test
    void permissionsCoverAllTheirGroupOrTheirOwnKey() {
        console.start();
        // A group permission covers every key under it: admin covers all, feature covers only
        // features, pricing covers only pricing, and book covers book commands but not reload. A
        // leaf such as pricing.min or book.set.weight covers only itself, while book.set covers
        // every field, level included.
        assertEquals("""
                Set feature debug-logging to true.
                BetterLibrarian config reloaded. Enabled books: 5
                Set feature enabled to true.
                You do not have permission to edit pricing.
                Set pricing.require-book-item to true.
                You do not have permission to manage configured books.
                Updated book mending field weight.
                You do not have permission to reload BetterLibrarian.
                Set pricing.default-min-emeralds to 9.
                You do not have permission to edit pricing key default-max-emeralds.
                You do not have permission to list books.
                Updated book mending field level.
                You do not have permission to edit book field level.
                """, console.run("as betterlibrarian.admin betterlibrarian feature debug on",
                "as betterlibrarian.admin betterlibrarian reload",
                "as betterlibrarian.feature betterlibrarian feature enabled on",
                "as betterlibrarian.feature betterlibrarian pricing min 9",
                "as betterlibrarian.pricing betterlibrarian pricing book yes",
                "as betterlibrarian.pricing betterlibrarian book list",
                "as betterlibrarian.book betterlibrarian book set mending weight 2",
                "as betterlibrarian.book betterlibrarian reload",
                "as betterlibrarian.pricing.min betterlibrarian pricing min 9",
                "as betterlibrarian.pricing.min betterlibrarian pricing max 9",
                "as betterlibrarian.book.remove betterlibrarian book list",
                "as betterlibrarian.book.set betterlibrarian book set mending level 1",
                "as betterlibrarian.book.set.weight betterlibrarian book set mending level 1"));
    }
}

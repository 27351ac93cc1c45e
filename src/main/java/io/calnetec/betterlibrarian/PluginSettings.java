/*
 * Bundles parsed settings: feature switches, pricing defaults, the book list and a key set for
 * membership checks.
 */
package io.calnetec.betterlibrarian;

import java.util.List;
import java.util.Set;

record PluginSettings(FeatureFlags features,
PricingSettings pricing,
List<ConfiguredBook> books,
Set<BookKey> configuredBookKeys) {

/**
 * Replacement needs both switches on and a non-empty book list.
 */
boolean isReplacementEnabled() {
return features.enabled
&& features.replaceEnchantedBookTrades
&& !books.isEmpty();
}

/**
 * The match is on enchantment key and level together.
 */
boolean isConfiguredBook(BookKey key) {
return configuredBookKeys.contains(key);
}

record FeatureFlags(boolean enabled,
boolean replaceEnchantedBookTrades,
boolean affectExistingVillagers,
boolean avoidDuplicatesPerVillager,
boolean debugLogging) {}

record PricingSettings(int defaultMinEmeralds,
int defaultMaxEmeralds,
boolean requireBookItem) {}
}

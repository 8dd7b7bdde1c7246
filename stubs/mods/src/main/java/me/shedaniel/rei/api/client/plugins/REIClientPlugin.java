// Stand-in for REI's REIClientPlugin: only the hooks this mod overrides.
package me.shedaniel.rei.api.client.plugins;

import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;

public interface REIClientPlugin {
    default void registerScreens(ScreenRegistry registry) {
    }

    default void registerBasicEntryFiltering(BasicFilteringRule<?> rule) {
    }

    default void registerExclusionZones(ExclusionZones zones) {
    }
}

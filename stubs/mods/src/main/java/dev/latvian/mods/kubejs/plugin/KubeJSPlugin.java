// Stand-in for KubeJS's KubeJSPlugin: only the hooks this mod overrides.
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.script.BindingRegistry;

public interface KubeJSPlugin {
    default void init() {
    }

    default void registerEvents(EventGroupRegistry registry) {
    }

    default void registerBindings(BindingRegistry bindings) {
    }
}

// Stand-in for Fabric API's RegistryEntryAddedCallback: allEntries sees what a registry holds and what is added later.
package net.fabricmc.fabric.api.event.registry;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface RegistryEntryAddedCallback<T> {
    void onEntryAdded(int rawId, Identifier id, T object);

    /** The registry's own event; whoever adds an entry to it fires this. */
    @SuppressWarnings("unchecked")
    static <T> Event<RegistryEntryAddedCallback<T>> event(Registry<T> registry) {
        // Nothing in this stub fires the event by itself, while Fabric API fires it from the
        // registry on each registration.
        synchronized (Events.BY_REGISTRY) {
            return (Event<RegistryEntryAddedCallback<T>>) (Event<?>) Events.BY_REGISTRY.computeIfAbsent(registry,
                    key -> new Event<RegistryEntryAddedCallback<Object>>(listeners -> (rawId, id, object) -> {
                        for (RegistryEntryAddedCallback<Object> listener : listeners) listener.onEntryAdded(rawId, id, object);
                    }));
        }
    }

    static <T> void allEntries(Registry<T> registry, Consumer<Holder.Reference<T>> consumer) {
        registry.listElements().forEach(consumer);
        event(registry).register((rawId, id, object) -> registry.get(id).ifPresent(consumer));
    }

    final class Events {
        private static final Map<Registry<?>, Event<?>> BY_REGISTRY = new WeakHashMap<>();

        private Events() {}
    }
}

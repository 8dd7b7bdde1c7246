// Stand-in for LDLib2's ResourceInstance: only the members this mod calls.
package com.lowdragmc.lowdraglib2.editor.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The editor resources of one kind, gathered from the providers added to it. */
public class ResourceInstance<T> {
    private final List<BuiltinResourceProvider<T>> providers = new ArrayList<>();

    public void addBuiltinProvider(BuiltinResourceProvider<T> provider) {
        providers.add(provider);
    }

    public void removeBuiltinProvider(BuiltinResourceProvider<T> provider) {
        providers.remove(provider);
    }

    public List<BuiltinResourceProvider<T>> getProviders() {
        return providers;
    }

    /** The resource {@code namespace:name} from the providers, latest first. */
    public Optional<T> get(String namespace, String name) {
        for (int i = providers.size() - 1; i >= 0; i--) {
            var provider = providers.get(i);
            if (provider.namespace.equals(namespace) && provider.getResources().containsKey(name))
                return Optional.of(provider.getResources().get(name));
        }
        return Optional.empty();
    }
}

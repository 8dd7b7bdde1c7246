// Stand-in for LDLib2's BuiltinResourceProvider: only the members this mod calls.
package com.lowdragmc.lowdraglib2.editor.resource;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named resources a mod ships for the editor, under its namespace. */
public class BuiltinResourceProvider<T> {
    final String namespace;
    private final ResourceInstance<T> instance;
    private final Map<String, T> resources = new LinkedHashMap<>();

    public BuiltinResourceProvider(String namespace, ResourceInstance<T> instance) {
        this.namespace = namespace;
        this.instance = instance;
    }

    public void addResource(String name, T resource) {
        resources.put(name, resource);
    }

    public Map<String, T> getResources() {
        return resources;
    }

    public ResourceInstance<T> getInstance() {
        return instance;
    }
}

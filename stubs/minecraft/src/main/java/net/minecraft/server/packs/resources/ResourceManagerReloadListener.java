// Stand-in for Minecraft's ResourceManagerReloadListener: reloads from a resource manager in one call.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override default void reload(ResourceManager manager) { onResourceManagerReload(manager); }
}

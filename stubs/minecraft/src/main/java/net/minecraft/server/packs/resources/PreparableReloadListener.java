// Stand-in for Minecraft's PreparableReloadListener: something rebuilt when resources (re)load.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Rebuilds from the manager; here preparation and apply run together on the caller's thread. */
    void reload(ResourceManager manager);
}

// Stand-in for LDLib2's PackResourceManager: only the members this mod calls.
package com.lowdragmc.lowdraglib2.editor.resource;

import net.minecraft.server.packs.resources.ResourceManager;
import org.jetbrains.annotations.Nullable;

/** The resource manager the editor reads pack resources through. */
public class PackResourceManager {
    public static final PackResourceManager INSTANCE = new PackResourceManager();

    @Nullable private ResourceManager resources;

    public void onResourceManagerReload(ResourceManager manager) {
        resources = manager;
    }

    @Nullable
    public ResourceManager getResourceManager() {
        return resources;
    }
}

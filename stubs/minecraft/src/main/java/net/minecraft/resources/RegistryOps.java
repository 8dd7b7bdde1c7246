// Stand-in for Minecraft's RegistryOps: a format's DynamicOps made for a world's registries.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> extends DelegatingOps<T> {
    private RegistryOps(DynamicOps<T> delegate) {
        super(delegate);
    }

    /** No codec of this mod looks an entry up through the ops, so the registries are not kept. */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate);
    }
}

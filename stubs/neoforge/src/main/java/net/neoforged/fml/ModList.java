// Stand-in for FML's ModList: the mods the host loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** The host adds each mod it loads, before constructing them. */
    public void add(ModContainer mod) {
        mods.put(mod.getModId(), mod);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Null when no such mod is loaded, as FML answers. */
    public ModFileInfo getModFileById(String modId) {
        ModContainer mod = mods.get(modId);
        return mod == null ? null : mod.getModInfo().owningFile();
    }
}

// Stand-in for FML's ModContainer: one loaded mod.
package net.neoforged.fml;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

/**
 * Abstract in FML, concrete here.
 */
public class ModContainer {
    private final ModInfo info;

    public ModContainer(ModInfo info) {
        this.info = info;
    }

    public String getModId() {
        return info.modId();
    }

    public ModInfo getModInfo() {
        return info;
    }
}

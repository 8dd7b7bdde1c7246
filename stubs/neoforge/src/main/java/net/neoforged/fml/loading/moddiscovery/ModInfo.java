// Stand-in for FML's ModInfo: a loaded mod's id, display name and file.
package net.neoforged.fml.loading.moddiscovery;

public record ModInfo(String modId, String displayName, ModFileInfo owningFile) {
    public String getDisplayName() {
        return displayName;
    }
}

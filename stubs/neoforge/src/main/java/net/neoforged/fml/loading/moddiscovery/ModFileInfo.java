// Stand-in for FML's ModFileInfo: a mod file's version and contents.
package net.neoforged.fml.loading.moddiscovery;

public record ModFileInfo(String versionString, ModFile file) {
    public ModFile getFile() {
        return file;
    }
}

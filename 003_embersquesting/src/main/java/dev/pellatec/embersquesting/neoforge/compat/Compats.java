package dev.pellatec.embersquesting.neoforge.compat;

import net.neoforged.fml.ModList;

/**
 * Installs the optional compat bridges whose mods are present.
 */
public final class Compats {

    private Compats() {}

    /**
     * Each bridge class is loaded only after its mod is found, so its API classes are never
     * resolved when the mod is absent.
     */
    public static void install() {
        if (ModList.get().isLoaded("curios")) {
            CuriosCompat.install();
        }
        if (ModList.get().isLoaded("ftbteams")) {
            FtbTeamsCompat.install();
        }
        if (ModList.get().isLoaded("irons_spellbooks")) {
            IronsCompat.install();
        }
    }
}

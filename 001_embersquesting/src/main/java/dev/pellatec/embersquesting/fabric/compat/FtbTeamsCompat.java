package dev.pellatec.embersquesting.fabric.compat;

import dev.pellatec.embersquesting.server.TeamProviders;

/** Installs the FTB Teams backed {@link TeamProviders team provider}. */
public final class FtbTeamsCompat {
    private FtbTeamsCompat() {}

    public static void install() {
        // Registers FTB Teams listeners as a side effect of create, so install should run once.
        TeamProviders.set(FtbTeamsProvider.create());
    }
}

/*
 * Installs an FTB Teams backed provider as the server's team provider.
 */
package dev.pellatec.embersquesting.neoforge.compat;

import dev.pellatec.embersquesting.server.TeamProviders;

public final class FtbTeamsCompat {
    private FtbTeamsCompat() {}

    public static void install() {
        // Call once: each create registers another event listener.
        TeamProviders.set(FtbTeamsProvider.create());
    }
}

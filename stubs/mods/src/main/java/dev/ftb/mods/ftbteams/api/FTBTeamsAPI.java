// Stand-in for FTB Teams' FTBTeamsAPI: the team manager, once the server has loaded it.
package dev.ftb.mods.ftbteams.api;

import org.jetbrains.annotations.Nullable;

public final class FTBTeamsAPI {
    private static final API API = new API();

    private FTBTeamsAPI() {
    }

    public static API api() {
        return API;
    }

    public static final class API {
        // Set by FTB Teams when a server starts; null while none is loaded.
        @Nullable
        private TeamManager manager;

        public boolean isManagerLoaded() {
            return manager != null;
        }

        public TeamManager getManager() {
            return manager;
        }

        /** FTB Teams loads the server's manager as the server starts, and drops it as it stops. */
        public void setManager(@Nullable TeamManager manager) {
            this.manager = manager;
        }
    }
}

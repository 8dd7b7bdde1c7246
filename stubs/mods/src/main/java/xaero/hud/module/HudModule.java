// Stand-in for Xaero's HudModule: one HUD module and its session for the world the client is in.
package xaero.hud.module;

import org.jetbrains.annotations.Nullable;

public class HudModule<S> {
    // Set by the minimap while the client is in a world; null otherwise.
    @Nullable
    private S currentSession;

    @Nullable
    public S getCurrentSession() {
        return currentSession;
    }

    /** The minimap opens a session as the client enters a world, and closes it as it leaves. */
    public void setCurrentSession(@Nullable S session) {
        currentSession = session;
    }
}

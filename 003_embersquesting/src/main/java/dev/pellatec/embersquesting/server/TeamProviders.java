package dev.pellatec.embersquesting.server;

/** The active team provider; solo by default, replaced by {@link #set}. */
public final class TeamProviders {

    private static TeamProvider current = new SoloProvider();

    private TeamProviders() {
    }

    public static TeamProvider current() {
        return current;
    }

    public static void set(TeamProvider provider) {
        // A plain static field with no synchronization; set it before other threads read it.
        current = provider;
    }
}

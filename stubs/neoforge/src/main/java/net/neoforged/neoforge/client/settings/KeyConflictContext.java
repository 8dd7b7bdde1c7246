// Stand-in for NeoForge's KeyConflictContext: where a key mapping is active.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    /**
     * Lacks NeoForge's UNIVERSAL.
     */
    GUI, IN_GAME
}

package dev.pellatec.embersquesting.client.world;

import dev.pellatec.embersquesting.progress.QuestState;

/**
 * The soft light a waypoint sheds on the world view. With highlights on, claimable reads gold,
 * done green and the rest the accent; with them off, a pale form of the waypoint's own tint.
 * Quests that are neither available, in progress nor done shed none.
 */
final class WorldGlow {

    static final int GOLD = 0xFFFFC94A;
    static final int ACCENT = 0xFF7FD4FF;
    static final int GREEN = 0xFF6BE07A;

    private WorldGlow() {
    }

    /**
     * The result is ARGB, with alpha from the strength, and 0 means no glow.
     */
    static int color(QuestState state, boolean claimable, boolean highlights, int tint) {
        boolean done = state == QuestState.COMPLETED || state == QuestState.CLAIMED;
        if (!done && state != QuestState.AVAILABLE && state != QuestState.IN_PROGRESS) return 0;
        // Claimable is checked first, so a claimable quest glows strongest whatever its state.
        float strength = claimable ? 0.34F : done ? 0.14F : 0.24F;
        int rgb = highlights ? claimable ? GOLD : done ? GREEN : ACCENT : soft(tint);
        // Alpha is rounded from strength, for example 0.34 * 255 = 86.7, giving 87.
        return Math.round(strength * 255F) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Each channel is moved halfway to 255, for example 0x40 becomes (64 + 255) / 2 = 159; alpha
     * is dropped.
     */
    private static int soft(int tint) {
        int r = (((tint >> 16) & 0xFF) + 0xFF) / 2;
        int g = (((tint >> 8) & 0xFF) + 0xFF) / 2;
        int b = ((tint & 0xFF) + 0xFF) / 2;
        return (r << 16) | (g << 8) | b;
    }
}

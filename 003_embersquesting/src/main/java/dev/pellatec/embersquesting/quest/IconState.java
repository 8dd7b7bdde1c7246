package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.progress.QuestState;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * A quest icon's appearance, derived from the quest's state.
 */
public enum IconState implements StringRepresentable {
    LOCKED,
    UNKNOWN,
    AVAILABLE,
    STARTED,
    CLAIMABLE,
    COMPLETED;

    public static final Codec<IconState> CODEC = StringRepresentable.fromEnum(IconState::values);

    /**
     * The appearance for a quest state; an unknown quest always shows as
     * {@code UNKNOWN}, and no state at all as {@code LOCKED}.
     */
    public static IconState of(@Nullable QuestState state, boolean unknown, boolean claimable) {
        // Unknown is checked first and overrides every state, claimable included.
        if (unknown) {
            return UNKNOWN;
        }
        // A missing state draws as locked.
        return state == null ? LOCKED : switch (state) {
            case LOCKED -> LOCKED;
            // A failed quest looks the same as one that can be taken again.
            case AVAILABLE, FAILED -> AVAILABLE;
            case IN_PROGRESS -> STARTED;
            // Only a completed quest can show as claimable; once claimed it shows as completed
            // whatever the flag.
            case COMPLETED -> claimable ? CLAIMABLE : COMPLETED;
            case CLAIMED -> COMPLETED;
        };
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

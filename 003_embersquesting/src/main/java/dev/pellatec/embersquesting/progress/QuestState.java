package dev.pellatec.embersquesting.progress;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Evaluated state of a quest, computed by {@link Progression}.
 */
public enum QuestState implements StringRepresentable {
    /** Dependencies unmet. */
    LOCKED,
    /** Unlocked and not yet started. */
    AVAILABLE,
    /** Accepted or with task progress. */
    IN_PROGRESS,
    /** Failed with a retry rule that blocks the quest. */
    FAILED,
    /** Completed; not claimed by the viewer. */
    COMPLETED,
    /** Completed and claimed by the viewer. */
    CLAIMED;

    /**
     * Serialized names are the lower-case enum names, so renaming a constant changes the saved
     * value.
     */
    public static final Codec<QuestState> CODEC = StringRepresentable.fromEnum(QuestState::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

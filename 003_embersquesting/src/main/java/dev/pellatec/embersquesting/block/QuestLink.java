package dev.pellatec.embersquesting.block;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A block's link to a quest. {@link #task} is an index into the quest's tasks, or {@link #WHOLE} for
 * the quest as a whole.
 */
public record QuestLink(String quest, int task) {
    /** The link stands for the whole quest. */
    public static final int WHOLE = -1;

    void save(ValueOutput out) {
        out.putString("quest", quest);
        out.putInt("task", task);
    }

    @Nullable
    static QuestLink load(ValueInput in) {
        String quest = in.getStringOr("quest", "");
        // A missing quest id means no link, and task values below WHOLE are clamped up to WHOLE.
        return quest.isEmpty() ? null : new QuestLink(quest, Math.max(WHOLE, in.getIntOr("task", 0)));
    }
}

/*
 * Describes when a quest, its text and its lock icon are hidden from a player. The codec reads
 * every flag under its own optional key, and the lines setting comes from Lines.CODEC. The shorter
 * constructors chain into the canonical one and fill in the missing gates. The with-methods copy
 * every field but one.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Which parts of a quest are visible before it is complete, and on what evidence.
 *
 * @param untilQuests ids of quests this one stays invisible until; empty for none
 */
public record Reveal(
        boolean hideText,
        int untilTasks,
        boolean hideLock,
        boolean untilComplete,
        boolean untilDepsVisible,
        List<String> untilQuests,
        Lines lines) {
    /**
     * Nothing hidden and no task threshold; the four-argument constructor also gives it no quest
     * gate and Lines.ALWAYS.
     */
    public static final Reveal NONE = new Reveal(false, 0, false, false);

    /**
     * Every key but the lines one defaults to NONE's value, and invisible_until_tasks rejects
     * negative counts.
     */
    public static final MapCodec<Reveal> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("hide_text_until_complete", false).forGetter(Reveal::hideText),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("invisible_until_tasks", 0).forGetter(Reveal::untilTasks),
            Codec.BOOL.optionalFieldOf("hide_lock_icon", false).forGetter(Reveal::hideLock),
            Codec.BOOL.optionalFieldOf("invisible_until_complete", false).forGetter(Reveal::untilComplete),
            Codec.BOOL.optionalFieldOf("invisible_until_deps_visible", false).forGetter(Reveal::untilDepsVisible),
            Codec.STRING.listOf().optionalFieldOf("invisible_until_quests", List.of()).forGetter(Reveal::untilQuests),
            Lines.CODEC.forGetter(Reveal::lines)
    ).apply(instance, Reveal::new));

    public Reveal(boolean hideText, int untilTasks, boolean hideLock) {
        this(hideText, untilTasks, hideLock, false);
    }

    /**
     * Fills the rest with no dependency gate, an empty quest list and Lines.ALWAYS.
     */
    public Reveal(boolean hideText, int untilTasks, boolean hideLock, boolean untilComplete) {
        this(hideText, untilTasks, hideLock, untilComplete, false, List.of(), Lines.ALWAYS);
    }

    public Reveal withLines(Lines lines) {
        return new Reveal(this.hideText, this.untilTasks, this.hideLock, this.untilComplete,
                this.untilDepsVisible, this.untilQuests, lines);
    }

    /** The same gate with every quest id it waits on mapped through {@code ref}. */
    public Reveal withUntilQuests(UnaryOperator<String> ref) {
        // Only untilQuests changes: each id is replaced by ref's result, in order, in a new
        // unmodifiable list.
        return new Reveal(this.hideText, this.untilTasks, this.hideLock, this.untilComplete,
                this.untilDepsVisible, this.untilQuests.stream().map(ref).toList(), this.lines);
    }
}

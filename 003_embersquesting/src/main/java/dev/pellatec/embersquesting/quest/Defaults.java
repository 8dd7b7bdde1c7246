/*
 * Holds ten optional quest settings read from data: an auto reward mode, four boolean flags, a
 * visibility, a task count, a progression mode and two line modes. Every component is an Optional,
 * so a key missing from the data stays empty and no value is filled in here. CODEC reads each
 * component from its own snake_case key, and the two shorter constructors let callers omit
 * trailing components, which they set to empty.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.reward.Reward;

import java.util.Optional;

public record Defaults(Optional<Reward.Auto> auto, Optional<Boolean> sequential, Optional<Visibility> visibility,
        Optional<Boolean> hideText, Optional<Integer> untilTasks, Optional<Boolean> hideLock,
        Optional<ProgressionMode> progression, Optional<Lines.Mode> linesIn, Optional<Lines.Mode> linesOut,
        Optional<Boolean> untilDepsVisible) {

    /**
     * Every setting is empty; it is built through the seven-argument constructor, which chains on
     * to set the three trailing components to empty as well.
     */
    public static final Defaults NONE = new Defaults(Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());

    /**
     * Several keys differ from the component names, e.g. hideText is read from
     * hide_text_until_complete and untilTasks from invisible_until_tasks; a negative
     * invisible_until_tasks fails decoding because of the 0..MAX range.
     */
    public static final Codec<Defaults> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Reward.Auto.CODEC.optionalFieldOf("auto").forGetter(Defaults::auto),
            Codec.BOOL.optionalFieldOf("sequential").forGetter(Defaults::sequential),
            Visibility.CODEC.optionalFieldOf("visibility").forGetter(Defaults::visibility),
            Codec.BOOL.optionalFieldOf("hide_text_until_complete").forGetter(Defaults::hideText),
            Codec.intRange(0, Integer.MAX_VALUE)
                    .optionalFieldOf("invisible_until_tasks").forGetter(Defaults::untilTasks),
            Codec.BOOL.optionalFieldOf("hide_lock_icon").forGetter(Defaults::hideLock),
            ProgressionMode.CODEC.optionalFieldOf("progression").forGetter(Defaults::progression),
            Lines.Mode.CODEC.optionalFieldOf("lines_in").forGetter(Defaults::linesIn),
            Lines.Mode.CODEC.optionalFieldOf("lines_out").forGetter(Defaults::linesOut),
            Codec.BOOL.optionalFieldOf("invisible_until_deps_visible").forGetter(Defaults::untilDepsVisible))
            .apply(instance, (auto, sequential, visibility, hideText, untilTasks, hideLock, progression, linesIn,
                    linesOut, untilDepsVisible) -> new Defaults(auto, sequential, visibility, hideText, untilTasks,
                    hideLock, progression, linesIn, linesOut, untilDepsVisible)));

    /**
     * Chains through the nine-argument constructor, so linesIn, linesOut and untilDepsVisible all
     * end up empty.
     */
    public Defaults(Optional<Reward.Auto> auto, Optional<Boolean> sequential, Optional<Visibility> visibility,
            Optional<Boolean> hideText, Optional<Integer> untilTasks, Optional<Boolean> hideLock,
            Optional<ProgressionMode> progression) {
        this(auto, sequential, visibility, hideText, untilTasks, hideLock, progression, Optional.empty(),
                Optional.empty());
    }

    /**
     * Leaves only untilDepsVisible empty.
     */
    public Defaults(Optional<Reward.Auto> auto, Optional<Boolean> sequential, Optional<Visibility> visibility,
            Optional<Boolean> hideText, Optional<Integer> untilTasks, Optional<Boolean> hideLock,
            Optional<ProgressionMode> progression, Optional<Lines.Mode> linesIn, Optional<Lines.Mode> linesOut) {
        this(auto, sequential, visibility, hideText, untilTasks, hideLock, progression, linesIn, linesOut,
                Optional.empty());
    }
}

/*
 * Holds one owner's mutable progress on a single quest and converts it to and from stored data
 * through CODEC. The chained constructors fill defaults down to one full constructor, fresh builds
 * an empty running record sized to a quest's tasks, and copy duplicates every collection so the
 * duplicate can be edited without touching the source. Progression reads completed, completions,
 * claimedBy, failedAt and started() to evaluate quest state, while ReloadRules and TeamRules
 * rewrite fields in place during reloads and team moves.
 */
package dev.pellatec.embersquesting.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Quest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Per-quest progress for one owner. {@link #tasks} holds one value per entry
 * of {@code Quest.tasks()}.
 *
 * <p>Plain mutable holder, edited in place.
 */
public final class QuestProgress {
    /**
     * Every field is optional, and its default matches the constructor defaults, so an empty
     * record decodes as not completed, not accepted, with startedAt and failedAt at -1. Sets are
     * written as lists, and startedBy is left out when null.
     */
    public static final Codec<QuestProgress> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                            Codec.LONG.listOf().optionalFieldOf("tasks", List.of())
                                    .forGetter(p -> Arrays.stream(p.tasks).boxed().toList()),
                            Codec.BOOL.optionalFieldOf("completed", false)
                                    .forGetter(p -> p.completed),
                            Codec.INT.optionalFieldOf("completions", 0)
                                    .forGetter(p -> p.completions),
                            Codec.STRING.optionalFieldOf("signature", "")
                                    .forGetter(p -> p.signature),
                            UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("claimed_by", List.of())
                                    .forGetter(p -> List.copyOf(p.claimedBy)),
                            Codec.LONG.optionalFieldOf("completed_at", 0L)
                                    .forGetter(p -> p.completedAt),
                            Codec.BOOL.optionalFieldOf("accepted", false)
                                    .forGetter(p -> p.accepted),
                            Codec.LONG.optionalFieldOf("started_at", -1L)
                                    .forGetter(p -> p.startedAt),
                            Codec.LONG.optionalFieldOf("failed_at", -1L)
                                    .forGetter(p -> p.failedAt),
                            Codec.INT.optionalFieldOf("failures", 0)
                                    .forGetter(p -> p.failures),
                            UUIDUtil.STRING_CODEC.optionalFieldOf("started_by")
                                    .forGetter(p -> Optional.ofNullable(p.startedBy)),
                            UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("auto_claimed_by", List.of())
                                    .forGetter(p -> List.copyOf(p.autoClaimedBy)),
                            Codec.STRING.listOf().optionalFieldOf("fail_fired", List.of())
                                    .forGetter(p -> List.copyOf(p.failFired)),
                            Codec.BOOL.optionalFieldOf("team_claimed", false)
                                    .forGetter(p -> p.teamClaimed),
                            Codec.BOOL.optionalFieldOf("team_auto_claimed", false)
                                    .forGetter(p -> p.teamAutoClaimed))
                    .apply(instance, (tasks, completed, completions, signature, claimedBy,
                            completedAt, accepted, startedAt, failedAt, failures, startedBy,
                            autoClaimedBy, fired, team, teamAuto) -> {
                        // Decoded lists are wrapped in new HashSets so the record's sets can be
                        // changed later. The boxed task list is turned back into a long array.
                        QuestProgress progress = new QuestProgress(
                                tasks.stream().mapToLong(Long::longValue).toArray(),
                                completed, completions, signature, new HashSet<>(claimedBy),
                                completedAt, accepted, startedAt, failedAt, failures,
                                startedBy.orElse(null), new HashSet<>(autoClaimedBy));
                        // failFired is final and set up at its declaration, and no constructor
                        // takes it or the two team flags, so they must be filled in after
                        // construction.
                        progress.failFired.addAll(fired);
                        progress.teamClaimed = team;
                        progress.teamAutoClaimed = teamAuto;
                        return progress;
                    }));

    /**
     * Holds one counter per quest task, in task order. started() treats any value above zero as
     * progress, and a changed task signature makes ReloadRules replace it with a zeroed array.
     */
    public long[] tasks;
    /** Has completed at least once. */
    public boolean completed;
    /** Number of completions. */
    public int completions;
    /** Task signature the units were recorded under; mismatch resets. */
    public String signature;
    /** Players who already claimed this quest's rewards. */
    public Set<UUID> claimedBy;
    /** Time of the last completion. */
    public long completedAt;
    /** Whether the quest was accepted. */
    public boolean accepted;
    /** Start time; -1 if not started. */
    public long startedAt;
    /** Time of the last fail; -1 unless failed. */
    public long failedAt;
    /** Number of failures. */
    public int failures;
    /** Who started the quest, if known. */
    public @Nullable UUID startedBy;
    /** Players who were granted the rewards automatically. */
    public Set<UUID> autoClaimedBy;
    /** Fail entries already fired. */
    public final java.util.Set<String> failFired = new java.util.HashSet<>();
    /** Team scope: the team rewards were claimed. */
    public boolean teamClaimed;
    /** Team scope: the team rewards were granted automatically. */
    public boolean teamAutoClaimed;

    /**
     * Starts with an empty mutable claimedBy set and completedAt 0.
     */
    public QuestProgress(long[] tasks, boolean completed, int completions, String signature) {
        this(tasks, completed, completions, signature, new HashSet<>(), 0);
    }

    /**
     * Defaults to not accepted, startedAt and failedAt at -1 (unset), no failures and no starter.
     */
    public QuestProgress(long[] tasks, boolean completed, int completions, String signature,
            Set<UUID> claimedBy, long completedAt) {
        this(tasks, completed, completions, signature, claimedBy, completedAt,
                false, -1, -1, 0, null);
    }

    /**
     * Gives autoClaimedBy a new empty set.
     */
    public QuestProgress(long[] tasks, boolean completed, int completions, String signature,
            Set<UUID> claimedBy, long completedAt, boolean accepted, long startedAt,
            long failedAt, int failures, @Nullable UUID startedBy) {
        this(tasks, completed, completions, signature, claimedBy, completedAt,
                accepted, startedAt, failedAt, failures, startedBy, new HashSet<>());
    }

    /**
     * Stores the given array and sets by reference, with no copy, so a caller that keeps them
     * shares state with this record.
     */
    public QuestProgress(long[] tasks, boolean completed, int completions, String signature,
            Set<UUID> claimedBy, long completedAt, boolean accepted, long startedAt,
            long failedAt, int failures, @Nullable UUID startedBy, Set<UUID> autoClaimedBy) {
        this.tasks = tasks;
        this.completed = completed;
        this.completions = completions;
        this.signature = signature;
        this.claimedBy = claimedBy;
        this.completedAt = completedAt;
        this.accepted = accepted;
        this.startedAt = startedAt;
        this.failedAt = failedAt;
        this.failures = failures;
        this.startedBy = startedBy;
        this.autoClaimedBy = autoClaimedBy;
    }

    /** A fresh running record sized to the quest's current tasks. */
    public static QuestProgress fresh(Quest quest) {
        // The array length comes from the quest's current task list: a quest with three tasks gets
        // {0, 0, 0}. The record is stamped with its current signature, so a later reload leaves it
        // alone until the tasks change.
        return new QuestProgress(new long[quest.tasks().size()], false, 0,
                quest.taskSignature());
    }

    /** Accepted, or any task has progress. */
    public boolean started() {
        // Acceptance alone is enough, even with every counter at zero.
        if (accepted) return true;
        // Tasks {0, 3} count as started, while {0, 0} or an empty array do not. Progression uses
        // this to choose IN_PROGRESS over AVAILABLE.
        for (long value : tasks) {
            if (value > 0) return true;
        }
        return false;
    }

    /** Deep copy. */
    public QuestProgress copy() {
        // The task array and both UUID sets are cloned. startedBy is shared as it is, which is
        // harmless because a UUID is immutable.
        QuestProgress copy = new QuestProgress(tasks.clone(), completed, completions,
                signature, new HashSet<>(claimedBy), completedAt, accepted, startedAt,
                failedAt, failures, startedBy, new HashSet<>(autoClaimedBy));
        // These three fields are not constructor parameters, so they are copied separately.
        // TeamRules.leave depends on this when it sets the team flags on only one of the two
        // records.
        copy.failFired.addAll(failFired);
        copy.teamClaimed = teamClaimed;
        copy.teamAutoClaimed = teamAutoClaimed;
        return copy;
    }
}

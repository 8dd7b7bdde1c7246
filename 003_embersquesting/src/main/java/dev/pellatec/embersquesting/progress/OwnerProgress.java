/*
 * Holds everything tracked for one progress owner: progress per quest id, reached stages, used
 * action ids, quest ids whose consequences are pending per player, the emergency map, chapter show
 * and hide overrides, action use counts and a bank. The codec writes each collection as an
 * optional field and writes the bank only when it is not empty, so a fresh owner encodes almost
 * empty. The constructors chain down to the five-argument one, which copies quests and the pending
 * lists but keeps the given stages and usedActions sets themselves, so a caller's sets stay
 * shared.
 */
package dev.pellatec.embersquesting.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ChapterVisibility;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import org.jetbrains.annotations.Nullable;

public final class OwnerProgress {
    public static final Codec<OwnerProgress> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, QuestProgress.CODEC)
                    .optionalFieldOf("quests", Map.of()).forGetter(o -> o.quests),
            Codec.STRING.listOf().optionalFieldOf("stages", List.of())
                    .forGetter(o -> List.copyOf(o.stages)),
            Codec.STRING.listOf().optionalFieldOf("used_actions", List.of())
                    .forGetter(o -> List.copyOf(o.usedActions)),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.STRING.listOf())
                    .optionalFieldOf("pending_consequences", Map.of()).forGetter(o -> o.pendingConsequences),
            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                    .optionalFieldOf("emergency", Map.of()).forGetter(o -> o.emergency),
            Codec.STRING.listOf().optionalFieldOf("shown_chapters", List.of())
                    .forGetter(o -> List.copyOf(o.shownChapters)),
            Codec.STRING.listOf().optionalFieldOf("hidden_chapters", List.of())
                    .forGetter(o -> List.copyOf(o.hiddenChapters)),
            Codec.unboundedMap(Codec.STRING, Use.CODEC)
                    .optionalFieldOf("action_uses", Map.of()).forGetter(o -> o.actionUses),
            Bank.CODEC.optionalFieldOf("bank").forGetter(o -> o.bank.isEmpty() ? Optional.empty() : Optional.of(o.bank))
    ).apply(i, (quests, stages, used, pending, emergency, shown, hidden, uses, bank) -> {
        // Copying the decoded lists into HashSets collapses duplicates and gives sets that can be
        // changed later.
        var p = new OwnerProgress(quests, new java.util.HashSet<>(stages), new java.util.HashSet<>(used), pending, emergency);
        p.shownChapters.addAll(shown);
        p.hiddenChapters.addAll(hidden);
        p.actionUses.putAll(uses);
        // When the bank field is absent, the empty Bank from the field initializer stays in place.
        bank.ifPresent(b -> p.bank = b);
        return p;
    }));
    public final Map<String, QuestProgress> quests;
    public final Set<String> stages;
    public final Set<String> usedActions;
    public final Map<UUID, List<String>> pendingConsequences = new HashMap<>();
    public final Map<String, Long> emergency = new HashMap<>();
    public final Set<String> shownChapters = new HashSet<>();
    public final Set<String> hiddenChapters = new HashSet<>();
    public final Map<String, Use> actionUses = new HashMap<>();
    /**
     * Package-private and reassignable, so ProgressStore can replace the whole bank.
     */
    Bank bank = new Bank();

    /**
     * Both fields are required in the encoded form, so an entry missing either one is a decode
     * error.
     */
    public record Use(int count, long last) {
        public static final Codec<Use> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("count").forGetter(Use::count),
                Codec.LONG.fieldOf("last").forGetter(Use::last)
        ).apply(i, Use::new));
    }

    public OwnerProgress() {
        this(Map.of(), new HashSet<>());
    }

    public OwnerProgress(Map<String, QuestProgress> quests) {
        this(quests, new HashSet<>());
    }

    public OwnerProgress(Map<String, QuestProgress> quests, Set<String> stages) {
        this(quests, stages, new HashSet<>());
    }

    public OwnerProgress(Map<String, QuestProgress> quests, Set<String> stages, Set<String> usedActions) {
        this(quests, stages, usedActions, Map.of(), Map.of());
    }

    public OwnerProgress(Map<String, QuestProgress> quests, Set<String> stages, Set<String> usedActions,
            Map<UUID, List<String>> pending, Map<String, Long> emergency) {
        // quests is copied into a HashMap, so getOrCreate can add entries even when Map.of() was
        // passed, as the no-argument constructor does.
        this.quests = new HashMap<>(quests);
        this.stages = stages;
        this.usedActions = usedActions;
        // Each list is copied into an ArrayList so that pend can append to it.
        pending.forEach((who, ids) -> pendingConsequences.put(who, new java.util.ArrayList<>(ids)));
        this.emergency.putAll(emergency);
    }

    public void pend(UUID who, String questId) {
        pendingConsequences.computeIfAbsent(who, k -> new java.util.ArrayList<>()).add(questId);
    }

    /**
     * Removing the entry means a second call returns an empty list until pend adds again; the list
     * returned is the one that was stored.
     */
    public List<String> takePending(UUID who) {
        List<String> out = pendingConsequences.remove(who);
        return out == null ? List.of() : out;
    }

    public @Nullable QuestProgress get(String questId) {
        return quests.get(questId);
    }

    /**
     * The first request for a quest id creates and stores fresh progress, and later calls return
     * that same object.
     */
    public QuestProgress getOrCreate(Quest quest) {
        return quests.computeIfAbsent(quest.id(), k -> QuestProgress.fresh(quest));
    }

    // Explicit show/hide overrides are remembered and take precedence over the chapter's default visibility.
    public boolean showChapter(String id) {
        // The non-short-circuit | runs both updates and returns true if either set changed. For
        // example, a hidden chapter being shown is removed from hidden and added to shown, giving
        // true; showing it again gives false.
        return hiddenChapters.remove(id) | shownChapters.add(id);
    }

    public boolean hideChapter(String id) {
        return shownChapters.remove(id) | hiddenChapters.add(id);
    }

    /**
     * Dropping both overrides lets chapterHidden fall back to the chapter's own visibility.
     */
    public boolean forgetChapter(String id) {
        return shownChapters.remove(id) | hiddenChapters.remove(id);
    }

    /**
     * An explicit show wins over both an explicit hide and a HIDDEN default, even if decoded data
     * holds both overrides for the same chapter.
     */
    public boolean chapterHidden(Chapter chapter) {
        if (shownChapters.contains(chapter.id())) return false;
        return hiddenChapters.contains(chapter.id()) || chapter.visibility() == ChapterVisibility.HIDDEN;
    }

    /**
     * A quest with no progress entry counts as not completed.
     */
    public boolean completed(String questId) {
        QuestProgress progress = quests.get(questId);
        return progress != null && progress.completed;
    }
}

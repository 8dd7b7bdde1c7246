package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CClickUsesPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Gate;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.HasActions;
import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.text.Markdown;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.quest.text.Span;
import dev.pellatec.embersquesting.quest.text.TextBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/// Runs server-side click actions from quest and chapter text, enforcing their gates and keeping
/// clients informed of use counts and failing conditions.
public final class ClickActionRunner {
    private ClickActionRunner() {}

    /// An action found by key, paired with the id of the quest or chapter that owns it.
    record Found(String owner, ClickAction action) {}

    /// A gate's required condition, keyed by the slot of the action it guards.
    record Required(String slot, Condition condition) {}

    /// Runs a server-side click action the client asked for, once its owner is unlocked and its
    /// gate allows it.
    ///
    /// @param player the player who clicked.
    public static void run(ServerPlayer player, String questId, String key) {
        // The cooldown is checked before anything else, so even a refused or unknown request
        // spends it; a burst of clicks within 500 ms runs at most the first.
        if (!cooled(lastRun, player.getUUID(), Util.getMillis())) return;
        // Lookup goes through the player's visible book, so an action the player cannot see is
        // never found.
        var found = find(ServerQuests.visibleBook(player), questId, key);
        // Only server-side actions run here.
        if (found == null || !found.action().server()) return;
        var store = ProgressStore.get(player.level().getServer());
        // Unlock is judged against the full book rather than the visible one, with progress looked
        // up for whoever owns the player's progress.
        if (!unlocked(ServerQuests.book(), Owners.lookup(store, player), found.owner())) return;
        var action = found.action();
        var slot = slot(found.owner(), action.key());
        // The gate is checked, charged and recorded before the command runs, so a failing command
        // still counts as a use.
        if (!use(player, store, slot, action.gate(), action.once())) return;
        if (action.command()) {
            // A leading slash is dropped before placeholders are filled in, e.g. "/give @s x"
            // becomes "give @s x".
            var command = Placeholders.apply(action.value().startsWith("/") ? action.value().substring(1)
                : action.value(), player, found.owner());
            // The command runs as the player but at the permission level the action declares, not
            // the player's own.
            player.level().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack()
                .withPermission(LevelBasedPermissionSet.forLevel(PermissionLevel.byId(action.permission()))), command);
        }
        // Once-only and gated actions change state the client has to be told about.
        if (action.once() || action.gate().gated()) sync(player, slot);
    }

    /// Checks the gate, charges its cost and records the use. Returns `false`, after telling the
    /// player why, when the gate refuses.
    ///
    /// @return whether the action may run.
    static boolean use(ServerPlayer player, ProgressStore store, String slot, Gate gate, boolean once) {
        var mine = store.owner(player.getUUID());
        var now = now();
        var inventory = player.getInventory();
        var cost = gate.cost();
        // Both checks are passed lazily, so the required condition and the cost are only evaluated
        // when the gate asks for them.
        var blocked = blocked(gate, once, mine, slot, now,
            () -> gate.require().orElseThrow().test(player),
            () -> cost.affords(inventory.getNonEquipmentItems(), player.experienceLevel, player.experienceProgress, player.registryAccess()));
        if (blocked != null) {
            // The refusal message carries the time left on the slot's cooldown, computed from its
            // last recorded use.
            Refusal.send(player, blocked.reason(gate.remaining(mine.actionUses.get(slot), now))
                .withStyle(ChatFormatting.RED));
            return false;
        }
        // The cost is taken only after the gate has passed, so a refused click never charges the
        // player.
        if (!cost.free()) {
            cost.take(inventory.getNonEquipmentItems(), player.registryAccess());
            inventory.setChanged();
            // Levels and points are removed by giving negative amounts.
            if (cost.levels() > 0) player.giveExperienceLevels(-cost.levels());
            if (cost.points() > 0) player.giveExperiencePoints(-cost.points());
        }
        // Progress is marked dirty only when recording changed something, which avoids needless
        // saves for untracked, repeatable actions.
        if (record(gate, once, mine, slot, now)) store.setDirty();
        return true;
    }

    /// The reason the gate refuses the action, or `null` when it may run.
    ///
    /// @param required whether the gate's required condition holds.
    /// @param affords  whether the player can pay the gate's cost.
    @Nullable static Gate.Block blocked(Gate gate, boolean once, OwnerProgress mine, String slot, long now, BooleanSupplier required, BooleanSupplier affords) {
        return gate.blocked(once, used(mine, slot), gate.remaining(mine.actionUses.get(slot), now), required, affords);
    }

    /// Counts one use of the slot.
    ///
    /// @return whether the progress changed.
    static boolean record(Gate gate, boolean once, OwnerProgress mine, String slot, long now) {
        // Adding to the set returns false on a repeat, so a second once-only use alone does not
        // count as a change.
        var changed = once && mine.usedActions.add(slot);
        if (gate.tracked()) {
            // The first use starts at count 1; each later one adds 1 and moves the last-use time
            // to now.
            mine.actionUses.merge(slot, new OwnerProgress.Use(1, now), (old, fresh) -> new OwnerProgress.Use(old.count() + 1, now));
            changed = true;
        }
        return changed;
    }

    /// How many times the slot has been used; a once-only use counts as one.
    static int used(OwnerProgress mine, String slot) {
        var tally = mine.actionUses.get(slot);
        // Taking the larger of the two keeps a once-only use at 1 even when no tally was tracked,
        // e.g. no tally plus a once-only mark gives 1.
        return Math.max(tally == null ? 0 : tally.count(), mine.usedActions.contains(slot) ? 1 : 0);
    }

    /// An action's key, namespaced by its owner's id so equal keys don't collide across quests and
    /// chapters.
    static String slot(String owner, String key) {
        // Example: owner "intro" with key "claim" gives "intro#claim".
        return owner + "#" + key;
    }

    /// The current time in epoch seconds.
    static long now() {
        // Seconds, not milliseconds, so stored last-use times and cooldowns share this unit.
        return System.currentTimeMillis() / 1000;
    }

    /// Sends the player their action use counts and the slots whose required conditions currently
    /// fail.
    public static void sync(ServerPlayer player, String ran) {
        var mine = ProgressStore.get(player.level().getServer()).owner(player.getUUID());
        var now = now();
        var uses = new HashMap<String, S2CClickUsesPayload.Use>();
        // Once-only slots are written first; a slot that also has a tally is overwritten next with
        // its real count and elapsed seconds.
        mine.usedActions.forEach(slot -> uses.put(slot, new S2CClickUsesPayload.Use(1, now)));
        mine.actionUses.forEach((slot, use) -> uses.put(slot, new S2CClickUsesPayload.Use(used(mine, slot), now - use.last())));
        var blocked = failing(player);
        // The sent failing set is remembered so the tick only resyncs when it changes.
        lastBlocked.put(player.getUUID(), blocked);
        NetworkHelper.getInstance().sendToPlayer(player, new S2CClickUsesPayload(uses, blocked, ran));
    }

    /// Once a second, resyncs every player whose set of failing conditions has changed.
    public static void tick(MinecraftServer server) {
        // Runs every 20th tick, and not at all when no action in the book has a required
        // condition.
        if ((server.getTickCount() % 20) != 0 || required(ServerQuests.book()).isEmpty()) return;
        for (var player : server.getPlayerList().getPlayers()) {
            // The empty string marks a resync not caused by running an action.
            if (!failing(player).equals(lastBlocked.get(player.getUUID()))) sync(player, "");
        }
    }

    /// The failing set last sent to each player.
    private static final Map<UUID, Set<String>> lastBlocked = new HashMap<>();

    /// The slots whose required condition the player currently fails.
    private static Set<String> failing(ServerPlayer player) {
        var out = new HashSet<String>();
        for (var required : required(ServerQuests.book())) {
            if (!required.condition().test(player)) out.add(required.slot());
        }
        return out;
    }

    /// Drops a player's cooldown and sync state.
    public static void forget(UUID player) {
        // Without this, both maps would keep an entry for every player who ever connected.
        lastRun.remove(player);
        lastBlocked.remove(player);
    }

    /// The book `requires` was built from.
    private static @Nullable QuestBook indexed;

    /**
     * Cached required conditions for the book held in `indexed`; starts empty.
     */
    private static List<Required> requires = List.of();

    /// Every required condition in the book with the slot it guards, rebuilt only when the book
    /// instance changes.
    static List<Required> required(QuestBook book) {
        // Compared by identity, so only a new book instance triggers a rebuild, not edits within
        // the same instance.
        if (book != indexed) {
            indexed = book;
            requires = index(book);
        }
        return requires;
    }

    /**
     * Walks the same places `find` searches: quest description content, chapter decorations with
     * their click and content, and block rules.
     */
    private static List<Required> index(QuestBook book) {
        var out = new ArrayList<Required>();
        // Only the content side of each description line is read here; inline text links are not.
        for (var quest : book.quests().values()) for (var line : quest.description()) line.right().ifPresent(content -> collect(quest.id(), content, out));
        for (var chapter : book.chapters().values()) {
            for (var decoration : chapter.decorations()) {
                decoration.click().ifPresent(click -> collect(chapter.id(), click, out));
                collect(chapter.id(), decoration.content(), out);
            }
            for (var rule : chapter.blocks()) rule.click().ifPresent(click -> collect(chapter.id(), click, out));
        }
        // An unmodifiable copy, so the cached list cannot change under callers.
        return List.copyOf(out);
    }

    /// Collects the required conditions of the content's click actions, or of its locate gate.
    private static void collect(String owner, Content content, List<Required> out) {
        // Content with actions contributes each action's condition; locate content contributes its
        // own gate under its key.
        if (content instanceof HasActions source) source.actions().forEach(click -> collect(owner, click, out));
        else if (content instanceof LocateContent locate) locate.gate().require()
            .ifPresent(condition -> out.add(new Required(slot(owner, locate.key()), condition)));
    }

    private static void collect(String owner, ClickAction click, List<Required> out) {
        click.gate().require().ifPresent(condition -> out.add(new Required(slot(owner, click.key()), condition)));
    }

    /// Finds the action with the key among the quest's actions, then among those of its chapter
    /// (or of the chapter the id names when no quest has it); `null` when none matches.
    @Nullable static Found find(QuestBook book, String questId, String key) {
        // Quest actions win over chapter actions that share the key.
        var quest = book.quests().get(questId);
        if (quest != null) for (var action : questActions(quest)) if (action.key().equals(key)) return new Found(quest.id(), action);
        // With no such quest, the id is taken as a chapter id.
        var chapter = book.chapters().get(quest != null ? quest.chapter() : questId);
        if (chapter == null) return null;
        for (var action : chapterActions(chapter)) if (action.key().equals(key)) return new Found(chapter.id(), action);
        return null;
    }

    /// Every click action the quest's description can offer, parsed so keys match the rendered text.
    static List<ClickAction> questActions(Quest quest) {
        var out = new ArrayList<ClickAction>();
        // Code blocks are skipped, matching text that is rendered as code and offers no clickable
        // links.
        for (var block : Markdown.blocks(quest.description())) {
            block.left().filter(text -> text.kind() != TextBlock.Kind.CODE).ifPresent(text -> {
                // Parsed line by line, matching how the description is rendered, so keys line up
                // with what the client sent.
                for (var line : text.text().split("\n")) Markup.parse(line, false).stream()
                    .map(Span::click).filter(c -> c != null).forEach(out::add);
            });
            // Reached through `HasActions`, not a fixed list of content types.
            block.right().filter(HasActions.class::isInstance)
                .ifPresent(content -> out.addAll(((HasActions) content).actions()));
        }
        return out;
    }

    /// Every click action a chapter's decorations and block rules can offer.
    static List<ClickAction> chapterActions(Chapter chapter) {
        var out = new ArrayList<ClickAction>();
        for (var decoration : chapter.decorations()) {
            decoration.click().ifPresent(out::add);
            if (decoration.content() instanceof HasActions source) out.addAll(source.actions());
        }
        for (var rule : chapter.blocks()) rule.click().ifPresent(out::add);
        return out;
    }

    /// Whether the owning quest, or for a chapter any of its quests, is not locked.
    static boolean unlocked(QuestBook book, ProgressLookup mine, String owner) {
        var quest = book.quests().get(owner);
        // The null passes no extra argument to the state lookup.
        if (quest != null) return Progression.state(book, mine, quest, null) != QuestState.LOCKED;
        // A chapter counts as unlocked when at least one of its quests is not locked; a chapter
        // with no quests never is.
        return book.quests().values().stream().anyMatch(q -> q.chapter().equals(owner)
            && Progression.state(book, mine, q, null) != QuestState.LOCKED);
    }

    /// Allows one run per [#COOLDOWN] milliseconds per player, recording the time when it does.
    ///
    /// @param last the per-player timestamps this gate reads and advances.
    /// @param now  the current time in milliseconds.
    /// @return whether the run may go ahead.
    static boolean cooled(Map<UUID, Long> last, UUID player, long now) {
        var previous = last.get(player);
        // A refused run does not update the timestamp, so the wait is measured from the last run
        // that went ahead.
        if (previous != null && now - previous < COOLDOWN) return false;
        last.put(player, now);
        return true;
    }

    /**
     * Milliseconds.
     */
    static final int COOLDOWN = 500;

    /**
     * Keyed by player; cleared by `forget`.
     */
    private static final Map<UUID, Long> lastRun = new HashMap<>();
}

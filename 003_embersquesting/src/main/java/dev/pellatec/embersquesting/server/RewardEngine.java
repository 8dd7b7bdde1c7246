package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.CustomReward;
import dev.pellatec.embersquesting.reward.ItemReward;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.Rewards;
import dev.pellatec.embersquesting.reward.TableReward;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Pays out quest rewards, once per quest per player. */
public final class RewardEngine {
    private RewardEngine() {
    }

    /** Why {@link #attempt} left the quest alone, or what it did when it gave. */
    public enum Claim {
        /**
         * MISSING_ITEM and UNHANDLED are the only results that carry their own message; the others
         * map to a Refusal.
         */
        CLAIMED, UNKNOWN, INCOMPLETE, ALREADY_CLAIMED, CHOICE, MISSING_ITEM, UNHANDLED
    }

    /**
     * Claims a quest's rewards for a player and tells them why when it can't. Quests they can't
     * see refuse as not visible.
     *
     * @return whether something was given.
     */
    public static boolean claim(ServerPlayer player, String questId, OptionalInt choice) {
        Claim result = attempt(player, questId, choice);
        // Both come from a quest that exists, so the quest looked up here is never null.
        if (result == Claim.MISSING_ITEM || result == Claim.UNHANDLED) {
            Quest quest = ServerQuests.book().quest(questId);
            // Pinned to the quest and the reward that can't be paid.
            Refusal.send(player,
                    failure(result, questId, choice).withStyle(ChatFormatting.RED),
                    quest.id(), broken(quest, choice));
        } else if (result != Claim.CLAIMED) {
            Quest quest = ServerQuests.book().quest(questId);
            // Hidden quests refuse as not visible whatever the result, so a claim can't reveal a
            // hidden quest.
            Refusal.tell(player, quest != null && ServerQuests.shown(player).contains(quest.id())
                    ? refusal(result) : Refusal.NOT_VISIBLE);
        }
        return result == Claim.CLAIMED;
    }

    /** The refusal for each claim result; none for a claim or a broken reward, which report on their own. */
    @Nullable
    static Refusal refusal(Claim claim) {
        return switch (claim) {
            case CLAIMED, MISSING_ITEM, UNHANDLED -> null;
            case UNKNOWN -> Refusal.NOT_VISIBLE;
            case INCOMPLETE -> Refusal.NOT_COMPLETE;
            case ALREADY_CLAIMED -> Refusal.ALREADY_CLAIMED;
            case CHOICE -> Refusal.STATE_CHANGED;
        };
    }

    /**
     * Pays out a quest's rewards and records that in progress, without telling the player why
     * when it can't.
     */
    public static Claim attempt(ServerPlayer player, String questId, OptionalInt choice) {
        Quest quest = ServerQuests.book().quest(questId);
        if (quest == null) {
            return Claim.UNKNOWN;
        }
        UUID owner = Owners.of(player, quest);
        ProgressStore store = ProgressStore.get(player.level().getServer());
        QuestProgress progress = store.owner(owner).get(quest.id());
        // Progress is looked up under the owner, so on a team or server quest one member's
        // completion counts for all.
        if (progress == null || !progress.completed) {
            return Claim.INCOMPLETE;
        }
        // claimedBy holds each player, so every team member claims their own share once.
        if (progress.claimedBy.contains(player.getUUID())) {
            return Claim.ALREADY_CLAIMED;
        }
        // Order matters: the choice is checked before missingItem, which reads choice.getAsInt()
        // and would fail on an empty or out-of-range choice.
        if (!accepts(quest, choice)) {
            return Claim.CHOICE;
        }
        // An unknown item is caught before anything is rolled or given.
        if (missingItem(quest, choice).isPresent()) {
            return Claim.MISSING_ITEM;
        }
        List<Reward> given = claimed(quest, progress, player.getUUID(), choice,
                custom -> handled(quest, custom));
        if (given == null) {
            return Claim.UNHANDLED;
        }
        // Marked only after claimed() has recorded the claim; nothing is given unless it returned
        // a list.
        store.markDirty(owner, quest.id());
        give(player, quest, given);
        return Claim.CLAIMED;
    }

    /**
     * Works out what a claim gives and records it in the progress, without giving anything.
     *
     * @return what is to be given, or {@code null}, with nothing recorded, when a custom reward
     *         has no handler.
     */
    @Nullable
    static List<Reward> claimed(Quest quest, QuestProgress progress, UUID player, OptionalInt choice,
                           Predicate<CustomReward> handled) {
        // Manual rewards, plus automatic ones the player missed; team rewards only until the team
        // has them.
        boolean late = hasAuto(quest) && !progress.autoClaimedBy.contains(player);
        // A team reward drops out once any member has taken it, tracked apart for manual and
        // automatic rewards.
        List<Reward> due = quest.rewards().stream()
                .filter(reward -> late || reward.auto() == Reward.Auto.MANUAL)
                .filter(reward -> !reward.team()
                        || (reward.auto() == Reward.Auto.MANUAL ? !progress.teamClaimed : !progress.teamAutoClaimed))
                .toList();
        // Tables resolve and choices are applied before anything is recorded.
        List<Reward> given = new ArrayList<>();
        // Precondition: accepts() passed, so every choice has a valid index here.
        due.stream().flatMap(RewardEngine::resolve).forEach(reward ->
                given.add(reward instanceof ChoiceReward options
                        ? options.options().get(choice.getAsInt()) : reward));
        // Checked before any field changes, so an unhandled custom reward leaves the progress as
        // it was.
        if (!allHandled(given, handled)) {
            return null;
        }
        if (late) {
            progress.autoClaimedBy.add(player);
        }
        progress.claimedBy.add(player);
        // Set from due, not given, so a team reward that resolved to nothing still marks the team
        // as paid.
        progress.teamClaimed |= due.stream().anyMatch(reward ->
                reward.team() && reward.auto() == Reward.Auto.MANUAL);
        progress.teamAutoClaimed |= due.stream().anyMatch(reward ->
                reward.team() && reward.auto() != Reward.Auto.MANUAL);
        return given;
    }

    /**
     * The automatic rewards a player is still owed for a completed quest, recorded as claimed.
     * {@code null}, with nothing recorded, when a custom reward has no handler.
     */
    @Nullable
    static List<Reward> autoClaimed(Quest quest, QuestProgress progress, UUID player,
            Predicate<CustomReward> handled) {
        // An empty list means nothing is owed: incomplete, already claimed in full, no automatic
        // rewards, or already paid.
        if (!progress.completed || progress.claimedBy.contains(player) || !hasAuto(quest)
                || progress.autoClaimedBy.contains(player)) {
            return List.of();
        }
        List<Reward> auto = quest.rewards().stream()
                .filter(reward -> reward.auto() != Reward.Auto.MANUAL)
                .toList();
        // A choice among automatic rewards is not resolved here.
        List<Reward> given = auto.stream()
                .filter(reward -> !reward.team() || !progress.teamAutoClaimed)
                .flatMap(RewardEngine::resolve)
                .toList();
        if (!allHandled(given, handled)) {
            return null;
        }
        progress.autoClaimedBy.add(player);
        // Set from every automatic reward, including team ones already taken, so the flag stays
        // set once raised.
        progress.teamAutoClaimed |= auto.stream().anyMatch(Reward::team);
        // With only automatic rewards the quest counts as fully claimed.
        if (auto.size() == quest.rewards().size()) {
            progress.claimedBy.add(player);
        }
        return given;
    }

    /** Whether every custom reward, including those inside random rewards, is handled. */
    private static boolean allHandled(List<Reward> rewards,
            Predicate<CustomReward> handled) {
        // Random rewards are checked by every option, since any of them might be rolled.
        return rewards.stream()
                .map(Reward::base)
                .flatMap(reward -> reward instanceof RandomReward random
                        ? random.options().stream().map(option -> option.reward().base())
                        : Stream.of(reward))
                .filter(CustomReward.class::isInstance)
                .allMatch(reward -> handled.test((CustomReward) reward));
    }

    private static boolean handled(Quest quest, CustomReward reward) {
        if (QuestEvents.handles(reward)) {
            return true;
        }
        Constants.LOGGER.warn("No script handled custom reward {} on quest {}, leaving it unclaimed",
                reward.id(), quest.id());
        return false;
    }

    private static void give(ServerPlayer player, Quest quest, List<Reward> rewards) {
        rewards.forEach(reward -> reward.give(player, quest.id()));
    }

    /**
     * Gives the automatic rewards of a completed quest to every online player it belongs to.
     */
    static void completed(MinecraftServer server, UUID owner, Quest quest) {
        if (!hasAuto(quest)) {
            return;
        }
        Scope scope = Owners.scope(quest);
        // Server scope pays everyone online; team scope pays online members; player scope only the
        // owner, if online.
        List<ServerPlayer> online = (scope == Scope.SERVER
                ? server.getPlayerList().getPlayers()
                : (scope == Scope.TEAM ? TeamProviders.current().members(owner) : Set.of(owner)).stream()
                        .map(server.getPlayerList()::getPlayer)
                        .filter(Objects::nonNull)
                        .toList());
        for (ServerPlayer player : online) {
            auto(player, owner, quest);
        }
    }

    /**
     * Gives a joining player the automatic rewards still owed to them.
     */
    public static void loggedIn(ServerPlayer player) {
        // Each quest is looked up under the owner for this player's scope, so team progress made
        // while away pays on join.
        for (Quest quest : ServerQuests.book().quests().values()) {
            if (hasAuto(quest)) {
                auto(player, Owners.of(player, quest), quest);
            }
        }
    }

    /** Gives a player the automatic rewards still owed for one quest, or says why it can't. */
    private static void auto(ServerPlayer player, UUID owner, Quest quest) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        QuestProgress progress = store.owner(owner).get(quest.id());
        if (progress == null) {
            return;
        }
        List<Reward> given = autoClaimed(quest, progress, player.getUUID(),
                custom -> handled(quest, custom));
        if (given == null) {
            // Nothing was recorded, so the payout is tried again next time, at the next login.
            player.sendSystemMessage(failure(Claim.UNHANDLED, quest.id(), OptionalInt.empty())
                    .withStyle(ChatFormatting.RED));
        } else if (!given.isEmpty()) {
            store.markDirty(owner, quest.id());
            give(player, quest, given);
        }
    }

    static boolean hasAuto(Quest quest) {
        return quest.rewards().stream().anyMatch(reward -> reward.auto() != Reward.Auto.MANUAL);
    }

    /**
     * Why a claim failed, as a message.
     */
    public static MutableComponent failure(Claim claim, String ref, OptionalInt choice) {
        String key = "embersquesting.command.claim." + claim.name().toLowerCase(Locale.ROOT);
        Quest quest = ServerQuests.book().quest(ref);
        return switch (claim) {
            case CHOICE -> {
                // The highest valid index for the smallest choice; with choices of 3 and 5 options
                // it reports 2. With no choices it reports 0.
                int max = rewards(quest).stream()
                        .filter(ChoiceReward.class::isInstance)
                        .mapToInt(reward -> ((ChoiceReward) reward).options().size())
                        .min().orElse(1) - 1;
                yield Component.translatable(key, ref, max);
            }
            case MISSING_ITEM -> Component.translatable(key, ref,
                    missingItem(quest, choice).orElseThrow().toString());
            default -> Component.translatable(key, ref);
        };
    }

    /**
     * Claims every completed quest whose rewards can be claimed all at once.
     *
     * @return how many quests were claimed.
     */
    public static int claimAll(ServerPlayer player) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        int count = 0;
        for (Quest quest : ServerQuests.book().quests().values()) {
            // Quests whose rewards can't all be paid at once, such as ones needing a choice, are
            // left for a single claim.
            if (!Rewards.inClaimAll(quest.rewards())
                    || !claimable(store.owner(Owners.of(player, quest)).get(quest.id()), player.getUUID())) {
                continue;
            }
            // Through claim() so each failure still tells the player why.
            if (claim(player, quest.id(), OptionalInt.empty())) {
                count++;
            }
        }
        return count;
    }

    /** Completed and not yet claimed by this player. */
    static boolean claimable(@Nullable QuestProgress progress, UUID player) {
        return progress != null
                && progress.completed
                && !progress.claimedBy.contains(player);
    }

    /** Whether the player has something to pick from before they can claim. */
    static boolean hasChoice(Quest quest) {
        return rewards(quest).stream().anyMatch(ChoiceReward.class::isInstance);
    }

    /** A quest's rewards with every table expanded to what it actually pays. */
    static List<Reward> rewards(Quest quest) {
        return quest.rewards().stream().flatMap(RewardEngine::resolve).toList();
    }

    /**
     * A reward as it gets paid out: a table expands to what it resolves to.
     */
    private static Stream<Reward> resolve(Reward reward) {
        // Table rewards are looked up in the current book's tables, so a reload can change what an
        // earlier claim would have paid.
        return reward.base() instanceof TableReward table
                ? table.resolve(ServerQuests.book().tables()).stream()
                : Stream.of(reward);
    }

    /**
     * The first item of the quest's rewards, with the choice applied, that isn't registered.
     */
    static Optional<Identifier> missingItem(Quest quest, OptionalInt choice) {
        for (Reward reward : rewards(quest)) {
            // Needs a valid choice; called only after accepts() passes.
            Reward paid = reward instanceof ChoiceReward options
                    ? options.options().get(choice.getAsInt()) : reward;
            Optional<Identifier> missing = missingItem(paid);
            if (missing.isPresent()) {
                return missing;
            }
        }
        return Optional.empty();
    }

    /**
     * Where a quest can't be paid out: an unknown item, or a custom reward nothing handles.
     *
     * @return the index of the offending reward, or -1 when the rewards are fine as chosen here.
     */
    static int broken(Quest quest, OptionalInt choice) {
        // The index is into the quest's own rewards, before tables expand, so it points at the
        // entry the player sees.
        for (int i = 0; i < quest.rewards().size(); i++) {
            List<Reward> given = resolve(quest.rewards().get(i))
                    .map(reward -> reward instanceof ChoiceReward options && choice.isPresent()
                            ? options.options().get(choice.getAsInt()) : reward)
                    .toList();
            if (given.stream().anyMatch(reward -> missingItem(reward).isPresent())
                    || !allHandled(given, QuestEvents::handles)) {
                return i;
            }
        }
        return -1;
    }

    private static Optional<Identifier> missingItem(Reward reward) {
        // Random options are searched in order and the first unknown item wins.
        return switch (reward.base()) {
            case ItemReward item -> BuiltInRegistries.ITEM.containsKey(item.item())
                    ? Optional.empty() : Optional.of(item.item());
            case RandomReward random -> random.options().stream()
                    .map(option -> missingItem(option.reward()))
                    .flatMap(Optional::stream)
                    .findFirst();
            default -> Optional.empty();
        };
    }

    /** Whether every choice the quest asks for has been placed with an option that exists. */
    static boolean accepts(Quest quest, OptionalInt choice) {
        for (Reward reward : rewards(quest)) {
            if (reward instanceof ChoiceReward options
                    && (choice.isEmpty() || choice.getAsInt() < 0
                    || choice.getAsInt() >= options.options().size())) {
                return false;
            }
        }
        return true;
    }
}

package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Scope;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a player's bank key under each {@link Scope}. Solo is the player's own UUID, team is the
 * team's UUID from {@link TeamProviders}, server is one shared account behind the all-zero UUID.
 */
public final class Owners {
    /** The shared bank for a server-scoped quest. */
    public static final UUID SERVER = new UUID(0, 0);
    private Owners() {}

    /** The bank key this player feeds under {@code scope}. */
    public static UUID of(ServerPlayer player, Scope scope) {
        return switch (scope) {
            case SOLO -> player.getUUID();
            // The team provider decides what an unteamed player maps to; Placer.currentTeam falls
            // back to the player's own UUID in that case.
            case TEAM -> TeamProviders.current().teamOf(player);
            case SERVER -> SERVER;
        };
    }

    /**
     * Resolves the quest's scope from its chapter first, so a quest in an unknown chapter feeds
     * the solo bank.
     */
    public static UUID of(ServerPlayer player, Quest quest) {
        return of(player, scope(quest));
    }

    /** The scope a quest's bank runs under, its chapter's, with solo the default when the chapter is unknown. */
    public static Scope scope(Quest quest) {
        // The chapter is looked up in the live book on every call, so a reload that moves a quest
        // to another chapter changes which bank it reads.
        Chapter chapter = ServerQuests.book().chapters().get(quest.chapter());
        return chapter == null ? Scope.SOLO : chapter.scope();
    }

    /**
     * The bank used for one quest: the player's own UUID for an unknown or server-scoped quest, otherwise
     * {@link #of(ServerPlayer, Quest)}.
     */
    public static UUID bank(ServerPlayer player, String questId) {
        Quest quest = ServerQuests.book().quest(questId);
        // Server-scoped quests still key per-quest data on the player, so one player's quest data
        // never lands on the shared account.
        return quest == null || scope(quest) == Scope.SERVER ? player.getUUID() : of(player, quest);
    }

    /** Every bank this player feeds under any scope, without duplicates. */
    public static Set<UUID> all(ServerPlayer player) {
        // Insertion order follows Scope.values(); a solo player whose team resolves to their own
        // UUID yields two entries, not three.
        Set<UUID> owners = new LinkedHashSet<>();
        for (Scope scope : Scope.values()) owners.add(of(player, scope));
        return owners;
    }

    /** A progress lookup that resolves owners from a live player. */
    public static ProgressLookup lookup(ProgressStore store, ServerPlayer player) {
        // Resolves owners per call rather than once, so a team change while the lookup is held
        // takes effect on the next query.
        return new ProgressLookup() {
            @Override public OwnerProgress forQuest(Quest quest) {
                return store.owner(of(player, quest));
            }
            @Override public OwnerProgress forChapter(Chapter chapter) {
                return store.owner(of(player, chapter.scope()));
            }
            @Override public Set<String> stages() {
                return Stages.list(player);
            }
        };
    }

    /**
     * The lookup for a placer. A player still on the server resolves through the online account;
     * otherwise owners are resolved from the stored UUIDs.
     */
    public static ProgressLookup lookup(ProgressStore store, MinecraftServer server, Placer placer) {
        ServerPlayer online = placer.online(server);
        // An online placer goes through the live account so the result matches Owners.of exactly.
        if (online != null) return lookup(store, online);
        return new ProgressLookup() {
            @Override public OwnerProgress forQuest(Quest quest) {
                // Passing null forces the offline branch; this path is only reached once the
                // placer is known to be offline.
                return store.owner(placer.owner(scope(quest), null));
            }
            @Override public OwnerProgress forChapter(Chapter chapter) {
                return store.owner(placer.owner(chapter.scope(), null));
            }
            @Override public Set<String> stages() {
                return Stages.list(server, placer.player(), placer.currentTeam());
            }
        };
    }

    /** A player and team known only by UUID, used to resolve a bank without a live entity. */
    public record Placer(UUID player, UUID team) {
        /**
         * The bank this placer feeds for a quest of {@code scope}. With an online player this matches
         * {@link #of(ServerPlayer, Scope)}; otherwise solo is the player's UUID, team is {@link #currentTeam()},
         * and server is the shared account.
         */
        public UUID owner(Scope scope, @Nullable ServerPlayer online) {
            // A live player always wins over the stored UUIDs, even if the recorded team differs.
            if (online != null) return Owners.of(online, scope);
            return switch (scope) {
                case SOLO -> player;
                case TEAM -> currentTeam();
                case SERVER -> SERVER;
            };
        }

        /**
         * The team the player is on now; without one, the recorded team if the player is still among its
         * members, otherwise the player's own UUID.
         */
        public UUID currentTeam() {
            TeamProvider teams = TeamProviders.current();
            // Keeps the recorded team only while the player is still listed in it, so a player who
            // left falls back to a solo bank instead of feeding their old team.
            return teams.teamOf(player).orElseGet(() -> teams.members(team).contains(player) ? team : player);
        }

        /** The player online right now, or null when they are offline. */
        public @Nullable ServerPlayer online(MinecraftServer server) {
            return server.getPlayerList().getPlayer(player);
        }

        /** The distinct team and solo banks this placer feeds. */
        public List<UUID> banks(@Nullable ServerPlayer online) {
            // Team first, then solo; the set drops the duplicate when the team resolves to the
            // player's own UUID, leaving a one-element list.
            return List.copyOf(new LinkedHashSet<>(List.of(
                    owner(Scope.TEAM, online),
                    owner(Scope.SOLO, online))));
        }
    }
}

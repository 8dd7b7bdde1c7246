package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CRefusalPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Why the server turned a request down. Each maps to a translatable string the client shows the
 * player.
 */
public enum Refusal {
    /** Not a quest they can see. Also what an unknown id looks like. */
    NOT_VISIBLE,
    /** The quest is still locked. */
    LOCKED,
    /** Already in progress. */
    ALREADY_ACCEPTED,
    /** Not completed yet, so there is nothing to claim. */
    NOT_COMPLETE,
    /** Already claimed. */
    ALREADY_CLAIMED,
    /** The quest's state no longer fits the request. */
    STATE_CHANGED,
    /**
     * Undocumented refusals still resolve through key() like the rest.
     */
    NOT_OWNER,
    ADMIN_ONLY,
    START_BLOCKED;

    /** The translation key this refusal displays under. */
    public String key() {
        // The key follows the constant's name, so renaming a constant needs the translation
        // renamed too; NOT_OWNER becomes embersquesting.refused.not_owner.
        return "embersquesting.refused." + name().toLowerCase(Locale.ROOT);
    }

    /** Sends the refusal to the player, in red. */
    public void tell(ServerPlayer player) {
        send(player, Component.translatable(key()).withStyle(ChatFormatting.RED));
    }

    /** Sends a message that isn't tied to a quest. */
    public static void send(ServerPlayer player, Component message) {
        // An empty quest id and reward -1 mean the message is tied to nothing.
        send(player, message, "", -1);
    }

    /** Sends a message tied to a quest and one of its rewards. */
    public static void send(ServerPlayer player, Component message, String questId, int reward) {
        NetworkHelper.getInstance().sendToPlayer(player,
                new S2CRefusalPayload(message, questId, reward));
    }

    /** Shows the refusal if there is one. */
    public static void tell(ServerPlayer player, @Nullable Refusal refusal) {
        if (refusal != null) {
            refusal.tell(player);
        }
    }

    /**
     * What a quest in this state refuses as. Never {@link #NOT_VISIBLE}: the caller already knows
     * the quest shows.
     */
    static Refusal of(QuestState state) {
        return switch (state) {
            case LOCKED -> LOCKED;
            case IN_PROGRESS -> ALREADY_ACCEPTED;
            // Any other state, completed or claimed, means the request no longer fits.
            default -> STATE_CHANGED;
        };
    }

    /**
     * Hides a quest that is still waiting, except from the editor.
     */
    @Nullable
    static Refusal secret(QuestBook book, ProgressLookup lookup, Quest quest, boolean editor) {
        // Null means no refusal: the editor, or a quest no longer waiting, goes on to the other
        // checks.
        return !editor && ServerQuests.waiting(book, lookup, quest) ? NOT_VISIBLE : null;
    }

    /**
     * What a quest refuses as for this player: {@link #NOT_VISIBLE} unless it is shown to them,
     * otherwise what its state refuses as.
     */
    static Refusal of(ServerPlayer player, Quest quest, QuestState state) {
        // Checked before the state, so a hidden quest never reveals whether it is locked or in
        // progress.
        return ServerQuests.shown(player).contains(quest.id()) ? of(state) : NOT_VISIBLE;
    }
}

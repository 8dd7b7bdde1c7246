/*
 * Runs the click actions authored in quest descriptions. run drops clicks whose target is missing,
 * then passes the gate's confirmation through a dialog before perform. perform decides where the
 * action runs. Server-side actions send a payload, and any non-command action waits in ClickUses
 * until the server answers. Client-side actions check one-time use locally and then run directly.
 * act dispatches on the action string to navigation, pinning, links, chat or clipboard. blocked
 * reports why a click cannot be used yet, from use counts, a remaining value, ClickUses and the
 * gate's cost.
 */
package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ClickUses;
import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.net.C2SClickActionPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Gate;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.net.URI;
import java.net.URISyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/** Carries out what a player's clicks on a {@link ClickAction} do. Client only. */
public final class ClickActions {
    /**
     * One shared toast id, so repeated copies update the same toast instead of piling up new ones.
     */
    private static final SystemToast.SystemToastId COPIED = new SystemToast.SystemToastId();

    private ClickActions() {}

    /** Whether the click points at a quest, chapter or book that doesn't exist. */
    public static boolean broken(final QuestBook book, final String chapter, final ClickAction click) {
        // Only the three navigation actions can point at something missing; any other action is
        // never broken.
        return switch (click.action()) {
            // The quest reference is resolved relative to the current chapter; null means no such
            // quest.
            case "open_quest" -> book.canonical(click.quest(chapter)) == null;
            case "open_chapter" -> !book.chapters().containsKey(click.value());
            case "open_book" -> !book.books().containsKey(click.value());
            default -> false;
        };
    }

    /** Runs a click action authored in a quest's description, unless it is broken. */
    public static void run(final String questId, final String chapter, final ClickAction click) {
        if (broken(ClientQuests.book(), chapter, click)) {
            return;
        }
        // Nothing is performed until the gate's confirmation, if any, is accepted.
        confirm(click.gate(), () -> perform(questId, chapter, click));
    }

    /**
     * Runs {@code action} once {@code gate}'s confirmation is answered — straight away when it asks nothing.
     */
    public static void confirm(final Gate gate, final Runnable action) {
        // A blank confirmation text means no dialog at all.
        if (gate.confirm().isBlank()) {
            action.run();
            return;
        }
        // The confirm line is built with the level's registry access, so this path expects a
        // loaded level. The dialog closes before the action runs.
        QuestScreen.showDialog(Confirm.dialog(
                Component.translatable("embersquesting.click.confirm"),
                Description.line(gate.confirm(), Minecraft.getInstance().level.registryAccess()),
                "embersquesting.click.confirm.go",
                action));
    }

    /** Why the click can't be used right now, or null when it can. */
    @Nullable
    public static Gate.Block blocked(final String slot, final Gate gate, final boolean once, final long remaining) {
        LocalPlayer player = Minecraft.getInstance().player;

        // The last two arguments are suppliers, so the ClickUses check and the inventory and
        // experience cost check run only when gate.blocked asks for them.
        return gate.blocked(
                once,
                ClickUses.used(slot),
                remaining,
                () -> !ClickUses.blocked(slot),
                () -> gate.cost()
                        .affords(
                                player.getInventory().getNonEquipmentItems(),
                                player.experienceLevel,
                                player.experienceProgress,
                                player.registryAccess()));
    }

    private static void perform(final String questId, final String chapter, final ClickAction click) {
        // ClickUses and ClientSettings key uses by this slot. Quest "q1" with click key "k" gives
        // "q1#k", so each click in each quest is counted separately.
        String slot = questId + "#" + click.key();

        if (click.server()) {
            // Anything but a command runs here once the server answers; a command runs on the server alone.
            if (!click.command()) {
                // The local effect is queued under the slot before the request is sent, so it is
                // in place when the answer arrives.
                ClickUses.await(slot, () -> act(questId, chapter, click));
            }
            // Only the quest id and click key go to the server; the chapter stays local.
            NetworkHelper.getInstance().sendToServer(new C2SClickActionPayload(questId, click.key()));
            return;
        }

        // Otherwise one-time uses are counted on this client.
        if (!click.once() || ClientSettings.use(slot)) {
            act(questId, chapter, click);
        }
    }

    private static void act(final String questId, final String chapter, final ClickAction click) {
        Minecraft mc = Minecraft.getInstance();
        String value = click.value();

        switch (click.action()) {
            case "open_quest" -> {
                // Resolved again here because act can run after a server round trip. A null result
                // is ignored.
                String id = ClientQuests.book().canonical(click.quest(chapter));
                if (id != null) {
                    QuestScreen.select(id);
                }
            }
            case "open_chapter" -> QuestScreen.selectChapter(value);
            // Opens the named book with an empty second argument.
            case "open_book" -> QuestScreen.open(value, "");
            case "track_quest" -> {
                String id = ClientQuests.book().canonical(click.quest(chapter));
                if (id != null) {
                    ClientPins.add(id);
                }
            }
            case "open_url" -> url(mc, value);
            // filterText strips characters that chat input does not allow before the text is
            // pre-filled.
            case "suggest_command" -> mc.gui.setScreen(new ChatScreen(StringUtil.filterText(value), false));
            case "copy" -> {
                mc.keyboardHandler.setClipboard(value);

                SystemToast.addOrUpdate(mc.gui.toastManager(), COPIED, Component.translatable("embersquesting.ui.copied"), Component.literal(value));
            }
            // Unknown action strings do nothing.
            default -> {}
        }
    }

    private static void url(final Minecraft mc, final String value) {
        if (!mc.options.chatLinks().get()) {
            return;
        } // The player has turned links off — honour it

        URI uri;
        try {
            // Values that fail parsing or validation are logged and dropped without opening
            // anything.
            uri = Util.parseAndValidateUntrustedUri(value);
        } catch (URISyntaxException e) {
            Constants.LOGGER.error("Can't open url {}", value, e);
            return;
        }

        // With the link prompt turned off, the link opens straight away.
        if (!mc.options.chatLinksPrompt().get()) {
            Util.getPlatform().openUri(uri);
            return;
        }

        // Remembered so that whether the player opens the link or declines, the previous screen
        // comes back.
        Screen back = mc.gui.screen();
        mc.gui.setScreen(new ConfirmLinkScreen(open -> {
            if (open)
                Util.getPlatform().openUri(uri);

            mc.gui.setScreen(back);
        }, value, false));
    }
}

package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.net.C2SEditPayload;
import dev.pellatec.embersquesting.net.C2SEditorModePayload;
import dev.pellatec.embersquesting.net.C2SSaveTemplatePayload;
import dev.pellatec.embersquesting.net.S2CEditResultPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Client half of authoring: sends edits and template saves to the server and keeps the
 * undo/redo history in step with the server's replies.
 */
public final class ClientEditor {

    private static boolean active;
    private static String lastMessage = "";
    private static final EditHistory history = new EditHistory();

    /** What kind of request a round trip is. */
    private enum Mode {EDIT, UNDO, REDO, SAVE}

    /** A round trip with the history action that accepting it completes. */
    private record Pending(@Nullable EditHistory.Entry entry, Mode mode,
                           @Nullable Runnable accepted) {
    }

    /**
     * Requests awaiting a server reply. The reply carries no request identity, so replies are
     * matched in order.
     */
    private static final Deque<Pending> inflight = new ArrayDeque<>();

    private ClientEditor() {
    }

    /** Whether the local player has gamemaster permission. */
    public static boolean allowed() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null
                && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static boolean active() {
        // Editor mode also ends in effect as soon as permission is lost, even while the flag is
        // still set.
        return active && allowed();
    }

    /** Enters or leaves editor mode and tells the server. Leaving is refused while an open form
     * cannot be flushed. */
    public static void toggle() {
        // Players without permission cannot enter editor mode.
        if (!active && !allowed()) return;
        // Flush an open form before leaving.
        if (active && !QuestEditor.flush()) return;
        active = !active;
        if (!active) {
            QuestEditor.forget();
            // Leaving editor mode drops undo history and templates; inflight entries are kept so
            // later replies still pair with their requests.
            history.clear();
            ClientTemplates.clear();
        }
        NetworkHelper.getInstance().sendToServer(new C2SEditorModePayload(active));
        QuestScreen.reload();
    }

    /** Sends an edit to the server; returns false while another edit awaits a reply. */
    public static boolean send(List<EditOp> ops) {
        return send(ops, null);
    }

    /** {@code after} runs once the server accepts the edit. */
    public static boolean send(List<EditOp> ops, @Nullable Runnable after) {
        if (busy()) return false;
        // The inverse is computed against the book before the edit, which is what undoing needs.
        submit(new EditHistory.Entry(ops, EditHistory.inverse(ClientQuests.book(), ops)),
                Mode.EDIT, ops, after);
        return true;
    }

    /** Reverses the newest edit; does nothing while another edit awaits a reply. */
    public static void undo() {
        if (busy()) return;
        // The entry leaves the stack when it is sent; settle then either completes the move or
        // returns it after a refusal.
        history.popUndo().ifPresent(entry ->
                submit(entry, Mode.UNDO, entry.inverse(), null));
    }

    public static void redo() {
        if (busy()) return;
        history.popRedo().ifPresent(entry ->
                submit(entry, Mode.REDO, entry.forward(), null));
    }

    public static boolean canUndo() {
        return history.canUndo();
    }

    public static boolean canRedo() {
        return history.canRedo();
    }

    /** Asks the server to save a template. */
    public static void saveTemplate(String name, String source, boolean chapter) {
        lastMessage = "";
        // Saves are queued too, because their replies share the result channel and would otherwise
        // throw the order off.
        inflight.add(new Pending(null, Mode.SAVE, null));
        NetworkHelper.getInstance().sendToServer(
                new C2SSaveTemplatePayload(name, source, chapter));
    }

    /** Only edits, undos and redos block each other; template saves do not. */
    private static boolean busy() {
        return inflight.stream().anyMatch(p -> p.mode() != Mode.SAVE);
    }

    private static void submit(EditHistory.Entry entry, Mode mode, List<EditOp> ops,
                               @Nullable Runnable after) {
        lastMessage = "";
        inflight.add(new Pending(entry, mode, after));
        NetworkHelper.getInstance().sendToServer(new C2SEditPayload(ops));
    }

    /** The server's message for the last edit or template save. */
    public static String lastMessage() {
        return lastMessage;
    }

    public static void result(S2CEditResultPayload payload) {
        lastMessage = payload.message().getString();
        // A reply that arrives with nothing pending still updates the message and the form, but
        // touches no history.
        Pending done = inflight.poll();
        boolean save = done != null && done.mode() == Mode.SAVE;
        if (done != null && !save) settle(done, payload.ok());
        QuestEditor.result(payload.ok());
        if (payload.ok()) {
            // The accepted callback runs only on success, after the history has been updated.
            if (done != null && done.accepted() != null) done.accepted().run();
            if (save) {
                Toasts.push(Component.translatable("embersquesting.editor.template_saved"),
                        payload.message(), ItemStack.EMPTY);
            }
            return;
        }
        // Rebuild the view after a refused request.
        QuestScreen.rebuild();
        Component title = Component.translatable("embersquesting.editor.failed");
        // Falls back to a toast when no dialog can be shown.
        if (!QuestScreen.showDialog(
                Dialog.showNotification(title.getString(), lastMessage, () -> {
                }))) {
            Toasts.push(title, payload.message(), ItemStack.EMPTY);
        }
    }

    /** Updates the history once the server replies to an edit, undo or redo. */
    private static void settle(Pending done, boolean ok) {
        EditHistory.Entry entry = done.entry();
        if (!ok) {
            // A refused plain edit never entered the history, so nothing needs to be restored; a
            // refused undo or redo gives its entry back.
            if (done.mode() != Mode.EDIT) history.refused(entry, done.mode() == Mode.UNDO);
            return;
        }
        switch (done.mode()) {
            case EDIT -> history.push(entry.forward(), entry.inverse());
            case UNDO -> history.undone(entry);
            case REDO -> history.redone(entry);
            case SAVE -> {
            }
        }
    }

    public static void clear() {
        active = false;
        lastMessage = "";
        history.clear();
        // Pending replies are forgotten here, so any reply still arriving finds an empty queue.
        inflight.clear();
        ClientTemplates.clear();
    }

    /** Derives an id from a title, adding a numeric suffix until it is free. */
    public static String uniqueId(String title, String fallback, Predicate<String> taken) {
        // "My Quest!" becomes "my_quest_", and trimming the underscores gives "my_quest"; if that
        // is taken, the next tries are my_quest_2, my_quest_3 and so on.
        String base = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_")
                .replaceAll("^_+|_+$", "");
        // A title with no usable characters falls back to the given name, which gets the same
        // suffixes.
        if (base.isEmpty()) base = fallback;
        String id = base;
        int n = 2;
        while (taken.test(id)) id = base + "_" + n++;
        return id;
    }

    /** Whether a quest id is already used as a quest or alias, or ends in the reserved
     * {@code /chapter} suffix. */
    public static boolean questTaken(QuestBook book, String id) {
        return book.quests().containsKey(id) || book.aliases().containsKey(id)
                || id.endsWith("/chapter");
    }
}

/*
 * Turns a key press on the quest screen into an editor action and returns whether the press was
 * consumed. While any editor layer is open, only the edit-shortcut S gets through, plus Z and Y
 * when the top layer is a QuestEditor or SceneBuilder; any other key returns false so the layer
 * can handle it. Delete and the edit-shortcut combinations act on the screen's selection and its
 * current chapter, and the resulting edit operations are sent through ClientEditor or EditorMenus.
 */
package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;

import java.util.List;

import net.minecraft.client.input.InputQuirks;

import org.lwjgl.glfw.GLFW;

public final class EditorKeys {
    private EditorKeys() {}

    public static boolean handle(QuestScreen screen, int key, int modifiers) {
        Selection selection = screen.selection();
        // The "ctrl" flag tests the platform's edit-shortcut modifier bit, which is not
        // necessarily the Control key.
        boolean ctrl = (modifiers & InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        EditorLayers layers = QuestScreen.layers();
        boolean modal = layers != null && !layers.empty();
        if (modal && (!ctrl || (key != GLFW.GLFW_KEY_S && ((!(layers.top() instanceof QuestEditor) && !(layers.top() instanceof SceneBuilder)) || (key != GLFW.GLFW_KEY_Z && key != GLFW.GLFW_KEY_Y))))) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_DELETE) {
            if (selection.none()) return false;
            // A decoration sweep is built only when a chapter is open and found in the book;
            // otherwise only the selected ids are handed to the delete menu.
            Chapter chapter = screen.chapter() == null ? null : ClientQuests.book().chapters().get(screen.chapter());
            EditOp sweep = chapter == null ? null : dev.pellatec.embersquesting.client.editor.Decorations.delete(chapter, selection.decorations());
            EditorMenus.delete(screen.getModularUI(), List.copyOf(selection.ids()), sweep == null ? List.of() : List.of(sweep));
            return true;
        }
        if (!ctrl) return false;
        switch (key) {
            case GLFW.GLFW_KEY_S -> {
                QuestEditor editor = QuestEditor.current();
                if (editor == null) return false;
                editor.apply();
            }
            case GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_Y -> {
                // Shift with Z, or Y on its own, means redo, so Ctrl+Shift+Z and Ctrl+Y behave the
                // same.
                boolean redo = shift || key == GLFW.GLFW_KEY_Y;
                QuestEditor editor = layers != null && layers.top() instanceof QuestEditor open ? open : null;
                if (layers != null && layers.top() instanceof SceneBuilder builder) {
                    if (redo) builder.redo();
                    else builder.undo();
                } else if (editor != null && editor.dirty()) {
                    if (!redo) editor.undoStep();
                } else if (redo) ClientEditor.redo();
                else ClientEditor.undo();
            }
            case GLFW.GLFW_KEY_C -> {
                if (selection.none()) return false;
                EditorClipboard.toClipboard(selection.ids(), List.copyOf(selection.decorations()));
            }
            case GLFW.GLFW_KEY_D -> {
                if (selection.none() || screen.chapter() == null) return false;
                ClientEditor.send(EditorClipboard.duplicate(ClientQuests.book(), screen.chapter(), selection.ids(), List.copyOf(selection.decorations())));
            }
            case GLFW.GLFW_KEY_V -> {
                String chapter = screen.chapter();
                if (chapter == null) return false;
                // The paste lands at the mouse position; if the clipboard yields no operations,
                // false lets the key pass on.
                double[] spot = screen.mouseSpot();
                List<EditOp> ops = EditorClipboard.fromClipboard(chapter, spot[0], spot[1]);
                if (ops.isEmpty()) return false;
                ClientEditor.send(ops);
            }
            case GLFW.GLFW_KEY_A -> screen.selectChapterNodes();
            default -> {
                return false;
            }
        }
        // Each case that does not return early counts as handled.
        return true;
    }
}

package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;

import dev.pellatec.embersquesting.quest.Decoration;

import org.joml.Vector2f;

/**
 * Wires one decoration box into the drag gestures: mouse-down arms a drag,
 * drag updates drive the group's preview, and drag end commits the move.
 * Shift-down and locked decorations are left alone.
 */
public final class DecorationDrag {

    private final UIElement box;
    private final Decoration decoration;
    private final NodeDrag.Group group;
    private boolean dragging;

    private DecorationDrag(UIElement box, Decoration decoration, NodeDrag.Group group) {
        this.box = box;
        this.decoration = decoration;
        this.group = group;
        box.addEventListener("mouseDown", this::down);
        box.addEventListener("dragSourceUpdate", this::move);
        box.addEventListener("dragEnd", this::end);
    }

    /** Makes a box draggable within its group's grid. */
    public static void attach(UIElement box, Decoration decoration, NodeDrag.Group group) {
        new DecorationDrag(box, decoration, group);
    }

    private void down(UIEvent e) {
        // Only the left button counts, and only while the editor is active; shift and locked boxes
        // let the event fall through to whatever is under them.
        if (e.button != 0 || !ClientEditor.active() || KeyState.isShiftDown() || decoration.locked()) return;
        e.stopPropagation();
        if (KeyState.isCtrlDown()) {
            // Ctrl toggles this box in the selection, then refreshes the highlights.
            group.selection.toggle(decoration);
            group.changed.run();
            return;
        }
        // Pressing an unselected box replaces the selection with it, so the drag moves just this
        // box; pressing one already selected keeps the group together.
        if (!group.selection.has(decoration)) {
            group.selection.select(decoration);
            group.changed.run();
        }
        group.begin();
        // Set before the drag starts so that end() can tell a drag armed here from a drag end that
        // reaches this box for another source.
        dragging = true;
        box.startDrag(this, null);
    }

    private void move(UIEvent e) {
        // Other boxes share the drag events, so only the object handed to startDrag may drive the
        // preview.
        if (e.dragHandler.draggingObject != this) return;
        Vector2f d = delta(e);
        // The preview takes pixel offsets, so the grid-unit delta is scaled back up by the grid
        // size.
        group.preview(d.x * group.grid, d.y * group.grid);
    }

    private void end(UIEvent e) {
        if (!dragging) return;
        dragging = false;
        Vector2f d = delta(e);
        // A release without travel resets the preview instead of committing, so a plain click
        // never sends an edit.
        if (d.x == 0 && d.y == 0) {
            group.preview(0, 0);
            if (group.size() > 1) { // a click without travel narrows a multi-selection to this box
                group.selection.select(decoration);
                group.changed.run();
            }
            return;
        }
        // Commit takes grid units, unlike preview, which takes pixels.
        group.commit(d.x, d.y);
    }

    /**
     * Cursor travel in grid units: snapped to the node step when the group holds
     * quests, otherwise rounded to quarters unless shift is held.
     */
    private Vector2f delta(UIEvent e) {
        Vector2f d = group.delta(e).div(group.grid);
        // With quests in the group, the whole selection keeps to the node step so quests stay on
        // their grid; decorations alone may land on quarter blocks.
        if (group.hasQuests()) {
            double step = NodeDrag.step();
            return new Vector2f((float) NodeDrag.snap(d.x, step), (float) NodeDrag.snap(d.y, step));
        }
        return KeyState.isShiftDown() ? d : quarter(d);
    }

    static Vector2f quarter(Vector2f d) {
        // Snaps each axis to the nearest quarter, e.g. 1.37 becomes 5.48 rounded to 5, so 1.25.
        return new Vector2f(Math.round(d.x * 4) / 4f, Math.round(d.y * 4) / 4f);
    }
}

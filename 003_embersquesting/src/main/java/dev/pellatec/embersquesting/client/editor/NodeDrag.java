package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Route;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/**
 * Drags quest nodes on the graph in edit mode. The node is its own drag
 * source; the selection {@link Group} is previewed live while dragging and
 * the moves are sent together on release.
 */
public final class NodeDrag {
    private final UIElement node;
    private final Quest quest;
    private final Group group;
    private boolean dragging;

    private NodeDrag(UIElement node, Quest quest, Group group) {
        this.node = node;
        this.quest = quest;
        this.group = group;
        // The node is its own drag source: press starts the drag, updates preview the move and
        // release commits it.
        node.addEventListener("mouseDown", this::down);
        node.addEventListener("dragSourceUpdate", this::move);
        node.addEventListener("dragEnd", this::end);
    }

    public static void attach(UIElement node, Quest quest, Group group) {
        new NodeDrag(node, quest, group);
    }

    private void down(UIEvent e) {
        // Left button in edit mode only; a ctrl press is left to other handlers.
        if (e.button != 0 || !ClientEditor.active() || KeyState.isCtrlDown()) {
            return;
        }
        // The press is consumed before the checks below, so even when no drag starts, nothing
        // under the node sees it.
        e.stopPropagation();
        if (!group.selection.contains(quest.id())) {
            // An unselected node is not grabbed while Alt is held or while
            // the quest editor is picking.
            if (KeyState.isAltDown() || QuestEditor.picking()) {
                return;
            }
            // Dragging an unselected node selects it first.
            group.selection.select(quest.id());
            group.changed.run();
        }
        // A locked quest can be selected but never starts a drag.
        if (quest.locked()) {
            // Selected but never movable; the press stays consumed.
            return;
        }
        // The group snapshots the selection before dragging so every move is taken from the same
        // starting state.
        group.begin();
        dragging = true;
        node.startDrag(this, null);
    }

    private void move(UIEvent e) {
        // Drag updates reach every node under the pointer; only the one that started the drag
        // reacts.
        if (e.dragHandler.draggingObject != this) {
            return; // another drag passing over this node
        }
        double[] d = offset(group.delta(e));
        // The snapped cell offset is turned back into pixels, so the preview steps by grid cells
        // just like the commit.
        group.preview((float) (d[0] * group.grid), (float) (d[1] * group.grid));
    }

    private void end(UIEvent e) {
        if (!dragging) {
            return;
        }
        dragging = false;
        Vector2f d = group.delta(e);
        double[] cells = offset(d);
        // Either no pointer movement or a movement that snaps back to the same cell counts as no
        // move.
        if (d.x == 0 && d.y == 0 || cells[0] == 0 && cells[1] == 0) {
            // No net movement: nothing to send, drop any preview.
            group.preview(0, 0);
            if (group.size() > 1) {
                // A press-release without movement on a multi-selection
                // collapses it to this node.
                group.selection.select(quest.id());
                group.changed.run();
            }
            return;
        }
        group.commit(cells[0], cells[1]);
    }

    /** The snapped cell offset for a pixel delta, anchored on this node's position. */
    private double[] offset(Vector2f pixels) {
        // Snapping is anchored on this node, so the grabbed node lands on the grid and the rest of
        // the group keeps its relative offsets.
        return offset(quest.x(), quest.y(), pixels.x / group.grid, pixels.y / group.grid, step());
    }

    /**
     * The cell offset {@code {dx, dy}} that moves the point {@code (x, y)} by
     * the given span onto the nearest multiple of {@code step}.
     */
    static double[] offset(double x, double y, double dx, double dy, double step) {
        // Example with step 0.5: x 1.2 moved by 0.7 snaps 1.9 to 2.0, giving an offset of 0.8.
        return new double[] {snap(x + dx, step) - x, snap(y + dy, step) - y};
    }

    /** The drag step: the configured snap, or free movement when Shift is held. */
    static double step() {
        // Shift gives a step of 0, which snap() turns into 1/32-cell steps.
        return KeyState.isShiftDown() ? 0 : ClientSettings.snap();
    }

    /** Rounds a value to a multiple of {@code step}, or of 1/32 when the step is not positive. */
    public static double snap(double value, double step) {
        // A step of zero or less falls back to 1/32 so a division by zero is impossible.
        double unit = step > 0 ? step : 1d / 32;
        return Math.round(value / unit) * unit;
    }

    /**
     * A handle drag's new size: the pixel delta along the handle's corner
     * direction converted to cells (26px each), snapped to 0.25 (0.01 when
     * {@code free}) and clamped to 0.5..3.
     */
    static float size(float size, int corner, float dx, float dy, boolean free) {
        float[] at = Decorations.HANDLES[corner];
        // Dragging away from the opposite corner grows, toward it shrinks.
        float grow = (at[0] == 1f ? dx : -dx) + (at[1] == 1f ? dy : -dy);
        // Example: size 1, grow 13px gives 1.5 cells, snapped to 0.25, and kept inside 0.5 to 3.
        return (float) Math.min(3.0, Math.max(0.5, snap(size + grow / 26.0F, free ? 0.01 : 0.25)));
    }

    /** The edit ops that move the quests and decorations by the given cell offset. */
    static List<EditOp> moves(QuestBook book, List<Quest> quests, List<Decoration> decorations,
                              @Nullable Chapter chapter, double dx, double dy) {
        List<EditOp> ops = new ArrayList<>();
        // Locked quests never move.
        List<Quest> loose = quests.stream().filter(q -> !q.locked()).toList();
        // Only ids that actually move count, so routes toward locked quests keep their shape.
        Set<String> moved = loose.stream().map(Quest::id).collect(Collectors.toSet());
        for (Quest q : loose) {
            // Every other field is carried over unchanged.
            ops.add(new EditOp.PutQuest(new Quest(q.id(), q.chapter(), q.title(), q.description(),
                    q.icon(), q.x() + dx, q.y() + dy, q.deps(), q.aliases(), q.tasks(),
                    q.rewards(), q.visibility(), q.optional(), q.repeat(), q.style(),
                    q.accept(), q.abandon(), q.fail(), q.notices(), q.tooltip(), q.icons(),
                    routes(book, q, moved, (float) dx, (float) dy), q.shape(), q.sequential(),
                    q.reveal(), q.layout(), q.progression(),
                    q.complete(), q.unknown(), q.locked(), q.start())));
        }
        if (chapter != null && !decorations.isEmpty()) {
            List<Decoration> list = new ArrayList<>(chapter.decorations());
            for (Decoration d : decorations) {
                // A decoration that no longer appears in the chapter is skipped rather than
                // re-added.
                int i = chapter.decorations().indexOf(d);
                if (i >= 0) {
                    list.set(i, Decorations.with(d, d.x() + (float) dx, d.y() + (float) dy, d.front()));
                }
            }
            // All decorations go out in a single op carrying the whole chapter list.
            ops.add(Decorations.put(chapter, list));
        }
        return ops;
    }

    /** A quest's routes after a move: a route whose dependency (by canonical
     *  id) moved too shifts along; the others keep their shape. */
    static Map<String, Route> routes(QuestBook book, Quest quest, Set<String> moved, float dx, float dy) {
        Map<String, Route> routes = new LinkedHashMap<>();
        quest.routes().forEach((dep, route) ->
                routes.put(dep, moved.contains(book.canonical(dep)) ? route.shift(dx, dy) : route));
        return Map.copyOf(routes);
    }

    /**
     * One drag gesture over the selection: the selected quests and
     * decorations are previewed and moved together.
     */
    public static final class Group {
        final GraphView graph;
        final int grid;
        final String chapter;
        final Selection selection;
        private final Function<String, UIElement> nodes;
        private final Function<Decoration, UIElement> boxes;
        final Runnable changed;
        private List<Quest> quests = List.of();
        private List<Decoration> decorations = List.of();

        public Group(GraphView graph, int grid, String chapter, Selection selection,
                     Function<String, UIElement> nodes, Function<Decoration, UIElement> boxes,
                     Runnable changed) {
            this.graph = graph;
            this.grid = grid;
            this.chapter = chapter;
            this.selection = selection;
            this.nodes = nodes;
            this.boxes = boxes;
            this.changed = changed;
        }

        void begin() {
            // The selection as it stands at grab time.
            quests = selection.ids().stream()
                    .map(ClientQuests.book()::quest).filter(Objects::nonNull).toList();
            decorations = List.copyOf(selection.decorations());
        }

        int size() {
            return quests.size() + decorations.size();
        }

        boolean hasQuests() {
            return !quests.isEmpty();
        }

        /** The pointer movement since the drag started, in graph content coordinates. */
        Vector2f delta(UIEvent e) {
            return graph.contentRoot.getLocalMouse(e.x, e.y)
                    .sub(graph.contentRoot.getLocalMouse(e.dragStartX, e.dragStartY));
        }

        /** Places the dragged elements at their positions offset by the given pixels. */
        void preview(float dx, float dy) {
            for (Quest q : quests) {
                // Locked quests stay in place during the preview, matching moves().
                if (!q.locked()) place(nodes.apply(q.id()), QuestNode.left(q) + dx, QuestNode.top(q) + dy);
            }
            for (Decoration d : decorations) {
                place(boxes.apply(d), d.x() * grid + dx, d.y() * grid + dy);
            }
        }

        /** Sends the move by the given cell offset. */
        void commit(double dx, double dy) {
            // The final snapped position is shown at once; a failed send undoes it below.
            preview((float) (dx * grid), (float) (dy * grid));
            QuestBook book = ClientQuests.book();
            if (!ClientEditor.send(NodeDrag.moves(
                    book, quests, decorations, book.chapters().get(chapter), dx, dy))) {
                // Nothing was sent: undo the preview and say so.
                preview(0, 0);
                Toasts.push(Component.translatable("embersquesting.editor.busy"),
                        Component.empty(), ItemStack.EMPTY);
                return;
            }
            // Re-point the selection at the moved decorations.
            for (Decoration d : decorations) {
                selection.moved(d, Decorations.with(d, d.x() + (float) dx, d.y() + (float) dy, d.front()));
            }
        }

        private static void place(@Nullable UIElement element, float x, float y) {
            // A node or box not on screen has no element and is skipped.
            if (element != null) {
                element.layout(l -> {
                    l.left(x);
                    l.top(y);
                });
            }
        }
    }
}

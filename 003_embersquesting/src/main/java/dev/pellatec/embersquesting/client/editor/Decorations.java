package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decoration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Decoration authoring: adding, editing, reordering, locking, rotating and
 * resizing the decorations of a chapter, each change sent as one chapter edit.
 */
public final class Decorations {

    /** Resize handles as fractions of the box: corners clockwise from top-left, then edge midpoints. */
    static final float[][] HANDLES = {{0, 0}, {1, 0}, {1, 1}, {0, 1}, {0.5f, 0}, {1, 0.5f}, {0.5f, 1}, {0, 0.5f}};

    /**
     * Positions and sizes are snapped to this step, and it is also the smallest size a box may
     * shrink to.
     */
    static final float STEP = 0.25f; // the sub-block grid
    static final float MIN_SIZE = STEP;

    static final float ROTATE_STEP = 15;

    private Decorations() {}

    /** New box at the given spot, opened in the content form first. */
    public static void add(String chapter, String type, float x, float y) {
        JsonObject json = new JsonObject();
        JsonObject content = ContentEditor.template(type);
        if (type.equals("video")) {
            // Background-style defaults: autoplay, loop, muted, no controls.
            content.addProperty("autoplay", true);
            content.addProperty("loop", true);
            content.addProperty("muted", true);
            content.addProperty("controls", false);
        }
        json.add("content", content);
        json.addProperty("x", x);
        json.addProperty("y", y);
        // Default sizes in blocks per type; a video starts at 4 by 2.25, which is a 16:9 frame.
        json.addProperty("width", switch (type) {
            case "video" -> 4;
            case "scene" -> 3;
            case "ui", "script", "label" -> 4;
            default -> 2;
        });
        Number height = switch (type) {
            case "video" -> 2.25f;
            case "scene" -> 3;
            case "item", "label" -> 1;
            default -> 2;
        };
        json.addProperty("height", height);
        // Nothing is sent until the form is saved; the new box is appended last, so it draws on
        // top.
        open(json, d -> change(chapter, list -> list.add(d)));
    }

    /** Opens the form prefilled from the existing decoration and replaces it on save. */
    public static void edit(String chapter, Decoration old) {
        // The form edits a JSON copy; on save the result replaces the decoration at the index it
        // has in the live chapter at that moment, not the one it had when the form opened.
        open(Decoration.CODEC.encodeStart(JsonOps.INSTANCE, old).getOrThrow().getAsJsonObject(),
                d -> change(chapter, old, (list, i) -> list.set(i, d)));
    }

    public static void delete(String chapter, Decoration old) {
        change(chapter, old, (list, i) -> list.remove(i));
    }

    /** The chapter rewritten without {@code gone}, or null when none of them was on it. */
    @Nullable
    public static EditOp delete(Chapter chapter, Collection<Decoration> gone) {
        var list = without(chapter.decorations(), gone);
        // Equal sizes mean none of the given decorations was found, so no edit is made.
        return list.size() == chapter.decorations().size() ? null : put(chapter, list);
    }

    static List<Decoration> without(List<Decoration> list, Collection<Decoration> gone) {
        // Indices come from indexOf, so where equal decorations repeat only the first copy of each
        // is dropped; entries not on the list map to -1, which matches no index.
        var drop = gone.stream().map(list::indexOf).collect(Collectors.toSet());
        return IntStream.range(0, list.size())
                .filter(i -> !drop.contains(i)).mapToObj(list::get).toList();
    }

    /** Top = last in list — a pure reorder. */
    public static void order(String chapter, Decoration old, boolean top) {
        change(chapter, old, (list, i) -> {
            list.remove(i);
            // The index is taken after the removal, so list.size() is the new end; top moves the
            // decoration last and bottom moves it first.
            list.add(top ? list.size() : 0, old);
        });
    }

    public static void front(String chapter, Decoration old) {
        change(chapter, old, (list, i) -> list.set(i, with(old, old.x(), old.y(), !old.front())));
    }

    /** Bulk lock or unlock sent as a single edit; toasts when nothing applies or the editor is busy. */
    public static void lock(String chapter, Collection<Decoration> picked, boolean locked) {
        var live = ClientQuests.book().chapters().get(chapter);
        var op = live == null ? null : lock(live, picked, locked);
        if (op == null) {
            Toasts.push(Component.translatable("embersquesting.editor.decoration_gone"), Component.empty(), ItemStack.EMPTY);
        } else if (!ClientEditor.send(List.of(op))) {
            Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
        }
    }

    @Nullable
    public static EditOp lock(Chapter chapter,
                              Collection<Decoration> picked, boolean locked) {
        var list = new ArrayList<>(chapter.decorations());
        boolean changed = false;
        for (var d : picked) {
            int i = list.indexOf(d);
            // Only entries whose lock state actually changes count, so picking only boxes that are
            // already set returns null and sends nothing.
            if (i >= 0 && d.locked() != locked) {
                list.set(i, with(d, d.x(), d.y(), d.width(), d.height(), d.front(), locked));
                changed = true;
            }
        }
        return changed ? put(chapter, list) : null;
    }

    static boolean replace(String chapter, Decoration old, Decoration now) {
        return change(chapter, old, (list, i) -> list.set(i, now));
    }

    /** Height matching the video's aspect ratio, rounded to hundredths. */
    static float videoHeight(float width, int frameW, int frameH) {
        // Divides in float before scaling, e.g. width 4 with a 1920 by 1080 frame gives 2.25. A
        // zero frame width is not guarded here.
        return Math.round(width * frameH / (float) frameW * 100) / 100f;
    }

    static Decoration with(Decoration d, float x, float y, boolean front) {
        return with(d, x, y, d.width(), d.height(), front, d.locked());
    }

    static Decoration with(Decoration d, float x, float y, float width, float height, boolean front, boolean locked) {
        return new Decoration(d.content(), x, y, width, height, front, d.tooltip(), d.click(), locked, d.rotation());
    }

    static Decoration rotated(Decoration d, float rotation) {
        return new Decoration(d.content(), d.x(), d.y(), d.width(), d.height(), d.front(), d.tooltip(), d.click(), d.locked(), rotation);
    }

    /** Cursor angle in degrees, zero straight up, normalized to [-180, 180); snapped to
     *  {@link #ROTATE_STEP} unless free. */
    static float rotation(float dx, float dy, boolean free) {
        // atan2 measures from the +x axis; adding 90 makes straight up zero when y grows downward.
        float degrees = (float) Math.toDegrees(Math.atan2(dy, dx)) + 90;
        if (!free) degrees = Math.round(degrees / ROTATE_STEP) * ROTATE_STEP;
        // Adding 540 keeps the remainder positive before the shift, e.g. 270 gives 810 % 360 = 90,
        // minus 180 = -90.
        return ((degrees % 360) + 540) % 360 - 180;
    }

    /**
     * One handle drag: the opposite corner or edge stays fixed. Sizes snap to the
     * sub-block grid unless free; edge handles keep the cross axis unchanged. With
     * aspect set, the axis that moved more drives the other.
     */
    static Decoration resize(Decoration d, int handle, float dx, float dy, boolean free, boolean aspect) {
        float fx = HANDLES[handle][0], fy = HANDLES[handle][1];
        // A step of 0 is passed to snap when the resize is free.
        double step = free ? 0 : STEP;
        // Handles at 1 grow with the cursor and handles at 0 grow against it; edge midpoints at
        // 0.5 leave that axis alone.
        float w = fx == 0.5f ? d.width() : size(d.width() + (fx == 1 ? dx : -dx), step);
        float h = fy == 0.5f ? d.height() : size(d.height() + (fy == 1 ? dy : -dy), step);
        // The aspect branch is skipped for a zero width or height, which would divide by zero.
        if (aspect && d.width() > 0 && d.height() > 0) {
            // Side handles drive with width and top or bottom handles with height; corners use
            // whichever axis changed by the larger ratio.
            if (fy == 0.5f || (fx != 0.5f && Math.abs(w / d.width() - 1) >= Math.abs(h / d.height() - 1))) {
                // The derived axis is not snapped, only kept at least MIN_SIZE, so the ratio
                // holds.
                h = size(d.height() * w / d.width(), 0); // height follows the width change
            } else {
                w = size(d.width() * h / d.height(), 0);
            }
        }
        // Moving the origin by (1 - f) times the size change keeps the opposite side fixed: a left
        // handle (f 0) shifts x by the full change, a right handle (f 1) leaves x put, and a
        // midpoint moves it by half.
        return with(d, d.x() + (1 - fx) * (d.width() - w), d.y() + (1 - fy) * (d.height() - h), w, h, d.front(), d.locked());
    }

    private static float size(float value, double step) {
        return Math.max(MIN_SIZE, (float) NodeDrag.snap(value, step));
    }

    static EditOp put(Chapter c, List<Decoration> list) {
        // Every chapter field but decorations is copied over, so an edit here never touches the
        // rest of the chapter.
        return new EditOp.PutChapter(new Chapter(c.id(), c.title(), c.icon(), c.order(), c.scope(),
                List.copyOf(list), c.style(), c.book(), c.group(), c.defaults(), c.world(),
                c.blocks(), c.marker(), c.visibility(), c.celebration(), c.worldToggle(), c.centerOn()));
    }

    private static void open(JsonObject json, Consumer<Decoration> onDone) {
        var layers = QuestScreen.layers();
        // Opens only on an empty layer stack and outside map picking, so the form never stacks on
        // another form; otherwise the call quietly does nothing.
        if (layers != null && layers.empty() && !QuestEditor.picking()) layers.push(ContentEditor.decoration(json, onDone));
    }

    private static boolean change(String chapter, Consumer<List<Decoration>> change) {
        var live = ClientQuests.book().chapters().get(chapter);
        if (live == null) return false;
        var list = new ArrayList<>(live.decorations());
        change.accept(list);
        // The chapter is re-read from the live book on each change, so edits apply to current
        // state rather than a stale copy.
        if (!ClientEditor.send(List.of(put(live, list)))) {
            Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
            return false;
        }
        return true;
    }

    /** Looks up {@code target}'s index in the live chapter and applies the change there;
     *  toasts when it is no longer present. */
    private static boolean change(String chapter, Decoration target, ObjIntConsumer<List<Decoration>> change) {
        var live = ClientQuests.book().chapters().get(chapter);
        // Matching is by equality, so a decoration changed elsewhere since it was read counts as
        // gone.
        int index = live == null ? -1 : live.decorations().indexOf(target);
        if (index < 0) {
            Toasts.push(Component.translatable("embersquesting.editor.decoration_gone"), Component.empty(), ItemStack.EMPTY);
            return false;
        }
        return change(chapter, list -> change.accept(list, index));
    }
}

package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Lines;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure geometry and dependency math of the quest map. Every method here works on plain values,
 * with no UI state.
 */
final class MapMath {

    /** Largest zoom a fit may reach. */
    static final float FIT_CAP = 2f;

    /** Popup width shared by every placement. */
    static final float POPUP_WIDTH = 280;
    private static final float POPUP_MIN_WIDTH = 170;
    private static final float POPUP_GAP = 6;

    /** Kind of a dependency edge. */
    enum Link {
        ALL,
        ANY,
        MIN,
        EXCLUSIVE
    }

    record Dep(String from, String to, Link link) {}

    private MapMath() {}

    /**
     * Where a popup goes next to the anchor box [ax, ay, bx, by] inside [minX, minY, maxX, maxY].
     *
     * <p>It goes beside the anchor, preferring the right, when a side has room for the minimum
     * width. Otherwise, if it fits below or above, it is centered there; else it stays beside
     * at the minimum width. The result is clamped into the bounds.
     */
    static Placement popup(
            float minX, float minY, float maxX, float maxY, float ax, float ay, float bx, float by, float h) {
        float after = maxX - (bx + POPUP_GAP);
        float before = ax - POPUP_GAP - minX;
        float below = maxY - (by + POPUP_GAP);
        float above = ay - POPUP_GAP - minY;
        float y = (ay + by) / 2 - h / 2;
        // Right wins if it has the minimum width, or if it is at least as roomy as the left, so
        // ties go right.
        boolean right = after >= POPUP_MIN_WIDTH || after >= before;
        float room = right ? after : before;
        float w;
        float x;
        // Vertical placement is used only when neither chosen side fits the minimum width.
        if (room < POPUP_MIN_WIDTH && Math.max(below, above) >= h) {
            // Centered under or over the anchor, no wider than the bounds.
            w = Math.min(POPUP_WIDTH, maxX - minX);
            x = (ax + bx) / 2 - w / 2;
            // Below is preferred over above.
            y = below >= h ? by + POPUP_GAP : ay - POPUP_GAP - h;
        } else {
            w = Math.max(POPUP_MIN_WIDTH, Math.min(POPUP_WIDTH, room));
            x = right ? bx + POPUP_GAP : ax - POPUP_GAP - w;
        }
        // The clamp keeps the popup inside the bounds. The inner max keeps x at minX when the
        // popup is wider than the bounds.
        x = Math.min(Math.max(x, minX), Math.max(minX, maxX - w));
        y = Math.min(Math.max(y, minY), Math.max(minY, maxY - h));
        return new Placement(x, y, w);
    }

    /**
     * Below the node, centered on {@code cx}; flips above only when below would run past the
     * bounds and above fits.
     */
    static Placement below(float minX, float minY, float maxX, float maxY, float cx, float top, float bottom, float h) {
        float w = Math.min(POPUP_WIDTH, maxX - minX);
        float x = Math.min(Math.max(cx - w / 2, minX), Math.max(minX, maxX - w));
        boolean above = bottom + POPUP_GAP + h > maxY && top - POPUP_GAP - h >= minY;
        float y = above ? top - POPUP_GAP - h : bottom + POPUP_GAP;
        y = Math.min(Math.max(y, minY), Math.max(minY, maxY - h));
        return new Placement(x, y, w);
    }

    /** Centered in the bounds, its top never above {@code minY}. */
    static Placement center(float minX, float minY, float maxX, float maxY, float h) {
        float w = Math.min(POPUP_WIDTH, maxX - minX);
        float x = (minX + maxX - w) / 2;
        float y = Math.max(minY, (minY + maxY - h) / 2);
        return new Placement(x, y, w);
    }

    record Placement(float x, float y, float width) {}

    /**
     * Fit box for a bounding box: the whole box when fitting it needs a zoom of {@code cap} or
     * less, else the box the view holds at the cap, centered on the bounding box.
     */
    static float[] fitBox(float minX, float minY, float maxX, float maxY, float viewW, float viewH, float cap) {
        // A zero-width or zero-height box gives an infinite fit, which falls to the capped branch
        // and centers the box.
        float fit = Math.min(viewW / (maxX - minX), viewH / (maxY - minY));
        if (fit <= cap) return new float[] {minX, minY, maxX, maxY};
        float cx = (minX + maxX) / 2;
        float cy = (minY + maxY) / 2;
        float hw = viewW / cap / 2;
        float hh = viewH / cap / 2;
        return new float[] {cx - hw, cy - hh, cx + hw, cy + hh};
    }

    /**
     * Content-space region [minX, minY, maxX, maxY] a view shows at the given offset and scale,
     * narrowed around its center by an extra zoom.
     */
    static float[] viewBox(float offsetX, float offsetY, float scale, float viewW, float viewH, float zoom) {
        // offset is the content-space top-left corner, so the center is the offset plus half the
        // view in content units.
        float cx = offsetX + viewW / scale / 2;
        float cy = offsetY + viewH / scale / 2;
        float hw = viewW / (scale * zoom) / 2;
        float hh = viewH / (scale * zoom) / 2;
        return new float[] {cx - hw, cy - hh, cx + hw, cy + hh};
    }

    /** Grid cell size, in content px. */
    static final int GRID = 32;

    /** Cell column owning a content coordinate. */
    static int cell(float at) {
        // floor rather than a cast so negative coordinates go to the cell below; -1 maps to cell
        // -1, not 0.
        return (int) Math.floor(at / GRID);
    }

    /** Node-center coordinate of a cell. */
    static float center(int cell) {
        // This is the cell origin plus 3, plus half of GRID, minus 6; for cell 0 it gives 13.
        return cell * GRID + 3 + GRID / 2f - 6;
    }

    /** Normalized [minX, minY, maxX, maxY] of a drag between two content points. */
    static float[] rect(float ax, float ay, float bx, float by) {
        return new float[] {Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx), Math.max(ay, by)};
    }

    /** True when the box lies entirely inside the rectangle. */
    static boolean inside(float[] rect, float x, float y, float w, float h) {
        return x >= rect[0] && y >= rect[1] && x + w <= rect[2] && y + h <= rect[3];
    }

    /** Decorations entirely inside a rectangle, locked ones excluded. */
    static List<Decoration> boxed(float[] rect, Collection<Decoration> decorations, float grid) {
        // The decoration fields are in grid units and are scaled to content px before the test.
        return decorations.stream()
                .filter(d -> !d.locked()
                        && inside(rect, d.x() * grid, d.y() * grid, d.width() * grid, d.height() * grid))
                .toList();
    }

    /** Clip a center-to-center segment to a node rect along its dominant axis. */
    static float inset(float dx, float dy, float half) {
        float major = Math.max(Math.abs(dx), Math.abs(dy));
        // This is the distance along the segment to where it leaves a square of half-size `half`;
        // (3, 4) with half 10 gives 12.5. A zero vector gives 0.
        return major == 0 ? 0 : half * (float) Math.sqrt(dx * dx + dy * dy) / major;
    }

    /** Arrow reach: six units, capped, scaled by {@code half} against three quarters of a unit. */
    static float arrow(float half, float unit, float cap) {
        return Math.min(6f * unit, cap) * half / (0.75f * unit);
    }

    /**
     * Directed edges among the shown quests: references resolved through
     * {@link QuestBook#canonical}, kept only when both endpoints are shown.
     */
    static List<Dep> deps(QuestBook book, Collection<Quest> shown) {
        Set<String> ids = new HashSet<>();
        shown.forEach(q -> ids.add(q.id()));
        List<Dep> deps = new ArrayList<>();
        for (Quest quest : shown) {
            add(deps, book, ids, quest, quest.deps().all(), Link.ALL);
            add(deps, book, ids, quest, quest.deps().any(), Link.ANY);
            add(deps, book, ids, quest, quest.deps().min(), Link.MIN);
            add(deps, book, ids, quest, quest.deps().exclusive(), Link.EXCLUSIVE);
        }
        return deps;
    }

    private static void add(List<Dep> deps, QuestBook book, Set<String> ids, Quest quest, List<String> refs, Link link) {
        for (String ref : refs) {
            String id = book.canonical(ref);
            // References that do not resolve, or that point to a quest not shown, are dropped. The
            // edge runs from the dependency to the dependent quest.
            if (id != null && ids.contains(id)) deps.add(new Dep(id, quest.id(), link));
        }
    }

    /** The non-exclusive dep edges as child -> parents, order kept. */
    static Map<String, List<String>> parents(List<Dep> deps) {
        Map<String, List<String>> parents = new HashMap<>();
        for (Dep dep : deps) {
            if (dep.link() != Link.EXCLUSIVE) {
                parents.computeIfAbsent(dep.to(), k -> new ArrayList<>()).add(dep.from());
            }
        }
        return parents;
    }

    /** Every quest that feeds {@code roots} through the parent map. */
    static Set<String> ancestors(Map<String, List<String>> parents, Collection<String> roots) {
        Set<String> found = new HashSet<>();
        // The traversal is depth-first. The found set prevents revisits, so cycles terminate.
        // Roots are not added unless some other root reaches them.
        Deque<String> open = new ArrayDeque<>(roots);
        while (!open.isEmpty()) {
            for (String parent : parents.getOrDefault(open.pop(), List.of())) {
                if (found.add(parent)) open.push(parent);
            }
        }
        return found;
    }

    /** Visibility of a line. */
    enum Show {
        HIDDEN,
        FAINT,
        SHOWN
    }

    /**
     * Visibility of a line: the setting decides whether it is a candidate at all ({@code all}
     * always, {@code selected} when lit, {@code hover} when hover-lit). A candidate shows in
     * ALWAYS mode, or in HOVER mode when touched; otherwise it is faint while editing and hidden
     * else.
     */
    static Show show(Lines.Mode mode, String setting, boolean lit, boolean hoverLit, boolean touched, boolean editing) {
        // An unknown setting hides the line.
        boolean allowed = switch (setting) {
            case "all" -> true;
            case "selected" -> lit;
            case "hover" -> hoverLit;
            default -> false;
        };
        if (!allowed) return Show.HIDDEN;
        // && binds tighter than ||, so touched only matters in HOVER mode.
        if (mode == Lines.Mode.ALWAYS || mode == Lines.Mode.HOVER && touched) return Show.SHOWN;
        return editing ? Show.FAINT : Show.HIDDEN;
    }

    /**
     * Edge styling of one link kind: pending and done edges differ, exclusive edges take the
     * warning tone, and every link other than ALL is dashed.
     */
    static LineStyle style(Link link, boolean done) {
        if (link == Link.EXCLUSIVE) return new LineStyle(Tone.WARNING, false);
        return new LineStyle(done ? Tone.DONE : Tone.PENDING, link != Link.ALL);
    }

    /** Status tones of an edge. */
    enum Tone {
        PENDING,
        DONE,
        WARNING
    }

    record LineStyle(Tone tone, boolean dashed) {}
}

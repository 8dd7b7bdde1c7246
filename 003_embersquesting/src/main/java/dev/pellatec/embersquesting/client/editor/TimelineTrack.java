/*
 * Draws and edits a scene timeline: a ruler band over six fixed-height rows, with keys read from
 * SceneKeys, step spans from SceneSteps and the playhead from the SceneView supplier. Tick and
 * pixel positions convert through x() and tick(), which both depend on the zoom pxPerTick and the
 * scroll tick, so drawing, hit-testing and snapping all stay in step. A mouseDown chooses a Drag
 * mode and starts a drag on this element. Later dragSourceUpdate events act on that mode, and
 * dragEnd commits a scrub or reports the final key position, then clears the drag state. Snapping
 * fills snapLine as a side effect, and the next draw reads it to show the marker line.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.embersquesting.client.content.SceneView;
import dev.pellatec.embersquesting.scene.Interp;
import dev.vfyjxf.taffy.style.TaffyPosition;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The scene timeline: a ruler band above fixed-height lanes for steps, camera, puppet, actions,
 * reveal (layer and block keys) and captions, with lane names in a gutter on the left and the
 * playhead a full-height line with a header triangle.
 *
 * <p>Wheel zooms about the cursor, shift+wheel scrolls, middle-drag pans; left-click selects,
 * left-drag moves a key or a step end, right-click deletes a key, double-click on an empty key
 * row adds one; pressing on the ruler scrubs. Moves snap to nearby anchors (the start, the end,
 * the playhead, step boundaries and other keys) with a marker line on the snapped-to tick.
 * Colors come from the {@code eq_timeline_c_*} style classes.</p>
 */
public final class TimelineTrack extends UIElement {

    /**
     * Lane name used in SceneKeys.Ref values that point at a step rather than a key; its index is
     * the step index.
     */
    public static final String STEP = "step";
    /**
     * Width in pixels of the lane-name gutter; tick 0 at scroll 0 is drawn this far right of the
     * content edge.
     */
    static final int GUTTER = 56;
    static final int RULER = 11;
    static final int LANE = 13;
    private static final int MARKER = 7;
    /**
     * Snap radius; snapTo accepts anchors closer than SNAP_PX + 0.5 pixels.
     */
    private static final int SNAP_PX = 4;
    /**
     * Ticks per second, used only to place the labeled second marks on the ruler.
     */
    private static final int TPS = 20;
    private static final float MIN_PX = 0.5f;
    private static final float MAX_PX = 24f;

    /**
     * Candidate fine-tick spacings in ticks; gridStep takes the first one at least 18 pixels wide.
     */
    private static final int[] STEP_CHOICES = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000};
    /**
     * Candidate spacings in seconds for labeled ruler marks; drawRuler takes the first one at
     * least 34 pixels wide.
     */
    private static final int[] SEC_CHOICES = {1, 2, 5, 10, 30, 60, 120, 300};
    /**
     * Keys of each row by index; row 0 holds steps, and the reveal row draws both layer and block
     * keys.
     */
    private static final List<List<String>> ROWS = List.of(
            List.of(STEP),
            List.of("camera"),
            List.of("puppet"),
            List.of("action"),
            List.of("layer", "block"),
            List.of("caption"));
    /**
     * Gutter labels in the same order as ROWS, one per row.
     */
    private static final List<String> NAMES = List.of("steps", "camera", "puppet", "actions",
            "reveal", "captions");

    private final SceneKeys keys;
    private final SceneSteps steps;
    private final Supplier<@Nullable SceneView> view;

    // Theme mirrors — the timeline palette joins the eq_timeline_c_* pool.
    private final UIElement keyColor = marker("eq_timeline_c_key");
    private final UIElement selectedColor = marker("eq_timeline_c_selected");
    private final UIElement playheadColor = marker("eq_timeline_c_playhead");
    private final UIElement gridColor = marker("eq_timeline_c_grid");
    private final UIElement stepColor = marker("eq_timeline_c_step");
    private final UIElement captionColor = marker("eq_timeline_c_caption");
    private final UIElement textColor = marker("eq_timeline_c_text");

    /**
     * Fired when a click or a finished drag selects something; selected(...) sets the selection
     * without firing it.
     */
    private Consumer<SceneKeys.@Nullable Ref> onSelect = r -> {};
    private BiConsumer<String, Integer> onAdd = (l, t) -> {};
    /**
     * Current selection, either a key or a STEP ref, used to outline the matching marker or step.
     */
    private @Nullable SceneKeys.Ref selected;
    /**
     * Ref being moved during a KEY or STEP drag; its index is refreshed after each move.
     */
    private @Nullable SceneKeys.Ref dragged;
    private Drag drag = Drag.NONE;
    /**
     * Zoom in pixels per tick; the wheel keeps it inside MIN_PX..MAX_PX.
     */
    private float pxPerTick = 3f;
    /**
     * Tick shown at the left edge of the lanes; pan, scroll and zoom never let it go below 0.
     */
    private float scroll;
    private boolean snap = true;
    /**
     * Tick shown during a ruler scrub; -1 means no scrub, so the view's own time is drawn.
     */
    private float scrub = -1f;
    /**
     * Anchor tick matched by the last snapTo call, or -1 when there was no match; drawn only
     * during a drag.
     */
    private int snapLine = -1;
    /**
     * Cursor x where a middle-drag pan began; together with panScroll it gives the new scroll.
     */
    private float panFrom;
    /**
     * Pixel offset from a dragged key's marker to the cursor, so the key does not jump under the
     * pointer.
     */
    private float grab;
    private float panScroll;

    /**
     * Gesture owned by the current pointer drag; NONE between drags.
     */
    private enum Drag { NONE, PLAYHEAD, PAN, KEY, STEP }

    public TimelineTrack(SceneKeys keys, SceneSteps steps, Supplier<@Nullable SceneView> view) {
        this.keys = keys;
        this.steps = steps;
        this.view = view;
        addClass("eq_timeline_track");
        addClass("eq_desc_view");
        // Six rows of 13 plus the 11-pixel ruler and 8 pixels of padding gives a height of 97.
        layout(l -> l.height(RULER + ROWS.size() * LANE + 8));

        // Lane names in a gutter left of the lanes.
        UIElement gutter = new UIElement().addClass("eq_timeline_gutter");
        gutter.layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.left(6);
            // Starts just below the ruler so each label sits on its lane.
            l.top(17);
            l.width(GUTTER);
            // Match the lane grid's height exactly, so the labels line up with the lanes.
            l.height(NAMES.size() * LANE);
        });
        // Each label takes exactly LANE pixels, so label n lines up with row n.
        for (String name : NAMES) {
            var label = new Label();
            label.setText(Component.translatable("embersquesting.editor.timeline.lane." + name));
            label.addClass("eq_pane_title");
            label.addClass("eq_timeline_lane_label");
            label.layout(l -> l.height(LANE));
            gutter.addChild(label);
        }
        // The hidden color markers are children only so the style classes can style them; their
        // colors are read while drawing.
        addChildren(gutter, keyColor, selectedColor, playheadColor, gridColor, stepColor,
                captionColor, textColor);

        // A drag started in down() sends its updates to dragged() and ends in released().
        addEventListener("mouseDown", this::down);
        addEventListener("dragSourceUpdate", this::dragged);
        addEventListener("dragEnd", this::released);
        addEventListener("mouseWheel", this::wheel);
        addEventListener("doubleClick", this::doubleClick);
    }

    public void onSelect(Consumer<SceneKeys.@Nullable Ref> listener) {
        this.onSelect = listener;
    }

    /** Double-clicked empty key row: (lane, tick) of the new key. */
    public void onAdd(BiConsumer<String, Integer> listener) {
        this.onAdd = listener;
    }

    public void selected(@Nullable SceneKeys.Ref ref) {
        this.selected = ref; // programmatic sync — no callback loop
    }

    public boolean snap() {
        return snap;
    }

    public void snap(boolean on) {
        this.snap = on;
    }

    /** True while a scrub drag owns the playhead. */
    public boolean scrubbing() {
        // Lets callers tell a ruler scrub apart from normal playback.
        return drag == Drag.PLAYHEAD;
    }

    /** True while a lane-key drag is live. */
    public boolean dragging() {
        return drag == Drag.KEY;
    }

    /** End of the authored timeline: the furthest of the scene duration, the steps' total and
     *  the latest key tick or caption end. */
    public int end() {
        // Caption keys count with their until tick, so a caption that ends after the last key
        // start still extends the timeline.
        int last = SceneKeys.LANES.stream().flatMap(l -> keys.keys(l).stream())
                .mapToInt(k -> Math.max(SceneKeys.t(k), until(k))).max().orElse(0);
        SceneView v = view.get();
        // With no view, only the steps and keys decide the end.
        return Math.max(Math.max(v == null ? 0 : v.duration(), steps.totalTicks()), last);
    }

    /**
     * Starts invisible so the element is never drawn; it only carries a style color.
     */
    private static UIElement marker(String cls) {
        UIElement marker = new UIElement().addClass(cls);
        marker.setVisible(false);
        return marker;
    }

    private float left() {
        return getContentX() + GUTTER;
    }

    private float right() {
        return getContentX() + getContentWidth();
    }

    private float laneTop(int row) {
        return getContentY() + RULER + row * LANE;
    }

    /**
     * Tick to screen x; for example, left 100, scroll 10 and 3 px per tick put tick 20 at 130.
     */
    private float x(float tick) {
        return left() + (tick - scroll) * pxPerTick;
    }

    /**
     * Inverse of x(): with the same numbers, x 130 maps back to tick 20.0, kept fractional.
     */
    private float tick(float x) {
        return scroll + (x - left()) / pxPerTick;
    }

    /**
     * Returns -1 over the ruler, otherwise the row under y counted from the ruler's bottom edge.
     */
    private int row(float y) {
        if (y < getContentY() + RULER) return -1;
        // The cap returns ROWS.size() for the padding under the last lane, which callers treat as
        // no row.
        return Math.min((int) ((y - getContentY() - RULER) / LANE), ROWS.size());
    }

    /**
     * Tick 0 when no view is present.
     */
    private int playhead() {
        SceneView v = view.get();
        return v == null ? 0 : v.time();
    }

    private int gridStep() {
        // At 3 px per tick, spacings 1, 2 and 5 give 3, 6 and 15 pixels, so 10 is chosen at 30
        // pixels.
        for (int step : STEP_CHOICES) if (step * pxPerTick >= 18) return step;
        return STEP_CHOICES[STEP_CHOICES.length - 1];
    }

    /**
     * Draws, in order, the stripes, ruler, steps, key markers, the snap line, and last the
     * playhead so that it sits on top.
     */
    @Override
    public void drawBackgroundAdditional(IGUIContext guiContext) {
        // Drawing needs the concrete GUIContext for its graphics; other contexts draw nothing.
        if (!(guiContext instanceof GUIContext context)) return;
        GuiGraphicsExtractor g = context.graphics;
        Font font = Minecraft.getInstance().font;
        int l = Math.round(left());
        int r = Math.round(right());
        int top = Math.round(getContentY());
        int bottom = Math.round(laneTop(ROWS.size()));
        // Colors come from the hidden marker elements' styles on every frame, so a change of style
        // class shows at once.
        int grid = gridColor.getStyle().color();
        int text = textColor.getStyle().color();

        // Stripes on every other lane.
        for (int row = 0; row < ROWS.size(); row += 2) {
            // Rows 0, 2 and 4 each get a band from their top to the next row's top at 35% of the
            // grid alpha.
            g.fill(l, Math.round(laneTop(row)), r, Math.round(laneTop(row + 1)),
                    alpha(grid, 0.35f));
        }

        drawRuler(g, font, l, r, top, bottom, grid, text);
        drawSteps(g, font, l, r);

        // Row 0 is skipped in the key loop below because drawSteps draws it.
        int key = keyColor.getStyle().color();
        int sel = selectedColor.getStyle().color();
        for (int row = 1; row < ROWS.size(); row++) {
            int mid = Math.round(laneTop(row) + LANE / 2f);
            for (String lane : ROWS.get(row)) {
                List<JsonObject> list = keys.keys(lane);
                for (int i = 0; i < list.size(); i++) {
                    JsonObject k = list.get(i);
                    // The selection matches by lane and index, so a key is outlined only when both
                    // agree.
                    boolean on = new SceneKeys.Ref(lane, i).equals(selected);
                    int cx = Math.round(x(SceneKeys.t(k)));
                    // The last argument 0 means no outline; any other value is the outline color.
                    switch (lane) {
                        case "caption" ->
                                drawCaption(g, font, k, i, list, l, r, row, on ? sel : captionColor.getStyle().color(), text);
                        // Squares mark events; diamonds mark interpolated motion.
                        case "action", "block" -> drawSquare(g, cx, mid, l, r, key, on ? sel : 0);
                        default -> drawDiamond(g, cx, mid, l, r, key, on ? sel : 0);
                    }
                    // The interpolation code beside camera and puppet keys when zoomed in enough.
                    if ((lane.equals("camera") || lane.equals("puppet"))
                            && pxPerTick >= 3) {
                        // The code letter is drawn only when 10 pixels of room are left before the
                        // right edge.
                        if (cx >= l && cx + 10 <= r) {
                            g.text(font, code(k, lane), cx + MARKER / 2 + 2, mid - 4, text, false);
                        }
                    }
                }
            }
        }
        // The snap marker runs from below the ruler to the lane bottom and appears only during a
        // drag.
        if (drag != Drag.NONE && snapLine >= 0) {
            int sx = Math.round(x(snapLine));
            if (sx >= l && sx <= r) g.fill(sx, top + RULER, sx + 1, bottom, alpha(sel, 0.6f));
        }
        drawPlayhead(g, l, r, top, bottom, playheadColor.getStyle().color());
    }

    /**
     * The base line sits on the ruler's bottom row; fine ticks run down through the lanes, and
     * second marks carry a label.
     */
    private void drawRuler(GuiGraphicsExtractor g, Font font, int l, int r,
            int top, int bottom, int grid, int text) {
        // Fine ticks; major (labeled) ones every SEC_CHOICES seconds that still fits its labels.
        int base = top + RULER - 1;
        g.fill(l, base, r, base + 1, grid);
        int step = gridStep();
        // The first tick is aligned down to a multiple of step, so tick marks stay on fixed ticks
        // while scrolling.
        int first = Math.max(0, (int) Math.floor(scroll));
        // For example, scroll 37.4 with step 10 starts at tick 30.
        first -= first % step;
        for (int tick = first; ; tick += step) {
            int x = Math.round(x(tick));
            if (x > r) break;
            // An aligned start can fall left of the lanes; those ticks are skipped, not drawn into
            // the gutter.
            if (x < l) continue;
            g.fill(x, base, x + 1, bottom, alpha(grid, 0.5f));
            g.fill(x, base - 2, x + 1, base, grid);
        }
        // Falls back to the largest spacing when even 300 seconds is narrower than 34 pixels.
        int every = SEC_CHOICES[SEC_CHOICES.length - 1];
        for (int s : SEC_CHOICES) {
            // At 3 px per tick, 1 second is 60 pixels, so every second is labeled; at 0.5, 5
            // seconds is the first to reach 50.
            if (s * TPS * pxPerTick >= 34) {
                every = s;
                break;
            }
        }
        // Seconds are aligned the same way: scroll 130 ticks with every 5 gives second 5, then 10
        // and on.
        int sec = Math.max(0, (int) Math.floor(scroll / TPS));
        sec -= sec % every;
        while (true) {
            int x = Math.round(x(sec * TPS));
            if (x > r) break;
            if (x >= l) {
                g.fill(x, base, x + 1, bottom, grid);
                String label = sec + "s";
                // A label is drawn only if it fits before the right edge; its line is drawn either
                // way.
                if (x + 2 + font.width(label) <= r)
                    g.text(font, label, x + 2, top + 1, text, false);
            }
            sec += every;
        }
        // A faint line marking the end of the timeline.
        int ex = Math.round(x(end()));
        // The end line uses the playhead color at 45% alpha.
        if (ex >= l && ex <= r) g.fill(ex, top, ex + 1, bottom, alpha(playheadColor.getStyle().color(), 0.45f));
    }

    /**
     * Step i spans stepStart(i) to stepStart(i + 1) in row 0; spans are clipped to the lanes and
     * get alternating alpha so neighbors stand apart.
     */
    private void drawSteps(GuiGraphicsExtractor g, Font font, int l, int r) {
        int color = stepColor.getStyle().color();
        int sel = selectedColor.getStyle().color();
        int y0 = Math.round(laneTop(0)) + 2;
        int y1 = y0 + LANE - 4;
        for (int i = 0; i < steps.size(); i++) {
            // The +1 leaves a one-pixel gap after the previous step's boundary tick.
            int x0 = Math.max(l, Math.round(x(steps.stepStart(i))) + 1);
            int x1 = Math.min(r, Math.round(x(steps.stepStart(i + 1))));
            // Spans fully outside the visible lanes are skipped.
            if (x1 <= l || x0 >= r) continue;
            g.fill(x0, y0, x1, y1, alpha(color, i % 2 == 0 ? 0.55f : 0.35f));
            if (new SceneKeys.Ref(STEP, i).equals(selected)) border(g, x0 - 1, y0 - 1, x1 + 1, y1 + 1, sel);
            // The end tick is drawn only while that end is visible, not at the clipped edge.
            if (x1 < r) g.fill(x1, y0 - 2, x1 + 1, y1 + 2, color); // boundary ticks
            String label = String.valueOf(i + 1);
            // The 1-based step number is drawn only when the span is wider than the label plus 3
            // pixels.
            if (x1 - x0 > font.width(label) + 3)
                g.text(font, label, x0 + 2, y0, textColor.getStyle().color(), false);
        }
    }

    /**
     * A caption is drawn as a bar from its tick to its end, clipped to the lanes, with a solid
     * 2-pixel left edge and truncated text.
     */
    private void drawCaption(GuiGraphicsExtractor g, Font font, JsonObject k, int index,
            List<JsonObject> list, int l, int r, int row, int color, int text) {
        int from = SceneKeys.t(k);
        // End rule: until when it is later than the start, else the next caption's tick, else the
        // timeline end; for example, a key at 40 with until 0 and a next caption at 100 spans
        // 40..100.
        int to = until(k) > from ? until(k)
                : index + 1 < list.size() ? SceneKeys.t(list.get(index + 1)) : end();
        int x0 = Math.max(l, Math.round(x(from)));
        // A bar is at least MARKER pixels wide, so a zero-length caption still shows.
        int x1 = Math.min(r, Math.max(Math.round(x(to)), Math.round(x(from)) + MARKER));
        if (x1 <= l || x0 >= r) return;
        int y0 = Math.round(laneTop(row)) + 2;
        g.fill(x0, y0, x1, y0 + LANE - 4, alpha(color, 0.45f));
        g.fill(x0, y0, Math.min(x1, x0 + 2), y0 + LANE - 4, color);
        String caption = k.get("text") instanceof JsonPrimitive p ? p.getAsString() : "";
        // The text is cut to fit the bar width; an empty result draws nothing.
        String shown = font.plainSubstrByWidth(caption, x1 - x0 - MARKER + 2);
        if (!shown.isEmpty()) g.text(font, shown, x0 + MARKER / 2 + 1, y0, text, false);
    }

    private static void drawDiamond(GuiGraphicsExtractor g, int cx, int cy, int l, int r, int color,
            int outline) {
        if (cx < l - MARKER || cx > r + MARKER) return; // cull off-screen markers
        // With MARKER 7, h is 3, so rows from dy -3 to 3 are 1, 3, 5, 7, 5, 3 and 1 pixels wide.
        int h = MARKER / 2;
        // Each row is clipped to [l, r], so a diamond at the edge is cut instead of drawn over the
        // gutter.
        for (int dy = -h; dy <= h; dy++) {
            int w = h - Math.abs(dy);
            g.fill(Math.max(l, cx - w), cy + dy, Math.min(r, cx + w + 1), cy + dy + 1, color);
        }
        // The outline is an 11-pixel box centered on the marker.
        if (outline != 0) border(g, cx - h - 2, cy - h - 2, cx + h + 3, cy + h + 3, outline);
    }

    private static void drawSquare(GuiGraphicsExtractor g, int cx, int cy, int l, int r, int color,
            int outline) {
        if (cx < l - MARKER || cx > r + MARKER) return;
        // Gives a 5×5 square; its outline box matches the diamond's size formula.
        int h = 2;
        g.fill(Math.max(l, cx - h), cy - h, Math.min(r, cx + h + 1), cy + h + 1, color);
        if (outline != 0) border(g, cx - h - 2, cy - h - 2, cx + h + 3, cy + h + 3, outline);
    }

    private void drawPlayhead(GuiGraphicsExtractor g, int l, int r, int top, int bottom, int color) {
        // A live scrub takes precedence over the view's time.
        int x = Math.round(x(scrub >= 0 ? scrub : playhead()));
        if (x < l || x > r) return;
        // A full-height line with a small triangle cap at the top.
        g.fill(x, top, x + 1, bottom, color);
        // The cap rows are 7, 5, 3 and 1 pixels wide, forming a downward triangle at the top.
        for (int i = 0; i < MARKER / 2 + 1; i++) {
            g.fill(x - MARKER / 2 + i, top + i, x + MARKER / 2 + 1 - i, top + i + 1, color);
        }
    }

    /**
     * Draws four one-pixel edges inside the half-open box [x0, x1) × [y0, y1).
     */
    private static void border(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        g.fill(x0, y0, x1, y0 + 1, color);
        g.fill(x0, y1 - 1, x1, y1, color);
        g.fill(x0, y0, x0 + 1, y1, color);
        g.fill(x1 - 1, y0, x1, y1, color);
    }

    /**
     * Scales only the alpha byte; for example, 0xFF336699 at 0.5 gives 128 alpha, so 0x80336699.
     */
    private static int alpha(int argb, float scale) {
        return (Math.round((argb >>> 24) * scale) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Returns 0 when until is missing or not numeric; callers treat any value not past the key's
     * tick as no end.
     */
    private static int until(JsonObject k) {
        return k.get("until") instanceof JsonPrimitive p && p.isNumber() ? p.getAsInt() : 0;
    }

    /** One-letter code for the key's interpolation path, "?" when unknown. */
    private static String code(JsonObject k, String lane) {
        // Without a primitive path, camera keys count as catmull and all others as linear.
        String path = k.get("path") instanceof JsonElement e && e.isJsonPrimitive()
                ? e.getAsString() : lane.equals("camera") ? "catmull" : "linear";
        // Paths that match no Interp serialized name fall through to "?".
        return Arrays.stream(Interp.values())
                .filter(i -> i.getSerializedName().equals(path)).findFirst()
                .map(i -> switch (i) {
                    case LINEAR -> "L";
                    case CATMULL, CATMULL_UNIFORM, CATMULL_CHORDAL -> "C";
                    case COSINE -> "~";
                    case BEZIER -> "B";
                    case STEP -> "T";
                }).orElse("?");
    }

    /**
     * Returns the ref under the cursor in a row, or null; the nearest point within 5.5 pixels
     * wins, and on a tie the earlier one is kept.
     */
    private @Nullable SceneKeys.Ref pick(int row, float x) {
        SceneKeys.Ref best = null;
        float bestPx = 5.5f;
        // In the step row only step ends can be picked, since those are what a STEP drag moves.
        if (row == 0) {
            for (int i = 0; i < steps.size(); i++) {
                float px = Math.abs(x(steps.stepStart(i + 1)) - x);
                if (px < bestPx) {
                    bestPx = px;
                    best = new SceneKeys.Ref(STEP, i);
                }
            }
            return best;
        }
        // Point matching comes first, so a caption's start point beats a span hit.
        for (String lane : ROWS.get(row)) {
            List<JsonObject> list = keys.keys(lane);
            for (int i = 0; i < list.size(); i++) {
                float px = Math.abs(x(SceneKeys.t(list.get(i))) - x);
                if (px < bestPx) {
                    bestPx = px;
                    best = new SceneKeys.Ref(lane, i);
                }
            }
        }
        // Captions are a range: any span under the cursor picks it, latest caption first.
        if (best == null && ROWS.get(row).contains("caption")) {
            List<JsonObject> list = keys.keys("caption");
            float t = tick(x);
            // Walking from the last caption means a later caption wins where spans overlap.
            for (int i = list.size() - 1; i >= 0; i--) {
                int from = SceneKeys.t(list.get(i));
                int to = until(list.get(i)) > from ? until(list.get(i))
                        : i + 1 < list.size() ? SceneKeys.t(list.get(i + 1)) : end();
                if (t >= from && t < to) return new SceneKeys.Ref("caption", i);
            }
        }
        return best;
    }

    /** The step whose span covers {@code t} (last step for t past the end). */
    private int stepAt(float t) {
        // Returns -1 when there are no steps; down() checks steps.size() before calling.
        for (int i = 0; i < steps.size(); i++) if (t < steps.stepStart(i + 1)) return i;
        return steps.size() - 1;
    }

    /** Snap targets: start, end, playhead (unless scrubbing), step boundaries and every key,
     *  except those belonging to {@code exclude}. */
    private IntList anchors(@Nullable SceneKeys.Ref exclude) {
        // Anchors can repeat; snapTo just keeps the closest one.
        IntList out = new IntArrayList();
        out.add(0);
        out.add(end());
        // Left out during a scrub, when the playhead is the thing being moved.
        if (drag != Drag.PLAYHEAD) out.add(playhead());
        // For a step drag only that step's own end is left out, so it cannot snap to where it
        // already is.
        for (int i = 0; i <= steps.size(); i++)
            if (exclude == null || !exclude.lane().equals(STEP) || exclude.index() + 1 != i)
                out.add(steps.stepStart(i)); // skip the end boundary of an excluded step
        // The moved key itself is left out, so it cannot snap to its own tick.
        for (String lane : SceneKeys.LANES) {
            List<JsonObject> list = keys.keys(lane);
            for (int i = 0; i < list.size(); i++)
                if (!new SceneKeys.Ref(lane, i).equals(exclude)) out.add(SceneKeys.t(list.get(i)));
        }
        return out;
    }

    /** (x, raw) snapped to the nearest anchor within {@link #SNAP_PX} pixels. */
    private float snapTo(float x, float raw, @Nullable SceneKeys.Ref exclude) {
        // snapLine is reset before the check, so it never shows a stale anchor even when snapping
        // is off.
        snapLine = -1;
        if (!snap) return raw;
        // Strict < with this start means only anchors within 4.5 pixels qualify; for example, 4
        // pixels away snaps and 5 does not.
        float bestPx = SNAP_PX + 0.5f;
        for (var iter = anchors(exclude).iterator(); iter.hasNext();) {
            int cand = iter.next();
            float px = Math.abs(x(cand) - x);
            if (px < bestPx) {
                bestPx = px;
                snapLine = cand;
            }
        }
        // An anchor at tick 0 still counts because snapLine 0 is not -1.
        return snapLine >= 0 ? snapLine : raw;
    }

    /** The drag target tick for cursor {@code x}: snapped, clamped into [0, ∞). */
    private int snapTick(float x, @Nullable SceneKeys.Ref exclude) {
        // Rounds to a whole tick before snapping, then clamps, so a drag left of tick 0 lands on
        // 0.
        return Math.max(0, Math.round(snapTo(x, Math.round(tick(x)), exclude)));
    }

    /**
     * Sets the selection and tells the listener, unlike selected(...).
     */
    private void choose(@Nullable SceneKeys.Ref ref) {
        selected = ref;
        onSelect.accept(ref);
    }

    private void scrubTo(float x) {
        // The scrub tick may stay fractional; it is clamped to 0..end() after snapping.
        scrub = Math.clamp(snapTo(x, tick(x), null), 0, end());
        SceneView v = view.get();
        if (v != null) {
            // Playback stops so the preview time is not overwritten while scrubbing.
            v.playing(false);
            v.preview(scrub);
        }
    }

    // --- interaction ---

    private void down(UIEvent e) {
        // Presses over the gutter or past the right edge are left to other handlers.
        if (e.x < left() || e.x > right()) return;
        int row = row(e.y);
        // Middle-drag pans anywhere over the lanes, ruler included.
        if (e.button == 2) {
            // The pan keeps panScroll and panFrom so each update is computed from the press, not
            // added step by step.
            e.stopPropagation();
            drag = Drag.PAN;
            panFrom = e.x;
            panScroll = scroll;
            startDrag(this, null);
            return;
        }
        // The ruler band: only the left button scrubs there; other buttons fall through unhandled.
        if (row < 0) {
            // The ruler band scrubs the playhead.
            if (e.button == 0) {
                e.stopPropagation();
                drag = Drag.PLAYHEAD;
                scrubTo(e.x);
                startDrag(this, null);
            }
            return;
        }
        // The padding below the last lane is ignored.
        if (row >= ROWS.size()) return;
        SceneKeys.Ref hit = pick(row, e.x);
        // A right-click removes a key; steps cannot be removed here.
        if (e.button == 1) {
            if (hit != null && !hit.lane().equals(STEP)) {
                e.stopPropagation();
                keys.remove(hit.lane(), hit.index());
                // Any selection in the same lane is cleared, whatever its index.
                if (selected != null && selected.lane().equals(hit.lane())) choose(null);
            }
            return;
        }
        if (e.button != 0) return;
        e.stopPropagation();
        // A left-click on empty space in the step row selects the step under the cursor; elsewhere
        // it clears the selection.
        if (hit == null) {
            choose(row == 0 && steps.size() > 0 ? new SceneKeys.Ref(STEP, stepAt(tick(e.x))) : null);
            return;
        }
        choose(hit);
        // Starts a move of the pressed key or step end.
        dragged = hit;
        drag = hit.lane().equals(STEP) ? Drag.STEP : Drag.KEY;
        // Steps use no grab offset: their end follows the cursor directly.
        grab = drag == Drag.KEY ? e.x - x(SceneKeys.t(keys.keys(hit.lane()).get(hit.index()))) : 0;
        startDrag(this, null);
    }

    /**
     * Applies the current Drag mode on each update of a drag this element started.
     */
    private void dragged(UIEvent e) {
        // Drags from other sources are ignored.
        if (e.dragHandler.draggingObject != this) return;
        switch (drag) {
            case PLAYHEAD -> scrubTo(e.x);
            // Dragging right moves the view to earlier ticks; for example, 30 pixels at 3 px per
            // tick takes 10 ticks off panScroll.
            case PAN -> scroll = Math.max(0, panScroll - (e.x - panFrom) / pxPerTick);
            case KEY -> {
                if (dragged == null) return;
                // The index returned by keys.move replaces the old one, so later updates and the
                // selection follow the moved key.
                dragged = new SceneKeys.Ref(dragged.lane(),
                        keys.move(dragged.lane(), dragged.index(),
                                snapTick(e.x - grab, dragged)));
                // The selection follows without firing onSelect; released() reports it once.
                selected = dragged;
            }
            case STEP -> {
                // Sets the dragged step's end to the snapped tick under the cursor.
                if (dragged != null) steps.setEnd(dragged.index(), snapTick(e.x, dragged));
            }
            default -> {
            }
        }
    }

    /**
     * Ends a drag: commits a scrub or reports a moved key or step, then clears all drag state.
     */
    private void released(UIEvent e) {
        // A release without a drag from down() does nothing.
        if (drag == Drag.NONE) return;
        if (drag == Drag.PLAYHEAD) {
            SceneView v = view.get();
            // The scrub tick is rounded to a whole tick when committed.
            if (v != null) v.seekTime(Math.round(scrub));
            // Back to -1 so the playhead again follows the view's time.
            scrub = -1f;
        } else if (dragged != null) {
            onSelect.accept(dragged); // report the final position once the drag ends
        }
        // Clearing snapLine here hides the snap marker until the next drag.
        drag = Drag.NONE;
        dragged = null;
        snapLine = -1;
    }

    private void doubleClick(UIEvent e) {
        int row = row(e.y);
        // Only key rows qualify: the ruler (-1), the step row (0) and the bottom padding are
        // excluded.
        if (e.button != 0 || e.x < left() || e.x > right() || row <= 0 || row >= ROWS.size()) return;
        // A double-click near an existing key or inside a caption span does not add a key.
        if (pick(row, e.x) != null) return; // on an existing key: selection, not creation
        e.stopPropagation();
        // The new key goes to the row's first lane, so a double-click on the reveal row adds a
        // layer key.
        onAdd.accept(ROWS.get(row).get(0), snapTick(e.x, null));
    }

    private void wheel(UIEvent e) {
        // The wheel over the gutter is left to other handlers.
        if (e.x < left() || e.x > right()) return;
        e.stopPropagation();
        if (e.isShiftDown()) {
            // Shift scrolls 40 pixels' worth of ticks per unit of deltaY, stopping at tick 0.
            scroll = Math.max(0, scroll - e.deltaY * 40f / pxPerTick);
            return;
        }
        // The tick under the cursor is read before the zoom changes, so it can be kept in place.
        float at = tick(e.x);
        // Each notch scales by 1.25 or 0.8; for example, 3 becomes 3.75 when deltaY is positive.
        pxPerTick = Math.clamp(pxPerTick * (e.deltaY > 0 ? 1.25f : 0.8f), MIN_PX, MAX_PX);
        // Solving x(at) = e.x for scroll keeps the tick under the cursor fixed, unless the result
        // would be below 0.
        scroll = Math.max(0, at - (e.x - left()) / pxPerTick); // zoom about the cursor
    }
}

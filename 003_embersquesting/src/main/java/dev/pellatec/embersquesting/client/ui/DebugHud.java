/*
 * Keeps a corner diagnostic overlay for the mod's own screens, drawn from a cache of labelled
 * lines. Each render call first feeds a 512-slot ring buffer of frame durations and a heap
 * allocation counter. It then rebuilds the cached lines from the enabled debug sections when 250
 * ms have passed or the screen or settings changed, and draws them in a scaled box. The frame
 * graph and the lines() accessor read the same shared static state, so they only reflect what the
 * latest render call collected.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.mojang.blaze3d.platform.Window;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.tools.ScreenEditor;
import dev.pellatec.embersquesting.client.world.WorldMachines;
import dev.pellatec.embersquesting.client.world.WorldTheme;
import dev.pellatec.embersquesting.client.world.WorldView;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.server.ServerQuests;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * The F3-style diagnostic overlay: one corner box with toggleable sections for performance, memory,
 * screen, quests, the map layout, the world layout, and data. Data is recomputed at a fixed interval
 * into a cached set of lines, so a per-frame read only draws the cached lines.
 */
public final class DebugHud {

    private static final String PACKAGE = "dev.pellatec.embersquesting.";
    private static final long SECOND = 1_000_000_000L;
    private static final long REFRESH = 250_000_000L;
    private static final int SAMPLES = 512;
    private static final int GRAPH = 100;
    private static final int GRAPH_HEIGHT = 24;
    private static final int PAD = 3;

    /**
     * Parallel ring buffers, where at holds each frame's end time and took holds its duration in
     * nanoseconds; head is the next slot to write and count is how many slots are filled, capped
     * at SAMPLES.
     */
    private static final long[] at = new long[SAMPLES];
    private static final long[] took = new long[SAMPLES];
    private static int head;
    private static int count;
    /**
     * Time of the previous render call; zero means no previous frame, so the next call records no
     * duration.
     */
    private static long last;
    private static long refreshed;
    /**
     * Start of the current allocation window; zero restarts the window on the next sample.
     */
    private static long heapAt;
    private static long heapUsed;
    private static long allocated;
    private static long allocRate;
    /**
     * Identity hash and settings used for the cached lines, compared each frame to force a rebuild
     * when either changes.
     */
    private static int drawnFor;
    private static @Nullable ClientSettings.Debug drawnWith;
    private static List<Line> shown = List.of();

    private record Line(String section, String text) {}

    private DebugHud() {}

    /** The lines the overlay shows right now, section prefixed. */
    public static List<String> lines() {
        // Reads only the cache, so the result is as old as the last render call's refresh and is
        // empty when no screen is open or the overlay does not apply.
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null || !ClientSettings.get().debug().enabled() || !ours(screen)) {
            return List.of();
        }
        return shown.stream()
                .map(l -> l.section + ": " + l.text)
                .toList();
    }

    /** True for the screens the overlay annotates: ours, or while the screen editor is showing. */
    public static boolean ours(Screen screen) {
        // Any screen class whose fully qualified name begins with the mod's package counts as the
        // mod's own.
        return screen.getClass().getName().startsWith(PACKAGE) || ScreenEditor.showing();
    }

    /** True while a text field holds focus. */
    public static boolean typing(Screen screen) {
        UIElement focused = screen instanceof ModularUIScreen ui ? ui.modularUI.getFocusedElement() : null;
        // A focused element only counts when it is still attached to a modular UI and accepts text
        // input.
        return focused != null && focused.getModularUI() != null && focused.isTextInput();
    }

    /**
     * Draws the overlay for {@code screen} and feeds the frame sampler. The cached data refreshes on
     * the interval, or when the screen or the debug settings change.
     */
    public static void render(Screen screen, GuiGraphicsExtractor g) {
        ClientSettings.Debug debug = ClientSettings.get().debug();
        if (!debug.enabled() || !ours(screen)) {
            // Clearing the sampler here means that when the overlay comes back, it starts with an
            // empty graph and a fresh allocation window instead of one long stale frame.
            last = 0;
            heapAt = 0;
            count = 0;
            shown = List.of();
            return;
        }
        long now = System.nanoTime();
        sample(now);

        // Identity hash, so opening a new instance of the same screen class still forces a
        // refresh.
        int id = System.identityHashCode(screen);
        if (now - refreshed >= REFRESH || id != drawnFor || !debug.equals(drawnWith)) {
            refreshed = now;
            drawnFor = id;
            drawnWith = debug;
            shown = collect(screen, debug, now);
        }
        draw(screen, g, debug);
    }

    /** Push one frame duration and a heap reading. */
    private static void sample(long now) {
        // Gaps of a second or more, such as after the overlay was hidden or the game stalled, are
        // dropped rather than recorded as one huge frame.
        if (last != 0 && now - last < SECOND) {
            at[head] = now;
            took[head] = now - last;
            // Wraps the write slot, and count stops at 512, so the oldest sample is overwritten
            // once the buffer is full.
            head = (head + 1) % SAMPLES;
            count = Math.min(count + 1, SAMPLES);
        }
        last = now;

        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        if (heapAt == 0) {
            heapAt = now;
            allocated = 0;
        } else if (used > heapUsed) {
            allocated += used - heapUsed;
        }
        heapUsed = used;
        if (now - heapAt >= SECOND) {
            // Scales to bytes per second, for example 30 MB gathered over 1.2 s gives 25 MB/s; the
            // window then restarts.
            allocRate = allocated * SECOND / (now - heapAt);
            allocated = 0;
            heapAt = now;
        }
    }

    private static List<Line> collect(Screen screen, ClientSettings.Debug debug, long now) {
        List<Line> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        QuestScreen quests = screen instanceof QuestScreen q ? q : null;
        QuestViewScreen view = screen instanceof QuestViewScreen v ? v : null;
        String layout = quests == null ? "-" : quests.layoutName();

        if (debug.performance()) {
            long total = 0;
            long max = 0;
            int n = 0;
            for (int i = 0; i < count; i++) {
                // Walks from newest to oldest, and floorMod wraps negative indexes, for example
                // head 0 and i 0 give slot 511.
                int k = Math.floorMod(head - 1 - i, SAMPLES);
                // Samples are in time order, so the first one older than a second ends the walk
                // and the averages cover the last second only.
                if (now - at[k] > SECOND) {
                    break;
                }
                total += took[k];
                max = Math.max(max, took[k]);
                n++;
            }
            out.add(new Line("performance", "FPS " + mc.getFps()));
            out.add(new Line("performance", String.format(
                    "Frame %.1f ms avg, %.1f max", n == 0 ? 0.0 : total / 1e6 / n, max / 1e6)));
        }

        if (debug.memory()) {
            long max = Runtime.getRuntime().maxMemory();
            // Shifting right by 20 turns bytes into whole mebibytes, rounding down.
            out.add(new Line("memory", "Heap " + (heapUsed >> 20) + " / " + (max >> 20)
                    + " MB (" + (heapUsed * 100 / max) + "%)"));
            out.add(new Line("memory", "Allocating " + (allocRate >> 20) + " MB/s"));
        }

        if (debug.screen()) {
            out.add(new Line("screen", "Screen " + screen.getClass().getSimpleName()));
            if (quests != null) {
                out.add(new Line("screen", "Layout " + layout + ", style " + quests.styleId()));
                out.add(new Line("screen", "Book " + quests.bookId() + ", chapter " + orDash(quests.chapterId())));
            } else if (view != null) {
                out.add(new Line("screen", "Quest " + view.questId() + ", book " + view.fromBook()));
            }
            ClientSettings settings = ClientSettings.get();
            out.add(new Line("screen", "Theme " + settings.theme()
                    + (settings.sidebar().isEmpty() ? "" : ", sidebar " + settings.sidebar())));
            Window window = mc.getWindow();
            out.add(new Line("screen", "GUI scale " + window.getGuiScale()
                    + ", window " + window.getWidth() + "x" + window.getHeight()
                    + ", gui " + screen.width + "x" + screen.height));
            if (screen instanceof ModularUIScreen modular) {
                UIElement hovered = modular.modularUI.getLastHoveredElement();
                out.add(new Line("screen", "Hover " + (hovered == null ? "-" : describe(hovered))));
            }
        }

        if (debug.quests()) {
            // Book falls back from the quest screen's book to the viewed quest's source book, then
            // to QuestScreen.book().
            String bookId = quests != null ? quests.bookId() : view != null ? view.fromBook() : QuestScreen.book();
            QuestBook book = ClientQuests.book();
            Set<String> chapters = book.chapters().values().stream()
                    .filter(c -> c.book().equals(bookId))
                    .map(Chapter::id)
                    .collect(Collectors.toSet());
            int[] states = new int[QuestState.values().length];
            int n = 0;
            for (Quest quest : book.quests().values()) {
                if (chapters.contains(quest.chapter())) {
                    n++;
                    QuestState state = ClientQuests.state(quest.id());
                    // Quests with no client state are counted in n but in no state bucket, so the
                    // six state counts can sum to less than the quest total.
                    if (state != null) {
                        states[state.ordinal()]++;
                    }
                }
            }
            out.add(new Line("quests", "Book " + bookId + ": " + chapters.size() + " chapters, " + n + " quests"));
            out.add(new Line("quests", "Locked " + states[QuestState.LOCKED.ordinal()]
                    + ", available " + states[QuestState.AVAILABLE.ordinal()]
                    + ", in progress " + states[QuestState.IN_PROGRESS.ordinal()]));
            out.add(new Line("quests", "Completed " + states[QuestState.COMPLETED.ordinal()]
                    + ", claimed " + states[QuestState.CLAIMED.ordinal()]
                    + ", failed " + states[QuestState.FAILED.ordinal()]));
            out.add(new Line("quests", "Selected " + orDash(quests != null ? quests.selected()
                    : view != null ? view.questId() : null)));
        }

        // Map and world sections need a quest screen whose layout name matches exactly; on other
        // screens these toggles add nothing.
        if (debug.map() && quests != null && layout.equals("map")) {
            DependencyLines lines = quests.mapLines();
            NodeIcons icons = quests.mapIcons();
            out.add(new Line("map", "Nodes " + (icons == null ? 0 : icons.visible)
                    + " / " + quests.nodeCount()));
            out.add(new Line("map", "Lines " + (lines == null ? 0 : lines.drawn)
                    + " / " + (lines == null ? 0 : lines.total())));
            out.add(new Line("map", "Icons " + (icons == null ? 0 : icons.shown())));
            out.add(new Line("map", "Zoom " + Math.round(quests.zoom() * 100) + "%"));
        }

        if (debug.world() && quests != null && layout.equals("world")) {
            WorldView world = quests.worldView();
            WorldTheme theme = world.theme();
            int[] rest = world.resting();
            out.add(new Line("world", theme == null ? "World -"
                    : "World " + theme.id() + ", form " + name(theme.form())));
            out.add(new Line("world", "Mobs " + world.mobCount() + ", babies " + world.babies()
                    + ", particles " + world.particles()));
            long[] split = world.buildSplit();
            out.add(new Line("world", (world.loading() ? "Loading, last build " : "Build ")
                    + world.buildMillis() + " ms (plan " + split[0] + ", raise " + split[1]
                    + ", power " + split[2] + "), compile " + world.compileMillis()
                    + " ms, cover frames " + world.blankFrames()
                    + String.format(", slowest %.1f ms", world.slowestFrame())));
            out.add(new Line("world", "Shell " + world.shellSize() + " of " + world.coreSize() + " blocks"));
            out.add(new Line("world", "Live blocks " + world.liveBlocks() + ", kept meshes " + world.keptMeshes()));
            out.add(new Line("world", "Figure " + (world.trip().isEmpty() ? "idle" : world.trip())
                    + ", resting " + (rest == null ? "-" : rest[0] + ", " + rest[1])));
            out.add(new Line("world", "Markers " + world.markers()));
            WorldMachines.State machines = world.machines();
            out.add(new Line("world", machines == null ? "Machines -" : "Machines "
                    + (machines.mods().isEmpty() ? "none"
                            : String.join(", ", machines.mods().stream().sorted().toList()))
                    + ", ticking " + machines.ticking()
                    + ", fallbacks " + WorldMachines.fallbacks().size()));
        }

        if (debug.data()) {
            long synced = ClientQuests.synced();
            // A sync time of zero is read as never synced; otherwise the age is whole seconds from
            // the wall clock.
            out.add(new Line("data", "Book synced " + (synced == 0 ? "never"
                    : (System.currentTimeMillis() - synced) / 1000 + " s ago")));
            // The problem count is read from the server-side book only when an integrated server
            // runs in this client.
            out.add(new Line("data", "Problems " + (mc.hasSingleplayerServer()
                    ? String.valueOf(ServerQuests.book().problems().size()) : "on server")));
            out.add(new Line("data", "Editor " + (ClientEditor.active() ? "on" : "off")));
        }

        return List.copyOf(out);
    }

    private static void draw(Screen screen, GuiGraphicsExtractor g, ClientSettings.Debug debug) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        double gui = mc.getWindow().getGuiScale();
        // Overlay pixel size is the GUI scale capped at 2 and adjusted by the settings percentage,
        // at least 1; for example GUI scale 3 at 100% gives px 2 and k about 0.667.
        int px = Math.max(1, Math.round(Math.min((float) gui, 2f) * debug.scale() / 100f));
        float k = (float) (px / gui);

        // First pass measures the widest text and counts rows, adding a title row whenever the
        // section changes, so this pass must group lines exactly as the drawing loop below does.
        int width = debug.performance() ? GRAPH : 0;
        int rows = 0;
        String section = "";
        for (Line line : shown) {
            if (!line.section.equals(section)) {
                section = line.section;
                width = Math.max(width, font.width(title(section)));
                rows++;
            }
            width = Math.max(width, font.width(line.text));
            rows++;
        }
        if (rows == 0) {
            return;
        }

        // The graph band is the graph height plus spacing, 26 units, and is only reserved while
        // the performance section is on.
        int graph = debug.performance() ? GRAPH_HEIGHT + PAD - 1 : 0;
        int w = width + 2 * PAD;
        int h = rows * font.lineHeight + graph + 2 * PAD - 1;
        // Screen size is divided by k because drawing happens inside the scaled pose, so right and
        // bottom corners line up with the real screen edge.
        int x = debug.corner().endsWith("left") ? PAD - 1 : (int) (screen.width / k) - w - (PAD - 1);
        int y = debug.corner().startsWith("top") ? PAD - 1 : (int) (screen.height / k) - h - (PAD - 1);

        g.nextStratum();
        g.pose().pushMatrix();
        g.pose().scale(k, k);
        // Translucent dark background covering the whole box.
        g.fill(x, y, x + w, y + h, 0xB0101010);

        int ty = y + PAD;
        section = "";
        for (Line line : shown) {
            if (!line.section.equals(section)) {
                section = line.section;
                g.text(font, title(section), x + PAD, ty, 0xFFFFC857, false);
                ty += font.lineHeight;
            }
            g.text(font, line.text, x + PAD, ty, 0xFFE0E0E0, false);
            ty += font.lineHeight;
            // The graph is placed directly under the frame time line and pushes later lines down
            // by the reserved band.
            if (section.equals("performance") && line.text.startsWith("Frame")) {
                graph(g, x + PAD, ty + 1);
                ty += graph;
            }
        }
        g.pose().popMatrix();
    }

    /** One bar per recent frame, with a marker line at the 60 fps budget. */
    private static void graph(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x, y, x + GRAPH, y + GRAPH_HEIGHT, 0x40FFFFFF);
        // Draws up to 100 of the newest samples, newest at the right edge moving leftward.
        int bars = Math.min(count, GRAPH);
        for (int i = 0; i < bars; i++) {
            long frame = took[Math.floorMod(head - 1 - i, SAMPLES)];
            float ms = frame / 1e6f;
            // A full bar means 50 ms, a 20 fps frame, so 16.7 ms gives round(16.7 × 24 / 50) = 8
            // units, and every bar is clamped to between 1 and 24.
            int bar = Math.max(1, Math.min(GRAPH_HEIGHT, Math.round(ms * GRAPH_HEIGHT / (1000f / 20f))));
            // Green up to the 60 fps budget, yellow up to 30 fps, red beyond.
            int color = ms <= 16.7f ? 0xFF55D06A : ms <= 33.4f ? 0xFFE8C547 : 0xFFE5534B;
            int bx = x + GRAPH - 1 - i;
            g.fill(bx, y + GRAPH_HEIGHT - bar, bx + 1, y + GRAPH_HEIGHT, color);
        }
        // Same scaling as the bars, so the marker sits 8 units above the bottom.
        int sixty = y + GRAPH_HEIGHT - Math.round(16.7f * GRAPH_HEIGHT / (1000f / 20f));
        g.fill(x, sixty, x + GRAPH, sixty + 1, 0x80FFFFFF);
    }

    private static String describe(UIElement element) {
        StringBuilder text = new StringBuilder(element.getClass().getSimpleName());
        if (!element.getId().isEmpty()) {
            text.append(" #").append(element.getId());
        }
        // Class names starting with a double underscore are skipped, and at most three of the rest
        // are shown.
        element.getClasses().stream()
                .filter(c -> !c.startsWith("__"))
                .limit(3)
                .forEach(c -> text.append(" .").append(c));
        return text.toString();
    }

    private static String title(String section) {
        // Section keys are shown as titles with their first letter upper-cased.
        return Character.toUpperCase(section.charAt(0)) + section.substring(1);
    }

    private static String name(Enum<?> value) {
        // Locale.ROOT keeps the lower-casing independent of the user's locale.
        return value.name().toLowerCase(Locale.ROOT);
    }

    private static String orDash(@Nullable String value) {
        return value == null ? "-" : value;
    }
}

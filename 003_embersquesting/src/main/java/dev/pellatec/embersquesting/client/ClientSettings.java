/*
 * Holds this player's quest screen settings as an immutable record tree, with a static cache that
 * get() fills from config/embersquesting/client.json under the game directory and that set()
 * replaces and saves. load() checks every JSON value by type and allowed set and falls back to the
 * defaults field by field, while save() writes the same keys back. The file also holds
 * install-wide values (ETA hint, screen watch, snap step, window bounds) kept in static fields:
 * load() fills them as a side effect and every save() writes them. Separate world-scoped key sets
 * (used actions, seen quests, autoplayed media, collapsed groups) live in sibling JSON files, each
 * loaded lazily on first use and rewritten whole when it changes.
 */
package dev.pellatec.embersquesting.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.gui.ui.window.WindowBounds;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.Book;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * This player's quest UI choices, kept on this device.
 */
public record ClientSettings(String theme, String sidebar, String details, boolean sounds, int volume, Alerts alerts, Tracker tracker, MapView map, Debug debug, boolean ids, Layout layout, Inventory inventory) {

    /** Without the inventory settings; they take their defaults. */
    public ClientSettings(String theme, String sidebar, String details, boolean sounds, int volume, Alerts alerts, Tracker tracker, MapView map, Debug debug, boolean ids, Layout layout) {
        // Older callers that predate the inventory settings still compile; the button stays shown
        // and keeps the book's own anchor.
        this(theme, sidebar, details, sounds, volume, alerts, tracker, map, debug, ids, layout, Inventory.DEFAULT);
    }

    /** Whether and where the quest button appears on the inventory screen. */
    public record Inventory(String button, String anchor) {

        /**
         * "book" as button shows the button; "book" as anchor makes apply() return the book's
         * placement untouched.
         */
        public static final Inventory DEFAULT = new Inventory("book", "book");

        public boolean hidden() {
            // Only the exact value "hidden" hides the button; "book" or any other string leaves it
            // shown.
            return this.button.equals("hidden");
        }

        /** `book` keeps the book's own placement; any other anchor replaces it with no offset. */
        public Book.Inventory apply(Book.Inventory book) {
            // Compared by value, so the default anchor hands back the very same Book.Inventory
            // instance without copying it.
            if (this.anchor.equals("book")) {
                return book;
            }
            // The anchor is upper-cased to match an enum constant, so "top_right" asks for
            // TOP_RIGHT; a name with no matching constant makes valueOf throw, which load() avoids
            // by accepting only INVENTORY_ANCHORS. Mode and badge come from the book, and the
            // offsets are reset to 0, 0.
            return new Book.Inventory(book.mode(), Book.Inventory.Anchor.valueOf(this.anchor.toUpperCase(Locale.ROOT)), 0, 0, book.badge());
        }
    }

    /** Tracker auto-pin modes. */
    public static final List<String> AUTO_PIN = List.of("off", "started", "unlocked");

    /** Which quest alerts the player gets, and how long they stay on screen. */
    public record Alerts(boolean completed, boolean unlocked, boolean chapter, boolean claimed, String duration, boolean popups, boolean celebrations, boolean failed) {

        /**
         * Every alert kind and both display switches start on, with the "normal" duration of 80
         * ticks.
         */
        public static final Alerts DEFAULT = new Alerts(true, true, true, true, "normal", true, true, true);

        /** Without the failed switch; failed alerts stay on. */
        public Alerts(boolean completed, boolean unlocked, boolean chapter, boolean claimed, String duration, boolean popups, boolean celebrations) {
            // Delegates with failed set to true; the six-argument form chains through here, so it
            // also gets celebrations on.
            this(completed, unlocked, chapter, claimed, duration, popups, celebrations, true);
        }

        /** Without the celebrations switch; celebrations stay on. */
        public Alerts(boolean completed, boolean unlocked, boolean chapter, boolean claimed, String duration, boolean popups) {
            this(completed, unlocked, chapter, claimed, duration, popups, true);
        }

        /**
         * Maps the duration name to a tick count: "short" gives 50, "long" gives 140, and "normal"
         * or any unknown string gives 80.
         */
        public int ticks() {
            return switch (this.duration) {
                case "short" -> 50;
                case "long" -> 140;
                default -> 80;
            };
        }
    }

    /** The on-screen quest tracker: placement, size, contents and auto-pinning. */
    public record Tracker(boolean enabled, String corner, int x, int y, int scale, boolean background, int max, boolean bars, String autoPin, boolean autoUnpin) {

        /**
         * The tracker starts on at top_right with no offset, at 100 percent scale with a
         * background, showing up to 5 entries with bars, with auto-pin off and auto-unpin on.
         */
        public static final Tracker DEFAULT = new Tracker(true, "top_right", 0, 0, 100, true, 5, true, "off", true);
    
        public float anchorX() {
            // Reads the horizontal anchor from the corner's suffix: "top_left" gives 0,
            // "bottom_right" gives 1, and "top" or "bottom" give 0.5.
            return this.corner.endsWith("left") ? 0f : this.corner.endsWith("right") ? 1f : 0.5f;
        }

        public float anchorY() {
            // Reads the vertical anchor from the prefix: "top_right" gives 0, "bottom_left" gives
            // 1, and "left" or "right" give 0.5.
            return this.corner.startsWith("top") ? 0f : this.corner.startsWith("bottom") ? 1f : 0.5f;
        }

        /** Moves the tracker to a corner with the given offset. */
        public Tracker at(String corner, int x, int y) {
            // Only corner and offsets change; every other field is copied, so a drag does not
            // reset scale or pinning.
            return new Tracker(this.enabled, corner, x, y, this.scale, this.background, this.max, this.bars, this.autoPin, this.autoUnpin);
        }
    }

    /** Quest map display and interaction options. */
    public record MapView(String lines, boolean grid, boolean dimClaimed, String open, boolean waitForFigure, boolean mobs, String clicks, boolean pause, boolean sounds, String tooltips, boolean pedestals, boolean worlds, boolean freezeBackdrop) {

        /**
         * Uses the nine-argument constructor, so the chain below supplies tooltips "advanced",
         * pedestals off, worlds on and freeze backdrop on.
         */
        public static final MapView DEFAULT = new MapView("all", true, false, "last", true, true, "pat", false, true);

        /** Without the freeze-backdrop switch; it stays on. */
        public MapView(String lines, boolean grid, boolean dimClaimed, String open, boolean waitForFigure, boolean mobs, String clicks, boolean pause, boolean sounds, String tooltips, boolean pedestals, boolean worlds) {
            this(lines, grid, dimClaimed, open, waitForFigure, mobs, clicks, pause, sounds, tooltips, pedestals, worlds, true);
        }

        /** Without the worlds switch; it stays on. */
        public MapView(String lines, boolean grid, boolean dimClaimed, String open, boolean waitForFigure, boolean mobs, String clicks, boolean pause, boolean sounds, String tooltips, boolean pedestals) {
            this(lines, grid, dimClaimed, open, waitForFigure, mobs, clicks, pause, sounds, tooltips, pedestals, true);
        }

        /** Without the pedestals switch; it stays off. */
        public MapView(String lines, boolean grid, boolean dimClaimed, String open, boolean waitForFigure, boolean mobs, String clicks, boolean pause, boolean sounds, String tooltips) {
            this(lines, grid, dimClaimed, open, waitForFigure, mobs, clicks, pause, sounds, tooltips, false);
        }

        /** Without the tooltips choice; tooltips are advanced. */
        public MapView(String lines, boolean grid, boolean dimClaimed, String open, boolean waitForFigure, boolean mobs, String clicks, boolean pause, boolean sounds) {
            // Each shorter constructor adds one default and passes it to the next longer one, so a
            // nine-argument call reaches the full record in four steps.
            this(lines, grid, dimClaimed, open, waitForFigure, mobs, clicks, pause, sounds, "advanced");
        }

        /**
         * Copies every other field, so toggling worlds keeps the rest of the map view.
         */
        public MapView withWorlds(boolean on) {
            return new MapView(this.lines, this.grid, this.dimClaimed, this.open, this.waitForFigure, this.mobs, this.clicks, this.pause, this.sounds, this.tooltips, this.pedestals, on, this.freezeBackdrop);
        }

        public boolean advanced() {
            // Exact match only; "simple" or any other string counts as simple.
            return this.tooltips.equals("advanced");
        }

        public boolean unfinished() {
            // Only "unfinished" is true; "last" or anything else means the map opens where it was
            // last left.
            return this.open.equals("unfinished");
        }
    }

    /** The debug overlay: where it sits, its size, and which sections it shows. */
    public record Debug(boolean enabled, String corner, int scale, boolean performance, boolean memory, boolean screen, boolean quests, boolean map, boolean world, boolean data) {

        /**
         * Only the four true corners, unlike the outer CORNERS list, which also has edges; debug()
         * falls back to top_left for anything else.
         */
        public static final List<String> CORNERS = List.of("top_left", "top_right", "bottom_left", "bottom_right");

        /**
         * Fixed order used by save(); each name is both the JSON key in the debug object and a
         * case in shows().
         */
        public static final List<String> SECTIONS = List.of("performance", "memory", "screen", "quests", "map", "world", "data");

        /**
         * The overlay starts off, with every section already selected, so turning it on shows
         * everything.
         */
        public static final Debug DEFAULT = new Debug(false, "top_left", 100, true, true, true, true, true, true, true);
    
        public static Debug of(boolean enabled, String corner, int scale, Predicate<String> shows) {
            // The predicate is asked once per section in record order; debug() passes a lookup
            // that reads each section key with its current default.
            return new Debug(enabled, corner, scale, shows.test("performance"), shows.test("memory"), shows.test("screen"), shows.test("quests"), shows.test("map"), shows.test("world"), shows.test("data"));
        }

        public boolean shows(String section) {
            // Any name not listed here, including a misspelled one, falls to the data switch.
            return switch (section) {
                case "performance" -> this.performance;
                case "memory" -> this.memory;
                case "screen" -> this.screen;
                case "quests" -> this.quests;
                case "map" -> this.map;
                case "world" -> this.world;
                default -> this.data;
            };
        }

        public Debug withEnabled(boolean on) {
            // Keeps corner, scale and section choices and flips only enabled.
            return new Debug(on, this.corner, this.scale, this.performance, this.memory, this.screen, this.quests, this.map, this.world, this.data);
        }
    }

    /** Quest screen layout; panel widths and scale are clamped to their limits. */
    public record Layout(boolean fullscreen, int chapters, boolean chaptersCollapsed, boolean chaptersPinned, int panel, boolean panelCollapsed, boolean window, int scale) {

        /**
         * Bounds that the compact constructor forces the two panel widths into.
         */
        public static final int CHAPTERS_MIN  = 110;
        public static final int CHAPTERS_MAX  = 220;
        public static final int PANEL_MIN     = 140;
        public static final int PANEL_MAX     = 320;

        /**
         * Scale runs from 0 to this maximum; the lower bound is written directly as 0 in the
         * constructor.
         */
        public static final int SCALE_MAX     = 4;

        /**
         * Both widths, 150 and 170, already lie inside their bounds, so clamping leaves the
         * default unchanged.
         */
        public static final Layout DEFAULT = new Layout(true, 150, false, true, 170, false, false, 0);

        /**
         * Runs for every construction, including the with methods and load(), so no Layout can
         * hold an out-of-range value: chapters 300 becomes 220, panel 100 becomes 140, and scale
         * -1 becomes 0.
         */
        public Layout {
            chapters = Math.clamp(chapters, CHAPTERS_MIN, CHAPTERS_MAX);
            panel = Math.clamp(panel, PANEL_MIN, PANEL_MAX);
            scale = Math.clamp(scale, 0, SCALE_MAX);
        }

        public Layout withFullscreen(boolean on) {
            return new Layout(on, this.chapters, this.chaptersCollapsed, this.chaptersPinned, this.panel, this.panelCollapsed, this.window, this.scale);
        }

        /**
         * The width is not checked here; the compact constructor clamps it, so withChapters(500,
         * false) stores 220.
         */
        public Layout withChapters(int width, boolean collapsed) {
            return new Layout(this.fullscreen, width, collapsed, this.chaptersPinned, this.panel, this.panelCollapsed, this.window, this.scale);
        }

        public Layout withChaptersPinned(boolean pinned) {
            return new Layout(this.fullscreen, this.chapters, this.chaptersCollapsed, pinned, this.panel, this.panelCollapsed, this.window, this.scale);
        }

        /**
         * The panel width is clamped by the constructor in the same way, so 90 becomes 140.
         */
        public Layout withPanel(int width, boolean collapsed) {
            return new Layout(this.fullscreen, this.chapters, this.chaptersCollapsed, this.chaptersPinned, width, collapsed, this.window, this.scale);
        }

        public Layout withWindow(boolean on) {
            return new Layout(this.fullscreen, this.chapters, this.chaptersCollapsed, this.chaptersPinned, this.panel, this.panelCollapsed, on, this.scale);
        }

        /**
         * Clamped to 0 through SCALE_MAX by the constructor, so withScale(9) stores 4.
         */
        public Layout withScale(int scale) {
            return new Layout(this.fullscreen, this.chapters, this.chaptersCollapsed, this.chaptersPinned, this.panel, this.panelCollapsed, this.window, scale);
        }
    }

    /**
     * Each with method copies the other components unchanged and saves nothing; the result takes
     * effect only when passed to set().
     */
    public ClientSettings withLayout(Layout layout) {
        return new ClientSettings(this.theme, this.sidebar, this.details, this.sounds, this.volume, this.alerts, this.tracker, this.map, this.debug, this.ids, layout, this.inventory);
    }

    public ClientSettings withInventory(Inventory inventory) {
        return new ClientSettings(this.theme, this.sidebar, this.details, this.sounds, this.volume, this.alerts, this.tracker, this.map, this.debug, this.ids, this.layout, inventory);
    }

    public ClientSettings withMap(MapView map) {
        return new ClientSettings(this.theme, this.sidebar, this.details, this.sounds, this.volume, this.alerts, this.tracker, map, this.debug, this.ids, this.layout, this.inventory);
    }

    public ClientSettings withTheme(String theme) {
        return new ClientSettings(theme, this.sidebar, this.details, this.sounds, this.volume, this.alerts, this.tracker, this.map, this.debug, this.ids, this.layout, this.inventory);
    }

    public ClientSettings withTracker(Tracker tracker) {
        return new ClientSettings(this.theme, this.sidebar, this.details, this.sounds, this.volume, this.alerts, tracker, this.map, this.debug, this.ids, this.layout, this.inventory);
    }

    public ClientSettings withDebug(Debug debug) {
        return new ClientSettings(this.theme, this.sidebar, this.details, this.sounds, this.volume, this.alerts, this.tracker, this.map, debug, this.ids, this.layout, this.inventory);
    }

    /**
     * The eight positions the tracker corner may take, and the only ones load() accepts; they are
     * exactly the non-empty names nearest() can return.
     */
    public static final List<String> CORNERS = List.of("top_left", "top", "top_right", "left", "right", "bottom_left", "bottom", "bottom_right");

    /** Row-major, "" the middle cell a value never takes. */
    private static final String[] GRID = {"top_left", "top", "top_right", "left", "", "right", "bottom_left", "bottom", "bottom_right"};

    /** Snaps a screen position, split into thirds, to the nearest corner or edge; the centre cell goes to its closer edge. */
    public static String nearest(float fx, float fy) {
        // Splits each axis at strict thirds, so exactly 1/3 falls in the middle band. For example,
        // fx 0.2 and fy 0.9 give column 0, row 2, which is "bottom_left"; values outside 0 to 1
        // still land in column or row 0 or 2.
        int col = fx < 1f / 3f ? 0 : fx > 2f / 3f ? 2 : 1;
        int row = fy < 1f / 3f ? 0 : fy > 2f / 3f ? 2 : 1;
        // The centre cell has no position, so it moves along the axis that is further from 0.5.
        // With fx 0.6 and fy 0.45, the offset 0.1 beats 0.05, so the column becomes 2 and the
        // result is "right".
        if (col == 1 && row == 1) {
            if (Math.abs(fx - 0.5f) > Math.abs(fy - 0.5f)) {
                col = fx < 0.5f ? 0 : 2;
            } else {
                // Ties take this branch: fx and fy both 0.5 put the row at 2, giving "bottom".
                row = fy < 0.5f ? 0 : 2;
            }
        }
        // After the centre case moves, index 4 is never reached, so the empty middle entry is
        // never returned.
        return GRID[row * 3 + col];
    }

    /**
     * load() validates the inventory button against this list, falling back to "book".
     */
    public static final List<String> INVENTORY_BUTTON  = List.of("book", "hidden");
    /**
     * "book" keeps the book's own placement in Inventory.apply(); the four corners are upper-cased
     * there into anchor constants.
     */
    public static final List<String> INVENTORY_ANCHORS = List.of("book", "top_left", "top_right", "bottom_left", "bottom_right");

    /**
     * The names Alerts.ticks() recognises; load() rejects anything else and keeps "normal".
     */
    public static final List<String> DURATIONS = List.of("short", "normal", "long");

    /**
     * Allowed values for the map's line display; load() falls back to the default "all".
     */
    public static final List<String> LINES = List.of("all", "selected", "hover", "none");

    /**
     * MapView.advanced() checks for the second value; load() falls back to "advanced".
     */
    public static final List<String> TOOLTIPS = List.of("simple", "advanced");

    /**
     * MapView.unfinished() checks for the second value; the default is "last".
     */
    public static final List<String> OPEN = List.of("last", "unfinished");

    /**
     * Allowed mob click responses, stored under the JSON key "mob_clicks".
     */
    public static final List<String> CLICKS = List.of("pat", "hit", "off");

    /** Where the quest card opens. */
    public static final String POPUP = "popup";

    /**
     * The other two detail placements beside POPUP.
     */
    public static final String ANCHORED = "anchored";
    public static final String SIDE = "side";

    /**
     * load() keeps a details value only if it is in this list; otherwise it reads POPUP.
     */
    public static final List<String> DETAILS = List.of(POPUP, ANCHORED, SIDE);

    /** The allowed snap steps. */
    public static final List<Double>  SNAPS = List.of(1.0, 0.5, 0.25, 0.0);

    /**
     * A built-in theme that themes() always offers, and the name renamed() maps "modern" to.
     */
    public static final String EMBER = "ember";

    /** The plain in-game look, and the fallback theme. */
    public static final String MINECRAFT = "minecraft";

    /**
     * An optional namespace ending in a colon, then a path of lowercase letters, digits,
     * underscore, dot, slash or dash: "ember" and "pack:dark/blue" match, while "Ember" or "my
     * theme" do not. It is applied to theme and sidebar names and to listed sheet names.
     */
    private static final Pattern NAME = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    /**
     * Minecraft theme, no sidebar, popup details, sounds on at volume 100, ids hidden, and every
     * section at its own DEFAULT.
     */
    public static final ClientSettings DEFAULT = new ClientSettings(
        MINECRAFT, "", POPUP, true, 100, Alerts.DEFAULT, Tracker.DEFAULT, MapView.DEFAULT, Debug.DEFAULT, false, Layout.DEFAULT, Inventory.DEFAULT
    );

    /**
     * Null until the first get(); after that, set() alone replaces it.
     */
    @Nullable private static ClientSettings current;
    /**
     * The last theme a missing-sheet warning was logged for, so repeated themeSheet() calls log it
     * once until the theme changes.
     */
    @Nullable private static String missing;

    /** World-scoped keys of quest actions already used, loaded on first use. */
    @Nullable private static Set<String> used;

    /** World-scoped ids of quests already seen, loaded on first use. */
    @Nullable private static Set<String> seen;
    /**
     * Keys of media that has autoplayed, scoped by world; filled from autoplayed_media.json on
     * first use.
     */
    @Nullable private static Set<String> autoplayed;
    /**
     * Collapsed chapter group keys, scoped by world; filled from collapsed_groups.json by
     * collapsedKeys().
     */
    @Nullable private static Set<String> collapsed;

    /**
     * Install-wide values stored in client.json beside the record's fields; load() assigns them
     * and every save() writes them.
     */
    private static boolean etaHintSeen;
    private static boolean screenWatch;
    /**
     * 1.0 until a file provides another value from SNAPS.
     */
    private static double snap = 1.0;
    @Nullable private static WindowBounds windowBounds;

    /**
     * get() is called for its side effect: the first call runs load(), which fills the static
     * field from the file.
     */
    public static boolean etaHintSeen() {
        get();
        return etaHintSeen;
    }

    /**
     * Persists by rewriting the whole settings file, since this flag lives there beside the
     * record's fields.
     */
    public static void dismissEtaHint() {
        etaHintSeen = true;
        get().save(file());
    }

    /**
     * get() runs first so a value saved in the file has been read into the static field.
     */
    public static boolean screenWatch() {
        get();
        return screenWatch;
    }

    public static void screenWatch(boolean on) {
        screenWatch = on;
        get().save(file());
    }

    public static double snap() {
        get();
        return snap;
    }

    /**
     * No check against SNAPS is made here, but load() accepts only SNAPS values, so any other step
     * reads back as 1.0.
     */
    public static void snap(double step) {
        snap = step;
        get().save(file());
    }

    /** Where the quest book window was last put and how large, or null if none was saved. */
    @Nullable
    public static WindowBounds windowBounds() {
        get();
        return windowBounds;
    }

    /**
     * Stored as given and written with the settings; atLeastMinimum is applied only when the
     * bounds are read back in load().
     */
    public static void windowBounds(WindowBounds bounds) {
        windowBounds = bounds;
        get().save(file());
    }

    /** The stylesheet of the current theme, falling back to the minecraft sheet when the theme's is missing. */
    public static Identifier themeSheet() {
        // QuestStyles.themeSheet may return null, which falls through to the fallback below.
        String theme = get().theme();
        Identifier sheet = QuestStyles.themeSheet(theme);

        // The minecraft sheet is accepted without asking the stylesheet manager; any other theme's
        // sheet must actually be registered there.
        if (sheet != null && (theme.equals(MINECRAFT) || StylesheetManager.INSTANCE.hasStylesheet(sheet))) {
            return sheet;
        }

        // Only a change of theme logs again, so switching from a missing theme to another missing
        // one warns once for each.
        if (!theme.equals(missing)) {
            missing = theme;
            Constants.LOGGER.warn("Quest theme {} has no {}, using {}", theme, sheet, MINECRAFT);
        }

        // The mod's own lss/themes/minecraft.lss, built directly rather than through QuestStyles.
        return sheet(MINECRAFT);
    }

    /** Maps older theme names to their current ones. */
    static String renamed(String theme) {
        // Values saved under old names keep working: "modern" reads as "ember" and "ldlib" as
        // "minecraft"; every other name passes through unchanged.
        return switch (theme) {
            case "modern" -> EMBER;
            case "ldlib" -> MINECRAFT;
            default -> theme;
        };
    }

    /**
     * What may be chosen: the built-in themes, un-namespaced palettes and this mod's
     * `lss/themes` sheets, sorted, followed by namespaced palettes.
     */
    public static List<String> themes() {
        // The TreeSet sorts and drops duplicates, so a palette named "ember" appears only once.
        List<String> palettes = ThemePalettes.ids();
        TreeSet<String> names = new TreeSet<>(List.of(EMBER, MINECRAFT));

        palettes.stream().filter(id -> id.indexOf(':') < 0).forEach(names::add);

        // Lists .lss files under lss/themes in every namespace, keeps this mod's own, and cuts the
        // prefix and suffix, so "lss/themes/dark.lss" gives "dark" and a subfolder sheet keeps its
        // folder, as in "sub/dark".
        Minecraft.getInstance().getResourceManager()
            .listResources("lss/themes", rl -> rl.getPath().endsWith(".lss"))
            .keySet().stream()
            .filter(rl -> rl.getNamespace().equals("embersquesting"))
            .map(rl -> rl.getPath().substring("lss/themes/".length(), rl.getPath().length() - ".lss".length()))
            .filter(name -> NAME.matcher(name).matches())
            .forEach(names::add);

        List<String> all = new ArrayList<>(names);

        // Namespaced palettes go after the sorted names, in the order ThemePalettes.ids() gives
        // them, neither sorted nor deduplicated.
        palettes.stream().filter(id -> id.indexOf(':') >= 0).forEach(all::add);
        // The returned list is unmodifiable.
        return List.copyOf(all);
    }

    /**
     * Claims one use of the quest action at `key` in the current world; false if it was already used.
     */
    public static boolean use(String key) {
        // The file sits beside client.json, as config/embersquesting/used_actions.json; it is
        // loaded only once and then kept in memory.
        Path file = file().resolveSibling("used_actions.json");
        if (used == null) {
            used = loadUsed(file);
        }

        // The key is prefixed with the current world, so the same action can be used once in each
        // world; a repeat in one world returns false and skips the save.
        if (!used.add(scoped(ClientPins.worldKey(), key))) {
            return false;
        }

        // The whole set is rewritten on each new use, not appended.
        saveKeys(file, used, "used quest actions");
        return true;
    }

    /**
     * True only the first time the media at `key` autoplays in the current world. */
    public static boolean firstPlay(String key) {
        // Same claim-once pattern as use(), with its own file and set.
        Path file = file().resolveSibling("autoplayed_media.json");
        if (autoplayed == null) {
            autoplayed = loadUsed(file);
        }

        if (!autoplayed.add(scoped(ClientPins.worldKey(), key))) {
            return false;
        }
        
        saveKeys(file, autoplayed, "autoplayed media");
        return true;
    }

    /** Whether the media at `key` has already autoplayed in the current world. */
    public static boolean autoplayed(String key) {
        // Loads the same set firstPlay() uses, but only reads it, so asking never marks anything
        // as played.
        if (autoplayed == null) {
            autoplayed = loadUsed(file().resolveSibling("autoplayed_media.json"));
        }

        return autoplayed.contains(scoped(ClientPins.worldKey(), key));
    }

    /** Tests whether a quest has been seen in the world current at the time of this call. */
    public static Predicate<String> seen() {
        // The live set is captured by reference, so later markSeen calls show through the returned
        // predicate, while the world key is fixed at this call.
        Set<String> keys = seenKeys();
        String world = ClientPins.worldKey();

        return id -> keys.contains(scoped(world, id));
    }

    /** Marks a quest as seen, saving only when it is new. */
    public static void markSeen(String questId) {
        // seenKeys() loads the set if needed, so seen is non-null when it is saved below.
        if (!seenKeys().add(scoped(ClientPins.worldKey(), questId))) {
            return;
        }

        saveKeys(file().resolveSibling("seen_quests.json"), seen, "seen quests");
    }

    /** Marks several quests as seen, saving once if any of them was new. */
    public static void markSeen(Collection<String> questIds) {
        // The world key is read once for the whole batch.
        String world = ClientPins.worldKey();
        boolean added = false;

        for (String id : questIds) {
            // The non-short-circuit |= makes every id get added, not only those before the first
            // new one.
            added |= seenKeys().add(scoped(world, id));
        }
        
        if (added) {
            saveKeys(file().resolveSibling("seen_quests.json"), seen, "seen quests");
        }
    }

    /** Whether a chapter group of this book is collapsed in the current world. */
    public static boolean collapsed(String book, String group) {
        // The key has the form world|book/group, so each world and book keeps its own collapsed
        // state.
        return collapsedKeys().contains(scoped(ClientPins.worldKey(), book + "/" + group));
    }

    public static void collapse(String book, String group, boolean closed) {
        Set<String> keys = collapsedKeys();
        String key = scoped(ClientPins.worldKey(), book + "/" + group);

        // Closing adds the key and opening removes it; the file is written only when the set
        // actually changed.
        if (closed ? keys.add(key) : keys.remove(key)) {
            saveKeys(file().resolveSibling("collapsed_groups.json"), keys, "collapsed chapter groups");
        }
    }

    private static Set<String> collapsedKeys() {
        if (collapsed == null) {
            collapsed = loadUsed(file().resolveSibling("collapsed_groups.json"));
        }

        return collapsed;
    }

    /**
     * Writes the set as one JSON array, replacing the file; on failure the change still stands in
     * memory and a warning is logged.
     */
    private static void saveKeys(Path file, Set<String> keys, String label) {
        JsonArray array = new JsonArray();
        keys.forEach(array::add);

        try {
            // Creates config/embersquesting on first write.
            Files.createDirectories(file.getParent());
            Files.writeString(file, array.toString());
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not save {} to {}", label, file, e);
        }
    }

    private static Set<String> seenKeys() {
        if (seen == null) {
            seen = loadUsed(file().resolveSibling("seen_quests.json"));
        }

        return seen;
    }

    /** World-scoped key: `world + "|" + key`, so each world keeps its own entries. */
    static String scoped(String world, String key) {
        // For example, world "w1" and key "q7" give "w1|q7".
        return world + "|" + key;
    }

    /** Reads a JSON array of keys; a missing or unreadable file gives an empty set. */
    static Set<String> loadUsed(Path file) {
        // A LinkedHashSet keeps file order, so a rewrite lists old keys first and new ones at the
        // end.
        Set<String> loaded = new LinkedHashSet<>();
    
        // A missing file is the normal first-run case and is not logged.
        if (!Files.exists(file)) {
            return loaded;
        }

        // A root that is not an array, or an element that is not a string, throws; the warning is
        // logged and any keys read before the failure are kept.
        try {
            for (JsonElement key : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                loaded.add(key.getAsString());
            }
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not read used quest actions from {}", file, e);
        }
    
        return loaded;
    }

    private static Identifier sheet(String theme) {
        return Identifier.fromNamespaceAndPath("embersquesting", "lss/themes/" + theme + ".lss");
    }

    /** The current settings, loading them on first use. */
    public static ClientSettings get() {
        // The first call reads the file; if the file is missing or unreadable, DEFAULT is cached.
        if (current == null) {
            current = load(file());
        }
        
        return current;
    }

    public static void set(ClientSettings settings) {
        /* Only a sidebar change needs the palettes re-rendered. */
        boolean restyle = current != null && !current.sidebar.equals(settings.sidebar);
    
        current = settings;
        // Saved before the re-render, so the file already holds the new sidebar.
        settings.save(file());

        if (restyle) {
            ThemePalettes.rerender();
        }
    }

    private static Path file() {
        // Every sibling key file is resolved against this path, so all of them share its folder.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config/embersquesting/client.json");
    }

    static ClientSettings load(Path file) {
        // With no file the statics keep their current values, and DEFAULT is returned.
        if (!Files.exists(file)) {
            return DEFAULT;
        }
        
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file));

            // A root that parses but is not an object also gives DEFAULT, again without touching
            // the statics.
            if (!root.isJsonObject()) {
                return DEFAULT;
            }
            
            JsonObject json = root.getAsJsonObject();

            // The statics are assigned first; if a later step throws, these stay set even though
            // DEFAULT is returned.
            etaHintSeen     = bool(json, "eta_hint_seen", false);
            screenWatch = bool(json, "screen_watch", false);

            JsonElement step = json.get("snap");
            // Only an exact SNAPS value is kept: 0.5 stays 0.5, while 0.3 or a string becomes 1.0.
            snap = step != null && step.isJsonPrimitive() && step.getAsJsonPrimitive().isNumber() && SNAPS.contains(step.getAsDouble()) ? step.getAsDouble() : 1.0;
        
            JsonObject windowJson = object(json, "window");
            // The window is restored only when a width key is present; a missing x, y or height
            // reads as 0.
            windowBounds = windowJson.has("width")
                ? new WindowBounds(number(windowJson, "x", 0), number(windowJson, "y", 0), number(windowJson, "width", 0), number(windowJson, "height", 0)).atLeastMinimum()
                : null;

            // string() returns null for an absent or non-string value; each is validated below.
            String theme    = string(json, "theme");
            String sidebar  = string(json, "sidebar");
            String details  = string(json, "details");

            // Alerts are stored under the key "toasts"; a missing sub-object becomes empty, so
            // every field inside it falls back.
            JsonObject toastsJson    = object(json, "toasts");
            JsonObject trackerJson   = object(json, "tracker");
            JsonObject layoutJson    = object(json, "layout");
            JsonObject mapJson       = object(json, "map");
            JsonObject inventoryJson = object(json, "inventory");

            // Defaults that act as fallbacks for the fields of each sub-object.
            Alerts n   = Alerts.DEFAULT;
            Tracker t  = Tracker.DEFAULT;
            Layout l   = Layout.DEFAULT;
            MapView m  = MapView.DEFAULT;

            String corner = string(trackerJson, "corner");
            // The offsets are read only with a valid saved corner; otherwise both corner and
            // offsets reset, so an offset is never applied to a corner it was not saved with.
            boolean placed = corner != null && CORNERS.contains(corner);
            // The theme is checked only against NAME, not against themes(); a valid but unknown
            // theme is resolved later by themeSheet().
            String read = theme != null && NAME.matcher(theme).matches() ? renamed(theme) : MINECRAFT;

            // Ranges enforced here: volume 0 to 100, tracker scale 50 to 200 and max 1 to 20; the
            // Layout widths and scale are clamped by its own constructor.
            return new ClientSettings(
                read,
                sidebar != null && NAME.matcher(sidebar).matches() ? sidebar : "",
                details != null && DETAILS.contains(details) ? details : POPUP,
                bool(json, "sounds", DEFAULT.sounds),
                Math.clamp(number(json, "volume", DEFAULT.volume), 0, 100),
                new Alerts(
                    bool(toastsJson, "completed", n.completed),
                    bool(toastsJson, "unlocked", n.unlocked),
                    bool(toastsJson, "chapter", n.chapter),
                    bool(toastsJson, "claimed", n.claimed),
                    choice(toastsJson, "duration", DURATIONS, n.duration),
                    bool(toastsJson, "popups", n.popups),
                    bool(toastsJson, "celebrations", n.celebrations),
                    bool(toastsJson, "failed", n.failed)
                ),
                new Tracker(
                    bool(trackerJson, "enabled", t.enabled),
                    placed ? corner       : t.corner,
                    placed ? number(trackerJson, "x", 0) : 0,
                    placed ? number(trackerJson, "y", 0) : 0,
                    Math.clamp(number(trackerJson, "scale", t.scale), 50, 200),
                    bool(trackerJson, "background", t.background),
                    Math.clamp(number(trackerJson, "max", t.max), 1, 20),
                    bool(trackerJson, "bars", t.bars),
                    autoPin(trackerJson, t.autoPin),
                    bool(trackerJson, "auto_unpin", t.autoUnpin)
                ),
                new MapView(
                    choice(mapJson, "lines", LINES, m.lines),
                    bool(mapJson, "grid", m.grid),
                    bool(mapJson, "dim_claimed", m.dimClaimed),
                    choice(mapJson, "open", OPEN, m.open),
                    bool(mapJson, "wait_for_figure", m.waitForFigure),
                    bool(mapJson, "mobs", m.mobs),
                    choice(mapJson, "mob_clicks", CLICKS, m.clicks),
                    bool(mapJson, "pause", m.pause),
                    bool(mapJson, "sounds", m.sounds),
                    choice(mapJson, "tooltips", TOOLTIPS, m.tooltips),
                    bool(mapJson, "pedestals", m.pedestals),
                    bool(mapJson, "worlds", m.worlds),
                    bool(mapJson, "freeze_backdrop", m.freezeBackdrop)
                ),
                debug(json),
                bool(json, "ids", DEFAULT.ids),
                new Layout(
                    bool(layoutJson, "fullscreen", l.fullscreen),
                    number(layoutJson, "chapters", l.chapters),
                    bool(layoutJson, "chapters_collapsed", l.chaptersCollapsed),
                    bool(layoutJson, "chapters_pinned", l.chaptersPinned),
                    number(layoutJson, "panel", l.panel),
                    bool(layoutJson, "panel_collapsed", l.panelCollapsed),
                    bool(layoutJson, "window", l.window),
                    number(layoutJson, "scale", l.scale)
                ),
                new Inventory(
                    choice(inventoryJson, "button", INVENTORY_BUTTON, Inventory.DEFAULT.button),
                    choice(inventoryJson, "anchor", INVENTORY_ANCHORS, Inventory.DEFAULT.anchor)
                )
            );
        } catch (IOException | RuntimeException e) {
            // Also catches Gson's runtime exceptions, so malformed JSON gives DEFAULT rather than
            // failing the client.
            Constants.LOGGER.warn("Could not read client settings from {}", file, e);
            return DEFAULT;
        }
    }
    
    /** Reads the debug object, or else the older plain `debug` switch. */
    private static Debug debug(JsonObject json) {
        // Newer files store an object; older ones a single boolean.
        Debug d = Debug.DEFAULT;
        JsonElement value = json.get("debug");

        if (value != null && value.isJsonObject()) {
            JsonObject o = value.getAsJsonObject();

            // Each section reads its own key, falling back to the default for that section, which
            // is true for all of them.
            return Debug.of(
                bool(o, "enabled", d.enabled), 
                choice(o, "corner", Debug.CORNERS, d.corner), 
                Math.clamp(number(o, "scale", d.scale), 50, 200), 
                section -> bool(o, section, d.shows(section))
            );
        }

        // A plain true gives the default overlay turned on; a missing value or one of any other
        // type leaves it off.
        return d.withEnabled(bool(json, "debug", d.enabled));
    }

/*
 * Older settings files stored auto_pin as true/false; translate it instead of rejecting it.
 */
    private static String autoPin(JsonObject json, String fallback) {
        // An old boolean true becomes "started" and false becomes "off"; save() always writes the
        // string form.
        JsonElement value = json.get("auto_pin");

        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean() ? "started" : "off";
        }

        return choice(json, "auto_pin", AUTO_PIN, fallback);
    }

    @Nullable
    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);

        /* Only string values count; anything else reads as absent. */
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }

    /**
     * Case-sensitive: "Long" or "medium" for duration falls back to the given default.
     */
    private static String choice(JsonObject json, String key, List<String> values, String fallback) {
        String value = string(json, key);

        return value != null && values.contains(value) ? value : fallback;
    }

    /** A sub-object that is missing or not an object leaves every field at its default.*/
    private static JsonObject object(JsonObject json, String key) {
        // The empty object is fresh and never attached to json, so lookups on it simply fall back.
        JsonElement value = json.get(key);

        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * A string such as "true" does not count and yields the fallback.
     */
    private static boolean bool(JsonObject json, String key, boolean fallback) {
        JsonElement value = json.get(key);

        /* Only real booleans count; anything else falls back. */
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : fallback;
    }

    /**
     * Only JSON numbers count; the string "5" yields the fallback.
     */
    private static int number(JsonObject json, String key, int fallback) {
        JsonElement value = json.get(key);

        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsInt() : fallback;
    }

    /** Writes these settings along with the install-wide values kept beside them. */
    void save(Path file) {
        // The key names match those load() reads, so a save followed by a load gives the same
        // values.
        JsonObject json = new JsonObject();

        json.addProperty("theme", this.theme);
        // An empty sidebar is left out; load() reads an absent sidebar as "".
        if (!this.sidebar.isEmpty()) {
            json.addProperty("sidebar", this.sidebar);
        }

        json.addProperty("details",  this.details);
        json.addProperty("sounds",   this.sounds);
        json.addProperty("volume",   this.volume);

        // Written under "toasts", the key load() reads the alerts from.
        JsonObject n = new JsonObject();
        n.addProperty("completed",    this.alerts.completed);
        n.addProperty("unlocked",     this.alerts.unlocked);
        n.addProperty("chapter",      this.alerts.chapter);
        n.addProperty("claimed",      this.alerts.claimed);
        n.addProperty("duration",     this.alerts.duration);
        n.addProperty("popups",       this.alerts.popups);
        n.addProperty("celebrations", this.alerts.celebrations);
        n.addProperty("failed",       this.alerts.failed);
        json.add("toasts", n);

        JsonObject t = new JsonObject();
        t.addProperty("enabled",    this.tracker.enabled);
        t.addProperty("corner",     this.tracker.corner);
        t.addProperty("x",          this.tracker.x);
        t.addProperty("y",          this.tracker.y);
        t.addProperty("scale",      this.tracker.scale);
        t.addProperty("background", this.tracker.background);
        t.addProperty("max",        this.tracker.max);
        t.addProperty("bars",       this.tracker.bars);
        // Always the string form, so the old boolean auto_pin is only ever read.
        t.addProperty("auto_pin",   this.tracker.autoPin);
        t.addProperty("auto_unpin", this.tracker.autoUnpin);
        json.add("tracker", t);

        JsonObject m = new JsonObject();
        m.addProperty("lines",       this.map.lines);
        m.addProperty("grid",        this.map.grid);
        m.addProperty("dim_claimed", this.map.dimClaimed);
        m.addProperty("open",           this.map.open);
        m.addProperty("wait_for_figure", this.map.waitForFigure);
        m.addProperty("mobs",       this.map.mobs);
        // clicks is stored as "mob_clicks", the name load() looks for.
        m.addProperty("mob_clicks",  this.map.clicks);
        m.addProperty("pause",       this.map.pause);
        m.addProperty("sounds",      this.map.sounds);
        m.addProperty("tooltips",    this.map.tooltips);
        m.addProperty("pedestals",   this.map.pedestals);
        m.addProperty("worlds",      this.map.worlds);
        m.addProperty("freeze_backdrop", this.map.freezeBackdrop);
        json.add("map", m);

        JsonObject d = new JsonObject();
        d.addProperty("enabled", this.debug.enabled);
        d.addProperty("corner",  this.debug.corner);
        d.addProperty("scale",   this.debug.scale);
        // Section keys come from Debug.SECTIONS, the same names debug() reads back through
        // shows().
        for (String section : Debug.SECTIONS) {
            d.addProperty(section, this.debug.shows(section));
        }

        json.add("debug", d);
        json.addProperty("ids",   this.ids);

        JsonObject l = new JsonObject();
        l.addProperty("fullscreen",         this.layout.fullscreen);
        l.addProperty("chapters",           this.layout.chapters);
        l.addProperty("chapters_collapsed", this.layout.chaptersCollapsed);
        l.addProperty("chapters_pinned",    this.layout.chaptersPinned);
        l.addProperty("panel",              this.layout.panel);
        l.addProperty("panel_collapsed",    this.layout.panelCollapsed);
        l.addProperty("window",            this.layout.window);
        l.addProperty("scale",             this.layout.scale);
        json.add("layout", l);

        JsonObject i = new JsonObject();
        i.addProperty("button", this.inventory.button);
        i.addProperty("anchor", this.inventory.anchor);
        json.add("inventory", i);

        // Left out when no bounds are set; load() then finds no width and restores null.
        if (windowBounds != null) {
            JsonObject w = new JsonObject();
            w.addProperty("x", windowBounds.x());
            w.addProperty("y", windowBounds.y());
            w.addProperty("width", windowBounds.width());
            w.addProperty("height", windowBounds.height());
            json.add("window", w);
        }

        // The statics are written on every save, whichever settings record saves.
        json.addProperty("eta_hint_seen", etaHintSeen);
        json.addProperty("screen_watch", screenWatch);
        json.addProperty("snap", snap);

        // On failure the warning is logged and the in-memory settings stay as they are.
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not save client settings to {}", file, e);
        }
    }
}

/*
 * Loads quest styles from JSON files under quest_styles in the resource manager and decodes each
 * into a Style whose unset fields are null. It merges a chain of quest, chapter, book and default
 * styles so that earlier entries win field by field. reload swaps the shared styles map and clears
 * the cached stylesheets and the once-only warnings. Decode problems are logged and kept per style
 * id for notes(id). Lookups fall back to the "default" style file, else to the built-in PLAIN
 * style. The remaining helpers map style and theme names to stylesheet ids, class names and sheet
 * lists.
 */
package dev.pellatec.embersquesting.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.IconSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;
import org.slf4j.helpers.MessageFormatter;

/**
 * All state is static: styles is replaced as a whole on each reload, while locals, warned and
 * notes are changed in place.
 */
public final class QuestStyles {
    /**
     * Every merge chain ends with the style stored under this id, or with PLAIN when no file
     * defines it.
     */
    public static final Identifier DEFAULT = Identifier.fromNamespaceAndPath("embersquesting", "default");
    public static final Identifier SCREEN = Identifier.fromNamespaceAndPath("embersquesting", "ui/quest_screen.xml");
    public static final Identifier LOG = Identifier.fromNamespaceAndPath("embersquesting", "ui/quest_log.xml");
    public static final Identifier VIEW = Identifier.fromNamespaceAndPath("embersquesting", "ui/quest_view.xml");
    public static final Identifier LAYOUT = Identifier.fromNamespaceAndPath("embersquesting", "lss/quest_log_layout.lss");

    /** The blocky Minecraft theme; every other theme draws smooth. */
    private static final Identifier BLOCKY = Identifier.fromNamespaceAndPath("embersquesting", "lss/themes/minecraft.lss");

    /**
     * Lists .json files under quest_styles/ and turns a file path such as
     * embersquesting:quest_styles/road.json into the style id embersquesting:road.
     */
    private static final FileToIdConverter FILES = FileToIdConverter.json("quest_styles");

    /**
     * A null field means "not set here", so merge takes the value from the next style in the
     * chain; lines is never null but may be empty, and screen is taken whole rather than merged.
     */
    public record Style(
        Identifier id,
        @Nullable Layout layout,
        @Nullable Identifier theme,
        @Nullable Screen screen,
        @Nullable MapLook map,
        @Nullable QuestView questView,
        Map<String, LineStyle> lines
    ) {
    }

    public enum Layout {MAP, LIST, ROAD, LOG, WORLD}

    public enum QuestView {PANEL, SCREEN}

    public enum Arrows {NONE, END, BOTH}

    /**
     * Last resort when no default style is loaded or a merge chain is empty; its non-null MAP
     * layout and plain map look give those fields a value even when nothing else sets them.
     */
    private static final Style PLAIN = new Style(DEFAULT, Layout.MAP, null, null, MapLook.PLAIN, null, Map.of());
    /**
     * What screen(chain) returns when no style in the chain names a screen.
     */
    public static final Screen DEFAULT_SCREEN = new Screen(QuestStyles.SCREEN, List.of(), null, null, null, null);

    /**
     * Starts empty, so before the first reload every lookup ends at PLAIN.
     */
    private static Map<Identifier, Style> styles = Map.of();
    /** Stylesheets read from the resource manager, by sheet id. */
    private static final Map<Identifier, Stylesheet> locals = new HashMap<>();
    /**
     * Keys already warned about; warn uses it so each key is logged once until reload clears it.
     */
    private static final Set<String> warned = new HashSet<>();
    /** Problems found while decoding, by style id. */
    private static final Map<Identifier, List<String>> notes = new HashMap<>();

    /** Receives each warning once it is logged. */
    public static Consumer<String> notice = text -> {};

    private QuestStyles() {
    }

    /** How the map draws its lines, nodes and fog. */
    public record MapLook(boolean dotted, boolean landmark, @Nullable Identifier fog) {
        /**
         * Solid lines, frame nodes and no fog; also used when a map entry is malformed, so that
         * entry still overrides later styles.
         */
        public static final MapLook PLAIN = new MapLook(false, false, null);
    }

    /**
     * Dash lengths on and off; SOLID uses zero for both, and PLAIN (4 on, 3 off) is what "dash":
     * true gives.
     */
    public record Dash(float on, float off) {
        public static final Dash SOLID = new Dash(0, 0);
        public static final Dash PLAIN = new Dash(4f, 3f);
    }

    /**
     * locked, active and complete are colours for each state; null fields stay unset, and THEME,
     * with every field unset, is what line(style, name) returns when neither the name nor
     * "default" is defined.
     */
    public record LineStyle(
        @Nullable Integer locked, @Nullable Integer active, @Nullable Integer complete,
        @Nullable Float width, @Nullable Dash dash, @Nullable Arrows arrows, @Nullable Identifier texture,
        float speed, boolean backward, @Nullable Integer outline, @Nullable Float outlineWidth
    ) {
        public static final LineStyle THEME = new LineStyle(null, null, null, null, null, null, null,
            0f, false, null, null);
    }

    /**
     * panel is kept only when it is one of ClientSettings.DETAILS; sheets, view and art are
     * optional resource names.
     */
    public record Screen(
        Identifier file, List<Identifier> sheets, @Nullable String panel, @Nullable Boolean fullscreen,
        @Nullable Identifier view, @Nullable Identifier art
    ) {
    }

    /** The first style named by the quest, chapter or book, else the default. */
    public static Identifier resolve(String quest, String chapter, String book) {
        // Only the first non-empty reference counts, even if it is invalid: ("", "swamp", "main")
        // gives embersquesting:swamp, and a bad quest ref gives DEFAULT without looking at chapter
        // or book.
        for (String ref : List.of(quest, chapter, book)) {
            if (!ref.isEmpty()) {
                return id(ref);
            }
        }

        return DEFAULT;
    }

    /** Parses a style reference, falling back to the default when it is not a valid name. */
    public static Identifier id(String ref) {
        var id = name(ref);

        if (id == null) {
            // The raw reference is the warning key, so the same bad text warns once until the next
            // reload.
            warn(ref, "Quest style {} is not a valid name, using default");
            return DEFAULT;
        }

        return id;
    }

    /** Maps a theme name to its stylesheet under lss/themes/. */
    @Nullable
    public static Identifier themeSheet(String theme) {
        var name = name(theme);
        // For example, "dark" becomes embersquesting:lss/themes/dark.lss and "other:dark" becomes
        // other:lss/themes/dark.lss.
        return name == null ? null : name.withPath(path -> "lss/themes/" + path + ".lss");
    }

    /** Always under embersquesting unless the name says otherwise. */
    @Nullable
    private static Identifier name(String ref) {
        // Both calls return null instead of throwing for characters an Identifier does not allow,
        // and every caller treats that null as an invalid name.
        return ref.indexOf(':') < 0 ? Identifier.tryBuild("embersquesting", ref) : Identifier.tryParse(ref);
    }

    /** Whether the file is a saved .ui.nbt template. */
    public static boolean template(Identifier file) {
        return file.getPath().endsWith(".ui.nbt");
    }

    public static void reload(ResourceManager manager) {
        // Cleared first so the notes describe this load only.
        notes.clear();
        Map<Identifier, Style> found = new HashMap<>();

        // Each file is decoded on its own; an IOException or a runtime error while parsing or
        // decoding is noted and only that style is left out.
        for (var entry : FILES.listMatchingResources(manager).entrySet()) {
            var file = entry.getKey();
            var id = FILES.fileToId(file);

            try (var reader = entry.getValue().openAsReader()) {
                // checked needs the manager to test the fog texture, which decode does not have.
                found.put(id, checked(manager, decode(id, GsonHelper.parse(reader))));
            } catch (IOException | RuntimeException e) {
                note(id, "Could not read quest style {}: {}", file, e.getMessage());
            }
        }

        // An immutable snapshot, so readers see either the whole old set or the whole new one.
        styles = Map.copyOf(found);
        // Cached sheets are dropped so they are read again from the new resources, and warnings
        // are reset so each shows once more.
        locals.clear();
        warned.clear();
    }

    /** Turns fog off when its texture is missing. */
    private static Style checked(ResourceManager manager, Style style) {
        // No map look, or a map look without fog, needs no check.
        var fog = style.map() == null ? null : style.map().fog();

        if (fog == null || manager.getResource(fog).isPresent()) {
            return style;
        }

        note(style.id(), "Quest style {} has fog texture {} which does not exist, turning fog off", style.id(), fog);
        // Only fog is turned off; the dotted and landmark settings are kept, and the note is filed
        // under the style's id.
        var map = new MapLook(style.map().dotted(), style.map().landmark(), null);
        return new Style(style.id(), style.layout(), style.theme(), style.screen(), map, style.questView(), style.lines());
    }

    /** Fields left out decode as null so merging falls through to the next style. */
    public static Style decode(Identifier id, JsonObject json) {
        // The raw theme passes through ClientSettings.renamed first; an empty result means no
        // theme, so sheet stays null and merge falls through to later styles.
        var theme = ClientSettings.renamed(GsonHelper.getAsString(json, "theme", ""));
        var sheet = theme.isEmpty() ? null : themeSheet(theme);
        if (!theme.isEmpty() && sheet == null) {
            note(id, "Quest style {} has an invalid theme name {}", id, theme);
        }

        var layout = GsonHelper.getAsString(json, "layout", "map");
        // A missing key gives null so later styles decide, but a present unknown value such as
        // "grid" is noted and becomes MAP, which still overrides later styles.
        Layout parsed = !json.has("layout") ? null : switch (layout) {
            case "map" -> Layout.MAP;
            case "list" -> Layout.LIST;
            case "road" -> Layout.ROAD;
            case "log" -> Layout.LOG;
            case "world" -> Layout.WORLD;
            default -> {
                note(id, "Quest style {} has unknown layout {}, using map", id, layout);
                yield Layout.MAP;
            }
        };

        // Each helper notes its own problems under the same id.
        return new Style(id, parsed, sheet, screen(id, json), map(id, json), questView(id, json), lines(id, json));
    }

    @Nullable
    private static QuestView questView(Identifier id, JsonObject json) {
        var value = json.get("quest_view");
        if (value == null) {
            return null;
        }

        // A value that is not a string becomes "" and so reaches the default branch, where the raw
        // JSON value is noted.
        var name = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";

        // An unknown value yields null, so merge falls back to later styles or the layout default.
        return switch (name) {
            case "panel" -> QuestView.PANEL;
            case "screen" -> QuestView.SCREEN;
            default -> {
                note(id, "Quest style {} has unknown quest_view {}, using the layout default", id, value);
                yield null;
            }
        };
    }

    @Nullable
    private static MapLook map(Identifier id, JsonObject json) {
        // Absent means unset; present but not an object gives PLAIN, which overrides later styles.
        if (!json.has("map")) {
            return null;
        }

        if (!json.get("map").isJsonObject()) {
            note(id, "Quest style {} has a map entry that is not an object, ignoring it", id);
            return MapLook.PLAIN;
        }

        var map = json.getAsJsonObject("map");
        // An object, an array or a JSON null for any of these keys discards all the map options,
        // not just that one.
        for (var key : List.of("lines", "nodes", "fog")) {
            if (!map.has(key) || map.get(key).isJsonPrimitive()) {
                continue;
            }

            note(id, "Quest style {} has a map {} that is not a value, ignoring the map options", id, key);
            return MapLook.PLAIN;
        }

        // Unknown values are only noted; the equals checks at the end then read them as solid and
        // frame.
        var lines = GsonHelper.getAsString(map, "lines", "solid");
        if (!lines.equals("solid") && !lines.equals("dotted")) {
            note(id, "Quest style {} has unknown map lines {}, using solid", id, lines);
        }

        var nodes = GsonHelper.getAsString(map, "nodes", "frame");
        if (!nodes.equals("frame") && !nodes.equals("landmark")) {
            note(id, "Quest style {} has unknown map nodes {}, using frame", id, nodes);
        }

        var fog = GsonHelper.getAsString(map, "fog", "");
        // An invalid fog name is noted and fog stays off.
        var fogTexture = fog.isEmpty() ? null : name(fog);

        if (!fog.isEmpty() && fogTexture == null) {
            note(id, "Quest style {} has an invalid fog texture {}", id, fog);
        }

        // Whether the fog texture exists is checked on reload.
        return new MapLook(lines.equals("dotted"), nodes.equals("landmark"), fogTexture);
    }

    /**
     * Keys are line style names; "default" is the one line(style, name) falls back to.
     */
    private static Map<String, LineStyle> lines(Identifier id, JsonObject json) {
        var value = json.get("lines");
        if (value == null) {
            return Map.of();
        }

        // A non-object drops every line style, while a single bad entry below drops only itself.
        if (!value.isJsonObject()) {
            note(id, "Quest style {} has lines that are not an object, ignoring them", id);
            return Map.of();
        }

        Map<String, LineStyle> lines = new HashMap<>();
        for (var entry : value.getAsJsonObject().entrySet()) {
            if (entry.getValue().isJsonObject()) {
                lines.put(entry.getKey(), line(id, entry.getKey(), entry.getValue().getAsJsonObject()));
            } else {
                note(id, "Quest style {} has line style {} that is not an object, ignoring it", id, entry.getKey());
            }
        }

        return Map.copyOf(lines);
    }

    private static LineStyle line(Identifier id, String name, JsonObject json) {
        Integer locked = null;
        Integer active = null;
        Integer complete = null;
        // An object sets each state separately, and a missing part stays null; any other value is
        // parsed once and used for all three states.
        var color = json.get("color");
        if (color != null && color.isJsonObject()) {
            var parts = color.getAsJsonObject();
            locked = color(id, name, parts.get("locked"));
            active = color(id, name, parts.get("active"));
            complete = color(id, name, parts.get("complete"));
        } else if (color != null) {
            Integer all = color(id, name, color);
            locked = all;
            active = all;
            complete = all;
        }

        Float width = null;
        if (json.has("width")) {
            var value = json.get("width");
            // Only a number above zero is kept; 0, -1 or the string "2" is noted and leaves width
            // unset.
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() && value.getAsFloat() > 0) {
                width = value.getAsFloat();
            } else {
                note(id, "Quest style {} line {} has a width that is not a positive number", id, name);
            }
        }

        var outline = color(id, name, json.get("outline"));

        Float outlineWidth = null;
        if (json.has("outline_width")) {
            var value = json.get("outline_width");
            // The same rule as width: a number above zero, anything else noted and left unset.
            if (number(value) && value.getAsFloat() > 0) {
                outlineWidth = value.getAsFloat();
            } else {
                note(id, "Quest style {} line {} has an outline_width that is not a positive number", id, name);
            }
        }

        Dash dash = null;
        var dashed = json.get("dash");
        // true gives Dash.PLAIN and false gives Dash.SOLID; an array [6, 2] gives Dash(6, 2),
        // where on must be above zero and off may be zero, so [0, 2] is noted and leaves dash
        // unset.
        if (dashed != null && dashed.isJsonPrimitive() && dashed.getAsJsonPrimitive().isBoolean()) {
            dash = dashed.getAsBoolean() ? Dash.PLAIN : Dash.SOLID;
        } else if (dashed != null && dashed.isJsonArray() && dashed.getAsJsonArray().size() == 2
            && number(dashed.getAsJsonArray().get(0)) && number(dashed.getAsJsonArray().get(1))
            && dashed.getAsJsonArray().get(0).getAsFloat() > 0 && dashed.getAsJsonArray().get(1).getAsFloat() >= 0) {
            dash = new Dash(dashed.getAsJsonArray().get(0).getAsFloat(), dashed.getAsJsonArray().get(1).getAsFloat());
        } else if (dashed != null) {
            note(id, "Quest style {} line {} has a dash that is not true, false or [on, off]", id, name);
        }

        Arrows arrows = null;
        if (json.has("arrows")) {
            // An unknown value is noted and leaves arrows unset rather than picking a default.
            var value = GsonHelper.getAsString(json, "arrows", "");
            arrows = switch (value) {
                case "none" -> Arrows.NONE;
                case "end" -> Arrows.END;
                case "both" -> Arrows.BOTH;
                default -> {
                    note(id, "Quest style {} line {} has unknown arrows {}", id, name, value);
                    yield null;
                }
            };
        }

        var texture = GsonHelper.getAsString(json, "texture", "");
        // An invalid name is noted and leaves the texture unset.
        var textureName = texture.isEmpty() ? null : name(texture);
        if (!texture.isEmpty() && textureName == null) {
            note(id, "Quest style {} line {} has an invalid texture {}", id, name, texture);
        }

        // Unknown values are noted and read as forward, since only exactly "backward" sets the
        // flag.
        var direction = GsonHelper.getAsString(json, "direction", "forward");
        if (!direction.equals("forward") && !direction.equals("backward")) {
            note(id, "Quest style {} line {} has unknown direction {}, using forward", id, name, direction);
        }

        // Defaults to 0, and any number is accepted, negative ones included.
        var speed = 0f;
        if (json.has("speed")) {
            if (number(json.get("speed"))) {
                speed = json.get("speed").getAsFloat();
            } else {
                note(id, "Quest style {} line {} has a speed that is not a number", id, name);
            }
        }

        return new LineStyle(locked, active, complete, width, dash, arrows, textureName, speed,
            direction.equals("backward"), outline, outlineWidth);
    }

    private static boolean number(JsonElement value) {
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
    }

    @Nullable
    private static Integer color(Identifier id, String name, @Nullable JsonElement value) {
        if (value == null) {
            return null;
        }

        // On a decoding error the codec's message is noted; the result is whatever value the codec
        // still produced, else null, which leaves the colour unset.
        return IconSpec.TINT.parse(JsonOps.INSTANCE, value)
            .resultOrPartial(error -> note(id, "Quest style {} line {} has a bad color: {}", id, name, error))
            .orElse(null);
    }

    /** The named line style, else the style's default line, else the theme's. */
    public static LineStyle line(Style style, @Nullable String name) {
        // A null or unknown name falls to the "default" entry, then to THEME: with lines {default:
        // D}, asking for "hidden" gives D.
        var named = name == null ? null : style.lines().get(name);
        return named != null ? named : style.lines().getOrDefault("default", LineStyle.THEME);
    }

    @Nullable
    private static Screen screen(Identifier id, JsonObject json) {
        var file = GsonHelper.getAsString(json, "screen", "");

        // Without a screen file, any screen option present is noted and all of them are dropped.
        if (file.isEmpty()) {
            // Screen options mean nothing without a screen file.
            for (var key : List.of("sheets", "panel", "fullscreen", "view", "art")) {
                if (json.has(key)) {
                    note(id, "Quest style {} has {} but no screen, ignoring it", id, key);
                }
            }

            return null;
        }

        // An invalid screen name drops the whole screen, options included, so merge takes a later
        // style's screen.
        var name = name(file);
        if (name == null) {
            note(id, "Quest style {} has an invalid screen name {}", id, file);
            return null;
        }

        var mode = json.get("panel");
        // A present but unknown panel is noted and cleared; an empty panel is stored as null so
        // the player setting applies.
        var panel = mode != null && mode.isJsonPrimitive() && mode.getAsJsonPrimitive().isString() ? mode.getAsString() : "";

        if (mode != null && !ClientSettings.DETAILS.contains(panel)) {
            note(id, "Quest style {} has unknown panel {}, using the player setting", id, panel);
            panel = "";
        }

        Boolean fullscreen = null;
        // Only a JSON boolean is kept; anything else is noted and left null for the player
        // setting.
        if (json.has("fullscreen")) {
            var value = json.get("fullscreen");
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                fullscreen = value.getAsBoolean();
            } else {
                note(id, "Quest style {} has a fullscreen that is not true or false, using the player setting", id);
            }
        }

        List<Identifier> sheets = new ArrayList<>();
        var listed = json.get("sheets");
        // A non-list is ignored as a whole; inside a list, each bad entry is noted and skipped
        // while the valid ones keep their order.
        if (listed != null && !listed.isJsonArray()) {
            note(id, "Quest style {} has sheets that are not a list, ignoring them", id);
        } else if (listed != null) {
            for (var sheet : listed.getAsJsonArray()) {
                var sheetName = sheet.isJsonPrimitive() && sheet.getAsJsonPrimitive().isString() ? name(sheet.getAsString()) : null;
                if (sheetName == null) {
                    note(id, "Quest style {} has an invalid sheet name {}", id, sheet);
                } else {
                    sheets.add(sheetName);
                }
            }
        }

        // view and art are read by path, which notes and drops invalid names without affecting the
        // rest of the screen.
        return new Screen(name, List.copyOf(sheets), panel.isEmpty() ? null : panel, fullscreen,
            path(id, json, "view"), path(id, json, "art"));
    }

    /** An optional resource name; an invalid one is noted and dropped. */
    @Nullable
    private static Identifier path(Identifier id, JsonObject json, String key) {
        // Absent gives null silently; a value that is not a string, or not a valid name, is noted
        // and also gives null.
        var value = json.get(key);
        if (value == null) {
            return null;
        }

        var name = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? name(value.getAsString()) : null;
        if (name == null) {
            note(id, "Quest style {} has an invalid {} name {}", id, key, value);
        }

        return name;
    }

    /** The quest, chapter and book styles merged over the default, using the player's world setting. */
    public static Style style(String quest, String chapter, String book) {
        // Uses only the player's worlds setting, without regard to any book or chapter toggle.
        return style(quest, chapter, book, ClientSettings.get().map().worlds());
    }

    /** Like the above, with world layouts also allowed where the book or chapter has no world toggle. */
    public static Style style(String quest, @Nullable Chapter chapter, Book book) {
        // A null chapter counts as naming no style.
        return style(quest, chapter == null ? "" : chapter.style(), book.style(),
            worlds(ClientSettings.get().map().worlds(), book, chapter));
    }

    /** World layouts are dropped from the chain unless worlds is set. */
    public static Style style(String quest, String chapter, String book, boolean worlds) {
        // Order is quest, chapter, book, then default; each ref goes through id and style(id), so
        // an undefined ref warns and puts the default style into the chain in its place.
        List<Style> chain = new ArrayList<>();
        for (String ref : List.of(quest, chapter, book)) {
            if (!ref.isEmpty()) {
                chain.add(style(id(ref)));
            }
        }

        // PLAIN closes the chain when no default style file is loaded.
        chain.add(styles.getOrDefault(DEFAULT, PLAIN));
        return merge(chain, worlds);
    }

    /** Shown when the player setting is on, or when the chapter (else the book) has no world toggle. */
    static boolean worlds(boolean shown, Book book, @Nullable Chapter chapter) {
        // For example, shown false with a chapter whose worldToggle(book) is true gives false, and
        // shown false with no chapter and a book without a world toggle gives true.
        return shown
            || (chapter == null ? !book.worldToggle() : !chapter.worldToggle(book));
    }

    /** Drops world layouts from the chain when worlds are not shown. */
    static Style merge(List<Style> chain, boolean worlds) {
        // A WORLD style is removed whole, so its theme, lines and screen are lost as well; if
        // nothing is left, PLAIN is merged instead.
        var kept = worlds
            ? chain
            : chain.stream().filter(style -> style.layout() != Layout.WORLD).toList();
        return merge(kept.isEmpty() ? List.of(PLAIN) : kept);
    }

    /** Earlier styles in the chain win over later ones for each field they set. */
    static Style merge(List<Style> chain) {
        // These starting values match PLAIN's, so a chain that sets nothing still gets a MAP
        // layout and the plain map look.
        var layout = Layout.MAP;
        Identifier theme = null;
        var map = MapLook.PLAIN;
        QuestView view = null;
        Map<String, LineStyle> lines = new HashMap<>();
        // Walks from last to first so earlier styles overwrite later ones: a book setting theme T
        // and a quest setting layout LIST merge to LIST with T. Lines merge by key, so a quest's
        // "default" line replaces the book's whole LineStyle rather than single fields.
        for (var style : chain.reversed()) {
            lines.putAll(style.lines());
            layout = style.layout() == null ? layout : style.layout();
            theme = style.theme() == null ? theme : style.theme();
            map = style.map() == null ? map : style.map();
            view = style.questView() == null ? view : style.questView();
        }

        // Log layouts open quests in a screen, the others in a panel.
        if (view == null) {
            // Only applied when no style set a quest view, so an explicit panel still holds for a
            // log layout.
            view = layout == Layout.LOG ? QuestView.SCREEN : QuestView.PANEL;
        }

        // The merged style takes the first, most specific style's id.
        return new Style(chain.getFirst().id(), layout, theme, screen(chain), map, view, Map.copyOf(lines));
    }

    /** The first screen in the chain, taken whole. */
    static Screen screen(List<Style> chain) {
        // Screens are not merged field by field: the first style with a screen supplies all of its
        // options.
        for (var style : chain) {
            if (style.screen() != null) {
                return style.screen();
            }
        }

        return DEFAULT_SCREEN;
    }

    /**
     * Returns the loaded style, else the default style, else PLAIN.
     */
    public static Style style(Identifier id) {
        var style = styles.get(id);
        if (style != null) {
            return style;
        }

        // An undefined non-default id warns once per id; a missing default style falls back
        // without a warning.
        if (!id.equals(DEFAULT)) {
            warn(id.toString(), "Quest style {} is not defined, using default");
        }

        return styles.getOrDefault(DEFAULT, PLAIN);
    }

    /**
     * No theme means the player's theme sheet; a theme the StylesheetManager does not know warns
     * once per theme and also gives the player's sheet.
     */
    public static Identifier sheet(Style style) {
        var theme = style.theme();
        if (theme == null) {
            return ClientSettings.themeSheet();
        }

        if (StylesheetManager.INSTANCE.getStylesheet(theme) != null) {
            return theme;
        }

        warn(theme.toString(), "Quest style theme {} not found, using the player theme");
        return ClientSettings.themeSheet();
    }

    public static Stylesheet local(Identifier sheet) {
        // Each sheet is read from the resource manager and parsed once, then cached until the next
        // reload; a read error or a missing resource uses the StylesheetManager's copy instead.
        return locals.computeIfAbsent(sheet, rl -> Minecraft.getInstance().getResourceManager().getResource(rl)
            .map(resource -> {
                try (var reader = resource.openAsReader()) {
                    return Stylesheet.parse(reader.lines().collect(Collectors.joining("\n")));
                } catch (IOException e) {
                    Constants.LOGGER.warn("Could not read quest theme {}: {}", rl, e.getMessage());
                    return StylesheetManager.INSTANCE.getStylesheetSafe(rl);
                }
            })
            // A sheet missing from the resources falls back to the stylesheet manager.
            .orElseGet(() -> StylesheetManager.INSTANCE.getStylesheetSafe(rl)));
    }

    /** Every theme but the blocky one draws smooth. */
    public static boolean smooth(Identifier sheet) {
        return !sheet.equals(BLOCKY);
    }

    /** The style exactly as written, or absent, unlike style which will hand back the plain one. */
    @Nullable
    public static Style get(Identifier id) {
        return styles.get(id);
    }

    /**
     * Returns the key set of the map current at the call; a later reload replaces the map without
     * changing a set already returned.
     */
    public static Set<Identifier> ids() {
        return styles.keySet();
    }

    /** Sorted short names of every style. */
    public static List<String> names() {
        // Sorted as plain strings, so namespaced names such as "other:road" sort alongside bare
        // paths such as "road".
        return styles.keySet().stream().map(QuestStyles::shortName).sorted().toList();
    }

    public static String shortName(Identifier id) {
        // For example, embersquesting:road gives "road", while other:road keeps its namespace.
        return id.getNamespace().equals("embersquesting") ? id.getPath() : id.toString();
    }

    /** An identifier is not a valid class name; ":" and "/" are replaced. */
    public static String rootClass(Identifier id) {
        // For example, other:sea/deep gives eq_style_other_sea_deep, and embersquesting:road gives
        // eq_style_road.
        return "eq_style_" + shortName(id).replace(':', '_').replace('/', '_');
    }

    /** The sheets not already applied, without repeats. */
    public static <T> List<T> remaining(List<T> applied, List<T> sheets) {
        // seen starts with the applied sheets, and add returns false for those and for repeats, so
        // applied [A] with sheets [B, A, B, C] gives [B, C] in their first order.
        var seen = new HashSet<>(applied);
        return sheets.stream().filter(seen::add).toList();
    }

    /** Sheets shared by every screen: the base sheet, the layout and the themes. */
    public static boolean shared(Identifier sheet) {
        // Any sheet whose path lies under lss/themes/, in any namespace, counts as shared.
        return sheet.equals(StylesheetManager.MC) || sheet.equals(LAYOUT)
            || sheet.getPath().startsWith("lss/themes/");
    }

    /** Logs and reports a warning once per key until the next reload. */
    public static void warn(String key, String message, Object... extra) {
        // The key becomes the first message argument, so "Quest style {} is not defined" is filled
        // with the id; extra arguments fill any later placeholders.
        if (warned.add(key)) {
            Object[] args = new Object[extra.length + 1];
            args[0] = key;
            System.arraycopy(extra, 0, args, 1, extra.length);
            Constants.LOGGER.warn(message, args);
            notice.accept(MessageFormatter.arrayFormat(message, args).getMessage());
        }
    }

    /**
     * Unlike warn, this logs every time with no once-only check, and the text stays under the
     * style id until the next reload clears notes.
     */
    private static void note(Identifier id, String message, Object... args) {
        Constants.LOGGER.warn(message, args);
        notes.computeIfAbsent(id, key -> new ArrayList<>()).add(
            MessageFormatter.arrayFormat(message, args).getMessage()
        );
    }

    public static List<String> notes(Identifier id) {
        // Gives the stored list itself when there are notes, and an empty immutable list
        // otherwise.
        return notes.getOrDefault(id, List.of());
    }
}

package dev.pellatec.embersquesting.client.tools;

import com.lowdragmc.lowdraglib2.utils.XmlUtils;

import dev.pellatec.embersquesting.client.QuestStyles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks a quest style's screen against what the quest screen looks up: the element ids each
 * screen feature needs, the tags the screen code expects them to have, and the stylesheets,
 * properties and textures the screen names. Problems are reported as translation keys under
 * {@code embersquesting.screen.check.} with their arguments.
 */
public final class ScreenCheck {

    /**
     * The ids the quest screen looks up, grouped by the feature they make up, in the order the
     * parts are listed. An id may serve more than one feature.
     */
    private static final Map<String, List<String>> FEATURES = new LinkedHashMap<>();

    static {
        // The order of insertion here is the order missing() reports features in, since it walks
        // this map.
        FEATURES.put("header", List.of("eq_header", "eq_title", "eq_book_title", "eq_progress", "eq_header_count",
                "eq_header_total", "eq_settings", "eq_close", "eq_popout"));
        FEATURES.put("search", List.of("eq_search", "eq_search_results"));
        FEATURES.put("books", List.of("eq_book_tabs"));
        FEATURES.put("chapters", List.of("eq_sidebar", "eq_sidebar_edge", "eq_sidebar_grip", "eq_chapters",
                "eq_inbox_button", "eq_new_chapter"));
        FEATURES.put("map", List.of("eq_graph", "eq_map_controls", "eq_map_fit", "eq_map_out", "eq_map_in", "eq_map_zoom"));
        FEATURES.put("list", List.of("eq_list", "eq_list_box", "eq_list_items"));
        FEATURES.put("road", List.of("eq_road"));
        FEATURES.put("log", List.of("eq_log_list", "eq_list_box", "eq_list_items", "eq_log_search", "eq_log_filter",
                "eq_log_track", "eq_log_tabs"));
        FEATURES.put("world", List.of("eq_world_side", "eq_world_left", "eq_world_right"));
        FEATURES.put("panel", List.of("eq_panel", "eq_panel_edge", "eq_panel_grip", "eq_panel_title", "eq_panel_desc",
                "eq_panel_tasks_title", "eq_panel_tasks", "eq_panel_rewards_title", "eq_panel_rewards", "eq_popup_close"));
        FEATURES.put("actions", List.of("eq_pin", "eq_claim", "eq_accept", "eq_decline", "eq_abandon"));
        FEATURES.put("editor", List.of("eq_edit", "eq_undo", "eq_redo"));
        FEATURES.put("emergency", List.of("eq_emergency"));
    }

    /** The layout features; every other feature serves every layout. */
    private static final Map<QuestStyles.Layout, List<String>> LAYOUTS = Map.of(
            QuestStyles.Layout.MAP, List.of("map"),
            QuestStyles.Layout.LIST, List.of("list"),
            QuestStyles.Layout.ROAD, List.of("road"),
            QuestStyles.Layout.LOG, List.of("log"),
            // The world view mounts beside the graph, so it needs the map too.
            QuestStyles.Layout.WORLD, List.of("map", "world"));

    /** The tag an id must carry where the screen casts it; an id not listed may be any element. */
    private static final Map<String, String> TAGS = new HashMap<>();

    static {
        tag("button", "eq_settings", "eq_close", "eq_popout", "eq_sidebar_grip", "eq_inbox_button", "eq_new_chapter",
                "eq_map_fit", "eq_map_out", "eq_map_in", "eq_log_track", "eq_panel_grip", "eq_popup_close", "eq_pin",
                "eq_claim", "eq_accept", "eq_decline", "eq_abandon", "eq_edit", "eq_undo", "eq_redo", "eq_emergency");
        tag("label", "eq_title", "eq_book_title", "eq_header_count", "eq_header_total", "eq_map_zoom",
                "eq_panel_title", "eq_panel_tasks_title", "eq_panel_rewards_title");
        tag("text-field", "eq_search", "eq_log_search");
        tag("scroller-view", "eq_chapters", "eq_list", "eq_log_list");
        tag("graph-view", "eq_graph");
        tag("selector", "eq_log_filter");
    }

    private static final Pattern COMMENT = Pattern.compile("(?s)/\\*.*?\\*/");
    /**
     * Matches blocks with no braces inside; declarations are taken only from such innermost
     * blocks.
     */
    private static final Pattern BLOCK = Pattern.compile("\\{([^{}]*)}");
    /** A texture named by its full resource path inside a value. */
    private static final Pattern TEXTURE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+\\.(?:png|gif|webp)");
    /**
     * Captures the first argument of shader(...), up to a comma, parenthesis or whitespace.
     */
    private static final Pattern SHADER = Pattern.compile("shader\\(\\s*([^,)\\s]+)");

    private ScreenCheck() {
    }

    /** The game's side of a check: the resources, and what LDLib knows of properties and textures. */
    public interface Assets {
        Optional<String> read(Identifier id);

        Optional<Loaded> template(Identifier id) throws IOException;

        boolean exists(Identifier id);

        /** Whether the LSS property takes a texture. */
        boolean texture(String property);

        Set<String> properties();

        /** Why a texture value does not parse, or null when it does. */
        @Nullable
        String parse(String value);

        /** What to say about a {@code shader(...)} use, or null for nothing. */
        @Nullable
        String shader(Identifier id);
    }

    /**
     * A screen as read: the tags of every element carrying each id, the sheets it names and its
     * own LSS.
     */
    public record Loaded(Map<String, List<String>> ids, List<Identifier> sheets, String lss) {
    }

    public record Problem(String key, List<Object> args) {
        Problem(String key, Object... args) {
            this(key, List.of(args));
        }
    }

    /** The problems found and, per feature, the ids the screen lacks. */
    public record Report(List<Problem> problems, Map<String, List<String>> missing) {
    }

    /**
     * A read-only view; the id lists are immutable List.of lists as well.
     */
    public static Map<String, List<String>> features() {
        return Collections.unmodifiableMap(FEATURES);
    }

    /** The tag the screen expects for {@code id}, or null when any element will do. */
    @Nullable
    public static String tag(String id) {
        return TAGS.get(id);
    }

    /**
     * Checks the file the style really loads for the layout (null meaning the map), then its
     * sheets, view and art.
     */
    public static Report check(QuestStyles.Screen screen, @Nullable QuestStyles.Layout layout, Assets assets) {
        List<Problem> problems = new ArrayList<>();
        Identifier file = file(screen, layout);
        // Problems come out in this order: the screen file, its ids, its own LSS, then each sheet,
        // the view and the art.
        Loaded loaded = load(file, assets, problems);
        // A copy, so the screen's own sheet list is never changed.
        List<Identifier> sheets = new ArrayList<>(screen.sheets());
        if (loaded != null) {
            loaded.ids().forEach((id, tags) -> {
                // The screen takes the first element with an id; later ones are never reached.
                if (tags.size() > 1) problems.add(new Problem("duplicate_id", id));
                String wanted = TAGS.get(id);
                // Only the first element's tag is checked, since that is the element the screen
                // takes.
                if (wanted != null && !tags.getFirst().equals(wanted)) {
                    problems.add(new Problem("wrong_tag", id, tags.getFirst(), wanted));
                }
            });
            // A sheet named by both the style and the screen is checked only once.
            loaded.sheets().stream().filter(sheet -> !sheets.contains(sheet)).forEach(sheets::add);
            lss(file.toString(), loaded.lss(), assets, problems);
        }
        for (Identifier sheet : sheets) {
            // The sheets every screen shares come with the mod and are not the author's to check.
            if (QuestStyles.shared(sheet)) continue;
            Optional<String> text = assets.read(sheet);
            if (text.isEmpty()) {
                problems.add(new Problem("missing_sheet", sheet.toString()));
            } else {
                lss(sheet.toString(), text.get(), assets, problems);
            }
        }
        // The view is loaded only for its problems; its ids are not checked.
        if (screen.view() != null) load(screen.view(), assets, problems);
        if (screen.art() != null && !assets.exists(screen.art())) {
            problems.add(new Problem("missing_file", screen.art().toString()));
        }
        // No missing ids are reported for a screen that did not load; its problems say why.
        return new Report(problems, loaded == null ? Map.of() : missing(loaded, layout));
    }

    /** Per feature of the layout, the ids the screen lacks; empty when the screen does not load. */
    public static Map<String, List<String>> missing(QuestStyles.Screen screen, @Nullable QuestStyles.Layout layout,
                                                    Assets assets) {
        // The problems are discarded; only the missing ids matter here.
        Loaded loaded = load(file(screen, layout), assets, new ArrayList<>());
        return loaded == null ? Map.of() : missing(loaded, layout);
    }

    private static Map<String, List<String>> missing(Loaded loaded, @Nullable QuestStyles.Layout layout) {
        // A style without a layout shows the map.
        List<String> own = LAYOUTS.get(layout == null ? QuestStyles.Layout.MAP : layout);
        Map<String, List<String>> missing = new LinkedHashMap<>();
        FEATURES.forEach((feature, ids) -> {
            // Skips features tied to another layout: a world style checks map and world but not
            // list, road or log.
            if (LAYOUTS.values().stream().anyMatch(list -> list.contains(feature)) && !own.contains(feature)) return;
            List<String> absent = ids.stream().filter(id -> !loaded.ids().containsKey(id)).toList();
            if (!absent.isEmpty()) missing.put(feature, absent);
        });
        return missing;
    }

    /** The file the screen really loads: a log style on the default screen gets the log screen. */
    private static Identifier file(QuestStyles.Screen screen, @Nullable QuestStyles.Layout layout) {
        return layout == QuestStyles.Layout.LOG && screen.file().equals(QuestStyles.SCREEN)
                ? QuestStyles.LOG : screen.file();
    }

    @Nullable
    private static Loaded load(Identifier file, Assets assets, List<Problem> problems) {
        try {
            // Templates come already read from the assets and are not parsed as XML here.
            if (QuestStyles.template(file)) {
                Optional<Loaded> template = assets.template(file);
                if (template.isEmpty()) problems.add(new Problem("missing_file", file.toString()));
                return template.orElse(null);
            }
            Optional<String> text = assets.read(file);
            if (text.isEmpty()) {
                problems.add(new Problem("missing_file", file.toString()));
                return null;
            }
            return xml(file, text.get(), problems);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null".
            problems.add(new Problem("unreadable", file.toString(), String.valueOf(e.getMessage())));
            return null;
        }
    }

    /** Reads an XML screen the way the quest screen does: the tree under {@code <root>}. */
    @Nullable
    private static Loaded xml(Identifier file, String text, List<Problem> problems) {
        var document = XmlUtils.loadXml(text);
        if (document == null) {
            problems.add(new Problem("unreadable", file.toString(), "the XML does not parse"));
            return null;
        }
        Map<String, List<String>> ids = new LinkedHashMap<>();
        List<Identifier> sheets = new ArrayList<>();
        StringBuilder lss = new StringBuilder();
        boolean root = false;
        // Only top-level children count; root, style and stylesheet elements nested deeper are
        // ignored.
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element element)) continue;
            switch (element.getTagName()) {
                case "root" -> {
                    root = true;
                    collect(element, ids);
                }
                // Several style elements are joined into one sheet, one per line.
                case "style" -> lss.append(element.getTextContent()).append('\n');
                case "stylesheet" -> {
                    // A location that is not a valid identifier is dropped without a problem.
                    Identifier sheet = Identifier.tryParse(element.getAttribute("location"));
                    if (sheet != null) sheets.add(sheet);
                }
                default -> {
                }
            }
        }
        if (!root) {
            problems.add(new Problem("no_root", file.toString()));
            return null;
        }
        return new Loaded(ids, sheets, lss.toString());
    }

    private static void collect(Element parent, Map<String, List<String>> ids) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element element)) continue;
            // The DOM gives an empty string, not null, for an absent attribute, so elements
            // without an id are skipped.
            if (!element.getAttribute("id").isEmpty()) {
                // Tags are appended in document order, so the first one is the element the screen
                // takes.
                ids.computeIfAbsent(element.getAttribute("id"), id -> new ArrayList<>()).add(element.getTagName());
            }
            collect(element, ids);
        }
    }

    /** Checks every declaration of a sheet: known property, and for textures a value that parses. */
    private static void lss(String name, String text, Assets assets, List<Problem> problems) {
        // Comments are removed first, so braces or semicolons inside them do not split
        // declarations.
        Matcher block = BLOCK.matcher(COMMENT.matcher(text).replaceAll(""));
        while (block.find()) {
            for (String declaration : block.group(1).split(";")) {
                int colon = declaration.indexOf(':');
                // Fragments without a colon, such as the empty one after a final semicolon, are
                // skipped.
                if (colon < 0) continue;
                String property = declaration.substring(0, colon).strip();
                String value = declaration.substring(colon + 1).strip();
                // An unknown property is reported for each declaration, and its value is not
                // checked.
                if (!assets.properties().contains(property)) {
                    problems.add(new Problem("unknown_property", name, property));
                    continue;
                }
                // Palette tokens are filled in when the theme applies, so the value is not final
                // here.
                if (!assets.texture(property) || value.contains("$(")) continue;
                String wrong = assets.parse(value);
                if (wrong != null) problems.add(new Problem("bad_texture", name, property, wrong));
                // Shader uses are checked even when the value does not parse.
                Matcher shader = SHADER.matcher(value);
                while (shader.find()) {
                    Identifier id = Identifier.tryParse(shader.group(1));
                    String note = id == null ? null : assets.shader(id);
                    if (note != null) problems.add(new Problem("shader", name, note));
                }
                // Only textures named by a full namespaced path ending in png, gif or webp are
                // checked for existence.
                Matcher texture = TEXTURE.matcher(value);
                while (texture.find()) {
                    Identifier id = Identifier.tryParse(texture.group());
                    if (id != null && !assets.exists(id)) problems.add(new Problem("missing_texture", name, id.toString()));
                }
            }
        }
    }

    private static void tag(String tag, String... ids) {
        for (String id : ids) TAGS.put(id, tag);
    }
}

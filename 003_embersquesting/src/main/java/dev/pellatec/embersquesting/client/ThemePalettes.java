package dev.pellatec.embersquesting.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.holder.IModularUIHolder;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.tools.ScreenFiles;
import dev.pellatec.embersquesting.client.tools.ScreenTools;
import dev.pellatec.embersquesting.client.ui.QuestHud;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.QuestWindow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves {@code $(token)} color references in quest theme LSS templates.
 *
 * <p>Themes are JSON files under {@code lss/themes/}. A theme names a built-in template
 * under {@code theme_templates/} or another theme as its base and overrides only the tokens
 * it changes; chained bases are resolved token by token. The compiled sheet is registered as
 * a builtin stylesheet.
 */
public final class ThemePalettes {

    /** Theme definitions. */
    private static final FileToIdConverter FILES = FileToIdConverter.json("lss/themes");

    /** Sidebar style sheets. */
    private static final FileToIdConverter SIDEBARS = new FileToIdConverter("sidebar_styles", ".lss");

    /** The sidebar style used when neither the player nor the theme names one. */
    public static final Identifier DEFAULT_SIDEBAR = Identifier.fromNamespaceAndPath("embersquesting", "advancement");

    /** {@code $(token)} or {@code $(token@alpha)}. */
    private static final Pattern TOKEN = Pattern.compile("\\$\\(([^)@\\n]*)(?:@([^)\\n]*))?\\)");
    /** {@code #RRGGBB} or {@code #AARRGGBB}; the group holds the RGB part. */
    public static final Pattern COLOR = Pattern.compile("#(?:[0-9a-fA-F]{2})?([0-9a-fA-F]{6})");
    /** A two-digit hex alpha byte. */
    private static final Pattern ALPHA = Pattern.compile("[0-9a-fA-F]{2}");
    /** A plain numeric token value such as {@code font_shadow: 0.75}. */
    public static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /** Pretty-printed, without HTML escaping. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Loud, so an unknown token cannot ship unnoticed. */
    private static final String MISSING = "#ff00ff";

    /** Plain white, with or without an opaque alpha. */
    private static final Pattern WHITE = Pattern.compile("#(ff)?ffffff", Pattern.CASE_INSENSITIVE);

    /** The status tokens whose white is replaced by {@code #dba213} in themes on the minecraft template. */
    private static final List<String> GOLD = List.of("node_claimable", "node_completed");

    /** How deep a base chain may run. */
    private static final int DEPTH = 8;

    /** Per-channel distance within which a palette color counts as near. */
    private static final int NEAR = 24;

    private static Map<Identifier, Palette> themes = Map.of();
    /** The pack each theme came from. */
    private static Map<Identifier, String> sources = Map.of();
    /** The shipped versions of themes that a pack overrides. */
    private static Map<Identifier, Palette> stock = Map.of();
    /** Sidebar styles by id, ours sorted first. */
    private static Map<Identifier, Identifier> sidebars = Map.of();
    /** The template names in our namespace, offered as bases. */
    private static List<String> templates = List.of();

    /** The registered stylesheet of each rendered theme. */
    private static final Map<Identifier, Stylesheet> sheets = new HashMap<>();
    /** Cached resource texts, cleared on every reload. */
    private static final Map<Identifier, String> texts = new HashMap<>();
    /** Warnings already logged since the last reload, so re-renders stay quiet. */
    private static final Set<String> warned = new HashSet<>();
    /** Themes added at runtime that the resource listing may not show yet. */
    private static final Map<Identifier, Palette> pending = new HashMap<>();

    private ThemePalettes() {}

    /**
     * A parsed theme file.
     *
     * <p>The optional schema is written back when the theme is saved.
     */
    public record Palette(Identifier id, String name, String base, Map<String, String> palette,
            List<Identifier> sheets, String sidebar, @Nullable Path file, @Nullable String schema) {
        /** The file behind this theme; null when there is none on disk. */
        public @Nullable Path file() {
            return file;
        }

        /** The {@code $schema} to write back, if any. */
        public @Nullable String schema() {
            return schema;
        }
    }

    /** The chain fully flattened: what the template text is rendered against. */
    record Resolved(String template, Map<String, String> palette, List<Identifier> chain, String sidebar) {}

    /** A palette to compare a theme against, with the id it came from. */
    public record Base(String id, Map<String, String> palette) {}

    /** Replaces {@code $(token)} references - plain or with an {@code @hex} alpha - with palette values. */
    public static String render(String template, Map<String, String> palette, Consumer<String> missing) {
        Matcher token = TOKEN.matcher(template);
        StringBuilder out = new StringBuilder();
        while (token.find()) {
            // A name not in the palette, or a value that fails the alpha rules, ends up as the
            // magenta placeholder and is reported once per occurrence through the consumer.
            String value = palette.get(token.group(1));
            String alpha = token.group(2);
            if (value != null && alpha != null) {
                // A malformed alpha or a non-color value leaves the token unresolved.
                Matcher color = COLOR.matcher(value);
                // The alpha is scaled by the value's own alpha: $(x@80) on #ff112233 gives
                // round(0x80*0xff/255) = 0x80, on #80112233 gives round(128*128/255) = 64 = 0x40;
                // a #RRGGBB value counts as opaque 0xff.
                value = color.matches() && ALPHA.matcher(alpha).matches()
                        ? String.format(Locale.ROOT, "#%02x%s",
                                Math.round(Integer.parseInt(alpha, 16)
                                        * (value.length() == 9 ? Integer.parseInt(value.substring(1, 3), 16) : 0xff)
                                        / 255f),
                                color.group(1).toLowerCase(Locale.ROOT))
                        : null;
            }
            if (value == null) {
                missing.accept(token.group(1));
                value = MISSING;
            }
            // A value may itself carry group references, so keep them literal.
            token.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        token.appendTail(out);
        return out.toString();
    }

    /** The token names referenced by a template or palette value, in order of first use. */
    public static List<String> scan(String template) {
        Set<String> names = new LinkedHashSet<>();
        Matcher token = TOKEN.matcher(template);
        while (token.find()) names.add(token.group(1));
        return List.copyOf(names);
    }

    static Palette parse(Identifier id, JsonObject json, @Nullable Path file) {
        Map<String, String> palette = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> value : GsonHelper.getAsJsonObject(json, "palette", new JsonObject()).entrySet()) {
            palette.put(value.getKey(), value.getValue().getAsString());
        }
        List<Identifier> extra = new ArrayList<>();
        for (JsonElement sheet : GsonHelper.getAsJsonArray(json, "sheets", new JsonArray())) {
            extra.add(Identifier.parse(sheet.getAsString()));
        }
        return new Palette(id, GsonHelper.getAsString(json, "name", ""),
                ClientSettings.renamed(GsonHelper.getAsString(json, "base", "ember")),
                Collections.unmodifiableMap(palette), List.copyOf(extra),
                GsonHelper.getAsString(json, "sidebar", ""), file, GsonHelper.getAsString(json, "$schema", null));
    }

    /**
     * Serializes a theme file, key for key.
     *
     * <p>BigDecimal keeps a round number an integer token was written with as {@code 4} instead
     * of {@code 4.0}.
     */
    public static String json(Palette theme) {
        JsonObject json = new JsonObject();
        if (theme.schema() != null) json.addProperty("$schema", theme.schema());
        if (!theme.name().isEmpty()) json.addProperty("name", theme.name());
        json.addProperty("base", theme.base());
        JsonObject palette = new JsonObject();
        theme.palette().forEach((name, value) -> palette.add(name, NUMBER.matcher(value).matches()
                ? new JsonPrimitive(new BigDecimal(value)) : new JsonPrimitive(value)));
        json.add("palette", palette);
        if (!theme.sidebar().isEmpty()) json.addProperty("sidebar", theme.sidebar());
        if (!theme.sheets().isEmpty()) {
            JsonArray extra = new JsonArray();
            theme.sheets().forEach(sheet -> extra.add(sheet.toString()));
            json.add("sheets", extra);
        }
        return GSON.toJson(json) + "\n";
    }

    /**
     * Walks a theme's base chain down to its template, the nearest palette value winning.
     *
     * <p>Null, with the problem reported, when a theme is missing, the chain loops or it runs
     * too deep.
     */
    static @Nullable Resolved resolve(Identifier id, Map<Identifier, Palette> themes, Consumer<String> problem) {
        List<Palette> chain = new ArrayList<>();
        Palette at = themes.get(id);
        while (true) {
            if (at == null) {
                problem.accept("it is not loaded");
                return null;
            }
            Palette current = at;
            // The loop check runs before the depth check, so a cycle is reported as a loop even
            // when it is longer than the depth limit.
            if (chain.stream().anyMatch(p -> p.id().equals(current.id()))) {
                problem.accept("its base chain loops back to " + current.id());
                return null;
            }
            // At most DEPTH themes enter the chain; the ninth link is refused before it is added.
            if (chain.size() == DEPTH) {
                problem.accept("its base chain is deeper than " + DEPTH);
                return null;
            }
            chain.add(at);
            String base = at.base();
            // A bare base naming no other loaded theme is a template name.
            Identifier next = base.indexOf(':') < 0 ? Identifier.tryBuild("embersquesting", base) : Identifier.tryParse(base);
            // A bare base only counts as a template when no other loaded theme in our namespace
            // has that name, or when it names the theme itself; a namespaced base must always be a
            // loaded theme.
            if (base.indexOf(':') < 0 && (next == null || next.equals(at.id()) || !themes.containsKey(next))) {
                Map<String, String> palette = new LinkedHashMap<>();
                // Reversed so the template-side themes are applied first and the theme asked for
                // overwrites them last.
                for (Palette p : chain.reversed()) {
                    palette.putAll(p.palette());
                }
                // The nearest sidebar choice wins.
                String sidebar = chain.stream().map(Palette::sidebar).filter(name -> !name.isEmpty()).findFirst().orElse("");
                return new Resolved(base, palette, chain.stream().map(Palette::id).toList(), sidebar);
            }
            // Reached only for a namespaced base, or a bare one that failed parsing; either way
            // there is nothing further to walk.
            if (next == null || !themes.containsKey(next)) {
                problem.accept("its base " + base + " is not a loaded theme");
                return null;
            }
            at = themes.get(next);
        }
    }

    /** Reloads the theme files and re-renders. */
    public static void reload(ResourceManager manager) {
        List<Path> packs = ScreenTools.packs();
        Map<Identifier, Palette> found = new LinkedHashMap<>();
        Map<Identifier, String> from = new HashMap<>();
        for (Map.Entry<Identifier, Resource> entry : FILES.listMatchingResources(manager).entrySet()) {
            Identifier id = FILES.fileToId(entry.getKey());
            try (Reader reader = entry.getValue().openAsReader()) {
                found.put(id, parse(id, GsonHelper.parse(reader), ScreenFiles.find(packs, entry.getKey())));
                from.put(id, entry.getValue().sourcePackId());
            } catch (IOException | RuntimeException e) {
                Constants.LOGGER.warn("Could not read quest theme {}: {}", entry.getKey(), e.getMessage());
            }
        }
        // Themes added at runtime are read from their files until the listing finds them,
        // as long as their pack stays selected.
        List<String> selected = List.copyOf(Minecraft.getInstance().getResourcePackRepository().getSelectedIds());
        // A pending theme leaves the set once the listing returns it, or once its pack is no
        // longer selected; sources still holds the pack id from the previous load at this point.
        pending.entrySet().removeIf(entry -> found.containsKey(entry.getKey())
                || !selected.contains(sources.get(entry.getKey())));
        for (Palette added : pending.values()) {
            try (Reader reader = Files.newBufferedReader(added.file())) {
                found.put(added.id(), parse(added.id(), GsonHelper.parse(reader), added.file()));
                from.put(added.id(), sources.get(added.id()));
            } catch (IOException | RuntimeException e) {
                Constants.LOGGER.warn("Could not read quest theme {}: {}", added.file(), e.getMessage());
            }
        }
        // A theme defined more than once keeps its lowest definition as the shipped version.
        Map<Identifier, Palette> shipped = new HashMap<>();
        for (Map.Entry<Identifier, List<Resource>> entry
                : FILES.listMatchingResourceStacks(manager).entrySet()) {
            Identifier id = FILES.fileToId(entry.getKey());
            // Only ids defined by more than one pack get a stock entry; getFirst is taken as the
            // lowest pack in the stack.
            if (found.containsKey(id) && entry.getValue().size() > 1) {
                try (Reader reader = entry.getValue().getFirst().openAsReader()) {
                    // Parsed without a file, so the shipped copy is never written back.
                    shipped.put(id, parse(id, GsonHelper.parse(reader), null));
                } catch (IOException | RuntimeException e) {
                    Constants.LOGGER.warn("Could not read quest theme {}: {}", entry.getKey(), e.getMessage());
                }
            }
        }
        // Migrate before anything renders.
        themes = migrate(found);
        sources = from;
        stock = shipped;
        sidebars = scanSidebars(manager);
        templates = manager.listResources("theme_templates", rl -> rl.getPath().endsWith(".lss")).keySet().stream()
                .filter(rl -> rl.getNamespace().equals("embersquesting"))
                .map(rl -> rl.getPath().substring("theme_templates/".length(), rl.getPath().length() - ".lss".length()))
                .sorted().toList();
        // Cached texts and warnings belong to the old resource set; clearing them before rendering
        // makes every template reread and every problem logged again once.
        texts.clear();
        warned.clear();
        // Sheets of themes that vanished are unregistered; a copy is iterated because drop removes
        // from the map.
        for (Identifier id : List.copyOf(sheets.keySet())) {
            if (!found.containsKey(id)) drop(id);
        }
        found.keySet().forEach(id -> render(manager, id));
        restyle();
    }

    /** Replaces a white claimable or completed node color with gold in themes on the minecraft template. */
    static Map<Identifier, Palette> migrate(Map<Identifier, Palette> themes) {
        Map<Identifier, Palette> out = new LinkedHashMap<>();
        themes.forEach((id, theme) -> {
            Resolved r = resolve(id, themes, problem -> {});
            Map<String, String> palette = new LinkedHashMap<>(theme.palette());
            // Only the theme's own palette entries are changed, and only when the chain ends on
            // the minecraft template; inherited values stay as they are.
            if (r != null && r.template().equals("minecraft")) {
                palette.replaceAll((token, value) -> GOLD.contains(token) && WHITE.matcher(value).matches()
                        ? "#dba213" : value);
            }
            // An unchanged theme keeps its original instance, so identity comparisons elsewhere
            // still match.
            out.put(id, palette.equals(theme.palette()) ? theme : new Palette(id, theme.name(), theme.base(),
                    Collections.unmodifiableMap(palette), theme.sheets(),
                    theme.sidebar(), theme.file(), theme.schema()));
        });
        return out;
    }

    /** The sidebar styles of the packs in play, ours sorted first. */
    static Map<Identifier, Identifier> scanSidebars(ResourceManager manager) {
        Map<Identifier, Identifier> found = new LinkedHashMap<>();
        SIDEBARS.listMatchingResources(manager).keySet().stream()
                .map(file -> Map.entry(SIDEBARS.fileToId(file), file))
                .sorted(Comparator.comparing((Map.Entry<Identifier, Identifier> e) -> !e.getKey().getNamespace().equals("embersquesting"))
                        .thenComparing(e -> e.getKey().toString()))
                .forEach(e -> found.put(e.getKey(), e.getValue()));
        return found;
    }

    /** Picks the sidebar style: the player's choice, then the theme's, then the default. */
    static Identifier pickSidebar(String player, String theme, Set<Identifier> styles, Consumer<String> missing) {
        // The player's choice is tried first; each non-empty name that does not resolve to a known
        // style is reported before falling through.
        for (String name : List.of(player, theme)) {
            if (name.isEmpty()) continue;
            Identifier id = key(name);
            if (id != null && styles.contains(id)) return id;
            missing.accept(name);
        }
        return DEFAULT_SIDEBAR;
    }

    /** Re-renders every loaded theme. */
    public static void rerender() {
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        themes.keySet().forEach(id -> render(manager, id));
        restyle();
        QuestHud.reload();
    }

    /** The sidebar styles, as ids, in picker order. */
    public static List<String> sidebarIds() {
        return sidebars.keySet().stream().map(Identifier::toString).toList();
    }

    /** Translated as {@code <namespace>.sidebar.<path>}, falling back to the id. */
    public static Component sidebarName(String id) {
        Identifier key = key(id);
        return key == null ? Component.literal(id)
                : Component.translatableWithFallback(key.getNamespace() + ".sidebar." + key.getPath(), id);
    }

    /** Whether the theme, or a theme in its chain, carries a sidebar choice. */
    public static boolean hasSidebar(String theme) {
        Identifier key = key(theme);
        Resolved resolved = key == null || !themes.containsKey(key) ? null : resolve(key, themes, problem -> {});
        return resolved != null && !resolved.sidebar().isEmpty();
    }

    /** Registers one palette over the loaded set and re-renders only what its change reaches. */
    public static void apply(Palette palette) {
        // A fresh map replaces themes rather than mutating it, which also changes the identity
        // checked by current() and drops its cache.
        Map<Identifier, Palette> next = new LinkedHashMap<>(themes);
        next.put(palette.id(), palette);
        themes = next;
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        for (Identifier id : next.keySet()) {
            // Only themes whose chain reaches the changed palette need a new render.
            Resolved resolved = resolve(id, next, problem -> {});
            // A theme that no longer resolves is rendered too, so its stale sheet is dropped and
            // the problem logged.
            if (resolved == null || resolved.chain().contains(palette.id())) render(manager, id);
        }
        restyle();
        QuestHud.reload();
    }

    /** Registers a theme created at runtime in the given pack, before a reload lists it. */
    public static void add(Palette palette, String pack) {
        pending.put(palette.id(), palette);
        Map<Identifier, String> from = new HashMap<>(sources);
        from.put(palette.id(), pack);
        sources = from;
        apply(palette);
    }

    /** Restyles the quest screens now open, if any. */
    private static void restyle() {
        // The popped-out window may hold the same UI as the current screen; reload it only once.
        ModularUI ui = ui(Minecraft.getInstance().gui.screen());
        // scheduleFullReload picks up the sheets that were mutated in place by render.
        if (ui != null) ui.getStyleEngine().scheduleFullReload();
        QuestScreen popped = QuestWindow.screen();
        // Compared by identity, so the same UI is not reloaded twice.
        if (popped != null && popped.modularUI != ui) popped.modularUI.getStyleEngine().scheduleFullReload();
    }

    /** The modular UI held by a screen, its menu, or one of its children. */
    private static @Nullable ModularUI ui(@Nullable Screen screen) {
        if (screen == null) return null;
        if (screen instanceof IModularUIHolder holder && holder.hasModularUI()) return holder.getModularUI();
        if (screen instanceof AbstractContainerScreen<?> container
                && container.getMenu() instanceof IModularUIHolder holder && holder.hasModularUI()) {
            return holder.getModularUI();
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof IModularUIHolder holder && holder.hasModularUI()) return holder.getModularUI();
        }
        return null;
    }

    private static void render(ResourceManager manager, Identifier id) {
        // The warn keys include the id, so each theme logs each kind of problem once per reload.
        Resolved resolved = resolve(id, themes, problem -> warn(id + " skipped", "Quest theme {} is skipped, {}", id, problem));
        Identifier file = resolved == null ? null
                : Identifier.tryBuild("embersquesting", "theme_templates/" + resolved.template() + ".lss");
        String template = file == null ? null : text(manager, file);
        if (resolved == null || template == null) {
            if (resolved != null) {
                warn(id + " template", "Quest theme {} is skipped, template {} not found", id, resolved.template());
            }
            drop(id);
            return;
        }
        Set<String> missing = new LinkedHashSet<>();
        // The minecraft theme's palette supplies sidebar tokens the rendered theme lacks.
        Resolved vanilla = resolve(Identifier.fromNamespaceAndPath("embersquesting", "minecraft"), themes, p -> {});
        List<String> layers = layers(template, resolved,
                vanilla == null ? Map.of() : vanilla.palette(), ClientSettings.get().sidebar(), sidebars,
                themes.get(id).sheets(), rl -> text(manager, rl), missing::add,
                problem -> warn(problem, "{}", problem));
        if (!missing.isEmpty()) {
            warn(id + " tokens", "Quest theme {} has no value for {}, using " + MISSING,
                    id, String.join(", ", missing));
        }
        // layers always holds the rendered template first, so getFirst cannot fail here; later
        // layers merge over it in cascade order.
        Stylesheet sheet = Stylesheet.parse(layers.getFirst());
        layers.subList(1, layers.size()).forEach(layer -> sheet.merge(Stylesheet.parse(layer)));
        Identifier location = location(id);
        // Mutate the registered sheet in place, so elements restyle without leaving the screen.
        Stylesheet live = sheets.get(id);
        // The first render registers a new sheet named after its location; later renders clear and
        // refill the same instance.
        if (live == null) {
            sheet.setName(location.getPath());
            sheets.put(id, sheet);
            live = sheet;
        } else {
            live.clear();
            live.merge(sheet);
        }
        StylesheetManager.INSTANCE.registerBuiltinStylesheet(location, live);
    }

    /**
     * The LSS texts to compile, in cascade order.
     *
     * <p>The sidebar sheet is rendered with the theme's palette over the fallback palette.
     */
    static List<String> layers(String template, Resolved resolved, Map<String, String> fallback, String player,
            Map<Identifier, Identifier> styles, List<Identifier> extra, Function<Identifier, String> text,
            Consumer<String> missing, Consumer<String> problem) {
        List<String> out = new ArrayList<>();
        out.add(render(template, resolved.palette(), missing));
        // No sidebar layer at all when no theme in the chain names a sidebar, even if the player
        // picked one.
        if (!resolved.sidebar().isEmpty()) {
            var style = pickSidebar(player, resolved.sidebar(), styles.keySet(),
                    name -> problem.accept("Sidebar style " + name + " not found, falling back"));
            String sheet = styles.containsKey(style) ? text.apply(styles.get(style)) : null;
            if (sheet == null) {
                problem.accept("Sidebar style " + style + " not found, skipped");
            } else {
                // Tokens the theme lacks fall back to the fallback palette's values.
                Map<String, String> palette = new LinkedHashMap<>(fallback);
                palette.putAll(resolved.palette());
                out.add(render(sheet, palette, missing));
            }
        }
        // Extra sheets are added unrendered, after the rendered layers.
        for (Identifier file : extra) {
            String sheet = text.apply(file);
            if (sheet != null) out.add(sheet);
            else problem.accept("Quest theme " + resolved.chain().getFirst() + " sheet " + file + " not found, skipped");
        }
        return out;
    }

    private static void drop(Identifier id) {
        if (sheets.remove(id) != null) {
            StylesheetManager.INSTANCE.unregisterBuiltinStylesheet(location(id));
        }
    }

    private static Identifier location(Identifier id) {
        return id.withPath(path -> "lss/themes/" + path + ".lss");
    }

    private static @Nullable String text(ResourceManager manager, Identifier file) {
        // A missing resource or failed read is stored as absent, because computeIfAbsent keeps no
        // null value, so it is retried on the next call.
        return texts.computeIfAbsent(file, rl -> manager.getResource(rl).map(resource -> {
            try (BufferedReader reader = resource.openAsReader()) {
                return reader.lines().collect(Collectors.joining("\n"));
            } catch (IOException e) {
                Constants.LOGGER.warn("Could not read quest theme file {}: {}", rl, e.getMessage());
                return null;
            }
        }).orElse(null));
    }

    private static void warn(String key, String message, Object... args) {
        if (warned.add(key)) Constants.LOGGER.warn(message, args);
    }

    /** Resolves an id: a bare name lives in our namespace. */
    private static @Nullable Identifier key(String id) {
        // tryBuild and tryParse return null for invalid characters, so callers must handle a null
        // id.
        return id.indexOf(':') < 0 ? Identifier.tryBuild("embersquesting", id) : Identifier.tryParse(id);
    }

    /** The id as the dialogs write it: ours by path, others in full. */
    public static String id(Identifier id) {
        return id.getNamespace().equals("embersquesting") ? id.getPath() : id.toString();
    }

    /** The rendered theme ids, ours bare and first, others namespaced, each group sorted. */
    public static List<String> ids() {
        List<String> builtIn = new ArrayList<>();
        List<String> other = new ArrayList<>();
        for (Identifier id : sheets.keySet()) {
            (id.getNamespace().equals("embersquesting") ? builtIn : other).add(id(id));
        }
        Collections.sort(builtIn);
        Collections.sort(other);
        builtIn.addAll(other);
        return builtIn;
    }

    /** The bases a theme may refine: the shipped templates, then every rendered theme. */
    public static List<String> bases() {
        Set<String> names = new LinkedHashSet<>(templates);
        names.addAll(ids());
        return List.copyOf(names);
    }

    /** The theme's own name, else a translation falling back to the id; empty for null. */
    public static Component displayName(@Nullable String id) {
        if (id == null) return Component.empty();
        Palette theme = get(id);
        if (theme != null && !theme.name().isEmpty()) return Component.literal(theme.name());
        Identifier key = key(id);
        return Component.translatableWithFallback("embersquesting.theme." + (key == null ? id : id(key)), id);
    }

    /** The display name, using the {@code .plain} translation for our unnamed themes. */
    public static Component plainName(String id) {
        Palette theme = get(id);
        Identifier key = key(id);
        return key != null && key.getNamespace().equals("embersquesting")
                && (theme == null || theme.name().isEmpty())
                ? Component.translatableWithFallback("embersquesting.theme." + key.getPath() + ".plain", displayName(id).getString())
                : displayName(id);
    }

    /** The loaded definition, or null for a template or an unknown id. */
    public static @Nullable Palette get(String id) {
        Identifier key = key(id);
        return key == null ? null : themes.get(key);
    }

    /** The id of the pack a theme came from, or null when unknown. */
    public static @Nullable String source(String id) {
        Identifier key = key(id);
        return key == null ? null : sources.get(key);
    }

    /**
     * The palette a theme is compared against: its shipped version when a pack overrides it,
     * else its resolved base theme. Null when neither applies.
     */
    public static @Nullable Base base(Identifier id) {
        return base(id, themes, stock);
    }

    /** {@link #base} over explicit theme and stock maps. */
    static @Nullable Base base(Identifier id, Map<Identifier, Palette> themes, Map<Identifier, Palette> stock) {
        Palette theme = themes.get(id);
        // An overridden shipped theme compares against its shipped version.
        if (theme != null && stock.containsKey(id)) {
            // The shipped version is swapped into a copy so the override is compared against what
            // the chain would give without it.
            Map<Identifier, Palette> shipped = new LinkedHashMap<>(themes);
            shipped.put(id, stock.get(id));
            Resolved resolved = resolve(id, shipped, problem -> {});
            return resolved == null ? null : new Base(id(id), resolved.palette());
        }
        Identifier next = theme == null ? null : key(theme.base());
        // A base that is a template, names the theme itself or is not loaded yields no comparison.
        if (next == null || next.equals(id) || !themes.containsKey(next)) return null;
        Resolved resolved = resolve(next, themes, problem -> {});
        return resolved == null ? null : new Base(id(next), resolved.palette());
    }

    /** The tokens a base defines, in template order. */
    public static List<String> tokens(String base) {
        String template = template(base);
        return template == null ? List.of() : scan(template);
    }

    /** The template text behind a base, resolving themes through their chains. */
    public static @Nullable String template(String theme) {
        Identifier key = key(theme);
        Resolved resolved = key == null || !themes.containsKey(key) ? null : resolve(key, themes, problem -> {});
        // An unknown or unresolved name is taken as a template name in our namespace.
        Identifier file = Identifier.tryBuild("embersquesting", "theme_templates/" + (resolved == null ? theme : resolved.template()) + ".lss");
        return file == null ? null : text(Minecraft.getInstance().getResourceManager(), file);
    }

    /**
     * Up to two palette tokens whose colors lie near the given RGB, nearest first: the
     * preferred ones if any are near, else those at the smallest distance.
     */
    public static List<String> match(int color, Map<String, String> palette, Collection<String> preferred) {
        Map<String, Integer> near = new LinkedHashMap<>();
        palette.forEach((token, value) -> {
            Matcher hex = COLOR.matcher(value);
            if (!hex.matches()) return;
            int rgb = Integer.parseInt(hex.group(1), 16);
            // Channels are compared separately; NEAR 24 bounds the squared distance at 576, so for
            // example a difference of 20 in one channel and 10 in another gives 500 and counts as
            // near.
            int r = (rgb >> 16 & 0xff) - (color >> 16 & 0xff);
            int g = (rgb >> 8 & 0xff) - (color >> 8 & 0xff);
            int b = (rgb & 0xff) - (color & 0xff);
            int distance = r * r + g * g + b * b;
            if (distance <= NEAR * NEAR) near.put(token, distance);
        });
        List<String> pool = near.keySet().stream().filter(preferred::contains).toList();
        if (pool.isEmpty()) {
            // best is 0 only when near is empty, in which case the filter finds nothing anyway.
            int best = near.values().stream().min(Integer::compare).orElse(0);
            pool = near.keySet().stream().filter(token -> near.get(token) == best).toList();
        }
        // Ties keep the palette's insertion order, since the sort is stable.
        return pool.stream().sorted(Comparator.comparingInt(near::get)).limit(2).toList();
    }

    /** The resolved RGB of a palette token, or the fallback while the theme lacks it. */
    public static int token(String name, int fallback) {
        return color(current().get(name), fallback);
    }

    /** The RGB of a palette value, or the fallback for a null or malformed one. */
    public static int color(@Nullable String value, int fallback) {
        Matcher color = value == null ? null : COLOR.matcher(value);
        return color != null && color.matches() ? Integer.parseInt(color.group(1), 16) : fallback;
    }

    /** A palette color as ARGB, {@code #RRGGBB} made opaque; null when absent or not a color. */
    public static @Nullable Integer argb(String name) {
        String value = current().get(name);
        if (value == null || !COLOR.matcher(value).matches()) return null;
        // parseUnsignedInt lets an #AARRGGBB value above 0x7fffffff fit in an int.
        int color = Integer.parseUnsignedInt(value.substring(1), 16);
        return value.length() == 7 ? 0xff000000 | color : color;
    }

    /** A numeric palette value, or the fallback when absent or non-numeric. */
    public static float number(String name, float fallback) {
        String value = current().get(name);
        return value != null && NUMBER.matcher(value).matches() ? Float.parseFloat(value) : fallback;
    }

    /** Cached per theme: resolving walks the chain once, not once per lookup. */
    private static @Nullable String currentTheme;
    private static Map<Identifier, Palette> currentThemes = Map.of();
    private static Map<String, String> currentPalette = Map.of();

    /** The active theme's resolved palette, with the minecraft theme as the fallback. */
    public static Map<String, String> current() {
        String theme = ClientSettings.get().theme();
        // themes is compared by identity; every reload or apply assigns a new map, which
        // invalidates the cache.
        if (!theme.equals(currentTheme) || themes != currentThemes) {
            Identifier id = key(theme);
            Resolved resolved = id == null ? null : resolve(id, themes, problem -> {});
            // An unresolvable theme falls back to the minecraft theme.
            if (resolved == null) {
                // With no minecraft theme either, the palette is empty and every lookup returns
                // its fallback.
                resolved = resolve(Identifier.fromNamespaceAndPath("embersquesting", "minecraft"), themes, problem -> {});
            }
            currentPalette = resolved == null ? Map.of() : resolved.palette();
            currentTheme = theme;
            currentThemes = themes;
        }
        return currentPalette;
    }

    /**
     * The editable palette of a base, flattened through its chain: the nearest token wins.
     *
     * <p>{@linkplain #tokens(String) Template order}, then any token the theme adds.
     */
    public static Map<String, String> palette(String base) {
        Identifier key = key(base);
        Resolved resolved = key == null || !themes.containsKey(key) ? null : resolve(key, themes, problem -> {});
        Map<String, String> values = resolved == null ? Map.of() : resolved.palette();
        Map<String, String> ordered = new LinkedHashMap<>();
        // Tokens in template order come first; putIfAbsent then appends tokens the template never
        // references without moving existing ones.
        for (String token : tokens(base)) {
            if (values.containsKey(token)) ordered.put(token, values.get(token));
        }
        values.forEach(ordered::putIfAbsent);
        return ordered;
    }
}

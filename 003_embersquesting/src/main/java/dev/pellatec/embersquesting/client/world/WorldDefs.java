/*
 * Loads world definition JSON files, resolves each file's single-level "extends" against its
 * parent, reports unknown schema keys, decodes the result with WorldDef.CODEC and validates the
 * ids it names, then publishes the accepted worlds in static fields that each load replaces whole.
 * Theme lookups read those fields: an explicit chapter world wins, then a world claiming the
 * icon's namespace, then keyword matching of block or item paths over worlds ranked by priority.
 * Until load has run, theme lookups fall back to DEFAULT or WorldDef.PLAIN. The mods set, the
 * namespaces that own blocks, decides both whether required-mod ids are validated and whether a
 * world's fallback replaces it.
 */
package dev.pellatec.embersquesting.client.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Problem;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The loaded world definitions and everything that needs the whole set at once: theming a chapter,
 * validating files, and fallback resolution. */
public final class WorldDefs {
    /**
     * World used when a chapter matches nothing or an id is unknown; if it is not loaded either,
     * theme(Identifier) uses WorldDef.PLAIN.
     */
    public static final Identifier DEFAULT = Identifier.fromNamespaceAndPath("embersquesting", "meadow");
    /**
     * Only these particle styles pass check; any other value is reported together with the sorted
     * list.
     */
    public static final Set<String> STYLES =
            Set.of("fireflies", "embers", "deep_embers", "void", "dust", "sand", "snow", "spores", "souls", "bubbles", "motes");
    /**
     * Used only to build the message for an unknown decoration type; the switch in check decides
     * which types are actually accepted.
     */
    public static final Set<String> DECORATIONS = Set.of("feature", "tree", "cover", "pile", "structure");

    /**
     * Lists resources under eq_worlds with a .json suffix and converts between a resource path and
     * a world id.
     */
    private static final FileToIdConverter FILES = FileToIdConverter.json("eq_worlds");

    /** Every key the schema knows, keyed by section, "" is the top level. Keys not listed here are
     * reported as unknown fields. */
    private static final Map<String, Set<String>> KEYS = Map.ofEntries(
            Map.entry("", Set.of("$schema", "name", "form", "extends", "requires", "match", "sky", "terrain", "land",
                    "paths", "pedestal", "banner", "decorations", "mobs", "particles", "sounds", "display")),
            Map.entry("requires", Set.of("mod", "fallback")),
            Map.entry("match", Set.of("priority", "icons", "grounds", "namespaces")),
            Map.entry("sky", Set.of("colors", "daylit", "fog", "clouds")),
            Map.entry("clouds", Set.of("color", "opacity")),
            Map.entry("terrain", Set.of("top", "under", "deep", "tip", "patches", "ores", "seams", "plinth",
                    "fluid", "bed", "custom_ground", "underside")),
            Map.entry("underside", Set.of("block", "chance", "min_thick", "max_thick", "natural")),
            Map.entry("land", Set.of("relief", "spread", "ponds", "river", "pond_clear", "dunes", "deep_ponds")),
            Map.entry("paths", Set.of("laid", "marker", "loose")),
            Map.entry("pedestal", Set.of("post", "cap", "goal", "challenge", "pad", "optional", "accept", "fail")),
            Map.entry("decorations", Set.of("type", "id", "block", "on", "log", "leaves", "blocks", "height", "count", "per_cells", "chance")),
            Map.entry("blocks", Set.of("block", "weight")),
            Map.entry("mobs", Set.of("type", "move", "per", "max", "variant")),
            Map.entry("particles", Set.of("style", "count", "color")),
            Map.entry("sounds", Set.of("rare", "common", "odds")),
            Map.entry("display", Set.of("name_plates", "labels", "tooltips", "glow", "rings", "sparks", "hover_glow",
                    "icon_motion", "particles", "block_particles", "celebration")));

    /**
     * Accepted worlds from the last load, held as an immutable copy so readers never see a
     * half-built set.
     */
    private static Map<Identifier, WorldDef> defs = Map.of();
    /**
     * Accepted ids by descending match priority, ties broken by id string; theme and pick scan in
     * this order and the first hit wins.
     */
    private static List<Identifier> ranked = List.of();
    private static List<Problem> problems = List.of();
    /**
     * Namespaces that own at least one block, taken as the set of present mods for "requires"
     * checks.
     */
    private static Set<String> mods = Set.of();
    /**
     * Ids of every world file found, whether or not it parsed.
     */
    private static Set<Identifier> listed = Set.of();
    /** The raw source JSON of every loaded file, by world id. */
    private static Map<Identifier, JsonObject> sources = Map.of();

    private WorldDefs() {}

    /** Reads every world file from the resource manager, loads them, and logs the problems found. */
    public static void reload(ResourceManager manager) {
        // Keeps listing order so load parses files in a stable order.
        Map<Identifier, JsonObject> files = new LinkedHashMap<>();
        List<Problem> unread = new ArrayList<>();
        // Collects ids before reading, so files that fail to read still end up in listed.
        Set<Identifier> ids = new HashSet<>();
        for (Map.Entry<Identifier, Resource> entry : FILES.listMatchingResources(manager).entrySet()) {
            Identifier id = FILES.fileToId(entry.getKey());
            ids.add(id);
            // Gson syntax errors surface as RuntimeException; catching them turns one broken file
            // into a problem instead of aborting the reload.
            try (Reader reader = entry.getValue().openAsReader()) {
                files.put(id, GsonHelper.parse(reader));
            } catch (IOException | RuntimeException e) {
                unread.add(new Problem(file(id), "Could not read world: " + e.getMessage()));
            }
        }
        List<Problem> found = new ArrayList<>(unread);
        found.addAll(load(files));
        // Must run after load, which sets listed from readable files only; this widens it to
        // include unreadable ones.
        listed = Set.copyOf(ids);
        problems = List.copyOf(found);
        problems.forEach(p -> Constants.LOGGER.warn("World {}: {}", p.file(), p.message()));
    }

    /** Resolve a batch of parsed files into the live set. Returns what was rejected. */
    public static List<Problem> load(Map<Identifier, JsonObject> files) {
        // Recomputed first because parse and check consult mods to decide whether mod-specific ids
        // are validated.
        mods = namespaces();
        List<Problem> out = new ArrayList<>();
        Map<Identifier, WorldDef> found = new HashMap<>();
        for (Map.Entry<Identifier, JsonObject> entry : files.entrySet()) {
            // Each file gets the whole batch so its "extends" parent can be found, even a parent
            // that is itself rejected.
            WorldDef def = parse(entry.getKey(), entry.getValue(), files, out);
            if (def != null) found.put(entry.getKey(), def);
        }
        // Runs only after every file is parsed, so a fallback may name any accepted world
        // regardless of file order; a missing fallback is reported but does not drop the world.
        found.forEach((id, candidate) -> fallback(id, candidate, found.keySet(), out));
        Map<Identifier, JsonObject> raw = new LinkedHashMap<>();
        // Stored as deep copies so later edits to the caller's JSON objects don't alter sources.
        files.forEach((id, json) -> raw.put(id, json.deepCopy()));
        sources = Collections.unmodifiableMap(raw);
        defs = Map.copyOf(found);
        listed = Set.copyOf(files.keySet());
        // Negated priority gives descending order: a:x and a:b at priority 5 and c:z at 0 rank as
        // a:b, a:x, c:z.
        ranked = found.keySet().stream()
                .sorted(Comparator.comparingInt((Identifier id) -> -found.get(id).match().priority())
                        .thenComparing(Identifier::toString))
                .toList();
        return out;
    }

    /** Validate one world's source without loading anything: problems of the candidate itself plus
     * problems of the files that extend it. */
    public static List<Problem> problems(Identifier id, JsonObject json) {
        // Fills mods lazily when validation is asked for before any load.
        if (mods.isEmpty()) mods = namespaces();
        // The candidate replaces its own stored source in a private copy, so parent lookups and
        // children see the edited version while the live set stays untouched.
        Map<Identifier, JsonObject> files = new LinkedHashMap<>(sources);
        files.put(id, json);
        List<Problem> out = new ArrayList<>();
        WorldDef def = parse(id, json, files, out);
        if (def != null) {
            // The loaded ids plus the candidate count as valid fallback targets.
            Set<Identifier> known = new HashSet<>(defs.keySet());
            known.add(id);
            fallback(id, def, known, out);
        }
        // Re-check every file that extends this one; their problems name their own file.
        for (Map.Entry<Identifier, JsonObject> e : sources.entrySet()) {
            if (e.getKey().equals(id)) continue;
            JsonElement ref = e.getValue().get("extends");
            // Only string "extends" values are matched, resolved through name so a bare "meadow"
            // matches embersquesting:meadow; each child is re-parsed against the candidate as its
            // parent.
            if (ref instanceof JsonElement r && r.isJsonPrimitive() && id.equals(name(r.getAsString()))) {
                parse(e.getKey(), e.getValue(), files, out);
            }
        }
        return out;
    }

    /** A copy of a file's raw source, null if the id has no file. */
    public static @Nullable JsonObject source(Identifier id) {
        JsonObject json = sources.get(id);
        // Deep copy so a caller editing the result can't change the stored source.
        return json == null ? null : json.deepCopy();
    }

    /** Every loaded file's raw source JSON. */
    public static Map<Identifier, JsonObject> sources() {
        // The map itself can't be modified, but its JsonObject values are the stored ones, not
        // copies.
        return sources;
    }

    /** Resolve extends, report unknown fields, parse, and validate. Null when the file is rejected. */
    private static @Nullable WorldDef parse(Identifier id, JsonObject raw, Map<Identifier, JsonObject> files, List<Problem> out) {
        String file = file(id);
        // Either the raw object itself when there is no "extends", or a new merged copy.
        JsonObject json = merged(id, raw, files, file, out);
        if (json == null) return null;
        // Runs on the merged object, so keys inherited from the parent are checked too; these
        // problems are added before the count below and so never reject the file.
        keys("", json, file, out);
        DataResult<WorldDef> result = WorldDef.CODEC.parse(JsonOps.INSTANCE, json);
        // On a codec error result() is empty and the file is rejected with the codec's message.
        result.ifError(e -> out.add(new Problem(file, e.message())));
        WorldDef def = result.result().orElse(null);
        if (def == null) return null;
        // Only problems added by check decide rejection; earlier entries in out, from other files
        // or unknown keys, are excluded by counting from here.
        int before = out.size();
        check(def, file, out);
        boolean valid = out.size() == before;
        // Runs after validity is fixed, so structure problems are reported without rejecting the
        // world.
        structures(def, file, out);
        return valid ? def : null;
    }

    /** Reports structure decorations whose template is missing or has unknown blocks. These problems
     * don't reject the world. */
    private static void structures(WorldDef def, String file, List<Problem> out) {
        for (WorldDef.Decoration d : def.decorations()) {
            if (!d.type().equals("structure")) continue;
            // A malformed id is reported as not found without attempting a lookup.
            WorldStructures.Structure s = Identifier.tryParse(d.id()) == null ? null : WorldStructures.get(d.id());
            if (s == null) {
                out.add(new Problem(file, "Structure " + d.id()
                        + " not found, use a path like eqpack:structures/name.nbt"));
            } else if (!s.unknown().isEmpty()) {
                out.add(new Problem(file, "Structure " + d.id() + " has unknown blocks "
                        + String.join(", ", s.unknown())));
            }
        }
    }

    /**
     * Only checks that "requires.fallback" names an id in known; a world with no "requires" has
     * nothing to check. "meadow" resolves to embersquesting:meadow.
     */
    private static void fallback(Identifier id, WorldDef def, Set<Identifier> known, List<Problem> out) {
        def.requires().ifPresent(r -> {
            Identifier fallback = name(r.fallback());
            if (fallback == null || !known.contains(fallback)) {
                out.add(new Problem(file(id), "Fallback world " + r.fallback() + " does not exist"));
            }
        });
    }

    /** Every namespace that owns at least one block. */
    private static Set<String> namespaces() {
        // A mod that registers no blocks does not appear here, so a world requiring it counts as
        // missing its mod.
        return BuiltInRegistries.BLOCK.keySet().stream().map(Identifier::getNamespace).collect(Collectors.toSet());
    }

    public static Set<Identifier> ids() {
        // Accepted worlds only; rejected files appear in listed but not here.
        return defs.keySet();
    }

    /** Every world id that had a file, including files that failed to load. */
    public static Set<Identifier> listed() {
        return listed;
    }

    /** The loaded world ids sorted by namespace, then by key. */
    public static List<Identifier> sorted() {
        return defs.keySet().stream()
                .sorted(Comparator.comparing(Identifier::getNamespace)
                        .thenComparing(id -> id.getNamespace().equals("embersquesting") ? id.getPath() : id.toString()))
                .toList();
    }

    /** The world's display name, the file's "name" when it has one, else the full id. */
    public static String label(Identifier id) {
        WorldDef def = defs.get(id);
        // An absent or empty "name" falls back to the full id, e.g. "embersquesting:meadow".
        return def == null || def.name().isEmpty() ? id.toString() : def.name();
    }

    public static List<Problem> problems() {
        return problems;
    }

    public static @Nullable WorldDef get(Identifier id) {
        return defs.get(id);
    }

    /** The pack's worlds read bare ("meadow"); any other namespace reads "ns:path". */
    public static String key(Identifier id) {
        // embersquesting:meadow gives "meadow"; mymod:lava gives "mymod:lava".
        return id.getNamespace().equals("embersquesting") ? id.getPath() : id.toString();
    }

    /** A chapter's theme. An explicit world wins: a known world id themes the chapter, otherwise it may
     * name a ground block. Only an empty or unresolved world falls through to the chapter's icon. */
    public static WorldTheme theme(Chapter chapter) {
        // Normalized so "Meadow " and "meadow" name the same world.
        String world = chapter.world().trim().toLowerCase(Locale.ROOT);
        if (!world.isEmpty()) {
            // "parchment" is read as the "study" world
            Identifier named = name(world.equals("parchment") ? "study" : world);
            if (named != null && defs.containsKey(named)) {
                return theme(named);
            }
            // Not a known world, so the text is tried as a block id, where tryParse defaults the
            // namespace to minecraft: "sand" becomes minecraft:sand.
            Block block = block(Identifier.tryParse(world));
            if (block != null) {
                // The world is chosen by matching the block's path against each world's "grounds"
                // keywords, then the named block is passed to ground() on that theme.
                WorldTheme t = theme(pick(BuiltInRegistries.BLOCK.getKey(block).getPath(), false));
                t.ground(block);
                return t;
            }
        }
        // Strips state, NBT or a count after the id: "minecraft:oak_log[axis=y]" becomes
        // "minecraft:oak_log".
        Identifier icon = Identifier.tryParse(chapter.icon().split("[\\[{ ]", 2)[0].trim().toLowerCase(Locale.ROOT));
        // An empty or unparseable icon goes straight to the default world.
        if (icon == null || icon.getPath().isEmpty()) return theme(DEFAULT);
        // A world listing the icon's namespace in match.namespaces wins before any keyword
        // matching, highest priority first.
        for (Identifier id : ranked) {
            if (defs.get(id).match().namespaces().contains(icon.getNamespace())) return theme(id);
        }
        Item item = BuiltInRegistries.ITEM.getOptional(icon).orElse(null);
        // Block items match by their block's path against "icons" keywords; air counts as no
        // block.
        if (item instanceof BlockItem blockItem && blockItem.getBlock() != Blocks.AIR) {
            return theme(pick(BuiltInRegistries.BLOCK.getKey(blockItem.getBlock()).getPath(), true));
        }
        // Non-block or unknown items match by the icon's own path.
        return theme(pick(icon.getPath(), true));
    }

    /** The theme for a world id, the default world for unknown ids, and the fallback world when the
     * world requires a mod that is absent. */
    public static WorldTheme theme(Identifier id) {
        WorldDef def = defs.get(id);
        // Unknown ids use DEFAULT, and PLAIN when DEFAULT itself isn't loaded.
        if (def == null) {
            id = DEFAULT;
            def = defs.getOrDefault(DEFAULT, WorldDef.PLAIN);
        }
        // Substitution is a single step: the fallback's own "requires" is not consulted.
        if (def.requires().isPresent() && !mods.contains(def.requires().get().mod())) {
            Identifier fallback = name(def.requires().get().fallback());
            // If the fallback isn't loaded, the original world is used even though its mod is
            // absent.
            if (fallback != null && defs.containsKey(fallback)) {
                return new WorldTheme(fallback, defs.get(fallback));
            }
        }
        return new WorldTheme(id, def);
    }

    private static Identifier pick(String path, boolean icon) {
        for (Identifier id : ranked) {
            WorldDef.Match match = defs.get(id).match();
            for (String word : icon ? match.icons() : match.grounds()) {
                // A word starting with "=" needs an exact match, so "=sand" matches only "sand";
                // other words match as substrings, so "sand" also matches "red_sandstone". The
                // first ranked world with any matching word wins, otherwise DEFAULT.
                if (word.startsWith("=") ? path.equals(word.substring(1)) : path.contains(word)) {
                    return id;
                }
            }
        }
        return DEFAULT;
    }

    /** A bare path means a pack world, anything with a namespace is taken whole. */
    public static @Nullable Identifier name(String ref) {
        // tryBuild and tryParse return null for characters an id can't hold, so callers must
        // handle null.
        return ref.indexOf(':') < 0 ? Identifier.tryBuild("embersquesting", ref) : Identifier.tryParse(ref);
    }

    /** A block id with optional state, "stone" or "oak_log[axis=x]", air when it doesn't parse. */
    static BlockState state(String text) {
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, text, false).blockState();
        } catch (CommandSyntaxException e) {
            // Unparseable text becomes air rather than an exception, so callers see a usable
            // state.
            return Blocks.AIR.defaultBlockState();
        }
    }

    /** The block behind an id, null for a null id, an unregistered id, or air. */
    static @Nullable Block block(@Nullable Identifier id) {
        if (id == null) return null;
        Block found = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        // Air is treated as no block, so a chapter naming "air" falls through to its icon.
        return found == Blocks.AIR ? null : found;
    }

    private static String file(Identifier id) {
        // Builds the label used in problems: embersquesting:meadow gives
        // "embersquesting:eq_worlds/meadow.json".
        return id.getNamespace() + ":eq_worlds/" + id.getPath() + ".json";
    }

    /** Resolve "extends" into one flat object the codec can read. Null when the parent is missing
     * or has its own parent, only one level is allowed. */
    private static @Nullable JsonObject merged(Identifier id, JsonObject json, Map<Identifier, JsonObject> files,
                                               String file, List<Problem> out) {
        // Without "extends" the object is returned as it is, not copied.
        if (!json.has("extends")) return json;
        JsonElement extended = json.get("extends");
        if (!extended.isJsonPrimitive() || !extended.getAsJsonPrimitive().isString()) {
            out.add(new Problem(file, "extends must be a world id string, got " + extended));
            return null;
        }
        Identifier parent = name(extended.getAsString());
        // The parent must be in the given files map; it need not have parsed successfully itself.
        JsonObject base = parent == null ? null : files.get(parent);
        if (base == null) {
            out.add(new Problem(file, "Extends unknown world " + extended.getAsString()));
            return null;
        }
        // A self-reference lands here too, since the parent found is the file itself and it has
        // "extends".
        if (base.has("extends")) {
            out.add(new Problem(file, parent.equals(id)
                    ? "A world can't extend itself"
                    : "Extends " + parent + " which extends another world, only one level is allowed"));
            return null;
        }
        // Merging into a copy leaves the parent's stored JSON unchanged for the other files that
        // extend it.
        JsonObject copy = base.deepCopy();
        merge(copy, json);
        // merge carried the child's "extends" into the copy; removing it makes the result read as
        // a standalone file.
        copy.remove("extends");
        return copy;
    }

    /** Nested objects merge key by key, arrays and scalars replace whole, so lists stay declared in full. */
    static void merge(JsonObject into, JsonObject from) {
        // A parent sky {colors:[...], daylit:true} merged with a child sky {daylit:false} keeps
        // colors and sets daylit false, while a child "decorations" array replaces the parent's
        // entirely.
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                // Copied so the merged result shares no elements with the child's JSON.
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    private static void keys(String section, JsonObject json, String file, List<Problem> out) {
        // Sections are looked up by key name alone, whatever the nesting depth; a key with no
        // entry in KEYS allows any keys below it.
        Set<String> allowed = KEYS.get(section);
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            String key = e.getKey();
            // A key reported as unknown is not descended into, so only its own name is reported.
            if (allowed != null && !allowed.contains(key)) {
                out.add(new Problem(file, "Unknown field " + (section.isEmpty() ? "" : section + ".") + key));
            } else if (e.getValue().isJsonObject()) {
                keys(key, e.getValue().getAsJsonObject(), file, out);
            } else if (e.getValue().isJsonArray() && KEYS.containsKey(key)) {
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    if (item.isJsonObject()) keys(key, item.getAsJsonObject(), file, out);
                }
            }
        }
    }

    private static void check(WorldDef def, String file, List<Problem> out) {
        // Terrain, path, pedestal and decoration blocks and mob types are only checked when the
        // required mod is present; otherwise its ids aren't registered and the fallback world is used instead.
        boolean present = def.requires().map(r -> mods.contains(r.mod())).orElse(true);
        // Shared by every block check for this world, so a repeated block string is parsed and
        // reported once, under the first field that used it.
        Set<String> seen = new HashSet<>();
        WorldDef.Terrain t = def.terrain();
        if (present) {
            for (String s : List.of(t.top(), t.under(), t.deep(), t.tip(), t.plinth())) block(s, "terrain", false, file, out, seen);
            for (List<String> list : List.of(t.patches(), t.ores(), t.seams())) {
                list.forEach(patch -> block(patch, "terrain", false, file, out, seen));
            }
            t.fluid().ifPresent(fluid -> block(fluid, "terrain.fluid", false, file, out, seen));
            block(t.bed(), "terrain.bed", false, file, out, seen);
            t.underside().ifPresent(u -> block(u.block(), "terrain.underside", false, file, out, seen));
            WorldDef.Paths p = def.paths();
            for (String s : List.of(p.laid(), p.marker(), p.loose())) block(s, "paths", false, file, out, seen);
            WorldDef.Pedestal d = def.pedestal();
            for (String s : List.of(d.post(), d.cap(), d.goal(), d.challenge(), d.pad())) block(s, "pedestal", false, file, out, seen);
            // These pedestal slots may be empty, and an empty slot is skipped rather than parsed.
            for (String s : List.of(d.optional(), d.accept(), d.fail())) {
                if (!s.isEmpty()) block(s, "pedestal", false, file, out, seen);
            }
        }
        // Checked whether or not the required mod is present; byName with a null default yields
        // null for any unknown color.
        if (DyeColor.byName(def.banner(), null) == null) out.add(new Problem(file, "Unknown banner color " + def.banner()));
        // Decoration types and cover and feature rules are checked even without the mod; only
        // block ids are skipped.
        for (WorldDef.Decoration d : def.decorations()) {
            switch (d.type()) {
                case "tree" -> {
                    if (present) block(d.log(), "decorations.log", false, file, out, seen);
                    if (present) block(d.leaves(), "decorations.leaves", false, file, out, seen);
                }
                case "pile" -> {
                    if (present) block(d.block(), "decorations.block", false, file, out, seen);
                }
                case "cover" -> {
                    // Reported even when the mod is absent, since it concerns the file's shape
                    // rather than registered ids.
                    if (d.blocks().isEmpty()) out.add(new Problem(file, "A cover decoration needs a blocks list"));
                    if (present) d.blocks().forEach(w -> block(w.block(), "decorations.blocks", false, file, out, seen));
                    if (present && !d.on().isEmpty()) block(d.on(), "decorations.on", false, file, out, seen);
                }
                case "structure" -> {} // checked by structures()
                case "feature" -> {
                    // Compared against WorldBuilder.FEATURES; the message lists them sorted.
                    if (!WorldBuilder.FEATURES.contains(d.id())) {
                        out.add(new Problem(file, "Unknown decoration feature " + d.id()
                                + ", known: " + String.join(", ", WorldBuilder.FEATURES.stream().sorted().toList())));
                    }
                }
                default -> out.add(new Problem(file, "Unknown decoration type " + d.type()
                        + ", use " + String.join(", ", DECORATIONS.stream().sorted().toList())));
            }
        }
        for (WorldDef.Mob m : def.mobs()) {
            Identifier id = Identifier.tryParse(m.type());
            EntityType<?> type = id == null ? null
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            // An unregistered mob counts only when the mod is present; with the mod absent its
            // entities are expected to be missing.
            if (type == null && present) out.add(new Problem(file, "Unknown mob " + m.type()));
            // The move name is always checked, whatever the mod state.
            if (WorldMobs.move(m.move()) == null) {
                out.add(new Problem(file, "Unknown mob move " + m.move() + ", use walk, hop, fly, swim, lava or drift"));
            }
            // Variants can only be checked against a resolved type, so unknown types skip this.
            if (type != null) {
                m.variant().filter(v -> !MobVariants.valid(type, v)).ifPresent(v -> {
                    List<String> options = MobVariants.options(type);
                    out.add(new Problem(file, "Unknown mob variant " + v + " for " + m.type()
                            + (options.isEmpty() ? ", it has no variants" : ", use random, " + String.join(", ", options))));
                });
            }
        }
        // Compared against STYLES; the message lists them sorted.
        if (!STYLES.contains(def.particles().style())) {
            out.add(new Problem(file, "Unknown particle style " + def.particles().style()
                    + ", use " + String.join(", ", STYLES.stream().sorted().toList())));
        }
        // Each sound must parse as an id and name a registered sound event.
        def.sounds().ifPresent(sounds -> {
            // Both the rare and common sounds are checked.
            for (String sound : List.of(sounds.rare(), sounds.common())) {
                Identifier soundId = Identifier.tryParse(sound);
                if (soundId == null || BuiltInRegistries.SOUND_EVENT.getOptional(soundId).isEmpty()) {
                    out.add(new Problem(file, "Unknown sound " + sound));
                }
            }
        });
    }

    private static void block(String text, String field, boolean air, String file, List<Problem> out, Set<String> seen) {
        // A text already in seen returns at once, so one bad block yields a single problem.
        if (!seen.add(text)) return;
        try {
            BlockState state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, text, false).blockState();
            // With air false, a state that parses to air is reported, even though the id itself is
            // valid.
            if (!air && state.isAir()) out.add(new Problem(file, field + " can't be air"));
        } catch (CommandSyntaxException e) {
            // The parser's own message is kept so the file names which part of the text failed.
            out.add(new Problem(file, "Bad block " + text + " in " + field + ": " + e.getMessage()));
        }
    }
}

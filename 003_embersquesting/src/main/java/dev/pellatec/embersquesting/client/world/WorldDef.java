package dev.pellatec.embersquesting.client.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A questbook world theme, read entirely from data. The {@code form} field
 * decides which shape the rest of the fields describe.
 */
public record WorldDef(
        String name,
        WorldTheme.Form form,
        Optional<Requires> requires,
        Match match,
        Sky sky,
        Terrain terrain,
        Land land,
        Paths paths,
        Pedestal pedestal,
        String banner,
        List<Decoration> decorations,
        List<Mob> mobs,
        Particles particles,
        Optional<Sounds> sounds,
        Display display
) {
    /** A colour written as hex, either #RRGGBB or #AARRGGBB. */
    public static final Codec<Integer> COLOR = Codec.STRING.comapFlatMap(
            WorldDef::color,
            c -> (c >>> 24) == 0xFF
                    ? String.format(java.util.Locale.ROOT, "#%06X", c & 0xFFFFFF)
                    : String.format(java.util.Locale.ROOT, "#%08X", c));

    /** A form, written as its lower-case name. */
    public static final Codec<WorldTheme.Form> FORM = Codec.STRING.comapFlatMap(s -> {
        // Matching is exact against the lower-case enum name, so "Island" or " island" is an
        // unknown form. Adding an enum constant makes it readable here with no other change, but
        // the hint text below lists the names by hand.
        for (WorldTheme.Form f : WorldTheme.Form.values()) {
            if (f.name().toLowerCase(Locale.ROOT).equals(s)) {
                return DataResult.success(f);
            }
        }
        // The hint names the four forms by hand and must be kept in step with WorldTheme.Form.
        return DataResult.error(() -> "Unknown form " + s + ", use island, ground, cavern or bridges");
    }, f -> f.name().toLowerCase(Locale.ROOT));

    /**
     * Only "form" is required at this level; every other field falls back to the matching default,
     * so a file holding just a form decodes to PLAIN with that form.
     */
    public static final Codec<WorldDef> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("name", "").forGetter(WorldDef::name),
            FORM.fieldOf("form").forGetter(WorldDef::form),
            Requires.CODEC.optionalFieldOf("requires").forGetter(WorldDef::requires),
            Match.CODEC.optionalFieldOf("match", Match.NONE).forGetter(WorldDef::match),
            Sky.CODEC.optionalFieldOf("sky", Sky.PLAIN).forGetter(WorldDef::sky),
            Terrain.CODEC.optionalFieldOf("terrain", Terrain.PLAIN).forGetter(WorldDef::terrain),
            Land.CODEC.optionalFieldOf("land", Land.PLAIN).forGetter(WorldDef::land),
            Paths.CODEC.optionalFieldOf("paths", Paths.PLAIN).forGetter(WorldDef::paths),
            Pedestal.CODEC.optionalFieldOf("pedestal", Pedestal.PLAIN).forGetter(WorldDef::pedestal),
            Codec.STRING.optionalFieldOf("banner", "white").forGetter(WorldDef::banner),
            Decoration.CODEC.listOf().optionalFieldOf("decorations", List.of()).forGetter(WorldDef::decorations),
            Mob.CODEC.listOf().optionalFieldOf("mobs", List.of()).forGetter(WorldDef::mobs),
            Particles.CODEC.optionalFieldOf("particles", Particles.PLAIN).forGetter(WorldDef::particles),
            Sounds.CODEC.optionalFieldOf("sounds").forGetter(WorldDef::sounds),
            Display.CODEC.optionalFieldOf("display", Display.ON).forGetter(WorldDef::display)
    ).apply(i, WorldDef::new));

    /** The defaults every field falls back to. */
    public static final WorldDef PLAIN = new WorldDef("", WorldTheme.Form.ISLAND, Optional.empty(), Match.NONE,
            Sky.PLAIN,
            Terrain.PLAIN,
            Land.PLAIN,
            Paths.PLAIN,
            Pedestal.PLAIN,
            "white",
            List.of(),
            List.of(),
            Particles.PLAIN,
            Optional.empty(),
            Display.ON);

    /**
     * A mod the theme depends on.
     *
     * @param mod the mod that must be present
     * @param fallback the theme used in its place
     */
    public record Requires(String mod, String fallback) {
        /**
         * Both keys are required; a requires object without a fallback fails to decode.
         */
        public static final Codec<Requires> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("mod").forGetter(Requires::mod),
                Codec.STRING.fieldOf("fallback").forGetter(Requires::fallback))
                .apply(i, Requires::new));
    }

    /**
     * Which icons belong to this world.
     *
     * @param priority ranks this world against others
     * @param icons block and item ids
     * @param grounds ground block ids
     * @param namespaces mod namespaces
     */
    public record Match(int priority, List<String> icons, List<String> grounds, List<String> namespaces) {
        /**
         * Priority 0 with empty lists; this is also what a missing "match" decodes to.
         */
        public static final Match NONE = new Match(0, List.of(), List.of(), List.of());

        /**
         * Each list defaults to empty on its own, so a match may give only namespaces.
         */
        public static final Codec<Match> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("priority", 0).forGetter(Match::priority),
                Codec.STRING.listOf().optionalFieldOf("icons", List.of()).forGetter(Match::icons),
                Codec.STRING.listOf().optionalFieldOf("grounds", List.of()).forGetter(Match::grounds),
                Codec.STRING.listOf().optionalFieldOf("namespaces", List.of()).forGetter(Match::namespaces))
                .apply(i, Match::new));
    }

    /**
     * The sky behind the world.
     *
     * @param colors five gradient stops
     * @param daylit whether the sky follows daylight
     * @param fog optional fog colour
     * @param clouds optional cloud tint and opacity
     */
    public record Sky(
            List<Integer> colors,
            boolean daylit,
            Optional<Integer> fog,
            Optional<Clouds> clouds
    ) {
        /**
         * Five stops, matching the five-entry list the codec demands, so the default would also
         * pass decoding if it were written out.
         */
        public static final Sky PLAIN = new Sky(
                List.of(0xFF6CA9EE, 0xFFCFE6FA, 0xFF9CCBF5, 0xFF5B9DE8, 0xFF2F6FD0),
                true,
                Optional.empty(),
                Optional.empty());

        /**
         * If a sky object is given, its "colors" must be present with exactly five entries; only
         * leaving out the whole sky gives PLAIN.
         */
        public static final Codec<Sky> CODEC = RecordCodecBuilder.create(i -> i.group(
                // Exactly five stops are required.
                COLOR.listOf(5, 5).fieldOf("colors").forGetter(Sky::colors),
                Codec.BOOL.optionalFieldOf("daylit", true).forGetter(Sky::daylit),
                COLOR.optionalFieldOf("fog").forGetter(Sky::fog),
                Clouds.CODEC.optionalFieldOf("clouds").forGetter(Sky::clouds))
                .apply(i, Sky::new));
    }

    /** Cloud tint and opacity. */
    public record Clouds(int color, float opacity) {
        /**
         * Opacity defaults to 1 and has no range check.
         */
        public static final Codec<Clouds> CODEC = RecordCodecBuilder.create(i -> i.group(
                COLOR.fieldOf("color").forGetter(Clouds::color),
                Codec.FLOAT.optionalFieldOf("opacity", 1f).forGetter(Clouds::opacity))
                .apply(i, Clouds::new));
    }

    /**
     * Turns a # hex string into an ARGB int, with six digits read as opaque. Decode failures come
     * back as DataResult errors, so a bad colour is reported instead of being thrown.
     */
    private static com.mojang.serialization.DataResult<Integer> color(String s) {
        // A value without a leading # becomes empty here and fails the length check, so "6CA9EE"
        // is rejected rather than read as hex.
        String hex = s.startsWith("#") ? s.substring(1) : "";
        // Only 6 or 8 digits pass; 3- or 4-digit short forms and the empty string after a lone #
        // are errors.
        if (hex.length() != 6 && hex.length() != 8) {
            return com.mojang.serialization.DataResult.error(() -> "Color " + s + " must be #RRGGBB or #AARRGGBB");
        }
        try {
            // Parsing as a long lets eight digits with a high alpha byte, such as FF6CA9EE, go
            // past the int limit; the cast then keeps the low 32 bits, so the ARGB bits come out
            // as a negative int. A sign or space inside the digits still throws and is reported
            // below.
            int value = (int) Long.parseLong(hex, 16);
            // Six digits carry no alpha, so they are taken as fully opaque.
            return com.mojang.serialization.DataResult.success(hex.length() == 6 ? 0xFF000000 | value : value);
        } catch (NumberFormatException e) {
            // Long.parseLong throws on any non-hex character, which turns into a decode error
            // instead of an exception leaving the codec.
            return com.mojang.serialization.DataResult.error(() -> "Color " + s + " is not hexadecimal");
        }
    }

    /** The blocks the ground is built from. */
    public record Terrain(
            String top,
            String under,
            String deep,
            String tip,
            List<String> patches,
            List<String> ores,
            List<String> seams,
            String plinth,
            Optional<String> fluid,
            String bed,
            boolean customGround,
            Optional<Underside> underside
    ) {
        /**
         * These values double as the per-field defaults in the codec below, so changing one here
         * changes what a missing key decodes to.
         */
        public static final Terrain PLAIN = new Terrain(
                "minecraft:grass_block",
                "minecraft:dirt",
                "minecraft:stone",
                "minecraft:deepslate",
                List.of(),
                List.of(),
                List.of(),
                "minecraft:stone_bricks",
                Optional.empty(),
                "minecraft:gravel",
                false,
                Optional.empty());

        /**
         * Missing single-block fields take PLAIN's value, while missing lists mean none, and a
         * missing fluid or underside stays empty.
         */
        public static final Codec<Terrain> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("top", PLAIN.top).forGetter(Terrain::top),
                Codec.STRING.optionalFieldOf("under", PLAIN.under).forGetter(Terrain::under),
                Codec.STRING.optionalFieldOf("deep", PLAIN.deep).forGetter(Terrain::deep),
                Codec.STRING.optionalFieldOf("tip", PLAIN.tip).forGetter(Terrain::tip),
                Codec.STRING.listOf().optionalFieldOf("patches", List.of()).forGetter(Terrain::patches),
                Codec.STRING.listOf().optionalFieldOf("ores", List.of()).forGetter(Terrain::ores),
                Codec.STRING.listOf().optionalFieldOf("seams", List.of()).forGetter(Terrain::seams),
                Codec.STRING.optionalFieldOf("plinth", PLAIN.plinth).forGetter(Terrain::plinth),
                Codec.STRING.optionalFieldOf("fluid").forGetter(Terrain::fluid),
                Codec.STRING.optionalFieldOf("bed", PLAIN.bed).forGetter(Terrain::bed),
                Codec.BOOL.optionalFieldOf("custom_ground", false).forGetter(Terrain::customGround),
                Underside.CODEC.optionalFieldOf("underside").forGetter(Terrain::underside))
                .apply(i, Terrain::new));
    }

    /**
     * The shape of the land.
     *
     * @param relief height swing of the ground
     * @param spread continent frequency
     * @param ponds pond placement, [-1,1]
     * @param river river width, [0,1]
     * @param pondClear distance pond trees keep from the edge
     * @param dunes whether dunes are shaped
     * @param deepPonds whether ponds are lowered
     */
    public record Land(float relief, float spread, float ponds, float river, float pondClear, boolean dunes, boolean deepPonds) {
        /**
         * The default ponds value of -0.5 lies inside the [-1,1] range the codec enforces, and
         * every other default is inside its range too.
         */
        public static final Land PLAIN = new Land(1.0f, 0.4f, -0.5f, 0.0f, 2.3f, false, false);

        /**
         * A value outside its range is a decode error, not clamped, so relief 5 makes the whole
         * land object fail.
         */
        public static final Codec<Land> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0f, 4f).optionalFieldOf("relief", PLAIN.relief).forGetter(Land::relief),
                Codec.floatRange(0f, 4f).optionalFieldOf("spread", PLAIN.spread).forGetter(Land::spread),
                Codec.floatRange(-1f, 1f).optionalFieldOf("ponds", PLAIN.ponds).forGetter(Land::ponds),
                Codec.floatRange(0f, 1f).optionalFieldOf("river", PLAIN.river).forGetter(Land::river),
                Codec.floatRange(0f, 8f).optionalFieldOf("pond_clear", PLAIN.pondClear).forGetter(Land::pondClear),
                Codec.BOOL.optionalFieldOf("dunes", false).forGetter(Land::dunes),
                Codec.BOOL.optionalFieldOf("deep_ponds", false).forGetter(Land::deepPonds))
                .apply(i, Land::new));
    }

    /** The blocks the paths are made of. */
    public record Paths(String laid, String marker, String loose) {
        /**
         * Also serve as per-field codec defaults through PLAIN.
         */
        public static final Paths PLAIN = new Paths(
                "minecraft:dirt_path",
                "minecraft:mossy_cobblestone",
                "minecraft:coarse_dirt");

        /**
         * Each block falls back to PLAIN on its own, so a theme can override just one.
         */
        public static final Codec<Paths> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("laid", PLAIN.laid).forGetter(Paths::laid),
                Codec.STRING.optionalFieldOf("marker", PLAIN.marker).forGetter(Paths::marker),
                Codec.STRING.optionalFieldOf("loose", PLAIN.loose).forGetter(Paths::loose))
                .apply(i, Paths::new));
    }

    /** The blocks the quest pedestals are made of. */
    public record Pedestal(
            String post,
            String cap,
            String goal,
            String challenge,
            String pad,
            String optional,
            String accept,
            String fail
    ) {
        /**
         * The last three blocks default to the empty string, which callers have to treat as "no
         * block".
         */
        public static final Pedestal PLAIN = new Pedestal(
                "minecraft:stone_brick_wall",
                "minecraft:smooth_stone_slab",
                "minecraft:chiseled_stone_bricks",
                "minecraft:gold_block",
                "minecraft:lodestone",
                "",
                "",
                "");

        /**
         * optional, accept and fail fall back to "" here as well, matching PLAIN.
         */
        public static final Codec<Pedestal> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("post", PLAIN.post).forGetter(Pedestal::post),
                Codec.STRING.optionalFieldOf("cap", PLAIN.cap).forGetter(Pedestal::cap),
                Codec.STRING.optionalFieldOf("goal", PLAIN.goal).forGetter(Pedestal::goal),
                Codec.STRING.optionalFieldOf("challenge", PLAIN.challenge).forGetter(Pedestal::challenge),
                Codec.STRING.optionalFieldOf("pad", PLAIN.pad).forGetter(Pedestal::pad),
                Codec.STRING.optionalFieldOf("optional", "").forGetter(Pedestal::optional),
                Codec.STRING.optionalFieldOf("accept", "").forGetter(Pedestal::accept),
                Codec.STRING.optionalFieldOf("fail", "").forGetter(Pedestal::fail))
                .apply(i, Pedestal::new));
    }

    /** A block with a pick weight. */
    public record Weighted(String block, int weight) {
        /**
         * Weight must be 1 to 1000, so no entry in a palette can be zero-weighted.
         */
        public static final Codec<Weighted> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("block").forGetter(Weighted::block),
                Codec.intRange(1, 1000).optionalFieldOf("weight", 1).forGetter(Weighted::weight))
                .apply(i, Weighted::new));
    }

    /**
     * A decoration scattered over the world.
     *
     * @param type the decoration kind
     * @param id optional feature id
     * @param block block to place
     * @param on ground the decoration rests on
     * @param log trunk block for trees
     * @param leaves leaf block for trees
     * @param blocks weighted block palette
     * @param height two-value height range
     * @param count how many to place
     * @param perCells or one per this many ground cells
     * @param chance placement chance
     */
    public record Decoration(
            String type,
            String id,
            String block,
            String on,
            String log,
            String leaves,
            List<Weighted> blocks,
            List<Integer> height,
            int count,
            int perCells,
            float chance
    ) {
        /**
         * Only type is required. height must hold exactly two values, each 1 to 12, and defaults
         * to [4,5]; count and per_cells both default to 0.
         */
        public static final Codec<Decoration> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("type").forGetter(Decoration::type),
                Codec.STRING.optionalFieldOf("id", "").forGetter(Decoration::id),
                Codec.STRING.optionalFieldOf("block", "").forGetter(Decoration::block),
                Codec.STRING.optionalFieldOf("on", "").forGetter(Decoration::on),
                Codec.STRING.optionalFieldOf("log", "minecraft:oak_log").forGetter(Decoration::log),
                Codec.STRING.optionalFieldOf("leaves", "minecraft:oak_leaves").forGetter(Decoration::leaves),
                Weighted.CODEC.listOf().optionalFieldOf("blocks", List.of()).forGetter(Decoration::blocks),
                Codec.intRange(1, 12).listOf(2, 2).optionalFieldOf("height", List.of(4, 5)).forGetter(Decoration::height),
                Codec.intRange(0, 64).optionalFieldOf("count", 0).forGetter(Decoration::count),
                Codec.intRange(0, 100_000).optionalFieldOf("per_cells", 0).forGetter(Decoration::perCells),
                Codec.floatRange(0f, 1f).optionalFieldOf("chance", 0.3f).forGetter(Decoration::chance))
                .apply(i, Decoration::new));
    }

    /**
     * A creature shown in the world.
     *
     * @param type entity id
     * @param move how it moves
     * @param per one per this many ground cells
     * @param max the most shown at once
     * @param variant optional variant
     */
    public record Mob(String type, String move, int per, int max, Optional<String> variant) {
        /**
         * per defaults to 200 and max to 1; max is capped at 8 and per is allowed to be 0.
         */
        public static final Codec<Mob> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("type").forGetter(Mob::type),
                Codec.STRING.optionalFieldOf("move", "walk").forGetter(Mob::move),
                Codec.intRange(0, 10_000).optionalFieldOf("per", 200).forGetter(Mob::per),
                Codec.intRange(0, 8).optionalFieldOf("max", 1).forGetter(Mob::max),
                Codec.STRING.optionalFieldOf("variant").forGetter(Mob::variant))
                .apply(i, Mob::new));
    }

    /**
     * The world's ambient particles.
     *
     * @param style particle style
     * @param count how many
     * @param color ARGB
     */
    public record Particles(String style, int count, int color) {
        /**
         * The default colour is opaque white, and it encodes back as #FFFFFF through COLOR.
         */
        public static final Particles PLAIN = new Particles("motes", 16, 0xFFFFFFFF);

        /**
         * count is limited to 0-200, so 0 switches the particles off without leaving out the
         * block.
         */
        public static final Codec<Particles> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("style", PLAIN.style).forGetter(Particles::style),
                Codec.intRange(0, 200).optionalFieldOf("count", PLAIN.count).forGetter(Particles::count),
                COLOR.optionalFieldOf("color", PLAIN.color).forGetter(Particles::color))
                .apply(i, Particles::new));
    }

    /**
     * The world's ambient sounds.
     *
     * @param rare the rarer sound
     * @param common the more frequent sound
     * @param odds how often a sound plays
     */
    public record Sounds(String rare, String common, int odds) {
        /**
         * Both sounds are required once a sounds object is present; odds is 1 to 100 and defaults
         * to 4.
         */
        public static final Codec<Sounds> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("rare").forGetter(Sounds::rare),
                Codec.STRING.fieldOf("common").forGetter(Sounds::common),
                Codec.intRange(1, 100).optionalFieldOf("odds", 4).forGetter(Sounds::odds))
                .apply(i, Sounds::new));
    }

    /** Which visual features the theme shows. All are on by default. */
    public record Display(
            boolean namePlates,
            boolean labels,
            boolean tooltips,
            boolean glow,
            boolean rings,
            boolean sparks,
            boolean hoverGlow,
            boolean iconMotion,
            boolean particles,
            boolean blockParticles,
            boolean celebration
    ) {
        /**
         * Every flag is on, matching each codec default, so leaving out "display" and writing {}
         * give the same result.
         */
        public static final Display ON = new Display(true, true, true, true, true, true, true, true, true, true, true);

        /**
         * Each key falls back to true, so a theme only lists the features it turns off.
         */
        public static final Codec<Display> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("name_plates", true).forGetter(Display::namePlates),
                Codec.BOOL.optionalFieldOf("labels", true).forGetter(Display::labels),
                Codec.BOOL.optionalFieldOf("tooltips", true).forGetter(Display::tooltips),
                Codec.BOOL.optionalFieldOf("glow", true).forGetter(Display::glow),
                Codec.BOOL.optionalFieldOf("rings", true).forGetter(Display::rings),
                Codec.BOOL.optionalFieldOf("sparks", true).forGetter(Display::sparks),
                Codec.BOOL.optionalFieldOf("hover_glow", true).forGetter(Display::hoverGlow),
                Codec.BOOL.optionalFieldOf("icon_motion", true).forGetter(Display::iconMotion),
                Codec.BOOL.optionalFieldOf("particles", true).forGetter(Display::particles),
                Codec.BOOL.optionalFieldOf("block_particles", true).forGetter(Display::blockParticles),
                Codec.BOOL.optionalFieldOf("celebration", true).forGetter(Display::celebration))
                .apply(i, Display::new));
    }

    /** Blocks placed on the underside of the ground. */
    public record Underside(String block, float chance, int minThick, int maxThick, boolean natural) {
        /**
         * block and chance are required. The thickness values have no range check and no check
         * that min is at most max.
         */
        public static final Codec<Underside> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("block").forGetter(Underside::block),
                Codec.floatRange(0f, 1f).fieldOf("chance").forGetter(Underside::chance),
                Codec.INT.optionalFieldOf("min_thick", 0).forGetter(Underside::minThick),
                Codec.INT.optionalFieldOf("max_thick", 99).forGetter(Underside::maxThick),
                Codec.BOOL.optionalFieldOf("natural", false).forGetter(Underside::natural))
                .apply(i, Underside::new));
    }

}

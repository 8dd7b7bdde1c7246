package dev.pellatec.embersquesting.client.world;

import dev.pellatec.embersquesting.quest.Chapter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * The palette of one chapter's world, resolved from its {@link WorldDef}: its blocks, sky and
 * land shape.
 */
public final class WorldTheme {

    final Identifier id;
    final WorldDef def;
    /** The decorations {@link #def} lists. */
    final List<WorldDef.Decoration> decorations;
    /** Every {@code feature} decoration's id; {@link #has} asks what this holds. */
    final List<String> features;
    boolean chosenGround;
    int[] sky;
    int clouds, fog;

    /** The shape of a world's land: a floating isle, flat ground, a cavern, or bridges over a deep. */
    public enum Form { ISLAND, GROUND, CAVERN, BRIDGES }

    /** The blocks the land is made of: its surface, the earth beneath, and the stone below that. */
    BlockState top = Blocks.GRASS_BLOCK.defaultBlockState();
    BlockState under = Blocks.DIRT.defaultBlockState();
    BlockState deep = Blocks.STONE.defaultBlockState();
    /** The rock shown at the land's tips. */
    BlockState tip = Blocks.DEEPSLATE.defaultBlockState();
    /** Surface variants — cracked, mossy — scattered over the top. */
    BlockState[] patches = {};
    /** Ores pressed into the stone. */
    BlockState[] ores = {};

    /**
     * Blocks run in seams through the stone.
     */
    BlockState[] seams = {};
    /**
     * The block a plinth is built of.
     */
    BlockState plinth = Blocks.STONE_BRICKS.defaultBlockState();
    /**
     * How roughly the ground rolls.
     */
    float relief = 1f;
    /**
     * How widely the land spreads its shapes.
     */
    float spread = .4f;
    /**
     * What a basin floods with, if anything.
     */
    @Nullable BlockState fluid;
    /**
     * What a pond lies on.
     */
    BlockState bed = Blocks.GRAVEL.defaultBlockState();
    /**
     * The noise floor a basin needs to flood.
     */
    float ponds = -.5f;
    /**
     * The width of the rivers, zero letting none through.
     */
    float river;
    /**
     * How many blocks clear of a pond the land's own features keep.
     */
    float pondClear = 2.3f;

    /** Pavement and its edging, for venues that want the ground to read as built. */
    BlockState laid = Blocks.DIRT_PATH.defaultBlockState();
    BlockState marker = Blocks.MOSSY_COBBLESTONE.defaultBlockState();
    /**
     * The rough, loose block scattered beside the paths.
     */
    BlockState loose = Blocks.COARSE_DIRT.defaultBlockState();

    /** The pedestal's blocks and the sigils a quest's state decorates it with. */
    BlockState post = Blocks.STONE_BRICK_WALL.defaultBlockState();
    BlockState cap = Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
    BlockState goal = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
    BlockState challenge = Blocks.GOLD_BLOCK.defaultBlockState();
    BlockState pad = Blocks.LODESTONE.defaultBlockState();
    /** The chosen-optional sigil, distinct from the accepted and rejected ones. */
    @Nullable BlockState optional;
    /**
     * The sigil an accepted quest shows.
     */
    @Nullable BlockState accept;
    @Nullable BlockState fail;
    /** The block beneath the land, if the world names one. */
    @Nullable BlockState underside;

    WorldTheme(Identifier id, WorldDef def) {
        this.id = id;
        this.def = def;
        this.decorations = def.decorations();
        this.features = decorations.stream()
                .filter(d -> d.type().equals("feature"))
                .map(WorldDef.Decoration::id)
                .toList();
        var sky = def.sky();
        // Colours are copied into a primitive array once, so sky() can clone it cheaply.
        this.sky = sky.colors().stream().mapToInt(Integer::intValue).toArray();
        this.fog = sky.fog().orElse(0);
        // Clouds stay 0, meaning hidden, when the sky defines none.
        sky.clouds().ifPresent(c -> clouds(c.color(), c.opacity()));
        var terrain = def.terrain();
        this.top = WorldDefs.state(terrain.top());
        this.under = WorldDefs.state(terrain.under());
        this.deep = WorldDefs.state(terrain.deep());
        this.tip = WorldDefs.state(terrain.tip());
        this.patches = states(terrain.patches());
        this.ores = states(terrain.ores());
        this.seams = states(terrain.seams());
        this.plinth = WorldDefs.state(terrain.plinth());
        this.fluid = terrain.fluid().map(WorldDefs::state).orElse(null);
        this.bed = WorldDefs.state(terrain.bed());
        // This starts from the definition and is overwritten by ground() when a block is applied
        // later.
        this.chosenGround = terrain.customGround();
        this.underside = terrain.underside().map(u -> WorldDefs.state(u.block())).orElse(null);
        var land = def.land();
        this.relief = land.relief();
        this.spread = land.spread();
        this.ponds = land.ponds();
        this.river = land.river();
        this.pondClear = land.pondClear();
        this.laid = WorldDefs.state(def.paths().laid());
        this.marker = WorldDefs.state(def.paths().marker());
        this.loose = WorldDefs.state(def.paths().loose());
        var pedestal = def.pedestal();
        this.post = WorldDefs.state(pedestal.post());
        this.cap = WorldDefs.state(pedestal.cap());
        this.goal = WorldDefs.state(pedestal.goal());
        this.challenge = WorldDefs.state(pedestal.challenge());
        this.pad = WorldDefs.state(pedestal.pad());
        this.optional = variant(pedestal.optional());
        this.accept = variant(pedestal.accept());
        this.fail = variant(pedestal.fail());
    }

    /** The world a chapter grows. */
    public static WorldTheme of(Chapter chapter) {
        return WorldDefs.theme(chapter);
    }

    /** The variant block a world names, or {@code null} where it names none. */
    private static @Nullable BlockState variant(String id) {
        // An empty id means no variant, and the pedestal then shows no sigil for that state.
        return id.isEmpty() ? null : WorldDefs.state(id);
    }

    /** A venue's variant sigil, or {@code null} where it names none. */
    @Nullable BlockState variant(int kind) {
        // Kinds 1 to 3 map to optional, accept and fail. Any other kind yields null.
        return switch (kind) {
            case WorldBuilder.OPTIONAL -> optional;
            case WorldBuilder.ACCEPT -> accept;
            case WorldBuilder.FAIL -> fail;
            default -> null;
        };
    }

    private static BlockState[] states(List<String> ids) {
        return ids.stream().map(WorldDefs::state).toArray(BlockState[]::new);
    }

    public Identifier id() {
        return this.id;
    }

    public WorldDef def() {
        return this.def;
    }

    public Form form() {
        return this.def.form();
    }

    /**
     * Whether this world's sky is daylit.
     */
    public boolean daylit() {
        return this.def.sky().daylit();
    }

    public DyeColor banner() {
        return DyeColor.byName(this.def.banner(), DyeColor.WHITE);
    }

    public int tint() {
        return this.def.particles().color();
    }

    /**
     * Whether this world places the named feature, as its definition lists it.
     */
    public boolean has(String feature) {
        return this.features.contains(feature);
    }

    /**
     * A copy of the sky's colours.
     */
    public int[] sky() {
        // The array is cloned so callers cannot change the theme's sky.
        return this.sky.clone();
    }

    /**
     * The clouds' ARGB tint, alpha included; zero where they are hidden.
     */
    public int clouds() {
        return this.clouds;
    }

    /**
     * The fog's RGB tint.
     */
    public int fog() {
        return this.fog;
    }

    /**
     * The pavement paths are laid with.
     */
    public BlockState laid() {
        return this.laid;
    }

    /**
     * The edging along the paths.
     */
    public BlockState marker() {
        return this.marker;
    }

    /**
     * The loose pieces scattered beside the paths.
     */
    public BlockState loose() {
        return this.loose;
    }

    /**
     * Make the given block this world's ground, swapping path blocks that would match it for
     * stand-ins. Blocks that are not plain models, or carry a fluid, are ignored.
     */
    void ground(Block block) {
        var state = block.defaultBlockState();
        // Only plain-model blocks with no fluid can stand in as ground. Anything else leaves the
        // theme untouched, chosenGround included.
        if (state.getRenderShape() != RenderShape.MODEL || !state.getFluidState().isEmpty()) {
            return;
        }
        // Farmland is shown fully wet. Blocks without a moisture property pass through unchanged.
        state = with(state, BlockStateProperties.MOISTURE, 7);
        var soil = state.is(BlockTags.DIRT) || state.is(Blocks.FARMLAND);
        // Any ground other than grass counts as a chosen ground.
        this.chosenGround = !state.is(Blocks.GRASS_BLOCK);
        this.top = state;
        this.patches = variants(block);
        // Dirt-like soils keep the earth and plinth from the definition. Any other block also
        // fills the layer beneath and the plinth, with the plinth falling back to polished
        // andesite where it would match the new ground.
        if (!soil) {
            this.under = state;
            this.plinth = pick(this.plinth, state, Blocks.POLISHED_ANDESITE.defaultBlockState());
        }
        if (this.laid.getBlock() == block) {
            this.laid = pick(Blocks.SMOOTH_STONE.defaultBlockState(), state, Blocks.POLISHED_ANDESITE.defaultBlockState());
        }
        if (this.marker.getBlock() == block) {
            this.marker = pick(Blocks.COBBLESTONE.defaultBlockState(), state, Blocks.GRAVEL.defaultBlockState());
        }
        if (this.loose.getBlock() == block) {
            this.loose = pick(Blocks.GRAVEL.defaultBlockState(), state, Blocks.COARSE_DIRT.defaultBlockState());
        }
        // Farmland keeps dirt beneath it and dirt-toned paths around it.
        if (state.is(Blocks.FARMLAND)) {
            this.under = Blocks.DIRT.defaultBlockState();
            this.laid = Blocks.DIRT_PATH.defaultBlockState();
            this.marker = Blocks.COARSE_DIRT.defaultBlockState();
            this.loose = Blocks.ROOTED_DIRT.defaultBlockState();
        }
    }

    /**
     * {@code wanted} where it is not what was replaced, else a stand-in — a ground must not sweep
     * its own material away and flatten the paths into it.
     */
    private static BlockState pick(BlockState wanted, BlockState not, BlockState otherwise) {
        // Blocks are compared, not states, so a variant state of the same block still counts as a
        // match.
        return wanted.getBlock() == not.getBlock() ? otherwise : wanted;
    }

    /**
     * The {@code cracked_} and {@code mossy_} variants of a block, where they are registered.
     */
    private static BlockState[] variants(Block block) {
        var id = BuiltInRegistries.BLOCK.getKey(block);
        var out = new ArrayList<BlockState>();
        for (var prefix : new String[]{"cracked_", "mossy_"}) {
            // tryBuild gives null on an illegal id. WorldDefs.block then decides what an absent or
            // unregistered block returns, and only non-null results are kept.
            var found = WorldDefs.block(Identifier.tryBuild(id.getNamespace(), prefix + id.getPath()));
            if (found != null) {
                out.add(found.defaultBlockState());
            }
        }
        return out.toArray(new BlockState[0]);
    }

    /**
     * Set a property the block carries, and pass a state without it through unchanged.
     */
    static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, T value) {
        return state.hasProperty(property) ? state.setValue(property, value) : state;
    }

    /**
     * A block from Create by path; an unregistered id resolves to air rather than throwing.
     */
    static Block create(String path) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("create", path));
    }

    static boolean createLoaded() {
        // An id that is not registered resolves to air, so finding air here means Create is
        // absent.
        return create("andesite_casing") != Blocks.AIR;
    }

    static Block ae2(String path) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("ae2", path));
    }

    static boolean ae2Loaded() {
        // As with Create, finding air in place of the controller means the mod is absent.
        return ae2("controller") != Blocks.AIR;
    }

    private void clouds(int rgb, float opacity) {
        // Opacity is scaled to 0-255 and put in the top byte over the low 24 bits of rgb, so 0.5
        // opacity over 0x336699 gives 0x80336699. Zero or negative opacity hides the clouds as 0,
        // and opacity above 1 carries past the alpha byte.
        this.clouds = opacity <= 0 ? 0 : Math.round(opacity * 255) << 24 | rgb & 0xFFFFFF;
    }
}

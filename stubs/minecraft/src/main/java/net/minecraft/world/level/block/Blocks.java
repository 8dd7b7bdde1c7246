// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names (and the few its block logic reaches), registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyedSet;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import java.util.function.Function;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().air().noCollision().replaceable());
    public static final Block ALLIUM = block("allium", plant());
    public static final Block AMETHYST_BLOCK = block("amethyst_block", Properties.of());
    public static final Block AMETHYST_CLUSTER = block("amethyst_cluster", Properties.of().noOcclusion(), FACING, WATERLOGGED);
    public static final AnvilBlock ANVIL = register("anvil", AnvilBlock::new, Properties.of());
    public static final Block AZALEA = block("azalea", plant());
    public static final Block AZALEA_LEAVES = register("azalea_leaves", LeavesBlock::new, Properties.of().noOcclusion());
    public static final Block AZURE_BLUET = block("azure_bluet", plant());
    public static final DyedSet<Block> BANNER = DyedSet.of(color -> register(color + "_banner",
            p -> new BannerBlock(DyeColor.byName(color, DyeColor.WHITE), p), plant()));
    public static final BarrelBlock BARREL = register("barrel", BarrelBlock::new, Properties.of());
    public static final Block BASALT = block("basalt", Properties.of(), AXIS);
    /**
     * Beds here are plain blocks with no dye colour or sleeping logic, unlike Minecraft's
     * BedBlock.
     */
    public static final DyedSet<Block> BED = DyedSet.of(color -> block(color + "_bed", Properties.of().noOcclusion(), HORIZONTAL_FACING, BED_PART, OCCUPIED));
    public static final Block BEDROCK = block("bedrock", Properties.of());
    public static final Block BEETROOTS = register("beetroots", BeetrootBlock::new, plant());
    public static final BellBlock BELL = register("bell", BellBlock::new, Properties.of());
    /**
     * Minecraft's big dripleaf also has a TILT property, which this entry leaves out.
     */
    public static final Block BIG_DRIPLEAF = block("big_dripleaf", Properties.of().noOcclusion(), HORIZONTAL_FACING, WATERLOGGED);
    public static final Block BIRCH_LEAVES = register("birch_leaves", LeavesBlock::new, Properties.of().noOcclusion());
    public static final Block BIRCH_LOG = block("birch_log", Properties.of(), AXIS);
    public static final Block BLACKSTONE = block("blackstone", Properties.of());
    public static final BlastFurnaceBlock BLAST_FURNACE = register("blast_furnace", BlastFurnaceBlock::new, Properties.of());
    public static final Block BOOKSHELF = block("bookshelf", Properties.of());
    public static final Block BRAIN_CORAL = block("brain_coral", plant(), WATERLOGGED);
    public static final Block BRAIN_CORAL_BLOCK = block("brain_coral_block", Properties.of());
    /**
     * Minecraft's brewing stand has three bottle flags, but this entry has no state properties.
     */
    public static final Block BREWING_STAND = block("brewing_stand", Properties.of().noOcclusion());
    public static final Block BROWN_MUSHROOM = block("brown_mushroom", plant());
    public static final Block BUBBLE_CORAL = block("bubble_coral", plant(), WATERLOGGED);
    public static final Block BUBBLE_CORAL_BLOCK = block("bubble_coral_block", Properties.of());
    public static final Block BUDDING_AMETHYST = block("budding_amethyst", Properties.of());
    public static final Block CACTUS = block("cactus", Properties.of().noOcclusion(), AGE_15);
    public static final CakeBlock CAKE = register("cake", CakeBlock::new, Properties.of());
    public static final Block CALCITE = block("calcite", Properties.of());
    public static final CampfireBlock CAMPFIRE = register("campfire", CampfireBlock::new, Properties.of());
    public static final AbstractCandleBlock CANDLE = candle("candle");
    public static final DyedSet<Block> CARPET = DyedSet.of(color -> block(color + "_carpet", Properties.of().noOcclusion()));
    /**
     * Carrots and potatoes use the generic CropBlock here, while Minecraft gives each its own
     * subclass with its own seed item and shape.
     */
    public static final Block CARROTS = register("carrots", CropBlock::new, plant());
    public static final Block CARTOGRAPHY_TABLE = block("cartography_table", Properties.of());
    public static final Block CARVED_PUMPKIN = block("carved_pumpkin", Properties.of(), HORIZONTAL_FACING);
    public static final AbstractCauldronBlock CAULDRON = register("cauldron", AbstractCauldronBlock::new, Properties.of());
    public static final Block CAVE_VINES = block("cave_vines", plant(), AGE_25, BERRIES);
    public static final Block CAVE_VINES_PLANT = block("cave_vines_plant", plant(), BERRIES);
    public static final ChestBlock CHEST = register("chest", ChestBlock::new, Properties.of());
    public static final AnvilBlock CHIPPED_ANVIL = register("chipped_anvil", AnvilBlock::new, Properties.of());
    /**
     * Only facing is defined here, while Minecraft's chiseled bookshelf also has six slot-occupied
     * flags.
     */
    public static final Block CHISELED_BOOKSHELF = block("chiseled_bookshelf", Properties.of(), HORIZONTAL_FACING);
    public static final Block CHISELED_DEEPSLATE = block("chiseled_deepslate", Properties.of());
    public static final Block CHISELED_SANDSTONE = block("chiseled_sandstone", Properties.of());
    public static final Block CHISELED_STONE_BRICKS = block("chiseled_stone_bricks", Properties.of());
    public static final Block CHORUS_FLOWER = block("chorus_flower", Properties.of().noOcclusion(), AGE_5);
    public static final Block CHORUS_PLANT = block("chorus_plant", Properties.of().noOcclusion(), NORTH, EAST, SOUTH, WEST, UP, DOWN);
    public static final Block COAL_ORE = block("coal_ore", Properties.of());
    public static final Block COARSE_DIRT = block("coarse_dirt", Properties.of());
    public static final Block COBBLED_DEEPSLATE = block("cobbled_deepslate", Properties.of());
    public static final Block COBBLESTONE = block("cobblestone", Properties.of());
    /**
     * Slabs here carry only WATERLOGGED, while Minecraft's slab also has a TYPE property for
     * bottom, top or double, so no slab in this list can be doubled or flipped.
     */
    public static final Block COBBLESTONE_SLAB = block("cobblestone_slab", Properties.of().noOcclusion(), WATERLOGGED);
    public static final Block COBWEB = block("cobweb", plant());
    public static final ComparatorBlock COMPARATOR = register("comparator", ComparatorBlock::new, Properties.of());
    public static final ComposterBlock COMPOSTER = register("composter", ComposterBlock::new, Properties.of());
    public static final DyedSet<Block> CONCRETE = DyedSet.of(color -> block(color + "_concrete", Properties.of()));
    public static final Block COPPER_ORE = block("copper_ore", Properties.of());
    public static final Block CORNFLOWER = block("cornflower", plant());
    public static final Block CRACKED_DEEPSLATE_BRICKS = block("cracked_deepslate_bricks", Properties.of());
    public static final Block CRACKED_DEEPSLATE_TILES = block("cracked_deepslate_tiles", Properties.of());
    public static final Block CRACKED_STONE_BRICKS = block("cracked_stone_bricks", Properties.of());
    public static final Block CRAFTING_TABLE = block("crafting_table", Properties.of());
    public static final FenceGateBlock CRIMSON_FENCE_GATE = register("crimson_fence_gate", p -> new FenceGateBlock(WoodType.CRIMSON, p), Properties.of().noOcclusion());
    public static final Block CRIMSON_FUNGUS = block("crimson_fungus", plant());
    public static final Block CRIMSON_NYLIUM = block("crimson_nylium", Properties.of());
    public static final Block CRIMSON_ROOTS = block("crimson_roots", plant());
    public static final Block CRIMSON_STEM = block("crimson_stem", Properties.of(), AXIS);
    public static final Block CRYING_OBSIDIAN = block("crying_obsidian", Properties.of());
    public static final Block CUT_SANDSTONE = block("cut_sandstone", Properties.of());
    public static final AnvilBlock DAMAGED_ANVIL = register("damaged_anvil", AnvilBlock::new, Properties.of());
    public static final Block DANDELION = block("dandelion", plant());
    public static final Block DARK_OAK_FENCE = block("dark_oak_fence", Properties.of().noOcclusion(), NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    public static final Block DEAD_BUSH = block("dead_bush", plant());
    public static final Block DEEPSLATE = block("deepslate", Properties.of());
    public static final Block DEEPSLATE_BRICKS = block("deepslate_bricks", Properties.of());
    public static final Block DEEPSLATE_TILES = block("deepslate_tiles", Properties.of());
    public static final Block DEEPSLATE_TILE_SLAB = block("deepslate_tile_slab", Properties.of().noOcclusion(), WATERLOGGED);
    public static final Block DIRT = block("dirt", Properties.of());
    public static final Block DIRT_PATH = block("dirt_path", Properties.of());
    public static final Block DRIPSTONE_BLOCK = block("dripstone_block", Properties.of());
    public static final DyedSet<Block> DYED_CANDLE = DyedSet.of(color -> candle(color + "_candle"));
    public static final DyedSet<Block> DYED_TERRACOTTA = DyedSet.of(color -> block(color + "_terracotta", Properties.of()));
    public static final EnchantingTableBlock ENCHANTING_TABLE = register("enchanting_table", EnchantingTableBlock::new, Properties.of());
    public static final EnderChestBlock ENDER_CHEST = register("ender_chest", EnderChestBlock::new, Properties.of());
    public static final EndPortalFrameBlock END_PORTAL_FRAME = register("end_portal_frame", EndPortalFrameBlock::new, Properties.of());
    public static final Block END_ROD = block("end_rod", Properties.of().noOcclusion(), FACING);
    public static final Block FARMLAND = block("farmland", Properties.of().noOcclusion(), MOISTURE);
    public static final Block FERN = block("fern", plant().replaceable());
    /**
     * Fire here has only its age, while Minecraft's fire block also has NORTH, EAST, SOUTH, WEST
     * and UP flags for the faces it clings to.
     */
    public static final Block FIRE = block("fire", plant().replaceable(), AGE_15);
    public static final Block FIRE_CORAL = block("fire_coral", plant(), WATERLOGGED);
    public static final Block FIRE_CORAL_BLOCK = block("fire_coral_block", Properties.of());
    public static final Block FLETCHING_TABLE = block("fletching_table", Properties.of());
    public static final Block FLOWERING_AZALEA = block("flowering_azalea", plant());
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", LeavesBlock::new, Properties.of().noOcclusion());
    public static final AbstractFurnaceBlock FURNACE = register("furnace", AbstractFurnaceBlock::new, Properties.of());
    public static final Block GLASS = block("glass", Properties.of().noOcclusion());
    public static final Block GLOW_LICHEN = block("glow_lichen", plant(), NORTH, EAST, SOUTH, WEST, UP, DOWN, WATERLOGGED);
    public static final Block GOLD_BLOCK = block("gold_block", Properties.of());
    public static final Block GOLD_ORE = block("gold_ore", Properties.of());
    public static final Block GRASS_BLOCK = block("grass_block", Properties.of());
    public static final Block GRAVEL = register("gravel", FallingBlock::new, Properties.of());
    public static final Block GRINDSTONE = block("grindstone", Properties.of().noOcclusion(), ATTACH_FACE, HORIZONTAL_FACING);
    public static final Block HANGING_ROOTS = block("hanging_roots", plant());
    public static final Block HAY_BLOCK = block("hay_block", Properties.of(), AXIS);
    public static final Block HORN_CORAL = block("horn_coral", plant(), WATERLOGGED);
    public static final Block HORN_CORAL_BLOCK = block("horn_coral_block", Properties.of());
    public static final Block IRON_ORE = block("iron_ore", Properties.of());
    public static final Block KELP = block("kelp", plant(), AGE_25);
    public static final Block KELP_PLANT = block("kelp_plant", plant());
    public static final Block LANTERN = block("lantern", Properties.of().noOcclusion(), HANGING, WATERLOGGED);
    public static final Block LARGE_AMETHYST_BUD = block("large_amethyst_bud", Properties.of().noOcclusion(), FACING, WATERLOGGED);
    public static final Block LAVA = register("lava", Blocks::liquid, Properties.of().noCollision().replaceable());
    public static final LecternBlock LECTERN = register("lectern", LecternBlock::new, Properties.of());
    public static final LeverBlock LEVER = register("lever", LeverBlock::new, Properties.of().noCollision());
    public static final Block LILY_OF_THE_VALLEY = block("lily_of_the_valley", plant());
    public static final Block LILY_PAD = block("lily_pad", Properties.of().noOcclusion());
    public static final Block LODESTONE = block("lodestone", Properties.of());
    public static final Block LOOM = block("loom", Properties.of(), HORIZONTAL_FACING);
    public static final Block MAGMA_BLOCK = block("magma_block", Properties.of());
    public static final Block MEDIUM_AMETHYST_BUD = block("medium_amethyst_bud", Properties.of().noOcclusion(), FACING, WATERLOGGED);
    public static final Block MOSSY_COBBLESTONE = block("mossy_cobblestone", Properties.of());
    public static final Block MOSS_BLOCK = block("moss_block", Properties.of());
    public static final Block MOSS_CARPET = block("moss_carpet", Properties.of().noOcclusion());
    public static final Block NETHERRACK = block("netherrack", Properties.of());
    public static final Block NETHER_BRICKS = block("nether_bricks", Properties.of());
    public static final Block NETHER_BRICK_FENCE = block("nether_brick_fence", Properties.of().noOcclusion(), NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    public static final Block NETHER_BRICK_SLAB = block("nether_brick_slab", Properties.of().noOcclusion(), WATERLOGGED);
    public static final Block NETHER_SPROUTS = block("nether_sprouts", plant());
    public static final NetherWartBlock NETHER_WART = register("nether_wart", NetherWartBlock::new, plant());
    public static final Block NETHER_WART_BLOCK = block("nether_wart_block", Properties.of());
    public static final NoteBlock NOTE_BLOCK = register("note_block", NoteBlock::new, Properties.of());
    public static final DoorBlock OAK_DOOR = register("oak_door", p -> new DoorBlock(BlockSetType.OAK, p), Properties.of().noOcclusion());
    public static final Block OAK_FENCE = block("oak_fence", Properties.of().noOcclusion(), NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new, Properties.of().noOcclusion());
    public static final Block OAK_LOG = block("oak_log", Properties.of(), AXIS);
    public static final Block OAK_PLANKS = block("oak_planks", Properties.of());
    public static final Block OAK_SLAB = block("oak_slab", Properties.of().noOcclusion(), WATERLOGGED);
    public static final Block OBSIDIAN = block("obsidian", Properties.of());
    public static final Block OXEYE_DAISY = block("oxeye_daisy", plant());
    public static final Block POINTED_DRIPSTONE = block("pointed_dripstone", Properties.of().noOcclusion(), VERTICAL_DIRECTION, SPELEOTHEM_THICKNESS, WATERLOGGED);
    public static final Block POLISHED_ANDESITE = block("polished_andesite", Properties.of());
    public static final Block POPPY = block("poppy", plant());
    public static final Block POTATOES = register("potatoes", CropBlock::new, plant());
    public static final Block PRISMARINE_BRICKS = block("prismarine_bricks", Properties.of());
    /**
     * Minecraft's rail also has WATERLOGGED; here it has only its shape.
     */
    public static final Block RAIL = block("rail", plant(), RAIL_SHAPE);
    public static final RedstoneLampBlock REDSTONE_LAMP = register("redstone_lamp", RedstoneLampBlock::new, Properties.of());
    public static final Block REDSTONE_ORE = block("redstone_ore", Properties.of(), LIT);
    public static final Block RED_MUSHROOM = block("red_mushroom", plant());
    public static final Block RED_TULIP = block("red_tulip", plant());
    public static final Block REINFORCED_DEEPSLATE = block("reinforced_deepslate", Properties.of());
    public static final RepeaterBlock REPEATER = register("repeater", RepeaterBlock::new, Properties.of());
    public static final Block ROOTED_DIRT = block("rooted_dirt", Properties.of());
    public static final Block SAND = register("sand", FallingBlock::new, Properties.of());
    public static final Block SANDSTONE = block("sandstone", Properties.of());
    public static final Block SANDSTONE_SLAB = block("sandstone_slab", Properties.of().noOcclusion(), WATERLOGGED);
    /**
     * Walls keep only UP and WATERLOGGED, while Minecraft's walls also carry a side height for
     * each of the four horizontal directions.
     */
    public static final Block SANDSTONE_WALL = block("sandstone_wall", Properties.of().noOcclusion(), UP, WATERLOGGED);
    public static final Block SCULK = block("sculk", Properties.of());
    public static final Block SCULK_CATALYST = block("sculk_catalyst", Properties.of());
    /**
     * Minecraft's sculk sensor also has its phase and power level, and the shrieker its shrieking
     * and can-summon flags; both keep only WATERLOGGED here.
     */
    public static final Block SCULK_SENSOR = block("sculk_sensor", Properties.of().noOcclusion(), WATERLOGGED);
    public static final Block SCULK_SHRIEKER = block("sculk_shrieker", Properties.of().noOcclusion(), WATERLOGGED);
    public static final Block SCULK_VEIN = block("sculk_vein", plant(), NORTH, EAST, SOUTH, WEST, UP, DOWN, WATERLOGGED);
    public static final Block SEAGRASS = block("seagrass", plant().replaceable());
    public static final Block SEA_LANTERN = block("sea_lantern", Properties.of());
    public static final Block SEA_PICKLE = block("sea_pickle", Properties.of().noOcclusion(), PICKLES, WATERLOGGED);
    public static final Block SHORT_GRASS = block("short_grass", plant().replaceable());
    public static final Block SHROOMLIGHT = block("shroomlight", Properties.of());
    public static final Block SMALL_DRIPLEAF = block("small_dripleaf", plant(), HORIZONTAL_FACING, DOUBLE_BLOCK_HALF, WATERLOGGED);
    public static final Block SMITHING_TABLE = block("smithing_table", Properties.of());
    public static final SmokerBlock SMOKER = register("smoker", SmokerBlock::new, Properties.of());
    public static final Block SMOOTH_SANDSTONE = block("smooth_sandstone", Properties.of());
    public static final Block SMOOTH_STONE = block("smooth_stone", Properties.of());
    public static final Block SMOOTH_STONE_SLAB = block("smooth_stone_slab", Properties.of().noOcclusion(), WATERLOGGED);
    public static final Block SNOW = block("snow", plant().replaceable(), LAYERS);
    public static final Block SNOW_BLOCK = block("snow_block", Properties.of());
    public static final CampfireBlock SOUL_CAMPFIRE = register("soul_campfire", CampfireBlock::new, Properties.of());
    public static final Block SOUL_FIRE = block("soul_fire", plant().replaceable());
    public static final Block SOUL_LANTERN = block("soul_lantern", Properties.of().noOcclusion(), HANGING, WATERLOGGED);
    public static final Block SOUL_SAND = block("soul_sand", Properties.of());
    public static final Block SOUL_SOIL = block("soul_soil", Properties.of());
    public static final SpawnerBlock SPAWNER = register("spawner", SpawnerBlock::new, Properties.of().noOcclusion());
    public static final SporeBlossomBlock SPORE_BLOSSOM = register("spore_blossom", SporeBlossomBlock::new, plant());
    public static final Block SPRUCE_FENCE = block("spruce_fence", Properties.of().noOcclusion(), NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", LeavesBlock::new, Properties.of().noOcclusion());
    public static final Block SPRUCE_LOG = block("spruce_log", Properties.of(), AXIS);
    public static final Block SPRUCE_PLANKS = block("spruce_planks", Properties.of());
    public static final Block STONE = block("stone", Properties.of());
    public static final Block STONECUTTER = block("stonecutter", Properties.of().noOcclusion(), HORIZONTAL_FACING);
    public static final Block STONE_BRICKS = block("stone_bricks", Properties.of());
    public static final Block STONE_BRICK_WALL = block("stone_brick_wall", Properties.of().noOcclusion(), UP, WATERLOGGED);
    public static final ButtonBlock STONE_BUTTON = register("stone_button", ButtonBlock::new, Properties.of().noCollision());
    public static final Block STRIPPED_SPRUCE_LOG = block("stripped_spruce_log", Properties.of(), AXIS);
    public static final Block SUGAR_CANE = block("sugar_cane", plant(), AGE_15);
    public static final SweetBerryBushBlock SWEET_BERRY_BUSH = register("sweet_berry_bush", SweetBerryBushBlock::new, plant());
    public static final Block TALL_GRASS = block("tall_grass", plant().replaceable(), DOUBLE_BLOCK_HALF);
    public static final Block TORCH = block("torch", plant());
    public static final Block TUBE_CORAL = block("tube_coral", plant(), WATERLOGGED);
    public static final Block TUBE_CORAL_BLOCK = block("tube_coral_block", Properties.of());
    public static final Block WARPED_FUNGUS = block("warped_fungus", plant());
    public static final Block WARPED_NYLIUM = block("warped_nylium", Properties.of());
    public static final Block WARPED_ROOTS = block("warped_roots", plant());
    public static final Block WARPED_STEM = block("warped_stem", Properties.of(), AXIS);
    public static final Block WARPED_WART_BLOCK = block("warped_wart_block", Properties.of());
    public static final Block WATER = register("water", Blocks::liquid, Properties.of().noCollision().replaceable());
    public static final LayeredCauldronBlock WATER_CAULDRON = register("water_cauldron", LayeredCauldronBlock::new, Properties.of());
    public static final Block WHEAT = register("wheat", CropBlock::new, plant());

    private Blocks() {}

    private static <T extends Block> T register(String name, Function<Properties, T> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    /** A plain block carrying the given state properties, its flags off by default. */
    private static Block block(String name, Properties properties, Property<?>... states) {
        // Each call makes a one-off anonymous Block, while Minecraft gives many of these kinds,
        // such as slabs, fences, walls, logs and coral, their own classes with placement, shape
        // and tick logic; here they have none.
        Block block = register(name, p -> new Block(p) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(states);
            }
        }, properties);
        BlockState state = block.defaultBlockState();
        for (Property<?> p : states) if (p instanceof BooleanProperty flag) state = state.setValue(flag, false);
        block.registerDefaultState(state);
        return block;
    }

    /**
     * Minecraft's plant blocks also set instant breaking, a sound type and a random offset, but
     * this helper turns off only collision and occlusion.
     */
    private static Properties plant() { return Properties.of().noCollision().noOcclusion(); }

    private static AbstractCandleBlock candle(String name) {
        AbstractCandleBlock candle = register(name, p -> new AbstractCandleBlock(p) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(CANDLES, LIT, WATERLOGGED);
            }
        }, Properties.of().noOcclusion());
        // Only WATERLOGGED is pinned here, while Minecraft's candle defaults to one unlit, dry
        // candle; CANDLES and LIT keep whatever the state definition's first state holds.
        candle.registerDefaultState(candle.defaultBlockState().setValue(WATERLOGGED, false));
        return candle;
    }

    /** Water or lava: a fluid's block, drawn by the fluid renderer. */
    private static Block liquid(Properties properties) {
        // Minecraft's liquid block has a LEVEL property that it maps to source or flowing fluid
        // states; this block has no properties and always reports the source state of water or
        // lava.
        return new Block(properties) {
            @Override public FluidState getFluidState(BlockState state) {
                return (this == LAVA ? Fluids.LAVA : Fluids.WATER).defaultFluidState();
            }
            @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
        };
    }
}

package dev.pellatec.embersquesting.client.world;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class WorldBuilder {

    private static void end(Work builder) {
        // Budgets scale with land area. For example, 450 land cells give 4 pillars and 7 chorus
        // plants.
        int pillars = 1 + builder.l.landCells / 150;
        int chorus = Mth.clamp(builder.l.landCells / 60, 2, 12);
        // Both UP and DOWN are set so each stem joins the segments above and below it.
        BlockState stem = WorldTheme.with(WorldTheme.with(b(Blocks.CHORUS_PLANT), BlockStateProperties.UP, true),
                BlockStateProperties.DOWN, true);
        // Pillars are tried first. A cell gets at most one feature, and each branch stops once its
        // budget reaches zero.
        for (int i : builder.shuffled(111)) {
            int x = builder.x(i);
            int z = builder.z(i);
            if (pillars > 0 && builder.tall(x, z, 3.0F)) {
                int ground = builder.level(x, z);
                // Height is 3 to 5 for rolls below 1. Only the top block may become crying
                // obsidian.
                int height = 3 + (int) (builder.h(x, z, 112) * 3.0F);
                for (int k = 1; k <= height; k++) {
                    builder.set(x, ground + k, z,
                            b(k == height && builder.h(x, z, 113) < 0.5F ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN));
                }
                builder.set(x, ground + height + 1, z, b(Blocks.END_ROD));
                builder.use(x, z, 2);
                pillars--;
            } else if (chorus > 0 && builder.open(x, z) && builder.dist(x, z) >= 2.0F && builder.h(x, z, 114) < 0.5F) {
                int ground = builder.level(x, z);
                // Stalks are 2 to 4 high, or a single stem on cells passing is(x, z, 32).
                int height = builder.is(x, z, 32) ? 1 : 2 + (int) (builder.h(x, z, 115) * 2.5F);
                for (int k = 1; k <= height; k++) {
                    builder.set(x, ground + k, z, stem);
                }
                builder.set(x, ground + height + 1, z,
                        WorldTheme.with(b(Blocks.CHORUS_FLOWER), BlockStateProperties.AGE_5,
                                builder.h(x, z, 116) < 0.25F ? 5 : 0));
                builder.use(x, z, 1);
                chorus--;
            }
        }
    }

    /** Prismarine ruins and sea lanterns, then kelp, seagrass, coral, pickles and shore reeds. */
    private static void ocean(Work builder) {
        Block[] corals = {Blocks.TUBE_CORAL, Blocks.BRAIN_CORAL, Blocks.BUBBLE_CORAL, Blocks.FIRE_CORAL,
                Blocks.HORN_CORAL};
        Block[] coralBlocks = {Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK,
                Blocks.FIRE_CORAL_BLOCK, Blocks.HORN_CORAL_BLOCK};
        // 340 land cells give 2 ruins and 3 lanterns. Each count is at least 1.
        int ruins = Mth.clamp(builder.l.landCells / 170, 1, 4);
        int lanterns = Mth.clamp(builder.l.landCells / 110, 1, 5);
        for (int i : builder.shuffled(121)) {
            int x = builder.x(i);
            int z = builder.z(i);
            if (ruins > 0 && builder.tall(x, z, 2.6F)) {
                int ground = builder.level(x, z);
                int height = 2 + (builder.h(x, z, 122) < 0.5F ? 1 : 0);
                for (int k = 1; k <= height; k++) {
                    builder.set(x, ground + k, z, b(Blocks.PRISMARINE_BRICKS));
                }
                builder.set(x, ground + height + 1, z, b(Blocks.SEA_LANTERN));
                builder.use(x, z, 2);
                ruins--;
            } else if (lanterns > 0 && builder.open(x, z) && builder.dist(x, z) >= 1.6F
                    && builder.h(x, z, 123) < 0.3F) {
                // This replaces the ground block itself rather than placing above it.
                builder.set(x, builder.level(x, z), z, b(Blocks.SEA_LANTERN));
                builder.use(x, z, 2);
                lanterns--;
            }
        }
        // A second pass covers every cell of the layout bounds and skips cells that are not land.
        for (int z = builder.l.minZ; z < builder.l.minZ + builder.l.d; z++) {
            for (int x = builder.l.minX; x < builder.l.minX + builder.l.w; x++) {
                if (!builder.land(x, z)) {
                    continue;
                }
                // One roll per cell is split into exclusive bands: seagrass below 0.30, coral up
                // to 0.42, pickles up to 0.50, and nothing above that.
                float roll = builder.h(x, z, 124);
                if (builder.is(x, z, 16)) {
                    // Kelp needs water below the surface cell. The plant goes underneath and the
                    // kelp top sits at y 0.
                    if (builder.get(x, -1, z).is(Blocks.WATER)) {
                        if (roll < 0.5F) {
                            builder.set(x, -1, z, b(Blocks.KELP_PLANT));
                            builder.set(x, 0, z, b(Blocks.KELP));
                        }
                    } else if (roll < 0.30F) {
                        builder.set(x, 0, z, b(Blocks.SEAGRASS));
                    } else if (roll < 0.42F) {
                        builder.set(x, 0, z,
                                b(corals[(int) (builder.h(x, z, 125) * corals.length) % corals.length]));
                    } else if (roll < 0.50F) {
                        BlockState pickle = WorldTheme.with(b(Blocks.SEA_PICKLE), BlockStateProperties.PICKLES,
                                1 + (int) (builder.h(x, z, 126) * 3.99F));
                        builder.set(x, 0, z, WorldTheme.with(pickle, BlockStateProperties.WATERLOGGED, true));
                    }
                } else if (builder.open(x, z)) {
                    // A cell counts as shore when any of its four neighbours passes is(..., 16).
                    boolean shore = builder.is(x + 1, z, 16) || builder.is(x - 1, z, 16)
                            || builder.is(x, z + 1, 16) || builder.is(x, z - 1, 16);
                    int ground = builder.level(x, z);
                    if (shore && roll < 0.16F) {
                        builder.set(x, ground, z,
                                b(coralBlocks[(int) (builder.h(x, z, 127) * coralBlocks.length) % coralBlocks.length]));
                    } else if (shore && roll < 0.30F && builder.get(x, ground, z).is(Blocks.SAND)) {
                        int height = builder.is(x, z, 32) ? 1
                                : 2 + (builder.h(x, z, 128) < 0.4F ? 1 : 0);
                        for (int k = 1; k <= height; k++) {
                            builder.set(x, ground + k, z, b(Blocks.SUGAR_CANE));
                        }
                    } else if (roll < 0.020F && builder.get(x, ground, z).is(Blocks.SAND)) {
                        builder.set(x, ground + 1, z, b(Blocks.DEAD_BUSH));
                    }
                }
            }
        }
    }

    private static BlockState candle(Work builder, Block[] candles, int x, int z, int salt, float most) {
        BlockState candle = WorldTheme.with(b(candles[(int) (builder.h(x, z, salt) * candles.length) % candles.length]),
                BlockStateProperties.CANDLES, 1 + (int) (builder.h(x, z, salt + 1) * most));
        return WorldTheme.with(candle, BlockStateProperties.LIT, true);
    }

    private static void study(Work builder) {
        // 550 land cells give 10 shelves, 2 lecterns and 4 rugs. Only one note block is ever
        // placed.
        int shelves = Mth.clamp(builder.l.landCells / 55, 2, 14);
        int lecterns = Mth.clamp(builder.l.landCells / 200, 1, 3);
        int rugs = Mth.clamp(builder.l.landCells / 130, 1, 5);
        int notes = 1;
        Block[] candles = {Blocks.CANDLE, Blocks.DYED_CANDLE.white(), Blocks.DYED_CANDLE.red(),
                Blocks.DYED_CANDLE.yellow()};
        Block[] wool = {Blocks.CARPET.red(), Blocks.CARPET.brown(), Blocks.CARPET.purple()};
        for (int i : builder.shuffled(131)) {
            int x = builder.x(i);
            int z = builder.z(i);
            // Cells that fail open or sit closer than 1.7 are skipped for every study feature.
            if (!builder.open(x, z) || builder.dist(x, z) < 1.7F) {
                continue;
            }
            int ground = builder.level(x, z);
            // A rug covers three cells along x and two along z, so the five other cells must be
            // open too. Only the middle cell is marked.
            if (rugs > 0 && builder.h(x, z, 141) < 0.25F && builder.open(x + 1, z)
                    && builder.open(x, z + 1) && builder.open(x + 1, z + 1)
                    && builder.open(x + 2, z) && builder.open(x + 2, z + 1)) {
                BlockState rug = b(wool[(int) (builder.h(x, z, 142) * wool.length) % wool.length]);
                for (int dx = 0; dx <= 2; dx++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        builder.set(x + dx, ground + 1, z + dz, rug);
                    }
                }
                builder.use(x + 1, z, 2);
                rugs--;
            } else if (notes > 0 && builder.h(x, z, 143) < 0.20F) {
                // The instrument follows the block the note block stands on.
                BlockState note = WorldTheme.with(b(Blocks.NOTE_BLOCK), BlockStateProperties.NOTEBLOCK_INSTRUMENT,
                        builder.get(x, ground, z).instrument());
                builder.set(x, ground + 1, z,
                        WorldTheme.with(note, BlockStateProperties.NOTE, (int) (builder.h(x, z, 144) * 24.99F)));
                builder.use(x, z, 1);
                notes--;
            } else if (lecterns > 0 && builder.h(x, z, 132) < 0.30F) {
                builder.set(x, ground + 1, z,
                        WorldTheme.with(b(Blocks.LECTERN), BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
                builder.use(x, z, 2);
                lecterns--;
            } else if (shelves > 0) {
                // Stacks of 1 to 3 appear only at distance 2.6 or more and off cells passing is(x,
                // z, 32). Everywhere else gets a single shelf.
                int height = !builder.is(x, z, 32) && builder.dist(x, z) >= 2.6F
                        ? 1 + (int) (builder.h(x, z, 133) * 2.99F) : 1;
                for (int k = 1; k <= height; k++) {
                    builder.set(x, ground + k, z,
                            b(k == height && builder.h(x, z, 134) < 0.3F ? Blocks.CHISELED_BOOKSHELF : Blocks.BOOKSHELF));
                }
                if (builder.h(x, z, 135) < 0.5F) {
                    builder.set(x, ground + height + 1, z, candle(builder, candles, x, z, 136, 2.99F));
                }
                builder.use(x, z, 1);
                shelves--;
            }
        }
        // Sparse candles over every small open cell of the layout.
        for (int z = builder.l.minZ; z < builder.l.minZ + builder.l.d; z++) {
            for (int x = builder.l.minX; x < builder.l.minX + builder.l.w; x++) {
                if (builder.small(x, z) && builder.h(x, z, 138) <= 0.035F) {
                    builder.set(x, builder.level(x, z) + 1, z,
                            candle(builder, candles, x, z, 139, 3.99F));
                }
            }
        }
    }

    private static void workshop(Work builder) {
        BlockState[] benches = {
                b(Blocks.CRAFTING_TABLE),
                b(Blocks.SMITHING_TABLE),
                b(Blocks.FLETCHING_TABLE),
                b(Blocks.CARTOGRAPHY_TABLE),
                b(Blocks.STONECUTTER),
                b(Blocks.ANVIL),
                WorldTheme.with(b(Blocks.GRINDSTONE), BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR),
                b(Blocks.BARREL),
                b(Blocks.LOOM),
                b(Blocks.CAULDRON),
                WorldTheme.with(WorldTheme.with(b(Blocks.FURNACE), BlockStateProperties.LIT, true),
                        BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                WorldTheme.with(WorldTheme.with(b(Blocks.BLAST_FURNACE), BlockStateProperties.LIT, true),
                        BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                b(Blocks.COMPOSTER),
                b(Blocks.HAY_BLOCK),
        };
        int lanterns = Mth.clamp(builder.l.landCells / 100, 1, 6);
        // 300 land cells give 3 lanterns and 10 bench slots.
        int benchSlots = Mth.clamp(builder.l.landCells / 30, 3, 24);
        int lamps = 1;
        for (int i : builder.shuffled(141)) {
            int x = builder.x(i);
            int z = builder.z(i);
            // A lantern post is two spruce fences with the lantern on top, three blocks high.
            if (lanterns > 0 && builder.tall(x, z, 2.2F)) {
                int ground = builder.level(x, z);
                builder.set(x, ground + 1, z, b(Blocks.SPRUCE_FENCE));
                builder.set(x, ground + 2, z, b(Blocks.SPRUCE_FENCE));
                builder.set(x, ground + 3, z, b(Blocks.LANTERN));
                builder.use(x, z, 2);
                lanterns--;
            } else if (lamps > 0 && builder.open(x, z) && !builder.is(x, z, 32)
                    && builder.dist(x, z) >= 1.7F && builder.inland(x, z) >= 1.6F) {
                int ground = builder.level(x, z);
                builder.set(x, ground + 1, z, b(Blocks.REDSTONE_LAMP));
                builder.set(x, ground + 2, z,
                        WorldTheme.with(b(Blocks.LEVER), BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR));
                builder.use(x, z, 1);
                lamps--;
            } else if (benchSlots > 0 && builder.open(x, z) && builder.dist(x, z) >= 1.7F
                    && builder.inland(x, z) >= 1.6F) {
                builder.set(x, builder.level(x, z) + 1, z,
                        benches[(int) (builder.h(x, z, 142) * benches.length) % benches.length]);
                builder.use(x, z, 1);
                benchSlots--;
            }
        }
    }

    // ---- Block states by registry path, with optional name/value property pairs ----
    private static BlockState cs(String path, String... props) {
        return props(WorldTheme.create(path).defaultBlockState(), props);
    }

    private static BlockState ae(String path, String... props) {
        return props(WorldTheme.ae2(path).defaultBlockState(), props);
    }

    private static BlockState props(BlockState state, String... props) {
        // Names and values come in pairs. A trailing name with no value is ignored, and a name the
        // block has no property for is skipped.
        for (int i = 0; i + 1 < props.length; i += 2) {
            Property<?> prop = state.getBlock().getStateDefinition().getProperty(props[i]);
            if (prop != null) {
                state = value(state, prop, props[i + 1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState value(BlockState state, Property<T> prop, String v) {
        // The generic helper ties the value type to the property so setValue type-checks. A value
        // string the property cannot parse leaves the state unchanged.
        return prop.getValue(v).map(x -> state.setValue(prop, x)).orElse(state);
    }

    /**
     * Returns the axis name, such as "x" for EAST or WEST. Shafts use it to lie along dir.
     */
    private static String axis(Direction dir) {
        return dir.getAxis().getName();
    }

    /**
     * Moves step cells along dir and offset cells sideways along across. With dir NORTH and across
     * EAST, step 2 and offset 1 give x + 1, and pz gives z - 2.
     */
    private static int px(int x, Direction dir, int step, Direction across, int offset) {
        return x + dir.getStepX() * step + across.getStepX() * offset;
    }

    private static int pz(int z, Direction dir, int step, Direction across, int offset) {
        return z + dir.getStepZ() * step + across.getStepZ() * offset;
    }

    private static boolean pad(Work builder, int x, int z, Direction dir, int len, int side, int top) {
        if (!builder.land(x, z)) {
            return false;
        }
        int ground = builder.level(x, z);
        Direction across = dir.getClockWise();
        for (int i = 0; i < len; i++) {
            for (int j = -side; j <= side; j++) {
                int cx = px(x, dir, i, across, j);
                int cz = pz(z, dir, i, across, j);
                // Every cell of the len by (2 * side + 1) strip must be open, sit at the origin's
                // level and keep distance 1.6. Builds taller than two blocks also need inland 2.0
                // and a rise up to ground + top. Any failure rejects the whole footprint before a
                // single block is placed.
                if (!builder.open(cx, cz) || builder.level(cx, cz) != ground
                        || builder.dist(cx, cz) < 1.6F
                        || top > 2 && (builder.is(cx, cz, 32) || builder.inland(cx, cz) < 2.0F
                                || !builder.rise(cx, cz, ground + top))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Marks every cell of the same strip shape that pad checks, each with use(..., 1).
     */
    private static void claim(Work builder, int x, int z, Direction dir, int len, int side) {
        Direction across = dir.getClockWise();
        for (int i = 0; i < len; i++) {
            for (int j = -side; j <= side; j++) {
                builder.use(px(x, dir, i, across, j), pz(z, dir, i, across, j), 1);
            }
        }
    }

    /** Place a row of states from {@code x,y,z} stepping along {@code dir}; null states are skipped. */
    private static void row(Work builder, int x, int y, int z, Direction dir, BlockState... states) {
        for (int i = 0; i < states.length; i++) {
            if (states[i] != null) {
                builder.set(x + dir.getStepX() * i, y, z + dir.getStepZ() * i, states[i]);
            }
        }
    }

    private static boolean mill(Work builder, int x, int z) {
        // The wheel only goes on cells passing is(x, z, 16) but not is(x, z, 7), and only with
        // water at y 0.
        if (!builder.is(x, z, 16) || builder.is(x, z, 7) || !builder.get(x, 0, z).is(Blocks.WATER)) {
            return false;
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int bx = x + dir.getStepX();
            int bz = z + dir.getStepZ();
            Direction across = dir.getClockWise();
            // The drill line needs four cells at level 0 beside the water. It also needs a
            // three-cell strip across its second cell, where the two fans flank the gearbox. The
            // first horizontal direction that passes is used.
            if (!pad(builder, bx, bz, dir, 4, 0, 0) || builder.level(bx, bz) != 0
                    || !pad(builder, px(bx, dir, 1, across, -1), pz(bz, dir, 1, across, -1), across, 3, 0, 0)) {
                continue;
            }
            builder.set(x, 1, z, cs("water_wheel", "facing", dir.getName()));
            row(builder, bx, 1, bz, dir, cs("shaft", "axis", axis(dir)), cs("gearbox", "axis", "y"),
                    cs("shaft", "axis", axis(dir)), cs("mechanical_drill", "facing", dir.getName()));
            builder.set(px(bx, dir, 1, across, 1), 1, pz(bz, dir, 1, across, 1),
                    cs("encased_fan", "facing", across.getName()));
            builder.set(px(bx, dir, 1, across, -1), 1, pz(bz, dir, 1, across, -1),
                    cs("encased_fan", "facing", across.getOpposite().getName()));
            builder.set(px(bx, dir, 4, across, 0), 1, pz(bz, dir, 4, across, 0), b(Blocks.COBBLESTONE));
            builder.use(x, z, 0);
            claim(builder, bx, bz, dir, 5, 1);
            return true;
        }
        return false;
    }

    private static boolean press(Work builder, int x, int z, Direction dir) {
        // A four-cell footprint with headroom 5. The top layer holds the mixer and a cogwheel.
        if (!pad(builder, x, z, dir, 4, 0, 5)) {
            return false;
        }
        int ground = builder.level(x, z);
        BlockState casing = cs("andesite_casing");
        row(builder, x, ground + 1, z, dir, casing, cs("depot"), cs("blaze_burner", "blaze", "kindled"), casing);
        row(builder, x, ground + 2, z, dir, casing, null, cs("basin"), casing);
        row(builder, x, ground + 3, z, dir, cs("shaft", "axis", axis(dir)),
                cs("mechanical_press", "facing", dir.getName()), null, casing);
        row(builder, x, ground + 4, z, dir, null, null, cs("mechanical_mixer"), cs("cogwheel", "axis", "y"));
        claim(builder, x, z, dir, 4, 0);
        return true;
    }

    private static boolean cogs(Work builder, int x, int z) {
        // Both footprints must pass before the centre stack and its two diagonal cogwheels are
        // built.
        if (!pad(builder, x - 1, z, Direction.SOUTH, 3, 1, 5) || !pad(builder, x, z - 1, Direction.SOUTH, 3, 0, 5)) {
            return false;
        }
        int ground = builder.level(x, z);
        boolean flip = builder.h(x, z, 201) < 0.5F;
        builder.set(x, ground + 1, z, cs("andesite_casing"));
        builder.set(x, ground + 2, z, cs("large_cogwheel", "axis", "y"));
        builder.set(x, ground + 3, z, cs("shaft", "axis", "y"));
        builder.set(x, ground + 4, z, cs("cogwheel", "axis", "y"));
        for (int k = -1; k <= 1; k += 2) {
            int cx = x + k;
            // With flip false the wheels land at (x - 1, z - 1) and (x + 1, z + 1). With flip true
            // they land at (x - 1, z + 1) and (x + 1, z - 1).
            int cz = z + (flip ? -k : k);
            builder.set(cx, ground + 1, cz, cs(k < 0 ? "brass_casing" : "andesite_casing"));
            builder.set(cx, ground + 2, cz, cs("cogwheel", "axis", "y"));
        }
        builder.use(x, z, 2);
        return true;
    }

    private static boolean grind(Work builder, int x, int z, Direction dir) {
        if (!pad(builder, x, z, dir, 3, 0, 4)) {
            return false;
        }
        int ground = builder.level(x, z);
        row(builder, x, ground + 1, z, dir, cs("depot"), cs("millstone"), cs("cogwheel", "axis", "y"));
        builder.set(x + 2 * dir.getStepX(), ground + 2, z + 2 * dir.getStepZ(), cs("shaft", "axis", "y"));
        builder.set(x + 2 * dir.getStepX(), ground + 3, z + 2 * dir.getStepZ(), cs("cogwheel", "axis", "y"));
        claim(builder, x, z, dir, 3, 0);
        return true;
    }

    private static boolean belt(Work builder, int x, int z, Direction dir) {
        // Belt length is 3 to 6 for rolls below 1. The strip checked is one longer to hold the
        // depot at the far end, and a sideways strip of two holds the shaft and gearbox.
        int len = 3 + (int) (builder.h(x, z, 202) * 3.99F);
        Direction across = dir.getClockWise();
        if (!pad(builder, x, z, dir, len + 1, 0, 0) || !pad(builder, px(x, dir, 0, across, 1),
                pz(z, dir, 0, across, 1), across, 2, 0, 0)) {
            return false;
        }
        int ground = builder.level(x, z);
        for (int i = 0; i < len; i++) {
            // For len 4 the parts run start, middle, middle, end.
            String part = i == 0 ? "start" : i == len - 1 ? "end" : "middle";
            builder.set(px(x, dir, i, across, 0), ground + 1, pz(z, dir, i, across, 0),
                    cs("belt", "facing", dir.getName(), "slope", "horizontal", "part", part));
        }
        builder.set(px(x, dir, len, across, 0), ground + 1, pz(z, dir, len, across, 0), cs("depot"));
        builder.set(px(x, dir, 0, across, 1), ground + 1, pz(z, dir, 0, across, 1),
                cs("shaft", "axis", axis(across)));
        builder.set(px(x, dir, 0, across, 2), ground + 1, pz(z, dir, 0, across, 2),
                cs("gearbox", "axis", "y"));
        claim(builder, x, z, dir, len + 1, 0);
        // The claimed strip covers only the belt line, so the gearbox cell is marked on its own.
        builder.use(px(x, dir, 0, across, 2), pz(z, dir, 0, across, 2), 1);
        return true;
    }

    private static boolean boiler(Work builder, int x, int z, Direction dir) {
        if (!pad(builder, x, z, dir, 3, 0, 4)) {
            return false;
        }
        int ground = builder.level(x, z);
        Direction opposite = dir.getOpposite();
        builder.set(x, ground + 1, z, cs("blaze_burner", "blaze", "kindled"));
        // The two tank halves stack into one windowed tank, two blocks high, over the burner.
        builder.set(x, ground + 2, z, cs("fluid_tank", "bottom", "true", "top", "false", "shape", "window"));
        builder.set(x, ground + 3, z, cs("fluid_tank", "bottom", "false", "top", "true", "shape", "window"));
        row(builder, x + dir.getStepX(), ground + 1, z + dir.getStepZ(), dir,
                cs("fluid_pipe", dir.getName(), "true", opposite.getName(), "true"), cs("item_vault", "axis", axis(dir)));
        builder.set(x + 2 * dir.getStepX(), ground + 2, z + 2 * dir.getStepZ(), cs("chute", "facing", "down"));
        claim(builder, x, z, dir, 3, 0);
        return true;
    }

    private static boolean rig(Work builder, int x, int z, Direction dir) {
        if (!pad(builder, x, z, dir, 2, 0, 5)) {
            return false;
        }
        int ground = builder.level(x, z);
        for (int y = 1; y <= 3; y++) {
            // The lower two girder segments get top true and the third gets top false. A lantern
            // sits above at ground + 4.
            builder.set(x, ground + y, z, cs("metal_girder", "axis", "y", "top", y < 3 ? "true" : "false", "bottom", "true"));
        }
        builder.set(x, ground + 4, z, b(Blocks.LANTERN));
        int sx = x + dir.getStepX();
        int sz = z + dir.getStepZ();
        builder.set(sx, ground + 1, sz, cs("andesite_scaffolding", "bottom", "true"));
        builder.set(sx, ground + 2, sz, cs("andesite_scaffolding", "bottom", "false"));
        claim(builder, x, z, dir, 2, 0);
        return true;
    }

    private static boolean clock(Work builder, int x, int z) {
        if (!pad(builder, x, z, Direction.SOUTH, 1, 0, 3)) {
            return false;
        }
        int ground = builder.level(x, z);
        builder.set(x, ground + 1, z, cs(builder.h(x, z, 203) < 0.5F ? "brass_casing" : "andesite_casing"));
        builder.set(x, ground + 2, z, cs("cuckoo_clock", "facing", "south"));
        builder.use(x, z, 1);
        return true;
    }

}

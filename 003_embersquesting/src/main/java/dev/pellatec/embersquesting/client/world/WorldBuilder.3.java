package dev.pellatec.embersquesting.client.world;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;

public final class WorldBuilder {

    /** Fills one land column from its surface down, with ponds, soil, rock and an optional underside. */
    private static void column(Work w, int x, int z) {
        Layout l = w.l;
        WorldTheme t = w.t;
        int i = l.at(x, z);
        int flags = l.flags[i];
        int level = l.level[i];
        boolean pond = (flags & 0x10) != 0;
        BlockState surface = (flags & 2) != 0 ? t.plinth : surface(w, x, z);
        int from = level;
        if (pond) {
            if (t.fluid != null) {
                boolean deep = t.def.land().deepPonds() && l.inland[i] >= 3.0F && w.h(x, z, 21) < 0.5F;
                w.set(x, 0, z, t.fluid);
                if (deep) {
                    w.set(x, -1, z, t.fluid);
                }
                // The pond floor sits below the fluid: deep ponds hold fluid at 0 and -1 with the
                // bed at -2, shallow ones fluid at 0 and bed at -1. Without a fluid the top still
                // drops to -1 but keeps its normal surface.
                from = deep ? -2 : -1;
                surface = t.bed;
            } else {
                from = -1;
            }
        }
        boolean slab = t.form() == WorldTheme.Form.GROUND || t.form() == WorldTheme.Form.CAVERN;
        // Depth left under a lowered pond top: level 0, thick 6 and a deep pond (from -2) leave 6
        // - 2 = 4 layers. A pond keeps at least 2 layers so it always has a bed under its fluid.
        int thick = Math.max(pond ? 2 : 1, l.thick[i] - (level - from));
        int soil = 2 + (w.h(x, z, 22) < 0.4F ? 1 : 0);
        for (int k = 0; k < thick; k++) {
            int y = from - k;
            // Nothing is placed below y -11, however thick the column is.
            if (y < -11) {
                break;
            }
            BlockState state;
            if (k == 0) {
                state = surface;
            } else if (k <= soil) {
                state = t.under;
            } else if (slab && y == -8) {
                state = w.h(x, z, 25) < 0.75F ? b(Blocks.BEDROCK) : t.tip;
            } else if (slab && y <= -6 + (w.h(x, z, 23) < 0.4F ? 1 : 0)) {
                state = t.tip;
            } else if (k >= thick - 1 - (w.h(x, z, 23) < 0.35F ? 1 : 0) && thick >= 5) {
                state = t.tip;
            } else {
                state = rock(w, x, y, z);
            }
            // Route cells keep their ground for later instead of placing it now.
            if (k == 0 && (flags & 4) != 0 && !pond) {
                l.routeGround[i] = surface.is(Blocks.FARMLAND) ? t.under : surface;
            } else {
                w.set(x, y, z, state);
            }
        }
        // One below the last layer placed: from 0 with thick 4 fills 0 to -3, so foot is -4. A
        // column cut off at -11 gives a foot below -11 and gets no underside.
        int foot = from - thick;
        if (foot >= -11 && t.form() == WorldTheme.Form.ISLAND) {
            WorldDef.Underside under = t.def.terrain().underside().orElse(null);
            if (under != null && thick >= under.minThick() && thick <= under.maxThick()
                    && (!under.natural() || !t.chosenGround) && w.h(x, z, 24) < under.chance()) {
                w.set(x, foot, z, t.underside);
            }
            return;
        }
    }

    /** Picks the top block of a column from the theme's features, patches or plain top. */
    private static BlockState surface(Work w, int x, int z) {
        WorldTheme t = w.t;
        float patch = noise(x / 3.3F, z / 3.3F, w.l.seed + 31);
        // Features are tried in list order and the first one that returns wins. A feature that
        // continues leaves the choice to later features, then patches, then the plain top. Unknown
        // feature names are ignored.
        for (String f : t.features) {
            switch (f) {
                case "embersquesting:geode":
                    if (!t.chosenGround && w.h(x, z, 36) < 0.035F) {
                        Block[] found = {Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.COAL_ORE};
                        // Coal is listed twice, so it is picked half the time. The modulo keeps
                        // the index in range if the product reaches the length.
                        return b(found[(int) (w.h(x, z, 37) * found.length) % found.length]);
                    }
                    continue;
                case "embersquesting:cave":
                    if (!t.chosenGround && w.h(x, z, 36) < 0.05F) {
                        Block[] found = {Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.COAL_ORE,
                                Blocks.GOLD_ORE, Blocks.REDSTONE_ORE};
                        return b(found[(int) (w.h(x, z, 37) * found.length) % found.length]);
                    }
                    continue;
                case "embersquesting:nether":
                    if (!t.chosenGround) {
                        if (patch > 0.36F) {
                            // Sampled on x >> 3 and z >> 3, so warped or crimson is chosen per 8
                            // by 8 block area, with warped 25% of the time.
                            return b(w.h(x >> 3, z >> 3, 33) < 0.25F ? Blocks.WARPED_NYLIUM : Blocks.CRIMSON_NYLIUM);
                        }
                        // Patch values between -0.55 and 0.36 keep the plain top.
                        return patch < -0.55F ? b(Blocks.SOUL_SOIL) : t.top;
                    }
                    continue;
                case "embersquesting:study":
                    if (!t.chosenGround) {
                        // floorMod keeps the white lines on every fifth row and column for
                        // negative coordinates too.
                        return Math.floorMod(x, 5) != 0 && Math.floorMod(z, 5) != 0 ? t.top
                                : b(Blocks.DYED_TERRACOTTA.white());
                    }
                    continue;
                case "embersquesting:workshop":
                    if (!t.chosenGround) {
                        if (w.inland(x, z) < 1.6F) {
                            return b(w.h(x, z, 32) < 0.25F ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS);
                        }
                        return Math.floorMod(x, 4) == 0
                                ? WorldTheme.with(b(Blocks.STRIPPED_SPRUCE_LOG), BlockStateProperties.AXIS,
                                Direction.Axis.Z) : t.top;
                    }
                    continue;
                case "embersquesting:grid":
                    // Unlike the others, grid returns even on chosen ground, so nothing after it
                    // is ever reached.
                    return Math.floorMod(x, 4) != 0 && Math.floorMod(z, 4) != 0 ? t.top
                            : b(Blocks.CONCRETE.lightGray());
                case "embersquesting:ae2_base":
                    // Applies only inside the fog start, with up to 4 blocks of jitter at the
                    // edge. Each 5 by 5 tile gets one value from floorDiv, and tiles at 0.72 or
                    // above fall through to later features.
                    if (w.l.far(x, z) < w.l.fogStart - 4.0F + 4.0F * w.h(x, z, 38)) {
                        if (Math.floorMod(x, 5) != 0 && Math.floorMod(z, 5) != 0) {
                            float tile = w.h(Math.floorDiv(x, 5), Math.floorDiv(z, 5), 39);
                            if (tile < 0.35F) {
                                return ae("smooth_sky_stone_block");
                            }
                            if (tile < 0.55F) {
                                return ae("sky_stone_brick");
                            }
                            if (tile < 0.65F) {
                                return ae("quartz_bricks");
                            }
                            if (tile < 0.72F) {
                                return b(Blocks.SMOOTH_STONE);
                            }
                            continue;
                        }
                        return ae("sky_stone_small_brick");
                    }
                    continue;
                case "embersquesting:create_yard":
                    // Same scheme as ae2_base, with 7 by 7 tiles and an edge 3 blocks inside the
                    // fog start.
                    if (w.l.far(x, z) < w.l.fogStart - 3.0F + 4.0F * w.h(x, z, 38)) {
                        if (Math.floorMod(x, 7) != 0 && Math.floorMod(z, 7) != 0) {
                            float tile = w.h(Math.floorDiv(x, 7), Math.floorDiv(z, 7), 39);
                            if (tile < 0.3F) {
                                return b(Blocks.SMOOTH_STONE);
                            }
                            if (tile < 0.5F) {
                                return cs("andesite_alloy_block");
                            }
                            if (tile < 0.65F) {
                                return b(Blocks.SPRUCE_PLANKS);
                            }
                            if (tile < 0.75F) {
                                return b(w.h(x, z, 40) < 0.2F ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS);
                            }
                            continue;
                        }
                        return b(Blocks.POLISHED_ANDESITE);
                    }
                    continue;
                default:
                    continue;
            }
        }
        // Patches need a strong patch value on either side of zero, then pass a 70% check.
        if (t.patches.length > 0 && Math.abs(patch) > 0.42F && w.h(x, z, 34) < 0.7F) {
            // Sampled per 4 by 4 area. Math.min keeps the index in range if the value reaches 1.
            return t.patches[Math.min(t.patches.length - 1, (int) (w.h(x >> 2, z >> 2, 35) * t.patches.length))];
        }
        return t.top;
    }

    /** Deep rock, sprinkled with the theme's ores. */
    private static BlockState rock(Work w, int x, int y, int z) {
        WorldTheme t = w.t;
        if (t.ores.length == 0) {
            return t.deep;
        }
        // y enters both inputs so ores differ from layer to layer in the same column.
        float ore = hash(x * 7 + y * 131, z * 3 - y * 17, w.l.seed + 41);
        // 20% of cells get ore. Dividing by 0.2 spreads that range over all ores: 0.1 with 3 ores
        // gives 0.5 * 3 = 1.5, so index 1.
        return ore < 0.2F ? t.ores[(int) (ore / 0.2F * t.ores.length) % t.ores.length] : t.deep;
    }

    private static BlockState b(Block block) {
        return block.defaultBlockState();
    }

    /**
     * The trunk fills ground+1 to ground+height. The two leaf layers beside its top two blocks are
     * 5 by 5. The two layers above it are 3 by 3 and cover the trunk's centre.
     */
    private static void tree(Work w, int x, int z, Block log, Block leaf, int height) {
        int ground = w.level(x, z);
        for (int i = 1; i <= height; i++) {
            w.set(x, ground + i, z, b(log));
        }
        // Persistent leaves do not decay.
        BlockState crown = WorldTheme.with(b(leaf), BlockStateProperties.PERSISTENT, true);
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int reach = dy >= height ? 1 : 2;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx != 0 || dz != 0 || dy >= height) {
                        boolean corner = Math.abs(dx) == reach && Math.abs(dz) == reach;
                        // 3 by 3 corners are always dropped. 5 by 5 corners stay when the value is
                        // at least 0.55.
                        boolean keep = !corner || reach != 1 && w.h(x + dx * 3 + dy, z + dz * 5 - dy, 51) >= 0.55F;
                        // Leaves only fill air, so they never replace the trunk or earlier builds.
                        if (keep && w.get(x + dx, ground + dy + 1, z + dz).isAir()) {
                            w.set(x + dx, ground + dy + 1, z + dz, crown);
                        }
                    }
                }
            }
        }
        w.use(x, z, 3);
    }

    /** Meadow: trees, boulders, flowers, lily pads. */
    private static void meadow(Work w) {
        Block[] flowers = {Blocks.POPPY, Blocks.DANDELION, Blocks.AZURE_BLUET, Blocks.OXEYE_DAISY, Blocks.CORNFLOWER,
                Blocks.ALLIUM};
        // Counts scale with land: 550 cells give 5 trees, clamped to 1 to 7.
        int trees = Mth.clamp(w.l.landCells / 110, 1, 7);
        int boulders = Mth.clamp(w.l.landCells / 160, 1, 5);
        // Each shuffled cell tries a tree first, then a boulder.
        for (int i : w.shuffled(61)) {
            int x = w.x(i);
            int z = w.z(i);
            if (trees > 0 && w.tall(x, z, 3.6F) && w.level(x, z) <= 1) {
                boolean birch = w.h(x, z, 62) < 0.3F;
                tree(w, x, z, birch ? Blocks.BIRCH_LOG : Blocks.OAK_LOG,
                        birch ? Blocks.BIRCH_LEAVES : Blocks.OAK_LEAVES, 4 + (w.h(x, z, 63) < 0.5F ? 1 : 0));
                trees--;
            } else if (boulders > 0 && w.open(x, z) && w.dist(x, z) >= 1.8F && w.inland(x, z) >= 1.5F
                    && w.h(x, z, 64) < 0.5F) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(w.h(x, z, 65) < 0.5F ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE));
                if (w.open(x + 1, z) && w.level(x + 1, z) == g) {
                    // Sets the neighbour's top block at level g, not a block above it.
                    w.set(x + 1, g, z, b(Blocks.MOSSY_COBBLESTONE));
                }
                w.use(x, z, 1);
                boulders--;
            }
        }
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.land(x, z)) {
                    if (w.is(x, z, 16)) {
                        if (w.t.fluid != null && w.h(x, z, 66) < 0.2F) {
                            // y 1 is just above pond fluid, which column() places at 0.
                            w.set(x, 1, z, b(Blocks.LILY_PAD));
                        }
                    } else if (w.small(x, z) && w.get(x, w.level(x, z), z).is(Blocks.GRASS_BLOCK)) {
                        float r = w.h(x, z, 67);
                        int on = w.level(x, z) + 1;
                        // Of grass cells, 22% get short grass, 4% ferns and 8% flowers.
                        if (r < 0.22F) {
                            w.set(x, on, z, b(Blocks.SHORT_GRASS));
                        } else if (r < 0.26F) {
                            w.set(x, on, z, b(Blocks.FERN));
                        } else if (r < 0.34F) {
                            w.set(x, on, z, b(flowers[(int) (w.h(x, z, 68) * flowers.length) % flowers.length]));
                        }
                    }
                }
            }
        }
    }

    /** Field: a scarecrow, hay bales and ripe crops on farmland. */
    private static void field(Work w) {
        int bales = Mth.clamp(w.l.landCells / 140, 1, 4);
        int watchers = 1;
        for (int i : w.shuffled(71)) {
            int x = w.x(i);
            int z = w.z(i);
            if (watchers > 0 && w.tall(x, z, 2.8F)) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(Blocks.OAK_FENCE));
                w.set(x, g + 2, z, b(Blocks.HAY_BLOCK));
                w.set(x, g + 3, z, b(Blocks.CARVED_PUMPKIN));
                w.use(x, z, 1);
                watchers--;
            } else if (bales > 0 && w.open(x, z) && w.dist(x, z) >= 1.8F && w.h(x, z, 72) < 0.4F) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(Blocks.HAY_BLOCK));
                // Otherwise a composter stands on the neighbour at that neighbour's own height.
                if (!w.is(x, z, 32) && w.h(x, z, 73) < 0.5F) {
                    w.set(x, g + 2, z, b(Blocks.HAY_BLOCK));
                } else if (w.open(x + 1, z)) {
                    w.set(x + 1, w.level(x + 1, z) + 1, z, b(Blocks.COMPOSTER));
                }
                w.use(x, z, 1);
                bales--;
            }
        }
        // Wheat is listed twice, so it is chosen 2 times in 5. Beetroots use the AGE_3 property,
        // whose ripe value is 3.
        BlockState[] crops = {WorldTheme.with(b(Blocks.WHEAT), BlockStateProperties.AGE_7, 7),
                WorldTheme.with(b(Blocks.WHEAT), BlockStateProperties.AGE_7, 7),
                WorldTheme.with(b(Blocks.CARROTS), BlockStateProperties.AGE_7, 7),
                WorldTheme.with(b(Blocks.POTATOES), BlockStateProperties.AGE_7, 7),
                WorldTheme.with(b(Blocks.BEETROOTS), BlockStateProperties.AGE_3, 3)};
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.small(x, z) && w.get(x, w.level(x, z), z).is(Blocks.FARMLAND) && w.h(x, z, 74) < 0.72F) {
                    // The crop is chosen per 4 by 4 area, giving plots of one crop. 72% of
                    // farmland is planted.
                    w.set(x, w.level(x, z) + 1, z, crops[(int) (w.h(x >> 2, z >> 2, 75) * crops.length) % crops.length]);
                }
            }
        }
    }

    /** Court: lamp posts with one bell, broken stubs on stone ground, moss carpets. */
    private static void court(Work w) {
        int posts = Mth.clamp(w.l.landCells / 150, 1, 5);
        int stubs = Mth.clamp(w.l.landCells / 120, 1, 6);
        // Stubs appear only where the theme's top block is not dirt.
        boolean stone = !w.t.top.is(BlockTags.DIRT);
        int bells = 1;
        for (int i : w.shuffled(81)) {
            int x = w.x(i);
            int z = w.z(i);
            if (posts > 0 && w.tall(x, z, 2.4F)) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, w.t.post);
                w.set(x, g + 2, z, w.t.post);
                w.set(x, g + 3, z,
                        bells-- > 0
                        ? WorldTheme.with(b(Blocks.BELL), BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        : b(Blocks.LANTERN));
                w.use(x, z, 2);
                posts--;
            } else if (stubs > 0 && stone && w.open(x, z) && w.dist(x, z) >= 1.8F && w.inland(x, z) >= 1.5F
                    && w.h(x, z, 82) < 0.4F) {
                int g = w.level(x, z);
                BlockState piece = w.t.patches.length > 0
                        ? w.t.patches[(int) (w.h(x, z, 83) * w.t.patches.length) % w.t.patches.length] : w.t.top;
                w.set(x, g + 1, z, piece);
                if (w.open(x + 1, z) && w.level(x + 1, z) == g && w.h(x, z, 84) < 0.6F) {
                    w.set(x + 1, g + 1, z, w.t.top);
                }
                w.use(x, z, 1);
                stubs--;
            }
        }
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                // Runs after posts and stubs, so the air check keeps moss off them. About 2.5% of
                // open cells get moss.
                if (w.open(x, z) && w.h(x, z, 85) <= 0.025F && w.get(x, w.level(x, z) + 1, z).isAir()) {
                    w.set(x, w.level(x, z) + 1, z, b(Blocks.MOSS_CARPET));
                }
            }
        }
    }

    /** Geode: amethyst clusters, torches, dripstone, mushrooms and glow lichen. */
    private static void geode(Work w) {
        // Not clamped: 600 land cells give 1 + 2 = 3 geodes.
        int geodes = 1 + w.l.landCells / 260;
        int torches = Mth.clamp(w.l.landCells / 110, 1, 6);
        for (int i : w.shuffled(91)) {
            int x = w.x(i);
            int z = w.z(i);
            if (geodes > 0 && w.open(x, z) && w.dist(x, z) >= 2.3F && w.inland(x, z) >= 2.0F) {
                int g = w.level(x, z);
                // Replaces the ground block itself rather than stacking on it.
                w.set(x, g, z, b(Blocks.BUDDING_AMETHYST));
                w.set(x, g + 1, z, b(Blocks.AMETHYST_CLUSTER));
                for (int[] o : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}}) {
                    int ax = x + o[0];
                    int az = z + o[1];
                    if (w.open(ax, az) && w.level(ax, az) == g) {
                        float r = w.h(ax, az, 92);
                        // Buds need a value below 0.45, which is always also below 0.6, so they
                        // only stand on amethyst blocks.
                        w.set(ax, g, az, b(r < 0.6F ? Blocks.AMETHYST_BLOCK : Blocks.CALCITE));
                        if (r < 0.45F) {
                            w.set(ax, g + 1, az, b(r < 0.2F ? Blocks.LARGE_AMETHYST_BUD : Blocks.MEDIUM_AMETHYST_BUD));
                        }
                    }
                }
                w.use(x, z, 2);
                geodes--;
            } else if (torches > 0 && w.open(x, z) && w.dist(x, z) >= 1.6F && w.h(x, z, 93) < 0.35F) {
                w.set(x, w.level(x, z) + 1, z, b(Blocks.TORCH));
                w.use(x, z, 1);
                torches--;
            }
        }
        BlockState stalagmite = WorldTheme.with(b(Blocks.POINTED_DRIPSTONE), BlockStateProperties.SPELEOTHEM_THICKNESS,
                SpeleothemThickness.TIP);
        BlockState lichen = WorldTheme.with(b(Blocks.GLOW_LICHEN),
                MultifaceBlock.getFaceProperty(Direction.DOWN), true);
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.small(x, z)) {
                    float r = w.h(x, z, 94);
                    int on = w.level(x, z) + 1;
                    if (r < 0.035F) {
                        w.set(x, on, z, stalagmite);
                    } else if (r < 0.06F) {
                        w.set(x, on, z, b(Blocks.BROWN_MUSHROOM));
                    } else if (r < 0.1F) {
                        w.set(x, on, z, lichen);
                    }
                }
            }
        }
    }

    /** Nether: huge fungi, basalt pillars, roots, sprouts and fires. */
    private static void nether(Work w) {
        int fungi = Mth.clamp(w.l.landCells / 120, 1, 6);
        int pillars = Mth.clamp(w.l.landCells / 170, 1, 4);
        for (int i : w.shuffled(101)) {
            int x = w.x(i);
            int z = w.z(i);
            if (fungi > 0 && w.tall(x, z, 3.4F)) {
                int g = w.level(x, z);
                // The stem follows the nylium that surface() chose here.
                boolean warped = w.get(x, g, z).is(Blocks.WARPED_NYLIUM);
                int h = 3 + (w.h(x, z, 102) < 0.5F ? 1 : 0);
                for (int k = 1; k <= h; k++) {
                    w.set(x, g + k, z, b(warped ? Blocks.WARPED_STEM : Blocks.CRIMSON_STEM));
                }
                BlockState cap = b(warped ? Blocks.WARPED_WART_BLOCK : Blocks.NETHER_WART_BLOCK);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // The 3 by 3 cap overwrites whatever is there. The ring below it is filled
                        // half the time, 35% of those with shroomlight.
                        w.set(x + dx, g + h + 1, z + dz, cap);
                        if ((dx != 0 || dz != 0) && w.h(x + dx, z + dz, 103) < 0.5F) {
                            w.set(x + dx, g + h, z + dz, w.h(x + dx, z + dz, 104) < 0.35F ? b(Blocks.SHROOMLIGHT) : cap);
                        }
                    }
                }
                w.use(x, z, 3);
                fungi--;
            } else if (pillars > 0 && w.tall(x, z, 2.4F) && w.h(x, z, 105) < 0.4F) {
                int g = w.level(x, z);
                // The value times 2.5 truncates to 0, 1 or 2, so pillars are 2 to 4 tall.
                int h = 2 + (int) (w.h(x, z, 106) * 2.5F);
                for (int k = 1; k <= h; k++) {
                    w.set(x, g + k, z, b(Blocks.BASALT));
                }
                if (w.open(x + 1, z) && w.level(x + 1, z) == g) {
                    w.set(x + 1, g + 1, z, b(Blocks.BASALT));
                }
                w.use(x, z, 1);
                pillars--;
            }
        }
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.small(x, z)) {
                    int g = w.level(x, z);
                    BlockState ground = w.get(x, g, z);
                    float r = w.h(x, z, 107);
                    if (ground.is(Blocks.CRIMSON_NYLIUM)) {
                        if (r < 0.2F) {
                            w.set(x, g + 1, z, b(Blocks.CRIMSON_ROOTS));
                        } else if (r < 0.27F) {
                            w.set(x, g + 1, z, b(Blocks.CRIMSON_FUNGUS));
                        }
                    } else if (ground.is(Blocks.WARPED_NYLIUM)) {
                        if (r < 0.18F) {
                            w.set(x, g + 1, z, b(Blocks.WARPED_ROOTS));
                        } else if (r < 0.3F) {
                            w.set(x, g + 1, z, b(Blocks.NETHER_SPROUTS));
                        } else if (r < 0.36F) {
                            w.set(x, g + 1, z, b(Blocks.WARPED_FUNGUS));
                        }
                    } else if (ground.is(Blocks.SOUL_SOIL)) {
                        if (r < 0.07F && w.dist(x, z) >= 1.6F) {
                            w.set(x, g + 1, z, b(Blocks.SOUL_FIRE));
                        }
                    } else if (ground.is(Blocks.NETHERRACK) && r < 0.02F && w.dist(x, z) >= 1.8F) {
                        w.set(x, g + 1, z, b(Blocks.FIRE));
                    }
                }
            }
        }
    }
}

package dev.pellatec.embersquesting.client.world;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;

public final class WorldBuilder {

    /** Builds a structure on a pad that starts at the given cell and runs in direction {@code d}. */
    private interface Lot {
        void at(int x, int z, Direction d);
    }

    // ----- lava sea, cave ceilings and wells ---------------------------------------------------------------------

    private static void sea(Work w) {
        Layout l = w.l;
        Block[] rocks = {
            Blocks.NETHERRACK,
            Blocks.NETHERRACK,
            Blocks.BASALT,
            Blocks.BLACKSTONE
        };
        // Each land column is either drowned under the lava sea or filled with rock down to its
        // lowest neighbour, so cliffs never show gaps.
        for (int z = l.minZ; z < l.minZ + l.d; z++) for (int x = l.minX; x < l.minX + l.w; x++) {
            if (!w.land(x, z)) continue;
            int top = w.floor(x, z);
            // Floors below the lava level only get a single lava block at -14, which is the sea
            // surface.
            if (top < -14) {
                w.set(x, -14, z, b(Blocks.LAVA));
                continue;
            }
            // fill rock down to one below the lowest 4-adjacent floor (never below the lava level)
            int low = top;
            boolean shore = false;
            for (int[] o : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}})
                if (w.land(x + o[0], z + o[1])) {
                    int next = w.floor(x + o[0], z + o[1]);
                    // Neighbours are clamped to -14, so a column beside the sea fills only down to
                    // -15. For example, top -10 next to a floor of -20 fills from -10 to -15.
                    low = Math.min(low, Math.max(-14, next));
                    // A neighbour below -14 is sea, which marks this column as shore.
                    shore |= next < -14;
                }
            for (int y = top; y >= Math.max(-14, low - 1); y--)
                w.set(
                        x,
                        y,
                        z,
                        b(rocks[(int) (w.h(x >> 1, (z >> 1) + y * 7, 252) * rocks.length) % rocks.length]));
            // Magma only tops shore columns at -13 or lower. Fire is the alternative, so the two
            // never share a column.
            if (shore && top <= -13 && w.h(x, z, 254) < 0.3f) {
                w.set(
                        x,
                        top,
                        z,
                        b(Blocks.MAGMA_BLOCK)); // low columns next to the lava
            } else if (w.get(x, top, z).is(Blocks.NETHERRACK) && w.h(x, z, 253) < 0.2f * l.fade(x, z))
                w.set(x, top + 1, z, b(Blocks.FIRE));
        }
    }

    private static void hang(Work w, int x, int y, int z, int room, float most) {
        float r = w.h(x, z, 165);
        // The r >= 0.25 gate means each branch below only sees r in [0.25, 1). For lush caves that
        // gives blossom below 0.4, roots below 0.55 and vines above.
        if (room < 1 || r < 0.25f || !w.get(x, y, z).isAir()) return;
        // The length is at least 1 and never more than room. For example, most 4 with hash 0.6
        // gives 1 + 2 = 3.
        int len = Math.min(room, 1 + (int) (w.h(x, z, 166) * most));
        // Every listed feature runs in turn, so a later one can overwrite cells set by an earlier
        // one.
        for (String f : w.t.features) {
            switch (f) {
                case "embersquesting:cave" -> drip(w, x, y, z, Direction.DOWN, Math.min(len, 3));
                case "embersquesting:lush_cave" -> {
                    if (r < 0.4f) w.set(x, y, z, b(Blocks.SPORE_BLOSSOM));
                    else if (r < 0.55f) {
                        w.set(x, y + 1, z, b(Blocks.ROOTED_DIRT));
                        w.set(x, y, z, b(Blocks.HANGING_ROOTS));
                    } else
                        for (int k = 0; k < len; k++) {
                            // Only the lowest segment, the last one placed, is the vine head; the
                            // segments above it are plant blocks.
                            BlockState vine = b(k == len - 1 ? Blocks.CAVE_VINES : Blocks.CAVE_VINES_PLANT);
                            w.set(
                                    x,
                                    y - k,
                                    z,
                                    WorldTheme.with(vine, BlockStateProperties.BERRIES, w.h(x, z + k, 167) < 0.4f));
                        }
                }
                case "embersquesting:deep_dark" -> {
                    if (r < 0.6f) w.set(x, y + 1, z, b(Blocks.SCULK));
                    w.set(
                            x,
                            y,
                            z,
                            WorldTheme.with(b(Blocks.SCULK_VEIN), MultifaceBlock.getFaceProperty(Direction.UP), true));
                }
                default -> {}
            }
        }
    }

    private static void drip(Work w, int x, int y, int z, Direction dir, int len) {
        BlockState drip = WorldTheme.with(b(Blocks.POINTED_DRIPSTONE), BlockStateProperties.VERTICAL_DIRECTION, dir);
        for (int j = 0; j < len; j++) {
            int left = len - 1 - j;
            // Thickness counts back from the tip: len 1 is TIP; len 2 is FRUSTUM, TIP; len 3 is
            // BASE, FRUSTUM, TIP; longer runs add MIDDLE between BASE and FRUSTUM.
            SpeleothemThickness thick = left == 0
                    ? SpeleothemThickness.TIP
                    : left == 1
                            ? SpeleothemThickness.FRUSTUM
                            : j == 0 ? SpeleothemThickness.BASE : SpeleothemThickness.MIDDLE;
            w.set(
                    x,
                    y + j * dir.getStepY(),
                    z,
                    WorldTheme.with(drip, BlockStateProperties.SPELEOTHEM_THICKNESS, thick));
        }
    }

    /** An open 3x3 patch laid out like a well: water cell at the center, posts at the corners, roofed. */
    private static boolean well(Work w, int x, int z, BlockState rim, BlockState post, BlockState roof) {
        // All nine cells are checked before any block is written, so a failed fit leaves the world
        // untouched.
        int g = w.level(x, z);
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++)
                if (!w.open(x + dx, z + dz)
                        || w.is(x + dx, z + dz, 32)
                        || w.level(x + dx, z + dz) != g
                        || w.dist(x + dx, z + dz) < 1.6f) return false;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                // The water replaces the ground block at g. The rim sits one higher, so the water
                // is enclosed.
                if (dx == 0 && dz == 0) w.set(x, g, z, b(Blocks.WATER));
                else w.set(x + dx, g + 1, z + dz, rim);
                if (dx != 0 && dz != 0) {
                    w.set(x + dx, g + 2, z + dz, post);
                    w.set(x + dx, g + 3, z + dz, post);
                }
                // The roof covers all nine cells at g + 4. This leaves g + 3 over the center free
                // for the bell the callers hang there.
                w.set(x + dx, g + 4, z + dz, roof);
            }
        w.use(x, z, 2);
        return true;
    }

    // ----- plains dressing -------------------------------------------------------------------------------------

    private static void plains(Work w, int wells) {
        Block[] flowers = {
            Blocks.POPPY,
            Blocks.DANDELION,
            Blocks.AZURE_BLUET,
            Blocks.OXEYE_DAISY,
            Blocks.CORNFLOWER,
            Blocks.RED_TULIP,
            Blocks.LILY_OF_THE_VALLEY
        };
        // One bale pile per 1500 land cells, kept between 1 and 3. For example, 4000 cells gives
        // 2.
        int bales = Mth.clamp(w.l.landCells / 1500, 1, 3);
        // wells, trees and hay bales share one shuffled cell order
        for (int i : w.shuffled(171)) {
            int x = w.x(i), z = w.z(i);
            int height = 4 + (w.h(x, z, 174) < 0.5f ? 1 : 0);
            // The well check runs first, so a cell that takes a well is never also used for a tree
            // or bales. The counter only drops on success.
            if (wells > 0 && w.h(x, z, 172) < 0.1f && well(w, x, z, b(Blocks.COBBLESTONE), b(Blocks.OAK_FENCE), b(Blocks.OAK_SLAB))) {
                w.set(x, w.level(x, z) + 3, z, WorldTheme.with(b(Blocks.BELL), BlockStateProperties.BELL_ATTACHMENT, BellAttachType.CEILING));
                wells--;
            } else if (w.tall(x, z, 3.6f)
                    && w.inland(x, z) >= 3
                    && w.h(x, z, 170) < w.grove(x, z, 0.04f, 0.45f)
                    && w.rise(x, z + 2, w.level(x, z) + height + 2)) {
                boolean birch = w.h(x, z, 173) < 0.35f;
                tree(w, x, z, birch ? Blocks.BIRCH_LOG : Blocks.OAK_LOG, birch ? Blocks.BIRCH_LEAVES : Blocks.OAK_LEAVES, height);
            } else if (bales > 0 && w.open(x, z) && w.dist(x, z) >= 1.8f && w.h(x, z, 175) < 0.4f) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(Blocks.HAY_BLOCK));
                if (w.open(x + 1, z) && w.level(x + 1, z) == g) w.set(x + 1, g + 1, z, b(Blocks.HAY_BLOCK));
                // Cells flagged 32 never get a second stacked block. Tall grass and wells avoid
                // them the same way.
                if (!w.is(x, z, 32) && w.h(x, z, 176) < 0.5f) w.set(x, g + 2, z, b(Blocks.HAY_BLOCK));
                w.use(x, z, 1);
                bales--;
            }
        }
        BlockState lower = WorldTheme.with(b(Blocks.TALL_GRASS), BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
        BlockState upper = WorldTheme.with(b(Blocks.TALL_GRASS), BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (!w.thin(x, z, 168)) continue;
                if (w.is(x, z, 16)) {
                    // lily pads on surface water
                    if (w.h(x, z, 177) < 0.15f
                            && w.get(x, 0, z).is(Blocks.WATER)) w.set(x, 1, z, b(Blocks.LILY_PAD));
                    continue;
                }
                if (!w.small(x, z) || !w.get(x, w.level(x, z), z).is(Blocks.GRASS_BLOCK)) continue;
                float r = w.h(x, z, 178);
                int on = w.level(x, z) + 1;
                // Thresholds on the same r: below 0.06 gives tall grass, below 0.28 short grass,
                // below 0.38 a flower, and the rest stay bare.
                if (r < 0.06f && !w.is(x, z, 32)) {
                    w.set(x, on, z, lower);
                    w.set(x, on + 1, z, upper);
                } else if (r < 0.28f) w.set(x, on, z, b(Blocks.SHORT_GRASS));
                else if (r < 0.38f) w.set(x, on, z, b(flowers[(int) (w.h(x >> 2, z >> 2, 179) * flowers.length) % flowers.length]));
            }
    }

    // ----- village composition ------------------------------------------------------------------------------------

    private static void village(Work w) {
        // the well with its bell
        int[] order0 = w.shuffled(280);
        // The well goes in before any lot, so the lots must fit around it.
        for (int i : order0) {
            int x = w.x(i), z = w.z(i);
            if (w.land(x, z)
                    && w.l.far(x, z) <= w.l.fogStart - 2
                    && well(w, x, z, b(Blocks.COBBLESTONE), b(Blocks.OAK_FENCE), b(Blocks.OAK_SLAB))) {
                w.set(x, w.level(x, z) + 3, z, WorldTheme.with(b(Blocks.BELL), BlockStateProperties.BELL_ATTACHMENT, BellAttachType.CEILING));
                break;
            }
        }

        // Lots are placed in this order, and earlier ones get first pick of space. The len, side
        // and top arguments match each builder's footprint and height.
        lot(w, 277, 5, 2, 3, false, (x, z, d) -> library(w, x, z, d));
        lot(w, 276, 5, 1, 4, false, (x, z, d) -> smithy(w, x, z, d));
        lot(w, 278, 6, 2, 1, false, (x, z, d) -> farm(w, x, z, d));
        BlockState[] benches = {
            b(Blocks.CRAFTING_TABLE), b(Blocks.LOOM), b(Blocks.CARTOGRAPHY_TABLE)};
        for (int k = 0; k < benches.length; k++) {
            int kk = k;
            if (!lot(w, 272 + k, 5, 2, 4, false, (x, z, d) -> house(w, x, z, d, benches[kk])))
                // no room for the house: place its bench alone
                lot(w, 272 + k, 1, 0, 1, false, (x, z, d) ->
                        w.set(x, w.level(x, z) + 1, z, benches[kk]));
        }
        // Only the dungeon uses edge, which pushes it toward the fog boundary.
        lot(w, 279, 5, 2, 2, true, (x, z, d) -> dungeon(w, x, z, d));

        // lantern posts
        int lanterns = 4;
        // Lanterns reuse the well's cell order and may stand one cell closer to the fog than the
        // lots.
        for (int i : order0) {
            int x = w.x(i), z = w.z(i);
            if (lanterns > 0 && w.tall(x, z, 2.2f) && w.l.far(x, z) <= w.l.fogStart - 1) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(Blocks.OAK_FENCE));
                w.set(x, g + 2, z, b(Blocks.OAK_FENCE));
                w.set(x, g + 3, z, b(Blocks.LANTERN));
                w.use(x, z, 2);
                lanterns--;
            }
        }
        // Wells are 0 here because the village already placed its own.
        plains(w, 0); // meadow dressing on whatever the lots didn't take
    }

    /**
     * Searches the shuffled cells for a footprint {@code len} deep and {@code side} to either side of its centerline
     * that {@link #pad} can prepare, trying all four directions; the first fit is handed to {@code build} and claimed.
     * Without {@code edge} the first pass only takes cells near the center and the footprint must stay inside the fog
     * start; with {@code edge} the first pass only takes cells near the fog edge and the footprint may run past it.
     */
    private static boolean lot(Work w, int salt, int len, int side, int top, boolean edge, Lot build) {
        int[] order = w.shuffled(salt);
        for (int pass = 0; pass < 2; pass++) // pass 0: preferred cells only
        for (int i : order) {
            int x = w.x(i), z = w.z(i);
            float far = w.l.far(x, z);
            // Pass 1 drops this preference. The fog-start limit in the next line applies to both
            // passes.
            boolean near = edge ? far > w.l.fogStart - 9 : w.dist(x, z) < 7;
            if (!w.land(x, z) || far > w.l.fogStart - 2 || pass == 0 && !near) continue;
            // from2DDataValue takes the value modulo 4, so turn + k wraps through all four
            // directions starting from a hashed one.
            int turn = (int) (w.h(x, z, salt) * 4);
            for (int k = 0; k < 4; k++) {
                Direction d = Direction.from2DDataValue(turn + k);
                // The far end of the footprint, len - 1 steps along d, must also stay inside the
                // fog start.
                if (!edge && w.l.far(x + d.getStepX() * (len - 1), z + d.getStepZ() * (len - 1)) > w.l.fogStart)
                    continue;
                if (pad(w, x, z, d, len, side, top)) {
                    build.at(x, z, d);
                    // The lot is claimed only after it is built, so a later lot cannot overlap it.
                    claim(w, x, z, d, len, side);
                    return true;
                }
            }
        }
        return false;
    }

    // ----- buildings ------------------------------------------------------------------------------------------------

    /** A footprint-local brush: {@code i} steps along {@code d}, {@code j} along its clockwise side, at height {@code y}. */
    private static void put(Work w, int x, int z, Direction d, int i, int y, int j, BlockState state) {
        Direction s = d.getClockWise();
        w.set(px(x, d, i, s, j), y, pz(z, d, i, s, j), state);
    }

    /** 5 by 5 house: cobblestone rim, log corners, plank walls with glass, slab roof, a door, a bed, a bench and a candle. */
    private static void house(Work w, int x, int z, Direction d, BlockState bench) {
        int g = w.level(x, z);
        for (int i = 0; i < 5; i++)
            for (int j = -2; j <= 2; j++) {
                // The rim is the front and back rows plus both side columns. Its inner cells are
                // floored with planks.
                boolean rim = i == 0 || i == 4 || Math.abs(j) == 2;
                put(w, x, z, d, i, g, j, b(rim ? Blocks.COBBLESTONE : Blocks.OAK_PLANKS));
                if (rim) {
                    boolean corner = (i == 0 || i == 4) && Math.abs(j) == 2;
                    for (int y = 1; y <= 3; y++)
                        put(w, x, z, d, i, g + y, j, b(corner ? Blocks.OAK_LOG
                                : y == 2 && (i == 2 || j == 0) ? Blocks.GLASS : Blocks.OAK_PLANKS));
                }
                put(w, x, z, d, i, g + 4, j, b(Blocks.OAK_SLAB));
            }
        BlockState door = WorldTheme.with(b(Blocks.OAK_DOOR), BlockStateProperties.HORIZONTAL_FACING, d);
        // The door is written after the walls so it overwrites the front wall cells at g + 1 and g
        // + 2.
        put(w, x, z, d, 0, g + 1, 0, door);
        put(w, x, z, d, 0, g + 2, 0, WorldTheme.with(door, BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        BlockState bed = WorldTheme.with(b(Blocks.BED.red()), BlockStateProperties.HORIZONTAL_FACING, d);
        put(w, x, z, d, 2, g + 1, 1, bed);
        // The foot sits at i 2 and the head at i 3, so the bed points toward the back wall.
        put(w, x, z, d, 3, g + 1, 1, WorldTheme.with(bed, BlockStateProperties.BED_PART, BedPart.HEAD));
        put(w, x, z, d, 3, g + 1, -1, bench);
        put(w, x, z, d, 3, g + 2, -1, WorldTheme.with(b(Blocks.CANDLE), BlockStateProperties.LIT, true));
    }

    /** Open smithy: cobblestone floor and slab roof on four log posts, furnaces on one side, anvil, grindstone and stonecutter on the other. */
    private static void smithy(Work w, int x, int z, Direction d) {
        int g = w.level(x, z);
        Direction in = d.getCounterClockWise();
        for (int i = 0; i < 5; i++)
            for (int j = -1; j <= 1; j++) {
                put(w, x, z, d, i, g, j, b(Blocks.COBBLESTONE));
                put(w, x, z, d, i, g + 4, j, b(Blocks.COBBLESTONE_SLAB));
                // Posts stand only at the four corners, leaving the j 0 centerline open as the
                // walkway.
                if ((i == 0 || i == 4) && j != 0) for (int y = 1; y <= 3; y++)
                    put(w, x, z, d, i, g + y, j, b(Blocks.OAK_LOG));
            }
        put(w, x, z, d, 1, g + 1, 1, WorldTheme.with(WorldTheme.with(b(Blocks.FURNACE), BlockStateProperties.LIT, true), BlockStateProperties.HORIZONTAL_FACING, in));
        put(w, x, z, d, 2, g + 1, 1, WorldTheme.with(b(Blocks.BLAST_FURNACE), BlockStateProperties.HORIZONTAL_FACING, in));
        put(w, x, z, d, 3, g + 1, 1, WorldTheme.with(b(Blocks.SMOKER), BlockStateProperties.HORIZONTAL_FACING, in));
        put(w, x, z, d, 1, g + 1, -1, WorldTheme.with(b(Blocks.ANVIL), BlockStateProperties.HORIZONTAL_FACING, d));
        put(w, x, z, d, 2, g + 1, -1, WorldTheme.with(WorldTheme.with(b(Blocks.GRINDSTONE), BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR), BlockStateProperties.HORIZONTAL_FACING, d));
        put(w, x, z, d, 3, g + 1, -1, WorldTheme.with(b(Blocks.STONECUTTER), BlockStateProperties.HORIZONTAL_FACING, in.getOpposite()));
        // The smithing table sits at the back end on the centerline, between the rear posts.
        put(w, x, z, d, 4, g + 1, 0, b(Blocks.SMITHING_TABLE));
        put(w, x, z, d, 2, g + 3, 0, WorldTheme.with(b(Blocks.LANTERN), BlockStateProperties.HANGING, true));
    }

    /** Spruce floor with a back wall of bookshelves and candles, an enchanting table, a lectern, a brewing stand and a cauldron. */
    private static void library(Work w, int x, int z, Direction d) {
        int g = w.level(x, z);
        for (int i = 0; i < 5; i++) for (int j = -2; j <= 2; j++) put(w, x, z, d, i, g, j, b(Blocks.SPRUCE_PLANKS));
        for (int j = -2; j <= 2; j++) {
            put(w, x, z, d, 4, g + 1, j, b(Blocks.BOOKSHELF));
            put(w, x, z, d, 4, g + 2, j, b(Blocks.BOOKSHELF));
        }
        BlockState candle = WorldTheme.with(WorldTheme.with(b(Blocks.DYED_CANDLE.white()), BlockStateProperties.CANDLES, 3), BlockStateProperties.LIT, true);
        for (int j = -2; j <= 2; j += 4) {
            put(w, x, z, d, 3, g + 1, j, b(Blocks.BOOKSHELF));
            // The candles on top of the end shelves reach g + 3, which is the lot's top of 3.
            put(w, x, z, d, 4, g + 3, j, candle);
        }
        put(w, x, z, d, 2, g + 1, 0, b(Blocks.ENCHANTING_TABLE));
        put(w, x, z, d, 1, g + 1, -2, WorldTheme.with(b(Blocks.LECTERN), BlockStateProperties.HORIZONTAL_FACING, d.getClockWise()));
        put(w, x, z, d, 1, g + 1, 2, b(Blocks.BREWING_STAND));
        put(w, x, z, d, 0, g + 1, 2, b(Blocks.CAULDRON));
    }

    /** Planted plot: four crop rows at random growth stages around a water channel, with a composter and berry
     * bushes at the far end. */
    private static void farm(Work w, int x, int z, Direction d) {
        int g = w.level(x, z);
        CropBlock[] crops = {
            (CropBlock) (Object) Blocks.WHEAT,
            (CropBlock) (Object) Blocks.CARROTS,
            (CropBlock) (Object) Blocks.POTATOES,
            (CropBlock) (Object) Blocks.BEETROOTS
        };
        for (int i = 0; i < 5; i++) for (int j = -2; j <= 2; j++) {
            if (j == 0) put(w, x, z, d, i, g, j, b(Blocks.WATER));
            else {
                // Row mapping: j -2 is wheat, -1 carrots, 1 potatoes, 2 beetroots, with j 0 left
                // for the water channel.
                CropBlock crop = crops[j < 0 ? j + 2 : j + 1];
                int max = crop.getMaxAge();
                // Moisture 7 is the farmland maximum.
                put(w, x, z, d, i, g, j, WorldTheme.with(b(Blocks.FARMLAND), BlockStateProperties.MOISTURE, 7));
                put(
                        w,
                        x,
                        z,
                        d,
                        i,
                        g + 1,
                        j,
                        crop.getStateForAge(
                                w.h(x + i, z + j, 281) < 0.4f ? max : (int) (w.h(x + i, z + j, 282) * max)));
            }
        }
        // Row i 5 lies past the crops, which is why the lot is 6 long.
        put(w, x, z, d, 5, g + 1, -2, b(Blocks.COMPOSTER));
        put(w, x, z, d, 5, g + 1, 1, WorldTheme.with(b(Blocks.SWEET_BERRY_BUSH), BlockStateProperties.AGE_3, 3));
        put(w, x, z, d, 5, g + 1, 2, WorldTheme.with(b(Blocks.SWEET_BERRY_BUSH), BlockStateProperties.AGE_3, 1));
    }

    /**
     * Partly mossy cobblestone floor with low broken walls on three sides, holding a spawner, a chest and a cobweb.
     */
    private static void dungeon(Work w, int x, int z, Direction d) {
        int g = w.level(x, z);
        for (int i = 0; i < 5; i++) for (int j = -2; j <= 2; j++) {
            put(w, x, z, d, i, g, j, b(w.h(x + i, z + j, 283) < 0.55f ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE));
            // Walls rise only on the back row and both sides, leaving the entrance row i 0 open.
            // They are 1 or 2 high, within the lot's top of 2.
            int h = i == 4 || Math.abs(j) == 2 ? 1 + (w.h(x + i, z + j, 284) < 0.6f ? 1 : 0) : 0;
            for (int y = 1; y <= h; y++) put(w, x, z, d, i, g + y, j, b(w.h(x + i, z + j + y, 285) < 0.5f
                    ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE));
        }
        put(w, x, z, d, 2, g + 1, 0, b(Blocks.SPAWNER));
        put(w, x, z, d, 3, g + 1, 1, WorldTheme.with(b(Blocks.CHEST), BlockStateProperties.HORIZONTAL_FACING, d.getOpposite()));
        put(w, x, z, d, 1, g + 1, -1, b(Blocks.COBWEB));
    }

}

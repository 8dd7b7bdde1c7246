package dev.pellatec.embersquesting.client.world;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.RailShape;

import org.jetbrains.annotations.Nullable;

/**
 * Stamps landmark structures and themed surface dressing onto the composed terrain.
 */
public final class WorldBuilder {

    /**
     * A short row of broken {@code stones} columns, two-high ones sometimes capped with
     * {@code slab}; an optional {@code stash} block is set beside the row. Returns whether
     * the stash was placed.
     */
    private static boolean ruin(Work w, int x, int z, BlockState[] stones, BlockState slab, @Nullable BlockState stash) {
        int g = w.level(x, z);
        int len = 3 + (w.h(x, z, 186) < 0.5f ? 1 : 0);
        boolean along = w.h(x, z, 187) < 0.6f;
        int placed = 0;
        for (int k = 0; k < len; k++) {
            int rx = along ? x + k : x, rz = along ? z : z + k;
            // The row stops at the first blocked cell or level change, so it can be shorter than
            // len; placed counts only columns built.
            if (!w.open(rx, rz) || w.level(rx, rz) != g) break;
            // Flag-32 cells take a single block; other columns take 1 to 3, with 2.99 keeping the
            // top at 3.
            int h = w.is(rx, rz, 32) ? 1 : 1 + (int) (w.h(rx, rz, 188) * 2.99f);
            for (int y = 1; y <= h; y++)
                w.set(rx, g + y, rz, stones[(int) (w.h(rx, rz + y, 189) * stones.length) % stones.length]);
            if (h == 2 && w.h(rx, rz, 190) < 0.5f) w.set(rx, g + 3, rz, slab);
            placed++;
        }
        // The stash sits one cell across the row from its first column: z+1 for a row along x, x+1
        // for a row along z, and faces that same way.
        int sx = along ? x : x + 1, sz = along ? z + 1 : z;
        boolean stashed = stash != null && placed > 0 && w.open(sx, sz)
                && w.level(sx, sz) == g && w.dist(sx, sz) >= 1.6f;
        if (stashed) w.set(sx, g + 1, sz, WorldTheme.with(stash, BlockStateProperties.HORIZONTAL_FACING,
                along ? Direction.SOUTH : Direction.EAST));
        for (int k = 0; k < placed; k++) w.use(along ? x + k : x, along ? z : z + k, 1);
        return stashed;
    }

    private static void desert(Work w) {
        BlockState[] stones = {b(Blocks.SANDSTONE), b(Blocks.CUT_SANDSTONE),
                b(Blocks.SMOOTH_SANDSTONE), b(Blocks.CHISELED_SANDSTONE)};
        // One ruin per 2000 land cells, clamped to 1..3: 5000 cells give 2.
        int ruins = Mth.clamp(w.l.landCells / 2000, 1, 3);
        // Rolled once from cell (0, 0), so a map has one well or none.
        int wells = w.h(0, 0, 180) < 0.6f ? 1 : 0;
        for (int i : w.shuffled(181)) {
            int x = w.x(i), z = w.z(i);
            // A failed well falls through, so the same cell can still take a ruin or a cactus;
            // each cell gets at most one feature.
            if (wells > 0 && w.h(x, z, 182) < 0.10f && well(w, x, z, b(Blocks.SANDSTONE),
                    b(Blocks.SANDSTONE_WALL), b(Blocks.SANDSTONE_SLAB))) {
                wells--;
            } else if (ruins > 0 && w.open(x, z) && w.dist(x, z) >= 4f && w.inland(x, z) >= 2f
                    && w.h(x, z, 183) < 0.05f && w.rise(x, z, w.level(x, z) + 4)) {
                ruin(w, x, z, stones, b(Blocks.SANDSTONE_SLAB),
                        w.h(x, z, 199) < 0.5f ? b(Blocks.CHEST)
                                : WorldTheme.with(b(Blocks.BARREL), BlockStateProperties.FACING, Direction.UP));
                ruins--;
            } else if (w.open(x, z) && w.dist(x, z) >= 1.8f && !w.beside(x, z, 16)
                    && w.get(x, w.level(x, z), z).is(BlockTags.SAND)
                    && w.h(x, z, 184) < 0.05f * w.l.fade(x, z) && w.rise(x, z, w.level(x, z) + 3)) {
                int g = w.level(x, z);
                int h = w.is(x, z, 32) ? 1 : 1 + (int) (w.h(x, z, 185) * 2.99f);
                for (int k = 1; k <= h; k++) w.set(x, g + k, z, b(Blocks.CACTUS));
                w.use(x, z, 1);
            }
        }
        // banks turn to grass with sugar cane or short grass; dry sand gets rare dead bushes
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (!w.small(x, z) || !w.thin(x, z, 179)) continue;
                int g = w.level(x, z);
                float r = w.h(x, z, 191);
                if (w.beside(x, z, 16)) {
                    w.set(x, g, z, b(Blocks.GRASS_BLOCK));
                    if (r < 0.40f) {
                        int h = w.is(x, z, 32) ? 1 : 2 + (w.h(x, z, 192) < 0.4f ? 1 : 0);
                        for (int k = 1; k <= h; k++) w.set(x, g + k, z, b(Blocks.SUGAR_CANE));
                    } else if (r < 0.65f) {
                        w.set(x, g + 1, z, b(Blocks.SHORT_GRASS));
                    }
                } else if (r < 0.035f && w.get(x, g, z).is(BlockTags.SAND)) {
                    w.set(x, g + 1, z, b(Blocks.DEAD_BUSH));
                }
            }
        }
    }

    private static void spruce(Work w, int x, int z, int height) {
        int g = w.level(x, z);
        for (int i = 1; i <= height; i++) w.set(x, g + i, z, b(Blocks.SPRUCE_LOG));
        BlockState leaf = WorldTheme.with(b(Blocks.SPRUCE_LEAVES),
                BlockStateProperties.PERSISTENT, true);
        w.set(x, g + height + 1, z, leaf);
        // Leaf layers run from the trunk top down to g+2, leaving the lowest log bare. Height 5
        // gives j 0..3 with reach 1, 1, 2, 1, so each even layer from the third down widens to
        // 5×5.
        for (int j = 0; height - j >= 2; j++) {
            int y = g + height - j, reach = j >= 2 && j % 2 == 0 ? 2 : 1;
            for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                boolean corner = Math.abs(dx) == reach && Math.abs(dz) == reach;
                if (dx == 0 && dz == 0) continue;
                // Corners of a 5×5 layer are always cut. Corners of a 3×3 layer are cut on the top
                // layer and elsewhere kept only when the roll is below 0.5.
                if (corner && (reach != 1 || j <= 0 || w.h(x + dx, z + dz + j, 196) >= 0.5f)) continue;
                w.set(x + dx, y, z + dz, leaf);
            }
        }
        BlockState snow = b(Blocks.SNOW); // snow on the topmost leaf of each column
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // The scan stops at the first spruce leaf from the top, so only the highest leaf in a
            // column can take snow, and only with air above it.
            for (int y = g + height + 1; y > g + 1; y--) {
                if (!w.get(x + dx, y, z + dz).is(Blocks.SPRUCE_LEAVES)) continue;
                if (w.get(x + dx, y + 1, z + dz).isAir()) w.set(x + dx, y + 1, z + dz, snow);
                break;
            }
        }
        w.use(x, z, 3);
    }

    /** A 3×3 snow mound on level open ground, layered snow on its corners and top; false where it doesn't fit. */
    private static boolean mound(Work w, int x, int z) {
        int g = w.level(x, z);
        // Only the centre is tested for flag 32, but all nine cells must be open and level with
        // it; no block is set until every check passes.
        if (w.is(x, z, 32)) return false;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
            if (!w.open(x + dx, z + dz) || w.level(x + dx, z + dz) != g
                    || w.dist(x + dx, z + dz) < 1.8f) return false;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
            w.set(x + dx, g + 1, z + dz, (dx != 0 && dz != 0)
                    ? WorldTheme.with(b(Blocks.SNOW), BlockStateProperties.LAYERS, 5) : b(Blocks.SNOW_BLOCK));
        w.set(x, g + 2, z, WorldTheme.with(b(Blocks.SNOW), BlockStateProperties.LAYERS, 4));
        w.use(x, z, 2);
        return true;
    }

    /** Scattered spruces plus a few snow mounds and a campfire. */
    private static void snowy(Work w) {
        // Fixed counts, whatever the map size.
        int mounds = 2, fires = 1;
        for (int i : w.shuffled(193)) {
            int x = w.x(i), z = w.z(i);
            // Heights run 5 to 7 when the roll is below 1: 0.99 × 2.99 truncates to 2.
            int height = 5 + (int) (w.h(x, z, 194) * 2.99f);
            if (w.tall(x, z, 3.6f) && w.inland(x, z) >= 3f
                    && w.h(x, z, 192) < w.grove(x, z, 0.05f, 0.5f)
                    && w.rise(x, z + 2, w.level(x, z) + height + 2)) {
                spruce(w, x, z, height);
            } else if (mounds > 0 && w.h(x, z, 195) < 0.10f && mound(w, x, z)) {
                mounds--;
            } else if (fires > 0 && w.open(x, z) && w.dist(x, z) >= 2f && w.inland(x, z) >= 2f
                    && w.h(x, z, 199) < 0.10f) {
                w.set(x, w.level(x, z) + 1, z, b(Blocks.CAMPFIRE));
                w.use(x, z, 1);
                fires--;
            }
        }
        // ferns and thin snow layers on dirt or snow ground
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (!w.small(x, z) || !w.thin(x, z, 191)) continue;
                int g = w.level(x, z);
                BlockState ground = w.get(x, g, z);
                if (!ground.is(BlockTags.DIRT) && !ground.is(Blocks.SNOW_BLOCK)) continue;
                float r = w.h(x, z, 197);
                // Below 0.04 a fern, below 0.80 one or two snow layers, above that nothing.
                if (r < 0.04f) {
                    w.set(x, g + 1, z, b(Blocks.FERN));
                } else if (r < 0.80f) {
                    w.set(x, g + 1, z, WorldTheme.with(b(Blocks.SNOW), BlockStateProperties.LAYERS,
                            w.h(x, z, 198) < 0.25f ? 2 : 1));
                }
            }
        }
    }

    /**
     * Flood-fills each connected patch of flagged water cells. Each patch draws one roll
     * against {@code lava}; a hot patch becomes lava over magma.
     */
    private static void pools(Work w, float lava) {
        Layout l = w.l;
        boolean[] seen = new boolean[l.w * l.d];
        // Each cell is marked seen when pushed, not when popped, so it enters the stack at most
        // once and a stack as long as the grid cannot overflow.
        int[] stack = new int[seen.length];
        for (int i = 0; i < seen.length; i++) {
            if (seen[i] || (l.flags[i] & 0x10) == 0) continue;
            // The roll comes once from the patch's first cell, so a connected patch turns wholly
            // to lava or stays as it is and never splits.
            boolean hot = w.h(w.x(i), w.z(i), 211) < lava;
            int top = 0;
            stack[top++] = i;
            seen[i] = true;
            while (top > 0) {
                int c = stack[--top];
                int x = w.x(c), z = w.z(c);
                if (hot) {
                    w.set(x, 0, z, b(Blocks.LAVA));
                    w.set(x, -1, z, b(Blocks.MAGMA_BLOCK));
                }
                for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                    if (w.is(x + o[0], z + o[1], 16)
                            && !seen[l.at(x + o[0], z + o[1])]) {
                        seen[l.at(x + o[0], z + o[1])] = true;
                        stack[top++] = l.at(x + o[0], z + o[1]);
                    }
            }
        }
    }

    /**
     * A six-block east-west run of rails over gravel and plank floor, with a fence-and-plank
     * frame holding a redstone lamp and lever, a possible cobweb and a chest at the far end.
     * Returns false where the run doesn't fit.
     */
    private static boolean mineshaft(Work w, int x, int z) {
        int g = w.level(x, z);
        // All fit checks finish before any block is set, so a rejected run leaves the terrain
        // untouched.
        for (int k = 0; k < 6; k++)
            if (!w.open(x + k, z) || w.level(x + k, z) != g || w.dist(x + k, z) < 1.6f) return false;
        for (int dz = -1; dz <= 1; dz++)
            if (!w.open(x + 2, z + dz) || w.is(x + 2, z + dz, 32)
                    || w.level(x + 2, z + dz) != g) return false;
        BlockState rail = WorldTheme.with(b(Blocks.RAIL), BlockStateProperties.RAIL_SHAPE,
                RailShape.EAST_WEST);
        for (int k = 0; k < 6; k++) {
            w.set(x + k, g, z, b(w.h(x + k, z, 212) < 0.25f ? Blocks.GRAVEL : Blocks.OAK_PLANKS));
            if (w.h(x + k, z, 213) >= 0.2f) w.set(x + k, g + 1, z, rail);
        }
        for (int dz = -1; dz <= 1; dz += 2) { // fence posts either side of the track
            w.set(x + 2, g + 1, z + dz, b(Blocks.OAK_FENCE));
            w.set(x + 2, g + 2, z + dz, b(Blocks.OAK_FENCE));
        }
        // The lamp below overwrites the middle plank of this row, so the planks must be set first.
        for (int dz = -1; dz <= 1; dz++) w.set(x + 2, g + 3, z + dz, b(Blocks.OAK_PLANKS));
        if (w.h(x, z, 214) < 0.6f) w.set(x + 2, g + 2, z, b(Blocks.COBWEB));
        w.set(x + 2, g + 3, z, b(Blocks.REDSTONE_LAMP));
        BlockState lever = WorldTheme.with(b(Blocks.LEVER), BlockStateProperties.ATTACH_FACE,
                AttachFace.WALL);
        // A wall lever facing east hangs on the block to its west, the lamp at x+2.
        w.set(x + 3, g + 3, z, WorldTheme.with(lever, BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        // The chest replaces any rail on the last track cell.
        w.set(x + 5, g + 1, z, WorldTheme.with(b(Blocks.CHEST), BlockStateProperties.HORIZONTAL_FACING,
                Direction.WEST));
        // Only the six track cells are marked, not the fence cells beside them.
        for (int k = 0; k < 6; k++) w.use(x + k, z, 1);
        return true;
    }

    private static void cave(Work w) {
        pools(w, 0.4f);
        // One shaft plus one per 1500 land cells: 3000 cells allow 3.
        int shafts = 1 + w.l.landCells / 1500;
        for (int i : w.shuffled(209))
            if (shafts > 0 && w.h(w.x(i), w.z(i), 210) < w.l.fade(w.x(i), w.z(i))
                    && mineshaft(w, w.x(i), w.z(i))) shafts--;
        lot(w, 219, 5, 2, 2, true, (x, z, d) -> dungeon(w, x, z, d));
        // One torch per 200 land cells, clamped to 1..16.
        int torches = Mth.clamp(w.l.landCells / 200, 1, 16);
        for (int i : w.shuffled(201)) {
            int x = w.x(i), z = w.z(i);
            if (w.tall(x, z, 2.2f) && w.h(x, z, 202) < 0.07f * w.l.fade(x, z)
                    && w.rise(x, z, w.level(x, z) + 4)) {
                int g = w.level(x, z);
                w.set(x, g, z, b(Blocks.DRIPSTONE_BLOCK));
                // Stalagmite length 2 to 4.
                drip(w, x, g + 1, z, Direction.UP, 2 + (int) (w.h(x, z, 203) * 2.99f));
                for (int[] o : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                    int ax = x + o[0], az = z + o[1];
                    if (w.open(ax, az) && w.level(ax, az) == g && w.h(ax, az, 204) < 0.5f) {
                        w.set(ax, g, az, b(Blocks.DRIPSTONE_BLOCK));
                        if (w.h(ax, az, 205) < 0.4f) drip(w, ax, g + 1, az, Direction.UP, 1);
                    }
                }
                w.use(x, z, 1);
            } else if (torches > 0 && w.open(x, z) && w.dist(x, z) >= 1.6f
                    && w.h(x, z, 206) < 0.35f) {
                w.set(x, w.level(x, z) + 1, z, b(Blocks.TORCH));
                w.use(x, z, 1);
                torches--;
            }
        }
        // cobwebs against walls, rare single dripstone and sparse mushrooms
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (!w.small(x, z) || !w.thin(x, z, 200)) continue;
                float r = w.h(x, z, 207);
                int on = w.level(x, z) + 1;
                // A cell beside a wall with r below 0.25 always takes the cobweb, so dripstone and
                // mushrooms appear only away from walls.
                if (r < 0.25f && w.wall(x + 1, z) + w.wall(x - 1, z) + w.wall(x, z + 1)
                        + w.wall(x, z - 1) > 0) {
                    w.set(x, on, z, b(Blocks.COBWEB));
                } else if (r < 0.03f) {
                    drip(w, x, on, z, Direction.UP, 1);
                } else if (r < 0.05f) {
                    w.set(x, on, z, b(w.h(x, z, 208) < 0.6f
                            ? Blocks.BROWN_MUSHROOM : Blocks.RED_MUSHROOM));
                }
            }
        }
    }

    /**
     * Lush cave dressing: azalea-leaf shrubs on open floor, big dripleaf in water and
     * dripleaf beside it, moss cover on moss blocks and glow lichen elsewhere.
     */
    private static void lush(Work w) {
        for (int i : w.shuffled(221)) {
            int x = w.x(i), z = w.z(i);
            if (w.open(x, z) && w.dist(x, z) >= 1.8f && w.h(x, z, 222) < 0.06f * w.l.fade(x, z)) {
                int g = w.level(x, z);
                BlockState leaf = WorldTheme.with(b(w.h(x, z, 223) < 0.45f
                        ? Blocks.FLOWERING_AZALEA_LEAVES : Blocks.AZALEA_LEAVES),
                        BlockStateProperties.PERSISTENT, true);
                w.set(x, g + 1, z, leaf);
                // Flag-32 cells get a one-high shrub.
                if (!w.is(x, z, 32) && w.h(x, z, 224) < 0.6f) w.set(x, g + 2, z, leaf);
                for (int[] o : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                    int ax = x + o[0], az = z + o[1];
                    if (w.open(ax, az) && w.level(ax, az) == g && w.h(ax, az, 225) < 0.4f)
                        w.set(ax, g + 1, az, leaf);
                }
                w.use(x, z, 1);
            }
        }
        BlockState big = WorldTheme.with(b(Blocks.BIG_DRIPLEAF),
                BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        BlockState small = WorldTheme.with(b(Blocks.SMALL_DRIPLEAF),
                BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        BlockState lichen = WorldTheme.with(b(Blocks.GLOW_LICHEN),
                MultifaceBlock.getFaceProperty(Direction.DOWN), true);
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                float r = w.h(x, z, 226);
                if (!w.thin(x, z, 220)) continue;
                if (w.is(x, z, 16)) {
                    // Big dripleaf replaces the block at y 0 only where it is water; flagged cells
                    // then skip all other dressing.
                    if (r < 0.12f && w.get(x, 0, z).is(Blocks.WATER))
                        w.set(x, 0, z, WorldTheme.with(big, BlockStateProperties.WATERLOGGED, true));
                    continue;
                }
                if (!w.small(x, z)) continue;
                int g = w.level(x, z);
                if (w.beside(x, z, 16)) {
                    if (r < 0.30f) {
                        w.set(x, g + 1, z, big);
                    } else if (r < 0.45f && !w.is(x, z, 32)) {
                        w.set(x, g + 1, z, WorldTheme.with(small, BlockStateProperties.DOUBLE_BLOCK_HALF,
                                DoubleBlockHalf.LOWER));
                        w.set(x, g + 2, z, WorldTheme.with(small, BlockStateProperties.DOUBLE_BLOCK_HALF,
                                DoubleBlockHalf.UPPER));
                    }
                } else if (w.get(x, g, z).is(Blocks.MOSS_BLOCK)) {
                    // Cumulative bands split moss ground at 0.16, 0.20, 0.23 and 0.30; above 0.30
                    // nothing is placed.
                    if (r < 0.16f) w.set(x, g + 1, z, b(Blocks.MOSS_CARPET));
                    else if (r < 0.20f) w.set(x, g + 1, z, b(Blocks.AZALEA));
                    else if (r < 0.23f) w.set(x, g + 1, z, b(Blocks.FLOWERING_AZALEA));
                    else if (r < 0.30f) w.set(x, g + 1, z, b(Blocks.SHORT_GRASS));
                } else if (r < 0.15f) {
                    w.set(x, g + 1, z, lichen);
                }
            }
        }
    }

    /**
     * A 7-wide reinforced-deepslate frame in front of the quest area, soul-lit and
     * sculk-rimmed at its base. Rows are tried moving away from the quest area and
     * columns outward from the land midline; where nothing fits, no frame is built.
     */
    private static void frame(Work w) {
        Layout l = w.l;
        // Subtracting 3 centres columns x..x+6 on the land midline: land 10..30 gives mid 17 and a
        // frame over 17..23.
        int mid = (l.landMinX + l.landMaxX) / 2 - 3;
        for (int z = l.questMinZ - 5; z >= l.questMinZ - 16; z--) {
            for (int s = 0; s < 9; s++) {
                // s = 0..8 gives offsets 0, -1, +1, -2, +2 … -4, +4, so columns nearest the
                // midline are tried first.
                int x = mid + (s % 2 == 0 ? s / 2 : -(s + 1) / 2);
                int g = w.level(x, z);
                boolean fits = true;
                for (int k = 0; fits && k <= 6; k++)
                    fits = w.open(x + k, z) && !w.is(x + k, z, 32)
                            && w.level(x + k, z) == g;
                // Sculk spots are not part of the fit test; only the seven base cells must fit.
                if (!fits) continue;
                BlockState frame = b(Blocks.REINFORCED_DEEPSLATE);
                for (int k = 0; k <= 6; k++) {
                    w.set(x + k, g, z, frame);                  // base
                    w.set(x + k, g + 6, z, frame);              // lintel
                    for (int dz = -1; dz <= 1; dz += 2)         // sculk beside the base
                        if (w.open(x + k, z + dz) && w.level(x + k, z + dz) == g
                                && w.h(x + k, z + dz, 231) < 0.6f) {
                            w.set(x + k, g, z + dz, b(Blocks.SCULK));
                        }
                }
                for (int y = 1; y <= 5; y++) { w.set(x, g + y, z, frame); w.set(x + 6, g + y, z, frame); }
                w.set(x + 1, g + 5, z, b(Blocks.CHISELED_DEEPSLATE));
                w.set(x + 5, g + 5, z, b(Blocks.CHISELED_DEEPSLATE));
                w.set(x + 3, g + 5, z, WorldTheme.with(b(Blocks.SOUL_LANTERN), BlockStateProperties.HANGING, true));
                for (int k = 0; k <= 6; k++) w.use(x + k, z, 1);
                // Only the first spot that fits is built, so there is at most one frame.
                return;
            }
        }
    }
}

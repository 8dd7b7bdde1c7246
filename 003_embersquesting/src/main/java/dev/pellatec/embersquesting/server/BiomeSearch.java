package dev.pellatec.embersquesting.server;

import com.mojang.datafixers.util.Pair;

import java.util.Iterator;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/** Spiral probe over a square block area around the origin. Stops at the first position some height accepts. */
final class BiomeSearch<T> implements Search<Pair<BlockPos, T>> {
    private final BlockPos origin;
    private final int step;
    private final int[] heights;
    private final Sampler<T> sampler;
    private final Iterator<BlockPos.MutableBlockPos> spiral;
    private boolean done;
    @Nullable private Pair<BlockPos, T> result;

    /** @param step block spacing between probed columns. @param heights y levels probed in order at each column. */
    BiomeSearch(BlockPos origin, int radius, int step, int[] heights, Sampler<T> sampler) {
        this.origin = origin;
        this.step = step;

        this.heights = heights;
        this.sampler = sampler;
        // The spiral runs in grid units, not blocks: radius 100 with step 16 gives 6 rings, so
        // columns reach at most 96 blocks out on each axis.
        this.spiral = BlockPos.spiralAround(BlockPos.ZERO, Math.floorDiv(radius, step), Direction.EAST, Direction.SOUTH).iterator();
        // With no heights no column can match, so the search is finished before it starts.
        this.done = heights.length == 0;
    }

    @Override
    public boolean run(LongSupplier clock, long end, int room) {
        while (!done) {
            if (!spiral.hasNext()) {
                done = true;
                break;
            }

            BlockPos at = spiral.next();
            int x = origin.getX() + at.getX() * step;
            int z = origin.getZ() + at.getZ() * step;

            // Heights are tried in array order, and the first match wins even if a later height
            // would also match.
            for (int y : heights) {
                T found = sampler.at(x, y, z);
                if (found != null) {
                    result = Pair.of(new BlockPos(x, y, z), found);
                    done = true;
                    break;
                }
            }

            // The deadline is checked only after a whole column, so one column's heights always
            // finish; the subtraction keeps the comparison right if the clock wraps.
            if (!done && clock.getAsLong() - end >= 0) {
                break;
            }
        }

        // False means the time ran out and the search picks up at the next column on the next
        // call.
        return done;
    }

    @Override
    public void cancel() {
        done = true;
    }

    @Override
    public int inFlight() {
        return 0;
    }

    @Nullable
    @Override
    public Pair<BlockPos, T> result() {
        return result;
    }

    interface Sampler<T> {
        /** Block coordinates in; value to report out, null if this position is not a match. */
        @Nullable
        T at(int x, int y, int z);
    }
}

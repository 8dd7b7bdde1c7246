// Stand-in for Minecraft's BlockPos: an immutable block position with the game's long packing.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.IntStream;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final Codec<BlockPos> CODEC = Codec.INT_STREAM.comapFlatMap(stream -> {
        int[] v = stream.limit(4).toArray();
        return v.length == 3 ? DataResult.success(new BlockPos(v[0], v[1], v[2]))
                : DataResult.error(() -> "Input is not a list of 3 elements");
    }, pos -> IntStream.of(pos.getX(), pos.getY(), pos.getZ()));
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BlockPos decode(ByteBuf buf) {
            return BlockPos.of(buf.readLong());
        }

        @Override
        public void encode(ByteBuf buf, BlockPos pos) {
            buf.writeLong(pos.asLong());
        }
    };
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    // 26 bits of x, 26 of z, 12 of y: x at the top, then z, then y.
    private static final int X_BITS = 26, Z_BITS = 26, Y_BITS = 12, Z_OFFSET = Y_BITS, X_OFFSET = Y_BITS + Z_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.getX(), v.getY(), v.getZ());
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> X_OFFSET), (int) (packed << 64 - Y_BITS >> 64 - Y_BITS),
                (int) (packed << 64 - X_OFFSET >> 64 - Z_BITS));
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & (1L << X_BITS) - 1) << X_OFFSET | ((long) z & (1L << Z_BITS) - 1) << Z_OFFSET | (long) y & (1L << Y_BITS) - 1;
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 pos) {
        return containing(pos.x, pos.y, pos.z);
    }

    public static BlockPos min(BlockPos a, BlockPos b) {
        return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
    }

    public static BlockPos max(BlockPos a, BlockPos b) {
        return new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(Vec3i other) {
        return offset(other.getX(), other.getY(), other.getZ());
    }

    public BlockPos subtract(Vec3i other) {
        return offset(-other.getX(), -other.getY(), -other.getZ());
    }

    public BlockPos above() {
        return relative(Direction.UP);
    }

    public BlockPos above(int distance) {
        return relative(Direction.UP, distance);
    }

    public BlockPos below() {
        return relative(Direction.DOWN);
    }

    public BlockPos below(int distance) {
        return relative(Direction.DOWN, distance);
    }

    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    @Override
    public BlockPos cross(Vec3i o) {
        return new BlockPos(super.cross(o));
    }

    public BlockPos rotate(Rotation rotation) {
        return switch (rotation) {
            case NONE -> this;
            case CLOCKWISE_90 -> new BlockPos(-getZ(), getY(), getX());
            case CLOCKWISE_180 -> new BlockPos(-getX(), getY(), -getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(getZ(), getY(), -getX());
        };
    }

    public BlockPos immutable() {
        return this;
    }

    /** Every position in the box, reusing one mutable position as the game does. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        BlockPos lo = min(a, b), hi = max(a, b);
        int sx = hi.getX() - lo.getX() + 1, sy = hi.getY() - lo.getY() + 1, sz = hi.getZ() - lo.getZ() + 1;
        long total = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                int dx = (int) (index % sx), dy = (int) (index / sx % sy), dz = (int) (index / sx / sy);
                index++;
                return cursor.set(lo.getX() + dx, lo.getY() + dy, lo.getZ() + dz);
            }
        };
    }

    /** Rings of growing size around the center, walked in the two given directions. */
    public static Iterable<MutableBlockPos> spiralAround(BlockPos center, int size, Direction rotation, Direction extension) {
        // Any two directions are accepted, unlike the game, which rejects a pair lying on the same
        // axis with an IllegalStateException before iterating.
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private final Direction[] dirs = {rotation, extension, rotation.getOpposite(), extension.getOpposite()};
            private int leg;
            private int legLength = 1;
            private int stepsInLeg;
            private int done;
            private final int total = (2 * size + 1) * (2 * size + 1);

            @Override
            public boolean hasNext() {
                return done < total;
            }

            @Override
            public MutableBlockPos next() {
                if (done >= total) throw new NoSuchElementException();
                if (done++ == 0) return cursor.set(center);
                cursor.move(dirs[leg % 4]);
                if (++stepsInLeg == legLength) {
                    stepsInLeg = 0;
                    if (++leg % 2 == 0) legLength++;
                }
                return cursor;
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        @Override
        public BlockPos offset(int dx, int dy, int dz) {
            return super.offset(dx, dy, dz).immutable();
        }

        @Override
        public BlockPos rotate(Rotation rotation) {
            return new BlockPos(getX(), getY(), getZ()).rotate(rotation);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(Vec3i v) {
            return set(v.getX(), v.getY(), v.getZ());
        }

        public MutableBlockPos move(Direction direction) {
            return move(direction, 1);
        }

        public MutableBlockPos move(Direction direction, int n) {
            return set(getX() + direction.getStepX() * n, getY() + direction.getStepY() * n, getZ() + direction.getStepZ() * n);
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(this);
        }
    }
}

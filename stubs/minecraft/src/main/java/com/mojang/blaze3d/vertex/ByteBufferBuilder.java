// Stand-in for blaze3d's ByteBufferBuilder: a growable off-heap byte buffer handed out in built slices.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int start;
    private int end;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    public static ByteBufferBuilder exactlySized(int size) { return new ByteBufferBuilder(size); }

    /** Reserves bytes at the end; returns where they start, as an offset into {@link #buffer()} (no native addresses here). */
    public long reserve(int bytes) {
        if (end + bytes > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, end + bytes)).order(ByteOrder.nativeOrder());
            grown.put(0, buffer, 0, end);
            buffer = grown;
        }
        long at = end;
        end += bytes;
        return at;
    }

    ByteBuffer buffer() { return buffer; }

    /** The bytes written since the last build, or null when there are none. */
    public Result build() {
        if (end == start) return null;
        Result result = new Result(buffer.slice(start, end - start).order(ByteOrder.nativeOrder()));
        start = end;
        return result;
    }

    @Override
    public void close() { buffer = ByteBuffer.allocateDirect(0); start = end = 0; }

    public static class Result implements AutoCloseable {
        private final ByteBuffer data;

        Result(ByteBuffer data) { this.data = data; }

        public ByteBuffer byteBuffer() { return data; }

        @Override
        public void close() {}
    }
}

// Stand-in for blaze3d's GpuBuffer: a GPU buffer's size and contents, held in memory.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(ByteBuffer data) { this.data = data; }

    public int size() { return data.capacity(); }
    public ByteBuffer data() { return data; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }
    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}

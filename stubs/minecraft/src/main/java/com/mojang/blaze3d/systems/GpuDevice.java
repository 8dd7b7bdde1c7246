// Stand-in for blaze3d's GpuDevice: makes in-memory buffers and command encoders.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        // Label and usage are ignored; only the bytes are copied.
        ByteBuffer copy = ByteBuffer.allocateDirect(data.remaining());
        copy.put(data.duplicate()).flip();
        return new GpuBuffer(copy);
    }
}

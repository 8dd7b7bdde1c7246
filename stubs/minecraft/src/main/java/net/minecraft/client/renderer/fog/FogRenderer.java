// Stand-in for Minecraft's FogRenderer: the fog uniform buffer per fog mode.
package net.minecraft.client.renderer.fog;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

public class FogRenderer {
    private final Map<FogMode, GpuBufferSlice> buffers = new EnumMap<>(FogMode.class);

    public GpuBufferSlice getBuffer(FogMode mode) {
        // Fog colour, start and end distances: 48 bytes in std140.
        return buffers.computeIfAbsent(mode, m -> new GpuBuffer(ByteBuffer.allocateDirect(48)).slice());
    }

    public enum FogMode { NONE, WORLD }
}

// Stand-in for blaze3d's CommandEncoder: GPU copy and upload commands, carried out on the in-memory buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import java.nio.ByteBuffer;

public class CommandEncoder {
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        slice.buffer().data().put(slice.offset(), data, data.position(), data.remaining());
    }

    // Textures hold no pixels in the stand-in, so texture copies and uploads have nothing to do.
    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depth, int x, int y, int width, int height) {}

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel,
            int destX, int destY, int sourceX, int sourceY, int width, int height) {}
}

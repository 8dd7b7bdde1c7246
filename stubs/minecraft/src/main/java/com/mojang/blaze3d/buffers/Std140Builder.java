// Stand-in for blaze3d's Std140Builder: writes uniform values in std140 layout into a buffer.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Vector3fc;
import org.lwjgl.system.MemoryStack;

public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) { this.buffer = buffer.order(ByteOrder.nativeOrder()); }

    // A heap buffer rather than the stack's native memory, which needs LWJGL's natives.
    public static Std140Builder onStack(MemoryStack stack, int size) { return new Std140Builder(ByteBuffer.allocate(size)); }

    /** A vec3 takes 16 bytes in std140: three floats and padding. */
    public Std140Builder putVec3(Vector3fc v) {
        buffer.putFloat(v.x()).putFloat(v.y()).putFloat(v.z()).putFloat(0f);
        return this;
    }

    public ByteBuffer get() { return buffer.flip(); }
}

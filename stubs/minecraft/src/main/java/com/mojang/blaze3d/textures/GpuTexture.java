// Stand-in for blaze3d's GpuTexture: a texture's label, format and size, with no GPU memory.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final TextureFormat format;
    private final int width, height;
    private boolean closed;

    public GpuTexture(String label, TextureFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public TextureFormat getFormat() { return format; }
    public int getWidth(int mipLevel) { return width >> mipLevel; }
    public int getHeight(int mipLevel) { return height >> mipLevel; }

    /**
     * Only sets the flag; there is no GPU memory to free.
     */
    @Override
    public void close() { closed = true; }
}

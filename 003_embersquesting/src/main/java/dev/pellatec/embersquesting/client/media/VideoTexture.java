package dev.pellatec.embersquesting.client.media;

import com.lowdragmc.lowdraglib2.gui.texture.ITextureSize;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * One linearly-filtered GPU texture displaying a stream in the texture manager,
 * re-uploaded in place while playing.
 */
final class VideoTexture implements AutoCloseable {

    private final Identifier id;
    private final DynamicTexture texture;

    /** A registered texture of the given size. */
    VideoTexture(Identifier id, int width, int height) {
        this.id = id;
        // The ldlib2 size accessors report exactly the width and height given here, so the texture
        // is never treated as padded.
        texture = new Linear(id, width, height);
        // Uploading allocates the GPU texture before registration, so upload(ByteBuffer) can write
        // to it straight away.
        texture.upload();
        Minecraft.getInstance().getTextureManager().register(id, texture);
    }

    Identifier id() {
        return id;
    }

    /** Uploads one RGBA frame ({@code width() * height() * 4} bytes) from offset 0. */
    void upload(ByteBuffer rgba) {
        GpuTexture gpu = texture.getTexture();
        // Always writes the whole mip level 0, so the buffer must hold at least width * height * 4
        // bytes from its position.
        RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(gpu, rgba, 0, 0, 0, 0, gpu.getWidth(0), gpu.getHeight(0));
    }

    /** Unregisters the texture from the texture manager. */
    @Override
    public void close() {
        Minecraft.getInstance().getTextureManager().release(id);
    }

    /** A linearly-filtered, clamped texture of exact size. */
    private static final class Linear extends DynamicTexture implements ITextureSize {

        private final int width;
        private final int height;

        Linear(Identifier id, int width, int height) {
            super(id::toString, width, height, true);
            this.width = width;
            this.height = height;
            // Clamping keeps linear filtering from blending the opposite edge into the border
            // pixels.
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }

        @Override
        public int ldlib2$getImageWidth() {
            return width;
        }

        @Override
        public int ldlib2$getImageHeight() {
            return height;
        }
    }
}

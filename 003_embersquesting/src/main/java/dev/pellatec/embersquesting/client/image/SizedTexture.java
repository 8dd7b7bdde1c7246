package dev.pellatec.embersquesting.client.image;

import com.lowdragmc.lowdraglib2.gui.texture.ITextureSize;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * A dynamic texture that reports the size it was decoded at to ldlib2 through {@link ITextureSize}.
 */
public final class SizedTexture extends DynamicTexture implements ITextureSize {
    private final int width;
    private final int height;

    public SizedTexture(Supplier<String> label, NativeImage image) {
        super(label, image);
        // The size is captured here because the image may be changed or freed by the texture later
        // on.
        this.width = image.getWidth();
        this.height = image.getHeight();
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

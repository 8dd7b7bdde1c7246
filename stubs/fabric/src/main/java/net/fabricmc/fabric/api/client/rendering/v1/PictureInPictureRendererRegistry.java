// Stand-in for Fabric API's PictureInPictureRendererRegistry: factories for picture-in-picture GUI renderers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public final class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new ArrayList<>();

    private PictureInPictureRendererRegistry() {}

    public static void register(Factory factory) {
        FACTORIES.add(factory);
    }

    public static List<Factory> factories() {
        return FACTORIES;
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }

    public record Context(MultiBufferSource.BufferSource bufferSource) {}
}

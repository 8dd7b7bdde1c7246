// Stand-in for NeoForge's RegisterPictureInPictureRenderersEvent: renderer factories by render-state class.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;

public class RegisterPictureInPictureRenderersEvent extends Event {
    private final Map<Class<?>, Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<?>>> factories =
            new LinkedHashMap<>();

    public <S extends PictureInPictureRenderState> void register(Class<S> stateClass,
            Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<S>> factory) {
        factories.put(stateClass, factory);
    }

    public Map<Class<?>, Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<?>>> getFactories() {
        return factories;
    }
}

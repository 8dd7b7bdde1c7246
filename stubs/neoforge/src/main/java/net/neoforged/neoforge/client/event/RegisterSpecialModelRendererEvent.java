// Stand-in for NeoForge's RegisterSpecialModelRendererEvent: maps special model renderer ids to their codecs.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterSpecialModelRendererEvent extends Event {
    private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> codecs = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        codecs.put(id, codec);
    }

    public Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> getCodecs() {
        return codecs;
    }
}

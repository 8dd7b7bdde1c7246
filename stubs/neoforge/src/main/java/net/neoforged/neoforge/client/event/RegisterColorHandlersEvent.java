// Stand-in for NeoForge's RegisterColorHandlersEvent: ItemTintSources maps tint source ids to their codecs.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    public static class ItemTintSources extends RegisterColorHandlersEvent {
        private final Map<Identifier, MapCodec<? extends ItemTintSource>> codecs = new LinkedHashMap<>();

        public void register(Identifier id, MapCodec<? extends ItemTintSource> codec) {
            codecs.put(id, codec);
        }

        public Map<Identifier, MapCodec<? extends ItemTintSource>> getCodecs() {
            return codecs;
        }
    }
}

// Stand-in for NeoForge's RegisterGuiLayersEvent: orders the HUD layers, first drawn first.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event {
    public record Layer(Identifier id, GuiLayer layer) {}

    private final List<Layer> layers = new ArrayList<>();

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        layers.add(new Layer(id, layer));
    }

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        layers.add(indexOf(other), new Layer(id, layer));
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) return i;
        }
        throw new IllegalArgumentException("No HUD layer " + id);
    }

    public List<Layer> getLayers() {
        return layers;
    }
}

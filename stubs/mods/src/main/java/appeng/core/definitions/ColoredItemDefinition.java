// Stand-in for AE2's ColoredItemDefinition: one item per colour, e.g. ae2:red_smart_cable and ae2:fluix_smart_cable.
package appeng.core.definitions;

import java.util.Locale;

import appeng.api.util.AEColor;

import net.minecraft.world.item.Item;

public class ColoredItemDefinition<T extends Item> {
    private final String path;

    ColoredItemDefinition(String path) {
        this.path = path;
    }

    public T item(AEColor color) {
        String prefix = color == AEColor.TRANSPARENT ? "fluix" : color.name().toLowerCase(Locale.ROOT);
        return new ItemDefinition<T>(prefix + "_" + path).asItem();
    }
}

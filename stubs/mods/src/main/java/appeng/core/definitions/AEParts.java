// Stand-in for AE2's AEParts: only the cables and terminals this mod places.
package appeng.core.definitions;

import net.minecraft.world.item.Item;

public final class AEParts {
    public static final ColoredItemDefinition<Item> GLASS_CABLE = new ColoredItemDefinition<>("glass_cable");
    public static final ColoredItemDefinition<Item> COVERED_CABLE = new ColoredItemDefinition<>("covered_cable");
    public static final ColoredItemDefinition<Item> COVERED_DENSE_CABLE = new ColoredItemDefinition<>("covered_dense_cable");
    public static final ColoredItemDefinition<Item> SMART_CABLE = new ColoredItemDefinition<>("smart_cable");
    public static final ColoredItemDefinition<Item> SMART_DENSE_CABLE = new ColoredItemDefinition<>("smart_dense_cable");
    public static final ItemDefinition<Item> TERMINAL = new ItemDefinition<>("terminal");
    public static final ItemDefinition<Item> CRAFTING_TERMINAL = new ItemDefinition<>("crafting_terminal");
    public static final ItemDefinition<Item> PATTERN_ENCODING_TERMINAL = new ItemDefinition<>("pattern_encoding_terminal");

    private AEParts() {
    }
}

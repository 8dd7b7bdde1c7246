// Stand-in for AE2's IPart: a part placed on a cable bus.
package appeng.api.parts;

import net.minecraft.world.level.storage.ValueInput;

public interface IPart {
    /** Reads the part's look (power, channels, connections) as the server sent it. */
    void readVisualStateFromNBT(ValueInput data);
}

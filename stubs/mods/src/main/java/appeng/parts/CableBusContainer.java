// Stand-in for AE2's CableBusContainer: the parts of one cable bus, by side (null is the cable in the middle).
package appeng.parts;

import java.util.HashMap;
import java.util.Map;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public class CableBusContainer {
    private final Map<Direction, IPart> parts = new HashMap<>();

    /** Places the part unless the side is taken; returns it, or null. */
    @Nullable
    public <T extends IPart> T addPart(IPartItem<T> partItem, @Nullable Direction side) {
        if (parts.containsKey(side)) return null;
        T part = partItem.createPart();
        parts.put(side, part);
        return part;
    }

    // Connections follow the neighbours in AE2's renderer; there is none here.
    public void updateConnections() {
    }
}

// Stand-in for Minecraft's PoiManager: points of interest in a level; none are tracked here.
package net.minecraft.world.entity.ai.village.poi;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

import java.util.Optional;
import java.util.function.Predicate;

public class PoiManager {
    /**
     * Always empty in this stub, unlike Minecraft, which searches the tracked points of interest
     * within the radius.
     */
    public Optional<Pair<Holder<PoiType>, BlockPos>> findClosestWithType(Predicate<Holder<PoiType>> type, BlockPos origin,
                                                                         int radius, Occupancy occupancy) {
        return Optional.empty();
    }

    public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }
}

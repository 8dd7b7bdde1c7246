// Stand-in for AE2's GridHelper: finds the ME node host at a position.
package appeng.api.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class GridHelper {
    private GridHelper() {
    }

    @Nullable
    public static IInWorldGridNodeHost getNodeHost(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof IInWorldGridNodeHost host ? host : null;
    }
}

// Stand-in for Create's ContraptionHandler: ticks the contraptions of a level.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.level.Level;

public final class ContraptionHandler {
    private ContraptionHandler() {
    }

    // Create moves each contraption entity's blocks and colliding entities here; nothing moves in this stand-in.
    public static void tick(Level level) {
    }
}

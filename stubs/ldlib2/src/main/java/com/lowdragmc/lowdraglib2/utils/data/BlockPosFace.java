// Stand-in for LDLib2's BlockPosFace: only the members this mod calls.
package com.lowdragmc.lowdraglib2.utils.data;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record BlockPosFace(BlockPos pos, Direction facing) {
}

// Stand-in for LDLib2's TrackedDummyWorld: only the members this mod calls.
package com.lowdragmc.lowdraglib2.utils.virtuallevel;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

/** A virtual level that tracks which positions hold blocks, with an optional filter on what is shown. */
public class TrackedDummyWorld extends DummyWorld {
    @Nullable private Predicate<BlockPos> blockFilter;

    public void setBlockFilter(@Nullable Predicate<BlockPos> filter) {
        blockFilter = filter;
    }

    /** The positions holding blocks that pass the filter. */
    public Set<BlockPos> getFilteredBlocks() {
        return blocks.keySet().stream().filter(p -> blockFilter == null || blockFilter.test(p)).collect(Collectors.toSet());
    }

    public List<Entity> getAllRenderedEntities() {
        return entities.stream().filter(e -> !e.isRemoved()).toList();
    }

    /** Removes every block, block entity and entity. */
    public void clear() {
        List.copyOf(blocks.keySet()).forEach(pos -> setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3));
        blockEntities.clear();
        entities.clear();
    }
}

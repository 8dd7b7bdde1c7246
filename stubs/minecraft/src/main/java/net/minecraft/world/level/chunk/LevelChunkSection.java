// Stand-in for Minecraft's LevelChunkSection: a 16-cube of block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;

    public LevelChunkSection(PalettedContainer<BlockState> states) { this.states = states; }

    public PalettedContainer<BlockState> getStates() { return states; }
    /**
     * Scans all 4096 states; Minecraft keeps a count.
     */
    public boolean hasOnlyAir() { return states.all(BlockState::isAir); }
}

// Stand-in for Minecraft's PoiType: a kind of point of interest and the block states that are one.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.world.level.block.state.BlockState;

import java.util.Set;

public record PoiType(Set<BlockState> matchingStates, int maxTickets) {}

// Stand-in for Minecraft's SpeleothemThickness.
package net.minecraft.world.level.block.state.properties;

public enum SpeleothemThickness { TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE }

// Stand-in for Minecraft's ConcentricRingsStructurePlacement (strongholds).
package net.minecraft.world.level.levelgen.structure.placement;

public class ConcentricRingsStructurePlacement extends StructurePlacement {}

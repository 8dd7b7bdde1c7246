// Stand-in for Minecraft's FullChunkStatus.
package net.minecraft.server.level;

public enum FullChunkStatus { INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING }

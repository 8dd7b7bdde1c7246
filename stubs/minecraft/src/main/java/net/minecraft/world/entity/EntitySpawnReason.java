// Stand-in for Minecraft's EntitySpawnReason.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, SPAWNER, LOAD, COMMAND, SPAWN_ITEM_USE }

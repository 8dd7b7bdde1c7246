// Stand-in for Minecraft's EntitySpawnRequest: why an entity is made, and whether it is made regardless.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean force) {}

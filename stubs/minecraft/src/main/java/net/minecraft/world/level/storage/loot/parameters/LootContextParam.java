// Stand-in for Minecraft's loot context parameter key: a named, typed value of a loot context.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {}

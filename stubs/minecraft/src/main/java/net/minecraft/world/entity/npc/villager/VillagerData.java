// Stand-in for Minecraft's VillagerData: type, profession and level.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {}

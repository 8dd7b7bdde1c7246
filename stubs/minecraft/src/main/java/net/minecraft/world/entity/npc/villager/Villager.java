// Stand-in for Minecraft's Villager: holds its villager data.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AgeableMob implements VillagerDataHolder {
    private VillagerData data;

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    /**
     * Null until set here; the game initialises default data.
     */
    @Override public VillagerData getVillagerData() { return data; }
    @Override public void setVillagerData(VillagerData data) { this.data = data; }
}

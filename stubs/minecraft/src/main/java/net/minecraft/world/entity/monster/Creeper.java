// Stand-in for Minecraft's Creeper: its swell towards exploding.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swell, oldSwell, swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int dir) { swellDir = dir; }
    /**
     * Always 0 here, since the game's ticks grow swell.
     */
    public float getSwelling(float partialTick) { return (oldSwell + (swell - oldSwell) * partialTick) / 28.0F; }
}

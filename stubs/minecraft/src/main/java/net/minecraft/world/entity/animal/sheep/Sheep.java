// Stand-in for Minecraft's Sheep: its wool colour.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends AgeableMob {
    private DyeColor color = DyeColor.WHITE;

    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }

    public void setColor(DyeColor color) { this.color = color; }
}

// Stand-in for Minecraft's Cow.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cow extends AgeableMob {
    public Cow(EntityType<? extends Cow> type, Level level) { super(type, level); }
}

// Stand-in for Minecraft's PolarBear.
package net.minecraft.world.entity.animal.polarbear;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PolarBear extends AgeableMob {
    public PolarBear(EntityType<? extends PolarBear> type, Level level) { super(type, level); }
}

// Stand-in for Minecraft's Strider.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Strider extends AgeableMob {
    public Strider(EntityType<? extends Strider> type, Level level) { super(type, level); }
}

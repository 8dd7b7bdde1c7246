// Stand-in for Minecraft's Chicken: with the wing-flap animation fields.
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Chicken extends AgeableMob {
    public float flap, flapSpeed, oFlap, oFlapSpeed;

    public Chicken(EntityType<? extends Chicken> type, Level level) { super(type, level); }
}

// Stand-in for Minecraft's Squid: with the tentacle animation fields.
package net.minecraft.world.entity.animal.squid;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Squid extends AgeableMob {
    public float tentacleMovement, oldTentacleMovement, tentacleAngle, oldTentacleAngle;

    public Squid(EntityType<? extends Squid> type, Level level) { super(type, level); }
}

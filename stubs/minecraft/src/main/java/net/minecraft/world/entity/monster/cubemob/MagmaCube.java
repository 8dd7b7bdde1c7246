// Stand-in for Minecraft's MagmaCube.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MagmaCube extends AbstractCubeMob {
    public MagmaCube(EntityType<? extends MagmaCube> type, Level level) { super(type, level); }
}

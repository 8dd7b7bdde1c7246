// Stand-in for Minecraft's AbstractCubeMob (slimes): size and squish animation.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class AbstractCubeMob extends Mob implements Enemy {
    public float squish, oSquish, targetSquish;
    private int size = 1;

    public AbstractCubeMob(EntityType<? extends AbstractCubeMob> type, Level level) { super(type, level); }

    public int getSize() { return size; }
    /**
     * Unlike the game, max health and other size-based attributes stay unchanged.
     */
    public void setSize(int size, boolean resetHealth) {
        this.size = size;
        if (resetHealth) setHealth(getMaxHealth());
    }
}

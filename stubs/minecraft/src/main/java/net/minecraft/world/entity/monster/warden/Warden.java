// Stand-in for Minecraft's Warden: with its animation states.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    public final AnimationState roarAnimationState = new AnimationState();
    public final AnimationState sniffAnimationState = new AnimationState();

    public Warden(EntityType<? extends Warden> type, Level level) { super(type, level); }
}

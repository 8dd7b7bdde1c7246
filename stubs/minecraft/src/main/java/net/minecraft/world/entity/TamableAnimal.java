// Stand-in for Minecraft's TamableAnimal: an animal that may have an owner.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends AgeableMob implements OwnableEntity {
    private EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override public EntityReference<LivingEntity> getOwnerReference() { return owner; }

    /** What taming by a player does to the owner. */
    public void tame(Player player) { owner = new EntityReference<>(player.getUUID()); }
}

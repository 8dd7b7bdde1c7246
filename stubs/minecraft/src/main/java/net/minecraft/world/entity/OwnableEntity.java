// Stand-in for Minecraft's OwnableEntity: an entity with an owner, such as a tamed pet.
package net.minecraft.world.entity;

public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();
}

// Stand-in for Minecraft's DamageSource: who caused damage, directly and ultimately.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public record DamageSource(@Nullable Entity causingEntity, @Nullable Entity directEntity) {
    public @Nullable Entity getEntity() { return causingEntity; }
    public @Nullable Entity getDirectEntity() { return directEntity; }
}

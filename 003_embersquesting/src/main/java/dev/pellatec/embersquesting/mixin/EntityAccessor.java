/*
 * Mixin accessor that sets an entity's wasTouchingWater flag and provides no matching getter.
 */
package dev.pellatec.embersquesting.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface EntityAccessor {
    @Accessor("wasTouchingWater")
    void eq$setWasTouchingWater(boolean value);
}

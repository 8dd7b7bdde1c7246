/*
 * Changes how entities tick in LDLib's DummyWorld virtual level, using EntityAnimator as the
 * shared record of frozen entities. tickEntities skips the tickNonPassenger call for any entity
 * that EntityAnimator reports as frozen. Inside tickNonPassenger, a RuntimeException thrown by
 * Entity.tick is passed to EntityAnimator.freeze instead of propagating.
 */
package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;

import dev.pellatec.embersquesting.client.content.EntityAnimator;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DummyWorld.class, remap = false)
public abstract class DummyWorldMixin {
    @WrapWithCondition(method = "tickEntities", at = @At(value = "INVOKE", target = "Lcom/lowdragmc/lowdraglib2/utils/virtuallevel/DummyWorld;tickNonPassenger(Lnet/minecraft/world/entity/Entity;)V"))
    private boolean eq$skipFrozen(DummyWorld world, Entity entity) {
        // Returning false skips the wrapped call for this entity only, and the rest of
        // tickEntities carries on.
        return !EntityAnimator.frozen(entity);
    }

    // An entity whose tick throws is frozen instead of crashing the virtual level.
    @WrapOperation(method = "tickNonPassenger", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;tick()V"))
    private void eq$guardTick(Entity entity, Operation<Void> original) {
        try {
            original.call(entity);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught, so an Error thrown by the tick still propagates.
            EntityAnimator.freeze(entity, e);
        }
    }
}

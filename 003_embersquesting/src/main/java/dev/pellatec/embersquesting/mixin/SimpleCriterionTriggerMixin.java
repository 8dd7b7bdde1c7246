package dev.pellatec.embersquesting.mixin;

import dev.pellatec.embersquesting.server.TaskEvents;

import java.util.function.Predicate;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every advancement trigger firing to the criterion tasks. */
@Mixin(SimpleCriterionTrigger.class)
public abstract class SimpleCriterionTriggerMixin {
    // Every vanilla trigger fires through here with its own test, whether or not an advancement
    // listens, so criterion tasks match the same events advancements do.
    @Inject(method = "trigger", at = @At("HEAD"))
    private void eq$criterion(ServerPlayer player, Predicate<?> test, CallbackInfo ci) {
        // At HEAD nothing has tested the predicate yet; it is handed on as given, and the cast
        // through Object reaches the trigger instance.
        TaskEvents.criterion(player, (CriterionTrigger<?>) (Object) this, test);
    }
}

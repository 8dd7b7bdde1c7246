package dev.pellatec.embersquesting.mixin;

import dev.pellatec.embersquesting.server.TaskEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every stat award to the stat, craft and use_item tasks. */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    // Every stat the game awards a player passes through here, on both loaders. After the award,
    // so conditions that read the stat see the new value.
    @Inject(method = "awardStat(Lnet/minecraft/stats/Stat;I)V", at = @At("TAIL"))
    private void eq$stat(Stat<?> stat, int amount, CallbackInfo ci) {
        // The cast goes through Object because the mixin class isn't a ServerPlayer at compile
        // time; at run time this is the player.
        TaskEvents.stat((ServerPlayer) (Object) this, stat, amount);
    }
}

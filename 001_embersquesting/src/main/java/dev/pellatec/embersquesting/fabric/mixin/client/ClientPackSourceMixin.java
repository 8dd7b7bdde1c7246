/*
 * Adds the pack that EmbersQuestingFabricClient.importPack hands back to the client's built-in
 * pack list, keyed by the pack's location id.
 */
package dev.pellatec.embersquesting.fabric.mixin.client;

import dev.pellatec.embersquesting.fabric.EmbersQuestingFabricClient;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fabric has no pack-finder event, so the import pack joins the client's built-in packs. */
@Mixin(ClientPackSource.class)
public abstract class ClientPackSourceMixin {
    /**
     * TAIL runs this after populatePackList has added its own built-in packs.
     */
    @Inject(method = "populatePackList", at = @At("TAIL"))
    private void eq$importPack(BiConsumer<String, Function<String, Pack>> packs, CallbackInfo ci) {
        // The factory ignores the id it is given and returns the already-built pack, so every
        // lookup yields that same instance.
        EmbersQuestingFabricClient.importPack(pack -> packs.accept(pack.location().id(), id -> pack));
    }
}

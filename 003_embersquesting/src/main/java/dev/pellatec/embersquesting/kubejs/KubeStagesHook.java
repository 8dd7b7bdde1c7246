/*
 * Installs the KubeJS stage backend and runs its login transfer only when the kubejs mod is
 * loaded; without it, both calls do nothing.
 */
package dev.pellatec.embersquesting.kubejs;

import dev.pellatec.embersquesting.server.Stages;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/** Uses the KubeJS stage backend only when KubeJS is loaded. */
public final class KubeStagesHook {

    private KubeStagesHook() {}

    public static void install() {
        if (ModList.get().isLoaded("kubejs")) Stages.install(new KubeStages());
    }

    public static void login(ServerPlayer player) {
        if (ModList.get().isLoaded("kubejs")) KubeStages.login(player);
    }
}

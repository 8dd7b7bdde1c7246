// Stand-in for KubeJS's StageEvents: each player's stages, kept by player id.
package dev.latvian.mods.kubejs.stages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class StageEvents {
    private static final Map<UUID, Stages> STAGES = new HashMap<>();

    private StageEvents() {
    }

    public static Stages get(Player player) {
        return STAGES.computeIfAbsent(player.getUUID(), id -> new Stages());
    }
}

// Stand-in for Minecraft's Scoreboard: no objectives, scores or teams are kept here.
package net.minecraft.world.scores;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class Scoreboard {
    public @Nullable Objective getObjective(String name) { return null; }
    public @Nullable ReadOnlyScoreInfo getPlayerScoreInfo(Entity holder, Objective objective) { return null; }
    public @Nullable PlayerTeam getPlayersTeam(String holder) { return null; }
}

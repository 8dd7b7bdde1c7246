// Stand-in for Minecraft's Scoreboard: objectives, the scores holders have on them, and teams, as the commands set them.
package net.minecraft.world.scores;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<Objective, Map<String, Integer>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    public @Nullable Objective getObjective(String name) { return objectives.get(name); }
    public Objective addObjective(String name) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(name);
        objectives.put(name, objective);
        return objective;
    }

    /** A holder with no entry on the objective has no score, not a zero. */
    public @Nullable ReadOnlyScoreInfo getPlayerScoreInfo(Entity holder, Objective objective) {
        Integer value = scores.getOrDefault(objective, Map.of()).get(holder.getScoreboardName());
        return value == null ? null : () -> value;
    }
    public ScoreAccess getOrCreatePlayerScore(Entity holder, Objective objective) {
        Map<String, Integer> board = scores.computeIfAbsent(objective, o -> new HashMap<>());
        board.putIfAbsent(holder.getScoreboardName(), 0);
        return value -> board.put(holder.getScoreboardName(), value);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }
    /** A holder is on one team at most; joining another leaves the first. */
    public boolean addPlayerToTeam(String holder, PlayerTeam team) {
        // False when the holder is already on that team here; Minecraft always returns true.
        return teamOf.put(holder, team) != team;
    }
    public @Nullable PlayerTeam getPlayersTeam(String holder) { return teamOf.get(holder); }
}

// Stand-in for Minecraft's scoreboard Objective.
package net.minecraft.world.scores;

public record Objective(String name) {
    public String getName() { return name; }
}

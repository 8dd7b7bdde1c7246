// Stand-in for Minecraft's ScoreAccess: a holder's score on one objective, to change it.
package net.minecraft.world.scores;

public interface ScoreAccess {
    void set(int value);
}

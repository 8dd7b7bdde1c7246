// Stand-in for Minecraft's FrogVariant: a data-driven frog skin.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.resources.Identifier;

public record FrogVariant(Identifier texture) {}

// Stand-in for Minecraft's CatVariant: a data-driven cat coat.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.resources.Identifier;

public record CatVariant(Identifier texture) {}

// Stand-in for Minecraft's WolfVariant: a data-driven wolf coat.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.resources.Identifier;

public record WolfVariant(Identifier texture) {}

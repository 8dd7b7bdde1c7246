// Stand-in for Minecraft's EntityAnchorArgument: whether to aim from an entity's feet or eyes.
package net.minecraft.commands.arguments;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {
    }

    public enum Anchor {
        FEET, EYES
    }
}

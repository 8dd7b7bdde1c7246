// Stand-in for Minecraft's EntityAnchorArgument: whether to aim from an entity's feet or eyes.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {
    }

    public enum Anchor {
        FEET, EYES;

        public Vec3 apply(Entity entity) {
            Vec3 pos = entity.position();
            return this == FEET ? pos : new Vec3(pos.x, pos.y + entity.getEyeHeight(), pos.z);
        }
    }
}

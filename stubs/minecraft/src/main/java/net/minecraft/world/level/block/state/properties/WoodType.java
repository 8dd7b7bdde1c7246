// Stand-in for Minecraft's WoodType: a wood family's name and its fence gate sounds.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public record WoodType(String name, SoundEvent fenceGateOpen, SoundEvent fenceGateClose) {
    public static final WoodType OAK = new WoodType("oak", SoundEvents.FENCE_GATE_OPEN, SoundEvents.FENCE_GATE_CLOSE);
    public static final WoodType CRIMSON = new WoodType("crimson",
            SoundEvents.NETHER_WOOD_FENCE_GATE_OPEN, SoundEvents.NETHER_WOOD_FENCE_GATE_CLOSE);
}

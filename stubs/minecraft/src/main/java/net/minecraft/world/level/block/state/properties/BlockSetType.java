// Stand-in for Minecraft's BlockSetType: a material family and the sounds of its doors and trapdoors.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import java.util.stream.Stream;

public record BlockSetType(String name, SoundEvent doorOpen, SoundEvent doorClose, SoundEvent trapdoorOpen,
                           SoundEvent trapdoorClose, SoundEvent buttonClickOn, SoundEvent buttonClickOff) {
    public static final BlockSetType OAK = new BlockSetType("oak", SoundEvents.WOODEN_DOOR_OPEN, SoundEvents.WOODEN_DOOR_CLOSE,
            SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundEvents.WOODEN_TRAPDOOR_CLOSE,
            SoundEvents.WOODEN_BUTTON_CLICK_ON, SoundEvents.WOODEN_BUTTON_CLICK_OFF);
    public static final BlockSetType CRIMSON = new BlockSetType("crimson", SoundEvents.NETHER_WOOD_DOOR_OPEN,
            SoundEvents.NETHER_WOOD_DOOR_CLOSE, SoundEvents.NETHER_WOOD_TRAPDOOR_OPEN, SoundEvents.NETHER_WOOD_TRAPDOOR_CLOSE,
            SoundEvents.NETHER_WOOD_BUTTON_CLICK_ON, SoundEvents.NETHER_WOOD_BUTTON_CLICK_OFF);

    /**
     * Only these two types are given here, unlike Minecraft, which streams every registered set
     * type.
     */
    public static Stream<BlockSetType> values() { return Stream.of(OAK, CRIMSON); }
}

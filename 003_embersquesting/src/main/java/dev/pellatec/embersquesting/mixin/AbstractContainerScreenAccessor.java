/*
 * Mixin accessor that reads a container screen's left and top position, its image width and
 * height, and the slot under the cursor. The hovered slot is null when no slot is hovered.
 */
package dev.pellatec.embersquesting.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("leftPos")
    int eq$leftPos();

    @Accessor("topPos")
    int eq$topPos();

    @Accessor("imageWidth")
    int eq$imageWidth();

    @Accessor("imageHeight")
    int eq$imageHeight();

    @Accessor("hoveredSlot")
    @Nullable
    Slot eq$hoveredSlot();
}

// Stand-in for Minecraft's AbstractContainerMenu: a screen's slots.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
}

// Stand-in for Minecraft's CreativeModeInventoryScreen: knows whether the inventory tab is open.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public boolean inventoryOpen;

    public CreativeModeInventoryScreen(AbstractContainerMenu menu) {
        super(menu, Component.empty());
    }

    public boolean isInventoryOpen() { return inventoryOpen; }
}

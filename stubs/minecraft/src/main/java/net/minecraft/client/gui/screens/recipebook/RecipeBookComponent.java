// Stand-in for Minecraft's RecipeBookComponent: the recipe book beside a container screen.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class RecipeBookComponent<T extends AbstractContainerMenu> implements GuiEventListener {
    protected int xOffset;
    protected boolean visible;

    public boolean isVisible() { return visible; }
}

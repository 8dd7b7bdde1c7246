// Stand-in for Minecraft's TooltipComponent: extra tooltip content such as a bundle's items.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {}

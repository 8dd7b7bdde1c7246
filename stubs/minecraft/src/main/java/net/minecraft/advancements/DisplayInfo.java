// Stand-in for Minecraft's advancement DisplayInfo: title, description and icon.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStackTemplate;

public record DisplayInfo(ItemStackTemplate icon, Component title, Component description) {
    public Component getTitle() { return title; }
    public ItemStackTemplate getIcon() { return icon; }
}

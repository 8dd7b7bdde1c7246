// Stand-in for Minecraft's ItemStackRenderState: the item a model was resolved for; submits nothing.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext displayContext;

    public boolean isEmpty() { return stack.isEmpty(); }

    /** Flat items are lit flat; the stand-in has no models, so every item counts as flat. */
    public boolean usesBlockLight() { return false; }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {}
}

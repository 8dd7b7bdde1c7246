// Stand-in for Minecraft's ItemModelResolver: fills a render state with the item it is for.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    /**
     * Only stack and context are kept here; Minecraft also uses level, entity and seed to resolve
     * the item's model.
     */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Level level, LivingEntity entity, int seed) {
        state.stack = stack;
        state.displayContext = context;
    }
}

// Stand-in for Curios' ICuriosItemHandler: an entity's curio slots.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    boolean isEquipped(Predicate<ItemStack> filter);

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
}

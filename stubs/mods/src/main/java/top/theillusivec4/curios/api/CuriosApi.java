// Stand-in for Curios' CuriosApi: each entity's curio slots, as Curios attaches them.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    // Filled by Curios as entities get their slots; entities without any have no entry.
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    /** Curios gives an entity its slots. */
    public static void attach(LivingEntity entity, ICuriosItemHandler inventory) {
        INVENTORIES.put(entity, inventory);
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.ofNullable(INVENTORIES.get(entity));
    }
}

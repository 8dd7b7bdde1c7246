// Stand-in for Minecraft's BlockEntityRenderDispatcher: builds each type's renderer from its registered provider.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    /** The renderer for the entity's type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E entity) {
        return (BlockEntityRenderer<E, S>) renderers.computeIfAbsent(entity.getType(), type -> {
            BlockEntityRendererProvider<?, ?> provider = BlockEntityRenderers.PROVIDERS.get(type);
            Minecraft mc = Minecraft.getInstance();
            return provider == null ? null
                    : provider.create(new BlockEntityRendererProvider.Context(mc.font, mc.getItemModelResolver()));
        });
    }
}

// Stand-in for Minecraft's BlockEntityRenderDispatcher: builds each type's renderer from its registered provider.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    /** The renderer for the entity's type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E entity) {
        // Renderers are built on first request, where Minecraft builds them all on resource
        // reload; a missing provider yields null, which computeIfAbsent does not store, so the
        // lookup repeats on each call.
        return (BlockEntityRenderer<E, S>) renderers.computeIfAbsent(entity.getType(), type -> {
            BlockEntityRendererProvider<?, ?> provider = BlockEntityRenderers.PROVIDERS.get(type);
            Minecraft mc = Minecraft.getInstance();
            return provider == null ? null
                    : provider.create(new BlockEntityRendererProvider.Context(mc.font, mc.getItemModelResolver()));
        });
    }

    /** The entity's render state for this frame, or null when its type has no renderer. */
    public <E extends BlockEntity, S extends BlockEntityRenderState> @Nullable S tryExtractRenderState(E entity, float partialTick,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress, boolean global) {
        // No distance or shouldRender check here, unlike Minecraft, so any type with a renderer
        // gets a state.
        BlockEntityRenderer<E, S> renderer = getRenderer(entity);
        if (renderer == null) return null;
        S state = renderer.createRenderState();
        // The stand-in's camera sits at the origin.
        renderer.extractRenderState(entity, state, partialTick, Vec3.ZERO, breakProgress);
        return state;
    }

    @SuppressWarnings("unchecked")
    public <S extends BlockEntityRenderState> void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        BlockEntityRenderer<?, S> renderer = (BlockEntityRenderer<?, S>) renderers.get(state.blockEntityType);
        if (renderer != null) renderer.submit(state, pose, collector, camera);
    }
}

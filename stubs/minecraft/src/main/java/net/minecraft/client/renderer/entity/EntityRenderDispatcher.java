// Stand-in for Minecraft's EntityRenderDispatcher: one plain renderer for every entity; submits nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public Camera camera;
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer<>() {
        @Override
        public EntityRenderState createRenderState() { return new EntityRenderState(); }
    };

    /**
     * Every entity gets the same renderer; Minecraft looks one up by entity type.
     */
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) { return plain; }

    public <T extends Entity> EntityRenderState extractEntity(T entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }

    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
            PoseStack pose, SubmitNodeCollector collector) {}
}

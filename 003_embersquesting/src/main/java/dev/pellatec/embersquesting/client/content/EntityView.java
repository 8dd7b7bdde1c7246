/*
 * Shows a quest's entity content as a live model in a UI element. The constructor builds the
 * entity, faces it forward and hands it to an EntityAnimator. Each background draw catches that
 * animator up, works out scale and rotation from the content, and draws a render state. The draw
 * runs inside the animator's render, so an exception stops later draws for this view.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.embersquesting.quest.content.EntityContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** A non-interactive {@link UIElement} that renders a live entity model via {@link GUIContext}. */
public final class EntityView extends UIElement {

    private final EntityContent content;
    private final @Nullable Entity entity;
    private final @Nullable EntityAnimator animator;

    public EntityView(EntityContent content) {
        this.content = content;
        this.entity = ContentViews.entity(content.entity(), content.nbt(), Minecraft.getInstance().level);

        // Zeroing both current and previous rotations means facing comes only from the content's
        // yaw and pitch, with nothing to interpolate.
        if (entity != null) {
            entity.setYRot(0);
            entity.setXRot(0);
            if (entity instanceof LivingEntity living) {
                living.yBodyRot = 0;
                living.yBodyRotO = 0;
                living.yHeadRot = 0;
                living.yHeadRotO = 0;
            }
        }

        animator = entity == null ? null : EntityAnimator.of(entity, content.pose());
        addClass("eq_content_entity");
    }

    /** The rendered entity, or null if it could not be created. */
    @Nullable Entity entity() {
        return entity;
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        // Nothing is drawn outside a GUIContext, without an entity, or while the content box has
        // no positive size.
        if (!(context instanceof GUIContext ctx) || entity == null || animator == null) return;

        float w = getContentWidth();
        float h = getContentHeight();
        if (w <= 0 || h <= 0) return;

        // Catches the animation up and gets the partial tick to render with.
        float partial = animator.sync();

        // Minimum sizes keep tiny entities from scaling up without bound.
        float height = Math.max(entity.getBbHeight(), 0.25F);
        // Without an explicit scale, the model fits 85% of the box on both axes: a 40 by 40 box
        // and a 0.6 by 1.8 entity give min(34 / 1.8, 34 / 0.6), about 18.9.
        float size = content.scale() > 0 ? content.scale() : Math.min(h * 0.85F / height, w * 0.85F / Math.max(entity.getBbWidth(), 0.5F));

        // Spin adds 2 degrees per tick, which is a full turn every 180 ticks.
        float yaw = content.yaw() + (content.spin() ? (EntityClock.ticks() + EntityClock.partial()) * 2.0F : 0.0F);
        Quaternionf rotation = new Quaternionf()
                // Flip upright for GUI rendering, then apply pitch and yaw.
                .rotateZ((float) Math.PI)
                .rotateX(content.pitch() * Mth.DEG_TO_RAD)
                .rotateY(yaw * Mth.DEG_TO_RAD);
        // Half the entity height, rotated with the model, is passed as the translation so the
        // offset follows the model's pitch and yaw.
        Vector3f translation = rotation.transform(new Vector3f(0, -height / 2, 0));

        animator.render(() -> {
            EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher()
                    .getRenderer(entity)
                    .createRenderState(entity, partial);

            state.shadowPieces.clear();
            state.outlineColor = 0;

            Matrix3x2f pose = ctx.graphics.pose();
            // The box corners go through the current pose so the draw lands in screen pixels, and
            // dividing their span by w keeps the scale right under a zoomed pose. For example, a
            // pose of scale 2 with w 40 gives a span of 80 and doubles size.
            Vector2f from = pose.transformPosition(new Vector2f(getContentX(), getContentY()));
            Vector2f to = pose.transformPosition(new Vector2f(getContentX() + w, getContentY() + h));

            ctx.graphics.entity(
                    state,
                    size * (to.x - from.x) / w,
                    translation, rotation, null,
                    Math.round(from.x), Math.round(from.y),
                    Math.round(to.x), Math.round(to.y));
        });
    }
}

package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.GuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.GuiTextureGroup;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.values.TextureValue;
import com.lowdragmc.lowdraglib2.utils.ColorUtils;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.DisplayEntities;
import dev.pellatec.embersquesting.client.content.EntityAnimator;
import dev.pellatec.embersquesting.client.image.Animated;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.content.EntityContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Builds the {@link IGuiTexture} behind each {@link IconSpec}, caching the result by value.
 * The specs themselves are plain data: nodes can be parsed once and drawn for as long as the
 * screen is open.
 */
public final class IconTextures {
    /**
     * Keyed by spec value, so equal specs parsed for different nodes share one texture and its
     * state, such as an entity icon's animation.
     */
    private static final Map<IconSpec, IGuiTexture> CACHE = new HashMap<>();
    /**
     * Holds each lss string already warned about, so a broken sheet logs once per cache lifetime
     * rather than once per build.
     */
    private static final Set<String> REPORTED = new HashSet<>();

    private IconTextures() {}

    /** The plain entity-mob icon, used where only an entity type is at hand. */
    public static IGuiTexture entity(Identifier type) {
        // Tint -1 means no tint, scale 1 fills the box, and the zeroed offset array keeps the icon
        // centered.
        return of(new IconSpec(List.of(new IconSpec.Layer(
                Optional.empty(), Optional.empty(), Optional.of(type), Optional.empty(), -1, 1f, new float[2]))));
    }

    /** The cached texture for {@code spec}, built on first use. */
    public static IGuiTexture of(IconSpec spec) {
        // Failed layers are cached too: a spec that built to nothing stays empty until invalidate
        // clears the cache.
        return CACHE.computeIfAbsent(spec, IconTextures::build);
    }

    /** Drops the cache and forgets which unparseable layers were already reported. */
    public static void invalidate() {
        // Both are cleared together so a layer that still fails after a reload is reported again.
        CACHE.clear();
        REPORTED.clear();
    }

    private static IGuiTexture build(IconSpec spec) {
        List<IGuiTexture> layers = new ArrayList<>();
        for (IconSpec.Layer layer : spec.layers()) {
            IGuiTexture texture = texture(layer);
            if (texture != null) {
                // Every surviving layer is wrapped, even with no tint or offset, so all layers are
                // placed and sized the same way.
                layers.add(new Placed(texture, layer.tint(), layer.scale(), layer.offset()[0], layer.offset()[1],
                        aspect(layer)));
            }
        }
        return switch (layers.size()) {
            case 0 -> IGuiTexture.EMPTY;
            // A single layer is returned as is rather than wrapped in a one-element group.
            case 1 -> layers.getFirst();
            default -> GuiTextureGroup.of(layers.toArray(IGuiTexture[]::new));
        };
    }

    /** Width/height ratio of an image layer, so {@link Placed} can fit it instead of stretching. */
    private static float aspect(IconSpec.Layer layer) {
        Animated image = layer.texture().map(Images::get).orElse(null);
        // Zero means the aspect is unknown, which Placed reads as stretch to the box. For example,
        // a 32 by 16 image gives 2.
        return image == null || image.height() == 0 ? 0 : (float) image.width() / image.height();
    }

    /** Resolves one layer's source; unparseable LSS sheets are dropped with a single warning. */
    private static @Nullable IGuiTexture texture(IconSpec.Layer layer) {
        // Sources are checked in a fixed order, item, then texture, then entity, then lss, and
        // only the first one present is used.
        if (layer.item().isPresent()) {
            CycleTexture cycle = CycleTexture.of(layer.item().get());
            // A cycling item spec wins over a single stack.
            if (cycle != null) return cycle;
            ItemStack stack = QuestNode.stack(layer.item().get());
            return stack.isEmpty() ? null : new ItemStackTexture(stack);
        }
        if (layer.texture().isPresent()) {
            Animated image = Images.get(layer.texture().get());
            // A path that Images cannot load is still tried as a plain sprite rather than dropping
            // the layer.
            return image != null ? image.asTexture() : SpriteTexture.of(layer.texture().get());
        }
        if (layer.entity().isPresent()) {
            // An unknown type drops the layer rather than failing the node.
            return BuiltInRegistries.ENTITY_TYPE.containsKey(layer.entity().get())
                    ? new EntityIcon(layer.entity().get())
                    : null;
        }
        // With no source at all, the empty string is handed to the parser and any failure falls
        // through to the warning path.
        String lss = layer.lss().orElse("");
        IGuiTexture parsed;
        try {
            parsed = TextureValue.parseTexture(lss);
        } catch (RuntimeException runtime) {
            parsed = null;
        }
        if (parsed == null && REPORTED.add(lss)) {
            Constants.LOGGER.warn("Skipping icon layer with unparseable lss texture '{}'", lss);
        }
        return parsed;
    }

    /**
     * A texture drawn over the layers below it: tint multiplies by the current element color
     * rather than replacing it, and scale shrinks it about the center.
     */
    private record Placed(IGuiTexture texture, int tint, float scale, float dx, float dy, float aspect)
            implements GuiTexture {
        @Override
        public void draw(GUIContext ctx, float x, float y, float width, float height) {
            int prev = ctx.elementColor;
            // Tint -1 leaves the color alone. When no color is set the tint replaces it; otherwise
            // the two are multiplied.
            if (tint != -1) ctx.setElementColor(prev == -1 ? tint : ColorUtils.mulColor(prev, tint));
            float w = width * scale;
            float h = height * scale;
            // Keep the image's proportions: whichever of the two dimensions binds sets the size and
            // the other is derived, so a layer placed over another never stretches to fill the box.
            if (aspect > w / h) h = w / aspect;
            else if (aspect > 0) w = h * aspect;
            // Offsets are in sixteenths of the box: dx 4 on a 32-wide box shifts the layer right
            // by 8 pixels.
            ctx.drawTexture(texture, x + (width - w) / 2 + dx * width / 16f, y + (height - h) / 2 + dy * height / 16f,
                    w, h);
            if (tint != -1) {
                // The color is restored exactly, so layers drawn later do not inherit this tint.
                if (prev == -1) ctx.resetElementColor();
                else ctx.setElementColor(prev);
            }
        }
    }

    /**
     * A mob icon: a display entity of the given type, walking on {@link EntityAnimator}'s clock,
     * rebuilt whenever the client level changes.
     */
    private static final class EntityIcon implements GuiTexture {
        /** Flipped upright and turned to stand three-quarters toward the viewer. */
        private static final Quaternionf FACING =
                new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(200));

        private final Identifier type;
        private @Nullable Entity entity;
        private @Nullable EntityAnimator animator;
        private @Nullable Level level;

        EntityIcon(Identifier type) {
            this.type = type;
        }

        @Override
        public void draw(GUIContext ctx, float x, float y, float width, float height) {
            Minecraft mc = Minecraft.getInstance();
            // Compared by identity: a new or unloaded level rebuilds the display entity, so it
            // never outlives the world it was made for.
            if (mc.level != level) {
                level = mc.level;
                try {
                    entity = level == null
                            ? null
                            : DisplayEntities.create(BuiltInRegistries.ENTITY_TYPE.getValue(type), level);
                } catch (RuntimeException | LinkageError failed) {
                    Constants.LOGGER.warn("Could not create entity {} for a quest icon", type, failed);
                    entity = null;
                }
                if (entity instanceof LivingEntity living) {
                    // Body and head both face straight ahead.
                    living.yBodyRot = 0;
                    living.yHeadRot = 0;
                }
                animator = entity == null ? null : EntityAnimator.of(entity, EntityContent.Pose.WALK);
            }
            // Leaves the box empty when there is no level or creation failed; the next level
            // change retries.
            if (entity == null || animator == null) return;

            float partial = animator.sync();
            // The floors of 0.25 tall and 0.5 wide stop tiny or zero-size hitboxes from blowing
            // the scale up.
            float tall = Math.max(entity.getBbHeight(), 0.25f);
            // Fits 85 percent of the box on whichever axis binds. For example, a 2-tall mob in a
            // 32-pixel box gives 32 * 0.85 / 2 = 13.6.
            float size = Math.min(height * 0.85f / tall, width * 0.85f / Math.max(entity.getBbWidth(), 0.5f));
            // Copied to a local so the render lambda uses this frame's entity.
            Entity shown = entity;
            animator.render(() -> {
                EntityRenderer<? super Entity, ?> renderer = mc.getEntityRenderDispatcher().getRenderer(shown);
                EntityRenderState state = renderer.createRenderState(shown, partial);
                // Drop the shadow and any outline so neither shows in the icon.
                state.shadowPieces.clear();
                state.outlineColor = 0;

                // The widget box in pixels: zoom comes from the transform so the mob keeps its
                // screen size inside a scaled tree; integer bounds keep the clip on the icon's edges.
                Matrix3x2f pose = ctx.pose.pose;
                Vector2f min = pose.transformPosition(new Vector2f(x, y));
                Vector2f max = pose.transformPosition(new Vector2f(x + width, y + height));
                // The square root of the absolute determinant gives a uniform scale factor even
                // when the transform flips or rotates.
                float zoom = (float) Math.sqrt(Math.abs(pose.determinant()));
                ctx.graphics.entity(
                        state,
                        size * zoom,
                        new Vector3f(0, tall / 2, 0),
                        new Quaternionf(FACING),
                        null,
                        Math.round(Math.min(min.x, max.x)),
                        Math.round(Math.min(min.y, max.y)),
                        Math.round(Math.max(min.x, max.x)),
                        Math.round(Math.max(min.y, max.y)));
            });
        }
    }
}

package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.RecipeViews;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Paints a recipe viewer scaled down to fit its width, mapping pointer positions into the recipe's
 * own space. A draw failure swaps in a placeholder instead of crashing a frame.
 */
public final class RecipeElement extends UIElement {
    private static final float MIN_SCALE = 0.6F;

    private final RecipeViews.Layout recipe;
    private final String id;
    private boolean failed;

    /** @param id labels diagnostics and the placeholder shown after a failure. */
    public RecipeElement(RecipeViews.Layout recipe, String id) {
        this.recipe = recipe;
        this.id = id;
        addClass("eq_recipe_view");
        addClass("eq_lookup");
        layout(l -> l.width(recipe.width()).height(recipe.height())
                .maxWidthPercent(100).minWidth(recipe.width() * MIN_SCALE).flexShrink(1));
        addEventListener("layoutChanged", e -> {
            // Keep the height in step with the scaled width.
            float height = recipe.height() * scale();
            // The 0.5px tolerance stops sub-pixel changes from re-triggering layout on every pass.
            if (!failed && Math.abs(getSizeHeight() - height) > 0.5F) {
                layout(l -> l.height(height));
            }
        });
        addEventListener("hoverTooltips", e -> {
            var tip = failed ? null : recipe.tooltip(localX(e.x), localY(e.y));
            if (tip != null) {
                e.hoverTooltips = tip;
            }
        });
        addEventListener("mouseDown", e -> {
            if (failed) {
                return;
            }
            // The layout handles the click first; an unhandled left click opens the recipe.
            if (!recipe.click(localX(e.x), localY(e.y), e.button) && e.button == 0) {
                recipe.open();
            }
            // Consumed even when the layout handled the click, so parent elements never act on
            // clicks inside the recipe.
            e.stopPropagation();
        });
        addEventListener("tick", e -> {
            // Once drawing has failed, replace the view with a placeholder.
            if (failed && getChildren().isEmpty()) {
                // Height -1 clears the fixed height so the placeholder child sets it.
                layout(l -> l.width(recipe.width()).height(-1));
                addChild(ContentViews.missing(Component.translatable("embersquesting.content.recipe.unknown", id)
                        .withStyle(ChatFormatting.RED)));
            }
        });
    }

    private float scale() {
        // Clamped to 0.6..1 so a narrow parent never shrinks the recipe below 60%. A 90px-wide
        // element over a 150px recipe gives 0.6, a 300px one gives 1.
        return Math.max(MIN_SCALE, Math.min(1, getSizeWidth() / recipe.width()));
    }

    private float localX(float x) {
        // Maps a screen pointer into recipe space by undoing the translate and scale that the draw
        // applies.
        return (x - getPositionX()) / scale();
    }

    private float localY(float y) {
        return (y - getPositionY()) / scale();
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        if (failed || !(context instanceof GUIContext ctx)) {
            return;
        }
        float s = scale();
        ctx.pose.pushPose();
        ctx.pose.translate(getPositionX(), getPositionY());
        ctx.pose.scale(s, s);
        try {
            recipe.draw(ctx, localX(ctx.mouseX), localY(ctx.mouseY));
        } catch (RuntimeException ex) {
            // Once set, this is never cleared; later draws, hovers and clicks are skipped for the
            // life of the element.
            failed = true;
            Constants.LOGGER.warn("Recipe viewer failed to draw {}", id, ex);
        } finally {
            // Runs even after a failure, so the pose stack stays balanced for later elements.
            ctx.pose.popPose();
        }
    }
}

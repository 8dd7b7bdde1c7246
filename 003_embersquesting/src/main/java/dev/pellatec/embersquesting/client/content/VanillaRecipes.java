/*
 * Adapts the client's vanilla recipes into RecipeViews entries so they can be listed, searched by
 * output, looked up by id and rendered. Every entry is built by one helper, which keeps the
 * RecipeHolder as the entry's handle so that view can unwrap it again.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.pellatec.embersquesting.client.RecipeViews;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

import org.jetbrains.annotations.Nullable;

public final class VanillaRecipes implements RecipeViews.Viewer {
    @Override
    public String id() {
        return "vanilla";
    }

    /**
     * Special recipes are dropped and the rest are sorted by id string so the order is stable. The
     * list is rebuilt from RecipeView.recipes() on every call, so it follows the recipes currently
     * known.
     */
    public List<RecipeViews.Entry> all() {
        return RecipeView.recipes().values().stream()
                .filter(holder -> !holder.value().isSpecial())
                .sorted(Comparator.comparing(holder -> holder.id().identifier().toString()))
                .map(this::entry)
                .toList();
    }

    /**
     * ItemStack.isSameItem compares only the item, so stacks with different counts or components
     * still match. Entries with an empty output match only an empty query.
     */
    @Override
    public List<RecipeViews.Entry> byOutput(ItemStack output) {
        return all().stream()
                .filter(entry -> ItemStack.isSameItem(entry.output(), output))
                .toList();
    }

    /**
     * The id is wrapped as a recipe-registry key. The category argument plays no part in the
     * lookup, and an unknown id gives an empty Optional.
     */
    @Override
    public Optional<RecipeViews.Entry> byId(Identifier id, @Nullable Identifier category) {
        return Optional.ofNullable(
                        RecipeView.recipes().byKey(ResourceKey.create(Registries.RECIPE, id)))
                .map(this::entry);
    }

    /**
     * The cast assumes the entry was made by this viewer, since only entry() stores a RecipeHolder
     * as the handle.
     */
    @Override
    public UIElement view(RecipeViews.Entry entry, @Nullable String questId) {
        return RecipeView.recipe(
                ((RecipeHolder<?>) entry.handle()).value(),
                Minecraft.getInstance().level,
                questId);
    }

    /**
     * For minecraft:crafting_shaped the key is
     * "embersquesting.recipe_type.minecraft.crafting_shaped". When that key is not translated, the
     * raw id string is shown instead.
     */
    public static Component typeName(Identifier type) {
        return Component.translatableWithFallback(
                "embersquesting.recipe_type." + type.getNamespace() + "." + type.getPath(), type.toString());
    }

    private RecipeViews.Entry entry(RecipeHolder<?> holder) {
        Identifier type =
                BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
        List<RecipeDisplay> display = holder.value().display();
        // The output is the first display's result, resolved against the client level. A recipe
        // with no displays gets an empty stack.
        ItemStack output = display.isEmpty()
                ? ItemStack.EMPTY
                : display.getFirst()
                        .result()
                        .resolveForFirstStack(
                                SlotDisplayContext.fromLevel(Minecraft.getInstance().level));
        return new RecipeViews.Entry(
                holder.id().identifier(), type, typeName(type), output, this, holder);
    }
}

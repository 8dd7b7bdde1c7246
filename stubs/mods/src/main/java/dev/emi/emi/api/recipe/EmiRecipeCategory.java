// Stand-in for EMI's EmiRecipeCategory: a kind of recipe, by id.
package dev.emi.emi.api.recipe;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class EmiRecipeCategory {
    private final Identifier id;

    public EmiRecipeCategory(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    public Component getName() {
        return Component.translatable("emi.category." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }
}

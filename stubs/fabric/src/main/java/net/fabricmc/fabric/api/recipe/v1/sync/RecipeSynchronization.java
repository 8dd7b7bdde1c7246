// Stand-in for Fabric API's RecipeSynchronization: the recipe serializers whose recipes go to clients.
package net.fabricmc.fabric.api.recipe.v1.sync;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.item.crafting.RecipeSerializer;

public final class RecipeSynchronization {
    private static final Set<RecipeSerializer<?>> SYNCED = Collections.synchronizedSet(new LinkedHashSet<>());

    private RecipeSynchronization() {}

    public static void synchronizeRecipeSerializer(RecipeSerializer<?> serializer) {
        SYNCED.add(serializer);
    }

    /** Read by the host when it syncs recipes to the client. */
    public static Set<RecipeSerializer<?>> synchronizedSerializers() {
        return SYNCED;
    }
}

// Stand-in for NeoForge's OnDatapackSyncEvent: data is being synced to one player, or to all after a reload.
package net.neoforged.neoforge.event;

import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final @Nullable ServerPlayer player;
    private @Nullable Registry<RecipeType<?>> recipeTypes;

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Null when the sync goes to every player. */
    public @Nullable ServerPlayer getPlayer() {
        return player;
    }

    /** Asks that the recipes of these types go along with the sync. */
    public void sendRecipes(Registry<RecipeType<?>> types) {
        recipeTypes = types;
    }

    public @Nullable Registry<RecipeType<?>> getRecipeTypes() {
        return recipeTypes;
    }
}

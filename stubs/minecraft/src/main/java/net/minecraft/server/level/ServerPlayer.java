// Stand-in for Minecraft's ServerPlayer: a player on the server; its messages go to the server's message hook.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    /**
     * Made fresh for each instance, so a respawned player starts with none; the game shares the
     * player list's per-player copy.
     */
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final Set<ResourceKey<Recipe<?>>> knownRecipes = new HashSet<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public NameAndId nameAndId() { return new NameAndId(getGameProfile()); }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public ServerStatsCounter getStats() { return stats; }
    public void awardStat(Stat<?> stat, int amount) { stats.increment(stat, amount); }

    @Override public PermissionSet permissions() { return LevelBasedPermissionSet.forLevel(server.getProfilePermissions(nameAndId())); }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), getRotationVector(), level(), permissions(), getScoreboardName(),
                getDisplayName(), server, this);
    }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    /**
     * The new entity after death takes over from the old: Fabric's attachments whose type copies on death (the
     * type answers that as a BooleanSupplier), or all of them when nothing was lost; and NeoForge's
     * "PlayerPersisted" data always.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        // Inventory, experience, score and other player state are not carried over, unlike the
        // game.
        that.attachments.forEach((type, value) -> {
            if (keepEverything || type instanceof java.util.function.BooleanSupplier copy && copy.getAsBoolean()) {
                attachments.put(type, value);
            }
        });
        if (that.getPersistentData().get("PlayerPersisted") instanceof CompoundTag persisted) {
            getPersistentData().put("PlayerPersisted", persisted);
        }
    }

    /** Learns the recipes; each one new to the player fires the recipe trigger, as the game's recipe book does. */
    public void awardRecipesByKey(Collection<ResourceKey<Recipe<?>>> recipes) {
        for (ResourceKey<Recipe<?>> recipe : recipes) {
            // No recipe book update is sent to the client here.
            if (knownRecipes.add(recipe)) CriteriaTriggers.RECIPE_UNLOCKED.trigger(this, recipe);
        }
    }

    @Override public void sendSystemMessage(Component message) { server.messageHook.accept(message); }
    /**
     * The action-bar message reaches the same hook as chat, so the two cannot be told apart.
     */
    @Override public void sendOverlayMessage(Component message) { server.messageHook.accept(message); }
}

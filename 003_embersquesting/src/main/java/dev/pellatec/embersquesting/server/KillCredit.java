package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.server.compat.Hooks;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;

import org.jetbrains.annotations.Nullable;

/// Resolves which player a kill is credited to: the killer itself, or the owner of a pet or summon
/// through [Hooks#summonOwner].
public final class KillCredit {
    private KillCredit() {}

    /// The credited player, and whether the kill came through an owned entity.
    public record Credit(ServerPlayer player, boolean indirect) {}

    /// Resolves who a death is credited to, or `null` when no online player is behind it.
    @Nullable public static Credit resolve(DamageSource source) {
        Entity killer = source.getEntity();
        // A direct kill by a player is credited with indirect false.
        if (killer instanceof ServerPlayer player) return new Credit(player, false);
        MinecraftServer server = killer == null ? null : killer.level().getServer();
        // With no killer entity, or none on a server level, no one is credited.
        if (server == null) return null;
        // Tamed or otherwise ownable entities are checked first through their owner reference.
        UUID owner = (killer instanceof OwnableEntity pet && pet.getOwnerReference() != null) ? pet.getOwnerReference().getUUID() : null;
        // Falls back to the compat hook for summons that vanilla ownership does not cover.
        owner = owner != null ? owner : Hooks.summonOwner.apply(killer);
        // Only an owner who is online now gets the credit.
        var player = owner == null ? null : server.getPlayerList().getPlayer(owner);
        return player == null ? null : new Credit(player, true);
    }
}

// Stand-in for Minecraft's EntitySelector: a player name, UUID or @-selector resolved against the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/** kind is one of p, a, r, s, or 0 for a name or UUID. */
public record EntitySelector(char kind, String playerName, UUID uuid) {
    /**
     * No permission check runs before the lookup here, unlike the game, which first rejects
     * @-selectors from a source lacking the needed permission level.
     */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.getFirst();
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        if (kind == 's') return source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
        if (source.getServer() == null) return List.of();
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        if (playerName != null) return online.stream().filter(p -> p.getName().getString().equalsIgnoreCase(playerName)).toList();
        if (uuid != null) return online.stream().filter(p -> p.getUUID().equals(uuid)).toList();
        return switch (kind) {
            case 'p' -> online.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).map(List::of).orElse(List.of());
            case 'r' -> online.isEmpty() ? List.of() : List.of(online.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(online.size())));
            default -> List.copyOf(online);
        };
    }
}

package dev.pellatec.embersquesting.server;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** {@link TeamProvider} without teams: every player is the owner of their own progress. */
public final class SoloProvider implements TeamProvider {

	@Override
	public String name() {
		return "solo";
	}

	@Override
	public UUID teamOf(ServerPlayer player) {
		return player.getUUID();
	}

	@Override
	public Set<UUID> members(UUID team) {
		// A solo team has just one member, the team id itself.
		return Set.of(team);
	}

	@Override
	public UUID owner(UUID team) {
		return team;
	}
}

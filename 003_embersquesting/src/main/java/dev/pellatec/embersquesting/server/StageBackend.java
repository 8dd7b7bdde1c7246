/*
 * Interface for checking, adding, removing and listing named stages, each call keyed by the
 * running server and a team UUID.
 */
package dev.pellatec.embersquesting.server;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Reads and changes named stages. */
public interface StageBackend {

	boolean has(MinecraftServer server, UUID team, String stage);

	boolean add(MinecraftServer server, UUID team, String stage);

	boolean remove(MinecraftServer server, UUID team, String stage);

	Set<String> list(MinecraftServer server, UUID team);

}

// Stand-in for Minecraft's ServerLevel: a server dimension that ticks its time and block entities.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;

import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.UUID;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager();
    private final PoiManager poiManager = new PoiManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registries, long seed) {
        super(dimension, false, registries);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, seed);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public Scoreboard getScoreboard() { return server.getScoreboard(); }
    @Override public Difficulty getDifficulty() { return server.getDifficulty(); }
    @Override public long getOverworldClockTime() { return server.overworld().getDayTime(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureManager structureManager() { return structureManager; }
    public PoiManager getPoiManager() { return poiManager; }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }
    public @Nullable Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    /** Marks the block for sending to the clients, as the chunk it is in does. */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) { chunkSource.blockChanged(pos); }

    /** Sets rain and thunder as the weather command does. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // The clear and weather times are ignored here, while the game keeps them as the weather's
        // durations.
        this.raining = raining;
        this.thundering = thundering;
    }

    /** Advances game and day time by a tick and runs the block entity tickers. */
    public void tick() {
        gameTime++;
        // Day time always advances here, while the game stops it when the daylight cycle rule is
        // off.
        dayTime++;
        tickBlockEntities();
    }
}

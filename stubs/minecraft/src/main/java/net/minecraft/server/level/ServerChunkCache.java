// Stand-in for Minecraft's ServerChunkCache: chunk tickets, generation access and the blocks changed for the clients; the world is not generated here.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final ChunkGeneratorStructureState generatorState;
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level, long seed) {
        this.level = level;
        generator = new ChunkGenerator(new BiomeSource(() -> level.getBiome(BlockPos.ZERO)));
        generatorState = new ChunkGeneratorStructureState(seed);
    }

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    /** Notes a changed block, which the chunk's holder sends to the players at the end of the tick. */
    public void blockChanged(BlockPos pos) { changed.add(pos.immutable()); }
    /** The blocks changed since the last call, for the host to send to its client as the chunk holders do. */
    public List<BlockPos> takeChanged() {
        List<BlockPos> taken = List.copyOf(changed);
        changed.clear();
        return taken;
    }
    /**
     * Tickets do nothing here and every chunk is always there, while the game loads and keeps
     * chunks by ticket.
     */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}

    /**
     * The status and the load flag are ignored here.
     */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(ChunkResult.of(level.getChunk(x, z)));
    }
}

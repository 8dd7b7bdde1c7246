// Stand-in for Minecraft's ServerChunkCache: chunk tickets and generation access; the world is not generated here.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

import java.util.concurrent.CompletableFuture;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ServerLevel level, long seed) {
        this.level = level;
        generator = new ChunkGenerator(new BiomeSource(() -> level.getBiome(BlockPos.ZERO)));
        generatorState = new ChunkGeneratorStructureState(seed);
    }

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}

    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(ChunkResult.of(level.getChunk(x, z)));
    }
}

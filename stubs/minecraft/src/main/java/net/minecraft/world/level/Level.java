// Stand-in for Minecraft's Level: a dimension's blocks (kept in a map), block entities, entities, biome, sky light, time and weather.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(Biome.Precipitation.RAIN));

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final RegistryAccess registryAccess;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Scoreboard scoreboard = new Scoreboard();
    public final RandomSource random = RandomSource.create();
    protected long gameTime, dayTime;
    protected boolean raining, thundering;
    private Holder<Biome> biome = PLAINS;

    /** A client-side level of the overworld, as virtual and client levels are made. */
    protected Level() { this(OVERWORLD, true, RegistryAccess.fromRegistryOfRegistries(net.minecraft.core.registries.BuiltInRegistries.REGISTRY)); }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    public RegistryAccess registryAccess() { return registryAccess; }
    /**
     * Always null here, so nothing reached through the level's server works; in Minecraft a
     * server-side level returns its server.
     */
    public @Nullable MinecraftServer getServer() { return null; }
    public RandomSource getRandom() { return random; }
    public Scoreboard getScoreboard() { return scoreboard; }
    /**
     * Fixed at NORMAL, where Minecraft reads the difficulty from the level's data.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public long getOverworldClockTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return raining && thundering; }
    public EnvironmentAttributeSystem environmentAttributes() { return new EnvironmentAttributeSystem(this); }

    /**
     * These bounds and the sea level are the overworld's for every dimension here; in Minecraft
     * they come from the dimension type, with the Nether and End starting at 0 with height 256.
     */
    public int getMinY() { return -64; }
    public int getHeight() { return 384; }
    public int getMaxY() { return getMinY() + getHeight() - 1; }
    public int getSeaLevel() { return 63; }
    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    public int getSectionIndex(int y) { return (y >> 4) - (getMinY() >> 4); }
    /**
     * Every position counts as loaded here, even outside the build height, where Minecraft checks
     * the bounds and the chunk.
     */
    public boolean isLoaded(BlockPos pos) { return true; }
    /**
     * A new chunk object on each call, not a stored, loaded chunk as in Minecraft.
     */
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, x, z); }

    /**
     * Positions outside the build height read as plain air here; Minecraft gives void air there.
     */
    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    @Override public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /**
     * Puts the state in the map. When the block changes, the old block entity is told and dropped
     * first, and the new block's entity, if it has one, is made. With UPDATE_CLIENTS the change is
     * passed to sendBlockUpdated, for the server to send to its clients.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean changed = old.getBlock() != state.getBlock();
        BlockEntity oldEntity = blockEntities.get(pos);
        if (changed && oldEntity != null) oldEntity.preRemoveSideEffects(pos, old);
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (changed) {
            if (oldEntity != null) {
                blockEntities.remove(pos);
                oldEntity.setRemoved();
            }
            if (state.getBlock() instanceof EntityBlock block) {
                BlockEntity entity = block.newBlockEntity(pos, state);
                if (entity != null) {
                    entity.setLevel(this);
                    blockEntities.put(pos, entity);
                }
            }
        } else if (oldEntity != null) {
            oldEntity.setBlockState(state);
        }
        // Only UPDATE_CLIENTS is read from the flags: neighbours are never updated and no
        // placement or removal callbacks on the block state run, as they would in Minecraft.
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) entity.setRemoved();
    }
    /**
     * These three do nothing here; in Minecraft a block event reaches the block state's
     * triggerEvent and a client level spawns the particle.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void blockEvent(BlockPos pos, net.minecraft.world.level.block.Block block, int type, int data) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /** One biome over the whole level, as a single-biome world generator makes it. */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    public void setBiome(Holder<Biome> biome) { this.biome = biome; }
    /** Full sky light under open sky, none below a block; no block gives off light here. */
    public int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0; }
    public int getMaxLocalRawBrightness(BlockPos pos) { return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos)); }
    /** Open sky: no block anywhere straight above. */
    public boolean canSeeSky(BlockPos pos) {
        for (BlockPos block : blocks.keySet()) {
            if (block.getX() == pos.getX() && block.getZ() == pos.getZ() && block.getY() > pos.getY()) return false;
        }
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        return entities.add(entity);
    }
    public @Nullable Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter,
                                               List<? super T> out, int limit) {
        for (Entity e : entities) {
            if (out.size() >= limit) return;
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        getEntities(EntityTypeTest.forClass(type), box, filter, out, Integer.MAX_VALUE);
        return out;
    }

    /** Runs the tickers of the block entities that have one. */
    protected void tickBlockEntities() {
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            if (entity.isRemoved()) continue;
            BlockEntityTicker<BlockEntity> ticker = entity.getBlockState().getTicker(this, entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), entity.getBlockState(), entity);
        }
    }
}

// Stand-in for Fabric API's BlockApiLookup: one named API, one instance per name, with its block entity providers.
package net.fabricmc.fabric.api.lookup.v1.block;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public final class BlockApiLookup<A, C> {
    private static final Map<Identifier, BlockApiLookup<?, ?>> BY_ID = new HashMap<>();
    private final Map<BlockEntityType<?>, BiFunction<BlockEntity, C, A>> providers = new HashMap<>();

    private BlockApiLookup() {}

    /** The same id gives the same lookup, so two mods meet through it. */
    @SuppressWarnings("unchecked")
    public static <A, C> BlockApiLookup<A, C> get(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        synchronized (BY_ID) {
            // The API and context classes are ignored here; Fabric API rejects a second get for
            // the same id with different classes.
            return (BlockApiLookup<A, C>) BY_ID.computeIfAbsent(id, key -> new BlockApiLookup<>());
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> void registerForBlockEntity(BiFunction<? super T, C, A> provider,
            BlockEntityType<T> type) {
        providers.put(type, (BiFunction<BlockEntity, C, A>) provider);
    }

    /**
     * Only block entity providers are consulted; Fabric API's find also tries block and fallback
     * providers.
     */
    public @Nullable A find(Level level, BlockPos pos, C context) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BiFunction<BlockEntity, C, A> provider = blockEntity == null ? null : providers.get(blockEntity.getType());
        return provider == null ? null : provider.apply(blockEntity, context);
    }
}

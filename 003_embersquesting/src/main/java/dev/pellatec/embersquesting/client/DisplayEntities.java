package dev.pellatec.embersquesting.client;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * Builds entities that are only drawn, never added to the world, such as previews, each with
 * its own id.
 */
public final class DisplayEntities {
    /** The spawn request every display entity here is built with. */
    private static final EntitySpawnRequest ALWAYS = new EntitySpawnRequest(EntitySpawnReason.LOAD, true);

    /** Negative and counting down, so these ids never meet the ones the server assigns. */
    private static final AtomicInteger NEXT = new AtomicInteger(-1_000_000_000);

    private DisplayEntities() {}

    /** Gives the entity the next unused display id. */
    public static <T extends Entity> T identify(final T entity) {
        // The first id handed out is -1,000,000,001; each later call is one lower.
        entity.setId(NEXT.decrementAndGet());
        return entity;
    }

    /** Null when the type cannot be created in the given level. */
    @Nullable
    public static <T extends Entity> T create(final EntityType<T> type, final Level level) {
        // Returns null without taking an id when the type cannot be built.
        final T entity = type.create(level, ALWAYS);
        return entity == null ? null : identify(entity);
    }

    /** Builds an entity from saved data; empty when it cannot be built. */
    public static Optional<Entity> load(final ValueInput input, final Level level) {
        // An id is taken only when the entity was actually built.
        return EntityType.create(input, level, ALWAYS).map(DisplayEntities::identify);
    }
}

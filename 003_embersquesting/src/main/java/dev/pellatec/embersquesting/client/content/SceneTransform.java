/*
 * Performs one item swap in a dummy level. It gathers the live item entities and picks the nearest
 * matching one within RANGE of the transform's point. It then retypes that entity, removes it, or
 * spawns a new item there. A particle burst and an optional UI sound follow at the resolved spot.
 * The generic pick helper serves any candidate type, and item resolves a registry id, yielding
 * empty when the id does not parse or is not registered.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.utils.virtuallevel.TrackedDummyWorld;

import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Applies one materialize swap to the dummy world: the item entity near {@code at} becomes {@code to}. */
public final class SceneTransform {
    /** How far from the focus an item stays addressable. */
    public static final double RANGE = 3.0;

    private SceneTransform() {}

    /**
     * The element the action hits: the nearest candidate inside {@link #RANGE} that
     * {@code matches} accepts.
     */
    @Nullable
    public static <T> T pick(
            Collection<T> candidates, Function<T, Vec3> pos, Predicate<T> matches, Vec3 at
    ) {
        T best = null;
        // The bound starts at the squared range, so nothing farther than RANGE is ever chosen, and
        // squared distances avoid a square root. For example, a candidate 2 blocks away scores 4
        // and beats the starting 9. Because of the <=, a later candidate at an equal distance
        // replaces an earlier one.
        double nearest = RANGE * RANGE;
        for (T candidate : candidates) {
            double distance = pos.apply(candidate).distanceToSqr(at);
            if (distance <= nearest && matches.test(candidate)) {
                nearest = distance;
                best = candidate;
            }
        }
        return best;
    }

    static void apply(TrackedDummyWorld world, SceneContent.Transform transform, boolean sound) {
        // The live item entities in the dummy world.
        List<ItemEntity> items = new ArrayList<>();
        for (Entity entity : world.getAllRenderedEntities()) {
            if (entity instanceof ItemEntity item && !item.isRemoved()) items.add(item);
        }

        Optional<Item> from = item(transform.from());
        // An empty from matches any item; a from id that does not resolve matches nothing, so no
        // target is found.
        ItemEntity target = pick(items, Entity::position,
                item -> transform.from().isEmpty()
                        || (from.isPresent() && item.getItem().is(from.get())),
                transform.at());
        // The effect point snaps to the chosen entity, so particles and any spawn use its position
        // rather than the authored point.
        Vec3 at = target != null ? target.position() : transform.at();
        Optional<Item> to = item(transform.to());

        // A target and a resolvable to retypes the target; a target alone, with to empty or
        // unknown, discards it; with no target, the to item spawns at the point, or nothing
        // happens when to does not resolve.
        if (target != null && to.isPresent()) {
            // Melt in place: keep the stack size, swap what it is.
            target.setItem(new ItemStack(to.get(), target.getItem().getCount()));
        } else if (target != null) {
            world.removeEntity(target.getId(), Entity.RemovalReason.DISCARDED);
        } else {
            to.ifPresent(item -> {
                ItemEntity spawned = new ItemEntity(world, at.x, at.y, at.z, new ItemStack(item));
                // Zeroing velocity keeps the new item where it was placed instead of the random
                // toss a fresh item entity gets.
                spawned.setDeltaMovement(Vec3.ZERO);
                world.addEntity(spawned);
            });
        }

        // A puff at the spot, for simple particle types only.
        if (BuiltInRegistries.PARTICLE_TYPE.getValue(transform.particles())
                instanceof SimpleParticleType particle) {
            RandomSource random = world.getRandom();
            // Twelve particles scatter within 0.4 blocks horizontally and up to 0.6 above the
            // spot, with small drifts; non-simple particle types are skipped because they need
            // options.
            for (int i = 0; i < 12; i++) {
                world.addParticle(particle,
                        at.x + (random.nextDouble() - 0.5) * 0.8,
                        at.y + random.nextDouble() * 0.6,
                        at.z + (random.nextDouble() - 0.5) * 0.8,
                        (random.nextDouble() - 0.5) * 0.05,
                        random.nextDouble() * 0.05,
                        (random.nextDouble() - 0.5) * 0.05);
            }
        }
        // The sound flag gates playback; the sound plays as a UI sound at volume 1, not positioned
        // in the world.
        transform.sound().filter(id -> sound).ifPresent(id ->
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvent.createVariableRangeEvent(id), 1.0f)));
    }

    static Optional<Item> item(String id) {
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(key);
    }
}

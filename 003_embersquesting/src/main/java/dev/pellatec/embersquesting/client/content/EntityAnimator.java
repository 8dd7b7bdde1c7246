package dev.pellatec.embersquesting.client.content;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.mixin.EntityAccessor;
import dev.pellatec.embersquesting.quest.content.EntityContent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;

/**
 * Drives an entity's animation fields directly to show it in its quest pose.
 */
public final class EntityAnimator {

    /** Walk animation speed for the walking pose. */
    static final float WALK_SPEED = 0.8F;

    /**
     * Flap angle added per flying tick for chickens and parrots.
     */
    static final float WING_BEAT = 1.8F;
    /**
     * Ticks between hops for cube mobs.
     */
    static final int HOP_CYCLE = 40;

    /** Caps the ticks caught up in one sync. */
    static final int MAX_STEPS = 10;

    private static final float TWO_PI = (float) (Math.PI * 2);

    /** Categories whose entities are flagged as touching water. */
    private static final Set<MobCategory> WATER = Set.of(
            MobCategory.WATER_CREATURE, MobCategory.WATER_AMBIENT,
            MobCategory.UNDERGROUND_WATER_CREATURE, MobCategory.AXOLOTLS);

    /** Weak, so discarded entities drop out. */
    private static final Set<Entity> FROZEN = Collections.newSetFromMap(new WeakHashMap<>());

    /** Entity types already logged, so each failing type is reported once. */
    private static final Set<EntityType<?>> REPORTED = new HashSet<>();

    private final Entity entity;
    private final EntityContent.Pose pose;

    /** The tick we last advanced to, so steps owed while off screen can be caught up. */
    private int seen;
    private boolean broken;

    private EntityAnimator(Entity entity, EntityContent.Pose pose) {
        this.entity = entity;
        this.pose = pose;
        // Starting from the current tick means a new animator owes no steps at first.
        seen = EntityClock.ticks();
    }

    public static EntityAnimator of(Entity entity, EntityContent.Pose pose) {
        entity.setSilent(true);

        if (pose == EntityContent.Pose.FLY) {
            entity.setNoGravity(true);
        }
        // Sets previous position and rotation to the current ones so nothing interpolates on the first frame.
        entity.setOldPosAndRot();
        if (entity instanceof Bat bat) {
            bat.setResting(pose == EntityContent.Pose.IDLE);
            // Start the matching animation state before the first tick.
            (pose == EntityContent.Pose.IDLE ? bat.restAnimationState : bat.flyAnimationState)
                    .start(bat.tickCount);
        }
        if (WATER.contains(entity.getType().getCategory())) {
            ((EntityAccessor) entity).eq$setWasTouchingWater(true);
        }
        if (pose == EntityContent.Pose.STILL) {
            // The still pose is frozen from the start, so sync never steps it and stride never
            // walks it.
            FROZEN.add(entity);
        }
        return new EntityAnimator(entity, pose);
    }

    /** Whether the entity is no longer animated. */
    public static boolean frozen(Entity entity) {
        return FROZEN.contains(entity);
    }

    /**
     * Stops animating an entity after it throws, logging the failure once per entity type.
     */
    public static void freeze(Entity entity, Throwable e) {
        FROZEN.add(entity);
        // Set.add returns false for a type already seen, so each type is logged once even when
        // many entities fail.
        if (REPORTED.add(entity.getType())) {
            Constants.LOGGER.warn("Froze {}, it failed to animate",
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), e);
        }
    }

    /**
     * Catches the state up to now and returns the partial tick to render with, or 0 when frozen.
     */
    public float sync() {
        int now = EntityClock.ticks();
        // seen is advanced even when frozen, so an entity is not owed a burst of steps later.
        int steps = steps(seen, now);
        seen = now;
        if (frozen(entity)) {
            return 0;
        }
        try {
            for (int i = 0; i < steps; i++) {
                step();
            }
        } catch (RuntimeException e) {
            freeze(entity, e);
            return 0;
        }
        return EntityClock.partial();
    }

    /**
     * Advances the walk animation by one update, unless frozen.
     */
    public void stride() {
        if (entity instanceof LivingEntity living && !frozen(entity)) {
            living.walkAnimation.update(WALK_SPEED, 0.4F, living.isBaby() ? 3.0F : 1.0F);
        }
    }

    /**
     * Runs a draw, freezing the entity and skipping later draws if it throws.
     */
    public void render(Runnable draw) {
        if (broken) {
            return;
        }
        try {
            draw.run();
        } catch (RuntimeException | LinkageError e) {
            broken = true;
            freeze(entity, e);
        }
    }

    /** One simulation tick, run once per tick owed. */
    private void step() {
        entity.tickCount++;
        if (entity instanceof LivingEntity living) {
            // Swings the limbs toward the pose's walk speed.
            living.walkAnimation.update(walkTarget(pose), 0.4F, living.isBaby() ? 3.0F : 1.0F);
            // Keeps the attack swing from interpolating between frames.
            living.oAttackAnim = living.attackAnim;
            if (living.hurtTime > 0) {
                living.hurtTime--;
            }
        }

        boolean flying = pose == EntityContent.Pose.FLY;
        if (entity instanceof EnderDragon dragon) {
            dragon.oFlapTime = dragon.flapTime;
            dragon.flapTime += flapTime(pose);
            dragon.flightHistory.record(dragon.getY(), dragon.getYRot());
        } else if (entity instanceof Chicken chicken) {
            chicken.oFlap = chicken.flap;
            chicken.oFlapSpeed = chicken.flapSpeed;
            chicken.flapSpeed = flapSpeed(chicken.flapSpeed, flying);
            chicken.flap += flying ? WING_BEAT : 0;
        } else if (entity instanceof Parrot parrot) {
            parrot.oFlap = parrot.flap;
            parrot.oFlapSpeed = parrot.flapSpeed;
            parrot.flapSpeed = flapSpeed(parrot.flapSpeed, flying);
            parrot.flap += flying ? WING_BEAT : 0;
        } else if (entity instanceof AbstractCubeMob cube) {
            // Eases the squish toward its target and hops on a cycle unless idle.
            cube.oSquish = cube.squish;
            cube.squish += (cube.targetSquish - cube.squish) * 0.5F;
            // Phase -1 never matches 0 or 6, so the idle pose just decays the target.
            cube.targetSquish = hop(cube.targetSquish, pose == EntityContent.Pose.IDLE ? -1 : entity.tickCount % HOP_CYCLE);
        } else if (entity instanceof Squid squid) {
            squid.oldTentacleMovement = squid.tentacleMovement;
            squid.oldTentacleAngle = squid.tentacleAngle;
            squid.tentacleMovement = tentacle(squid.tentacleMovement);
            squid.tentacleAngle = Mth.abs(Mth.sin(squid.tentacleMovement)) * (float) Math.PI * 0.25F;
        }
    }

    /** The ticks owed, capped so a far view cannot run its whole history at once. */
    static int steps(int seen, int now) {
        // Clamped at 0 in case the clock ever runs behind, and at MAX_STEPS so a view that comes
        // back after a long time catches up in at most 10 ticks.
        return Math.max(0, Math.min(now - seen, MAX_STEPS));
    }

    static float walkTarget(EntityContent.Pose pose) {
        return pose == EntityContent.Pose.WALK ? WALK_SPEED : 0;
    }

    static float flapTime(EntityContent.Pose pose) {
        return pose == EntityContent.Pose.IDLE ? 0.1F : 0.2F;
    }

    /** Ramps wing speed up while flying and down otherwise, clamped to [0, 1]. */
    static float flapSpeed(float speed, boolean flying) {
        // Flying adds 1.2 per tick and resting takes 0.3, so the wings reach full speed within a
        // tick but take about four ticks to settle.
        return Math.max(0, Math.min(1, speed + (flying ? 4 : -1) * 0.3F));
    }

    /** Squish target: a jump at the start of each cycle, a dip at phase 6. */
    static float hop(float target, int phase) {
        float next = phase == 0 ? 1 : phase == 6 ? -0.5F : target;
        // Each tick scales the target by 0.6, so a hop of 1 becomes 0.6, then 0.36 and so on
        // unless refreshed.
        return next * 0.6F;
    }

    static float tentacle(float movement) {
        float next = movement + 0.15F;
        // Wraps at 2π to keep the value small; the sine is periodic, so the wrap does not show.
        return next > TWO_PI ? next - TWO_PI : next;
    }
}

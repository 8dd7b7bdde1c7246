package dev.pellatec.embersquesting.client.world;

import com.lowdragmc.lowdraglib2.client.scene.SceneRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.DisplayEntities;
import dev.pellatec.embersquesting.mixin.MinecraftAccessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.squid.GlowSquid;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.animal.turtle.Turtle;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Small crowds of real mob entities walking a world view, moved by a simple AI of their own instead of vanilla's
 * goals and brains. The entities are never added to a level; this class ticks, moves and draws them itself.
 */
public final class WorldMobs {
    /** Scale of the mobs against the world view. */
    public static final float SIZE = 0.75F;
    /** Most cells a path search expands. */
    static final int NODES = 600;
    /** Highest walking pace. */
    static final float WALK_CAP = 3.5F;
    /** Highest rushing pace. */
    static final float RUSH_CAP = 6.0F;
    /** Most horizontal distance a critter covers in one tick. */
    static final double TOP = 0.32;
    /** Pace per squared movement input. */
    private static final float STEADY = 43.171806F;

    /** How a critter moves. */
    enum Move { WALK, HOP, FLY, SWIM, LAVA, DRIFT }

    /** Everything the crowd knows how to do. */
    private enum Act { IDLE, STROLL, PANIC, CHASE, EAT, ALERT, LOVE, FOLLOW, DYING, GONE }

    /** One species with its way of moving, its spawn density and limit, and an optional variant. */
    record Kind(EntityType<?> type, Move move, int per, int max, @Nullable String variant) {
        @Nullable
        public String variant() { return variant; }
    }

    /** Walking and rushing speeds. */
    record Speed(float walk, float rush) {
    }

    /** One critter's starting spot. */
    record Spawn(Kind kind, float x, float y, float z, boolean baby) {
    }

    /** Pace per unit of strafing input. */
    private static final float STRAFE = 21.585903F * Mth.SQRT_OF_TWO;
    /** Horizontal knockback speed of a hit. */
    private static final float KNOCK = 0.3F;
    /** How far a stroll reaches, in blocks. */
    private static final int STROLL = 7;
    /** Speed multipliers for a species without its own entry. */
    private static final Speed PLAIN = new Speed(1.0F, 1.0F);
    /** Walking and rushing multipliers of the movement speed attribute, per species. */
    private static final Map<EntityType<?>, Speed> GOALS = Map.ofEntries(
            Map.entry(EntityTypes.COW, new Speed(1.0F, 2.0F)),
            Map.entry(EntityTypes.SHEEP, new Speed(1.0F, 1.25F)),
            Map.entry(EntityTypes.PIG, new Speed(1.0F, 1.25F)),
            Map.entry(EntityTypes.CHICKEN, new Speed(1.0F, 1.4F)),
            Map.entry(EntityTypes.HORSE, new Speed(0.7F, 1.2F)),
            Map.entry(EntityTypes.RABBIT, new Speed(0.6F, 2.2F)),
            Map.entry(EntityTypes.FOX, new Speed(1.0F, 2.2F)),
            Map.entry(EntityTypes.CAT, new Speed(0.8F, 1.5F)),
            Map.entry(EntityTypes.PARROT, new Speed(1.0F, 1.25F)),
            Map.entry(EntityTypes.BEE, new Speed(1.0F, 1.4F)),
            Map.entry(EntityTypes.STRIDER, new Speed(1.0F, 1.65F)),
            Map.entry(EntityTypes.SNOW_GOLEM, new Speed(1.0F, 0.0F)),
            Map.entry(EntityTypes.POLAR_BEAR, new Speed(1.0F, 1.25F)),
            Map.entry(EntityTypes.IRON_GOLEM, new Speed(0.6F, 1.0F)),
            Map.entry(EntityTypes.WITHER_SKELETON, new Speed(1.0F, 1.2F)),
            Map.entry(EntityTypes.SPIDER, new Speed(0.8F, 1.0F)),
            Map.entry(EntityTypes.CREEPER, new Speed(0.8F, 1.0F)));

    /** Fixed walking and rushing speeds for species whose speed does not come from the attribute. */
    private static final Map<EntityType<?>, Speed> BRAIN = Map.of(
            EntityTypes.AXOLOTL, new Speed(0.075F, 0.15F),
            EntityTypes.CAMEL, new Speed(0.18F, 0.36F),
            EntityTypes.VILLAGER, new Speed(0.25F, 0.375F),
            EntityTypes.PIGLIN, new Speed(0.21000001F, 0.35F),
            EntityTypes.HOGLIN, new Speed(0.120000005F, 0.30F),
            EntityTypes.WARDEN, new Speed(0.15F, 0.36F),
            EntityTypes.ALLAY, new Speed(0.10F, 0.25F),
            EntityTypes.TURTLE, new Speed(0.084F, 0.09F));

    private static final int FLAT = 1;
    private static final int SPOT = 2;
    /** Most critters a crowd holds. */
    private static final int CAP = 10;

    /** How long a newborn stays a baby: five minutes. */
    private static final int GROW = 6000;
    /** How many ticks a lone pat waits for a second one. */
    private static final int PATS = 200;
    /** How long a pair stays in love: thirty seconds. */
    private static final int HEAT = 600;
    /** Three seconds side by side breeds a pair. */
    private static final int BREED = 60;
    /** Five minutes before one pair breeds again. */
    private static final int REST = 6000;
    /** Squared distance at which a pair counts as side by side. */
    private static final double MEET = 5.0625;
    /** The species a pat can pair up. */
    private static final Set<EntityType<?>> BREEDS = Set.of(
            EntityTypes.COW, EntityTypes.SHEEP, EntityTypes.PIG, EntityTypes.CHICKEN, EntityTypes.HORSE,
            EntityTypes.RABBIT, EntityTypes.FOX, EntityTypes.POLAR_BEAR, EntityTypes.CAMEL,
            EntityTypes.AXOLOTL, EntityTypes.GOAT);
    /** Ticks a pat's squash lasts. */
    private static final int SQUISH = 10;
    /** Most health one hit takes. */
    private static final float DAMAGE = 4.0F;
    /** The player's eye height at view scale. */
    private static final float EYE = 1.215F;
    /** The four straight neighbors of a cell. */
    private static final int[][] AROUND = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /** Sound names tried in order for a mob's idle voice. */
    private static final String[] AMBIENT = {"ambient", "ambient_land", "ambient_without_item", "idle_air", "squish", "pollinate"};

    private final WorldBuilder.Layout layout;
    private final Level level;
    private final Terrain terrain;
    private final RandomSource random;

    private final List<Critter> mobs = new ArrayList<>();
    private final List<Critter> born = new ArrayList<>();
    private final List<Shot> shots = new ArrayList<>();
    /** The overlay's ground discs, rebuilt during {@link #render}. */
    private final List<float[]> shadows = new ArrayList<>();
    private final Vector3f eye = new Vector3f(0.0F, 12.0F, 24.0F);
    private boolean seen;
    private double fx, fy, fz;
    /** The simulation's own clock, in milliseconds. */
    private long clock;
    /** Ticks the simulation has been stepped. */
    private long steps;
    /** Whole ticks simulated so far. */
    private int ticks;

    /** Reads the field once for the mob kinds a theme uses. */
    static Terrain scan(WorldTheme theme, WorldBuilder.Layout layout, BlockGetter level) {
        List<Kind> kinds = kinds(theme.def());
        return new Terrain(layout, level, uses(kinds, Move.SWIM), uses(kinds, Move.LAVA));
    }

    public WorldMobs(WorldTheme theme, WorldBuilder.Layout layout, Level level, int seed, Terrain terrain) {
        this.layout = layout;
        this.level = level;
        this.terrain = terrain;
        this.random = RandomSource.create(seed);
        List<Kind> kinds = kinds(theme.def());
        for (Spawn s : plan(kinds, layout, terrain, random)) {
            LivingEntity e = spawn(s.kind(), level, random);
            if (e != null) mobs.add(critter(s.kind(), e, s.x(), s.y(), s.z(), s.baby()));
        }
    }

    private Critter critter(Kind kind, LivingEntity e, double x, double y, double z, boolean baby) {
        float yaw = random.nextFloat() * 360.0F - 180.0F;
        Walker w = new Walker(x, y, z, yaw, Mth.clamp(e.getBbWidth() * SIZE * 0.5F, 0.15F, 0.45F), e.maxUpStep());
        w.ground = grounded(kind.move());
        w.tall = tall(kind.type());
        Critter m = new Critter(e, kind, w, terrain.h(kind.move(), w.tall));
        m.head = yaw;
        m.dir = random.nextBoolean() ? 1 : -1;
        m.phase = random.nextFloat() * (float) (Math.PI * 2);
        m.bored = 100 + random.nextInt(200);
        if (baby && e instanceof AgeableMob a) {
            a.setAge(-GROW);
            m.love.grow = GROW;
        }
        place(m);
        return m;
    }

    public int count() {
        return mobs.size();
    }

    /** How many present critters are babies. */
    public int babies() {
        int n = 0;
        for (Critter m : mobs) if (m.act != Act.GONE && m.e.isBaby()) n++;
        return n;
    }

    public void clear() {
        mobs.clear();
        shots.clear();
        shadows.clear();
    }

    /** The ground discs the last {@link #render} wanted, {@code {x, y, z, radius}} in world space. */
    public List<float[]> shadows() {
        return shadows;
    }

    /** The crowd's present entities, in a fresh list. */
    public List<LivingEntity> entities() {
        List<LivingEntity> out = new ArrayList<>(mobs.size());
        for (Critter m : mobs) if (m.act != Act.GONE) out.add(m.e);
        return out;
    }

    /** The player is no longer in view. */
    public void lose() {
        seen = false;
    }

    /** Where the player is right now. */
    public void player(double x, double y, double z) {
        seen = true;
        fx = x;
        fy = y;
        fz = z;
    }

    /** A pat: the mob squashes, shows hearts and speaks, and two patted mobs of a kind may fall in love. */
    public void pat(LivingEntity e) {
        Critter m = find(e);
        if (m == null) return;
        m.squish = SQUISH;
        if (e instanceof AbstractCubeMob s) s.targetSquish = -0.6F;
        hearts(e, 3 + random.nextInt(3));
        voice(m, 0.45F, true, AMBIENT);
        if (e instanceof IronGolem golem) golem.handleEntityEvent((byte) 11);
        if (m.act != Act.CHASE && m.act != Act.ALERT) {
            look(m, eye.x, eye.y, eye.z, 40);
            m.camera = true;
        }

        List<Love> loves = new ArrayList<>();
        for (Critter o : mobs) if (o.act != Act.DYING && o.act != Act.GONE) loves.add(o.love);
        if (Love.pat(loves, m.love, ticks) != null) {
            hearts(e, 7);
            hearts(partner(m).e, 7);
        }
    }

    private void hearts(LivingEntity e, int n) {
        float w = e.getBbWidth() * SIZE * 0.5F;
        float top = e.getBbHeight() * SIZE;
        for (int i = 0; i < n; i++) level.addParticle(ParticleTypes.HEART,
                e.getX() + (random.nextDouble() * 2 - 1) * w, e.getY() + top + 0.1 + random.nextDouble() * 0.3,
                e.getZ() + (random.nextDouble() * 2 - 1) * w, 0, 0, 0);
    }

    /**
     * The mob was hit from a point: it takes damage and knockback, then dies, flees, or turns on the player.
     */
    public void hit(LivingEntity e, double fromX, double fromZ) {
        Critter m = find(e);
        if (m == null) return;
        m.love.reset();
        Walker w = m.w;
        double dx = fromX - w.x, dz = fromZ - w.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) {
            double a = random.nextDouble() * (float) (Math.PI * 2);
            dx = Math.cos(a);
            dz = Math.sin(a);
            len = 1;
        }
        e.animateHurt((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG - e.getYRot()));
        e.setHealth(Math.max(0.0F, e.getHealth() - Math.min(DAMAGE, e.getMaxHealth() * 0.35F)));

        double push = KNOCK * (1.0 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (push > 0 && m.kind.move() != Move.DRIFT) {
            fling(w, w.vx / 2 - dx / len * push, w.vz / 2 - dz / len * push);
            if (w.ground) {
                w.vy = Math.min(KNOCK, w.vy / 2 + push);
                w.ground = false;
            }
        }

        if (e.isDeadOrDying()) {
            voice(m, 0.5F, true, "death");
            die(m);
            return;
        }
        voice(m, 0.5F, true, "hurt");
        m.hurtBy = ticks;
        m.hx = fromX;
        m.hz = fromZ;
        if (e instanceof Squid squid) {
            ink(m, squid);
            return;
        }
        if (e instanceof Warden warden) {
            warden.handleEntityEvent((byte) 4);
            anger(m, w.x + dx / len * 3.5, w.z + dz / len * 3.5);
            return;
        }
        if (!hostile(e) && !retaliates(e)) {
            // Peaceful mobs are scared for about five seconds and run from where the blow came from.
            m.fear = ticks + 100 + random.nextInt(21);
            if (m.kind.move() == Move.FLY) {
                m.aimed = false;
                return;
            }
            float rush = pace(m, true);
            if (rush > 0) {
                boolean running = m.act == Act.PANIC && !w.idle();
                m.act = Act.PANIC;
                m.pace = rush;
                if (!running) flee(m);
            }
            return;
        }
        // Hostile and retaliating mobs turn on the player.
        m.bored = 0;
        m.attacks = 0;
        m.chase = 0;
        if (m.act != Act.CHASE) hunt(m);
        m.riled = true;
    }

    /** A noise at a point: wardens go to investigate, bats scatter, others nearby look. */
    public void alert(double x, double y, double z) {
        for (Critter m : mobs) {
            if (m.act == Act.DYING || m.act == Act.GONE) continue;
            LivingEntity e = m.e;
            double dx = m.w.x - x, dz = m.w.z - z;
            double d2 = dx * dx + dz * dz;
            if (e instanceof Warden w) {
                m.ax = x;
                m.az = z;
                w.handleEntityEvent((byte) 61);
                if (m.act == Act.ALERT && m.stage < 2) continue;
                m.act = Act.ALERT;
                m.stage = 0;
                m.timer = 0;
                m.sniff = true;
                m.w.stop();
                w.sniffAnimationState.start(w.tickCount);
                play(e, SoundEvents.WARDEN_SNIFF, 0.6F, true);
                continue;
            }
            // Nearby bats scatter away from the noise.
            if (e instanceof Bat && d2 < 12 * 12) {
                m.aimed = false;
                m.fear = ticks + 60;
                m.hx = x;
                m.hz = z;
                continue;
            }
            if (d2 < 10 * 10 && m.act != Act.CHASE) look(m, x, y + 0.5, z, 40 + random.nextInt(20));
        }
    }

    // ---------------------------------------------------------------- render

    /** Draws the crowd and steps the simulation by the ticks owed. Called once a frame. */
    public void render(SceneRenderContext ctx) {
        shadows.clear();
        if (mobs.isEmpty()) return;
        eye.set(ctx.renderer().getEyePos());

        // Fixed 20 Hz ticks; after a stall of more than 100 ms the clock restarts instead of catching up.
        long now = Util.getMillis();
        // Ticks run on a fixed 50 ms step. Seeding the clock 50 ms back makes the first frame, and
        // the first frame after a stall of over 100 ms, run exactly one tick instead of a burst of
        // catch-up ticks.
        if (clock == 0 || now - clock > 100) clock = now - 50;
        while (now - clock >= 50) {
            // A mob that fails to tick is logged and dropped instead of breaking the whole view.
            steps++;
            Iterator<Critter> it = mobs.iterator();
            while (it.hasNext()) {
                Critter m = it.next();
                try {
                    step(m);
                } catch (RuntimeException ex) {
                    Constants.LOGGER.warn("Dropped a {} from the world view, it failed to tick",
                            BuiltInRegistries.ENTITY_TYPE.getKey(m.e.getType()), ex);
                    it.remove();
                }
            }
            // Newborns join after the pass, not while the list is being walked.
            mobs.addAll(born);
            born.clear();
            try {
                fly();
            } catch (RuntimeException ex) {
                Constants.LOGGER.warn("Dropped the arrows from the world view, they failed to move", ex);
                shots.clear();
            }
            ticks++;
            clock += 50;
        }
        // Fraction of the next tick already elapsed, from 0 up to just under 1. The draw uses it
        // to interpolate between old and new positions.
        float partial = (now - clock) / 50.0F;

        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // No camera to draw against yet.
        if (dispatcher.camera == null) return;
        // Entity rendering holds still while the game is paused, so the pause is lifted around the draw.
        boolean paused = mc.isPaused();
        // The pause flag is restored in finally, so a throwing draw cannot leave the game
        // unpaused.
        if (paused) ((MinecraftAccessor) mc).eq$setPause(false);
        try {
            draw(dispatcher, ctx, partial);
        } finally {
            if (paused) ((MinecraftAccessor) mc).eq$setPause(true);
        }
    }

    /** Submits one entity with a caller-owned matrix, fully lit and without its own shadow. */
    private static void submit(EntityRenderDispatcher dispatcher, SceneRenderContext ctx, Entity e, float partial, PoseStack pose) {
        EntityRenderState state = dispatcher.extractEntity(e, partial);
        // Full-bright packed light, both block and sky at 15, so the mobs are lit the same
        // whatever the scene around them.
        state.lightCoords = 0x00F000F0;
        state.shadowPieces.clear();
        state.shadowRadius = 0;
        dispatcher.submit(state, ctx.cameraState(), 0.0, 0.0, 0.0, pose, ctx.submitStorage());
    }

    private void draw(EntityRenderDispatcher dispatcher, SceneRenderContext ctx, float partial) {
        Iterator<Critter> it = mobs.iterator();
        while (it.hasNext()) {
            Critter m = it.next();
            if (m.act == Act.GONE) continue;
            LivingEntity e = m.e;
            double x = Mth.lerp(partial, e.xo, e.getX());
            double y = Mth.lerp(partial, e.yo, e.getY());
            double z = Mth.lerp(partial, e.zo, e.getZ());

            // A pat's squash: a damped wobble in height, with width keeping the volume.
            float tall = 1.0F;
            float wide = 1.0F;
            if (m.squish > 0) {
                // t runs from 0 to 1 over the squash. At t = 0 a cube mob's height drops to 0.55
                // and the wave then fades; 9.424778 is 3π, giving one and a half cosine cycles.
                float t = 1 - (m.squish - partial) / SQUISH;
                tall = 1 - (e instanceof AbstractCubeMob ? 0.45F : 0.35F) * (float) Math.exp(-4 * t) * Mth.cos(9.424778F * t);
                // Width is 1/√tall so that width² × tall stays 1 and the volume is kept. For
                // example, tall 0.64 gives wide 1.25.
                wide = 1 / Mth.sqrt(tall);
            }

            PoseStack pose = new PoseStack();
            pose.translate(x, y, z);
            pose.scale(SIZE * wide, SIZE * tall, SIZE * wide);
            try {
                submit(dispatcher, ctx, e, partial, pose);
            } catch (RuntimeException ex) {
                Constants.LOGGER.warn("Dropped a {} from the world view, it failed to render",
                        BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), ex);
                it.remove();
                continue;
            }

            // Only walkers and hoppers get a ground disc.
            Move move = m.kind.move();
            if (move == Move.WALK || move == Move.HOP) {
                float floor = terrain.support(terrain.ground, x, z, m.w.r);
                // When the ground under the body is unknown (NaN), the disc falls back to the
                // entity's own height.
                shadows.add(new float[]{(float) x, Float.isNaN(floor) ? (float) y : floor, (float) z, Mth.clamp(e.getBbWidth() * 0.6F * SIZE, 0.2F, 1.2F)});
            }
        }

        Iterator<Shot> shotIt = shots.iterator();
        while (shotIt.hasNext()) {
            Arrow a = shotIt.next().arrow;
            PoseStack pose = new PoseStack();
            pose.translate(Mth.lerp(partial, a.xo, a.getX()), Mth.lerp(partial, a.yo, a.getY()), Mth.lerp(partial, a.zo, a.getZ()));
            pose.scale(SIZE, SIZE, SIZE);
            try {
                submit(dispatcher, ctx, a, partial, pose);
            } catch (RuntimeException ex) {
                Constants.LOGGER.warn("Dropped an arrow from the world view, it failed to render", ex);
                shotIt.remove();
            }
        }
    }

    // ------------------------------------------------------------------ tick

    private void step(Critter m) {
        if (m.act == Act.GONE) {
            if (--m.timer <= 0) respawn(m);
            return;
        }
        LivingEntity e = m.e;
        // The old position is saved before this tick moves the entity, so the draw can lerp from
        // xo to the new spot.
        e.setOldPosAndRot();
        e.tickCount++;
        if (m.squish > 0) m.squish--;
        // Only the tick that brings grow from 1 to 0 sets the age to adult. A grow that is already
        // 0 is left alone.
        if (m.love.grow > 0 && --m.love.grow == 0 && e instanceof AgeableMob a) a.setAge(0);

        // A pair that stays close long enough breeds; otherwise love shows a heart now and then.
        Critter mate = partner(m);
        // love.tick runs every tick even when there is no mate, because it also counts down the
        // breeding cooldown.
        if (m.love.tick(mate != null && m.act == Act.LOVE && mate.act == Act.LOVE
                && dist2(m.w, mate.w.x, mate.w.y, mate.w.z) < MEET)) {
            breed(m, mate);
        } else if (m.love.in() && m.love.left % 10 == 0) {
            hearts(e, 1);
        }

        // A dying mob makes no more decisions.
        if (m.act != Act.DYING) think(m);
        switch (m.kind.move()) {
            case WALK, LAVA -> walk(m);
            case HOP -> hop(m);
            case FLY -> fly(m);
            case SWIM -> swim(m);
            case DRIFT -> drift(m);
        }
        gaze(m);

        // No tick carries a mob further than TOP sideways; endermen teleport.
        Walker w = m.w;
        double mx = w.x - e.getX(), mz = w.z - e.getZ();
        double moved = Math.sqrt(mx * mx + mz * mz);
        // Caps the per-tick step at TOP by rescaling the offset from the entity's last position.
        // Endermen are exempt so a teleport is not cut short. Gone critters are exempt so a
        // respawn jump is not cut short either.
        if (moved > TOP && !(e instanceof EnderMan) && m.act != Act.GONE) {
            w.x = e.getX() + mx * TOP / moved;
            w.z = e.getZ() + mz * TOP / moved;
        }

        // The velocity is the step just taken. The move is then made through interpolation so the
        // entity's own tick animates walking.
        e.setDeltaMovement(w.x - e.getX(), w.y - e.getY(), w.z - e.getZ());
        e.getInterpolation().interpolateTo(new Vec3(w.x, w.y, w.z), w.yaw, m.pitch);
        e.lerpHeadTo(m.head, 1);
        e.setOnGround(w.ground);
        e.tick();

        // Effects that follow from the state the entity just ticked into.
        switch (e) {
            // Once a full tentacle stroke (2π) is reached, the entity event resets the stroke.
            case Squid s when s.tentacleMovement >= (float) (Math.PI * 2) -> s.handleEntityEvent((byte) 19);
            // A creeper whose swell reaches 1 bursts; a dying creeper never does.
            case Creeper c when m.act != Act.DYING && c.getSwelling(1) >= 1 -> burst(m);
            default -> {
            }
        }

        // After 20 ticks of the death animation the mob shows the poof and is gone for 15 to 25
        // seconds.
        if (m.act == Act.DYING && e.deathTime >= 20) {
            e.handleEntityEvent((byte) 60);
            gone(m, 300 + random.nextInt(200));
        }
    }

    /** The decisions: what to do next, and where to look. */
    private void think(Critter m) {
        LivingEntity e = m.e;
        if (m.cooldown > 0) m.cooldown--;
        if (m.bored > 0) m.bored--;
        if (m.lookTime > 0) m.lookTime--;
        // Some checks only run on even ticks.
        boolean even = (e.tickCount & 1) == 0;

        // An idle or strolling mob in love goes to its mate.
        if (m.love.in() && (m.act == Act.IDLE || m.act == Act.STROLL)) {
            m.act = Act.LOVE;
            m.repath = 0;
        }
        // Babies look for a grown one of their kind every half second.
        if (m.love.grow > 0 && (m.act == Act.IDLE || m.act == Act.STROLL) && e.tickCount % 10 == 0) seek(m);

        switch (m.act) {
            case STROLL -> {
                if (m.w.idle()) m.act = Act.IDLE;
            }
            case PANIC -> {
                // A finished flight runs again until the fear wears off.
                if (m.w.idle() && --m.repath <= 0) {
                    if (ticks >= m.fear) m.act = Act.IDLE;
                    else flee(m);
                }
            }
            case CHASE -> chase(m);
            case EAT -> {
                if (--m.timer <= 0) m.act = Act.IDLE;
                // Eating and an alert own the whole tick: no chase checks and no idle glances.
                return;
            }
            case ALERT -> {
                alerted(m);
                return;
            }
            case LOVE -> court(m);
            case FOLLOW -> tail(m);
            default -> {
            }
        }

        // Hostiles now and then notice a nearby player.
        if ((m.act == Act.IDLE || m.act == Act.STROLL) && even && hostile(e) && m.bored == 0 && seen
                && random.nextInt(10) == 0 && near(m, Math.min(16, e.getAttributeValue(Attributes.FOLLOW_RANGE)))) {
            hunt(m);
        }

        // Only grounded movers run the idle routine. Flyers, swimmers and drifters move on in
        // their own step.
        if (m.act == Act.IDLE && grounded(m.kind.move())) idle(m, even);

        // Idle glances: at the player when close, otherwise in a random direction.
        if (m.act != Act.CHASE && m.lookTime == 0 && even && !(e instanceof Bat)) {
            if (seen && near(m, sight(e)) && random.nextFloat() < 0.02F) {
                m.camera = false;
                m.figure = true;
                m.lookTime = 40 + random.nextInt(40);
            } else if (random.nextFloat() < 0.02F) {
                double a = Math.PI * 2 * random.nextDouble();
                look(m, m.w.x + Math.cos(a), m.w.y + e.getEyeHeight() * SIZE, m.w.z + Math.sin(a), 40 + random.nextInt(40));
            }
        }
    }

    private void idle(Critter m, boolean even) {
        LivingEntity e = m.e;
        if (e instanceof Sheep && even && random.nextInt(1000) == 0 && grass(m)) {
            m.act = Act.EAT;
            m.timer = 40;
            m.w.stop();
            e.handleEntityEvent((byte) 10);
            return;
        }
        if (e instanceof EnderMan && random.nextInt(600) == 0) {
            teleport(m);
            return;
        }
        // A warden now and then sniffs at a nearby player.
        if (e instanceof Warden warden && seen && near(m, 8) && random.nextInt(300) == 0) {
            warden.sniffAnimationState.start(warden.tickCount);
            play(e, SoundEvents.WARDEN_SNIFF, 0.5F, false);
            m.figure = true;
            m.camera = false;
            m.lookTime = 60;
            return;
        }
        // The odds of starting a stroll each tick: 1 in 60 for striders, 1 in 100 for turtles, 1
        // in 120 for the rest.
        if (random.nextInt(e instanceof Strider ? 60 : e instanceof Turtle ? 100 : 120) == 0) {
            int c = roam(m, STROLL, 5);
            if (c >= 0) {
                m.w.go(terrain.path(m.h, cell(m), c, NODES));
                m.pace = pace(m, false);
                m.act = Act.STROLL;
            }
        }
    }

    private void walk(Critter m) {
        Walker w = m.w;
        float[] h = m.h;
        LivingEntity e = m.e;
        if (m.act == Act.DYING) {
            w.move(terrain, h, 0, 0, 0);
            return;
        }

        // A strafing archer circles the player while facing them.
        if (m.act == Act.CHASE && m.strafe > -1) {
            float face = Walker.yaw(fx - w.x, fz - w.z);
            w.yaw = Walker.turn(w.yaw, face, 30);
            // The strafe inputs ease toward ±0.5 by at most 0.1 a tick, so a change of direction
            // takes about ten ticks.
            m.sf += Mth.clamp((m.backwards ? -0.5F : 0.5F) - m.sf, -0.1F, 0.1F);
            m.ss += Mth.clamp((m.clockwise ? 0.5F : -0.5F) - m.ss, -0.1F, 0.1F);
            // The speed is capped so that a strafe input of 0.5 on both axes stays under RUSH_CAP
            // pace.
            float s = Math.min((float) e.getAttributeValue(Attributes.MOVEMENT_SPEED) * SIZE, RUSH_CAP / STRAFE);
            w.move(terrain, h, m.sf, m.ss, s);
            return;
        }

        float s = input(m.pace);
        // Running mobs turn faster.
        w.rate = m.act == Act.PANIC || m.act == Act.CHASE ? 40 : 20;
        float fwd = w.steer(terrain, h, s, jump(e));
        if (e instanceof Blaze) hover(m);
        w.move(terrain, h, fwd, 0, s);
    }

    /** A blaze rises toward the player's eye level while chasing and sinks slowly otherwise. */
    private void hover(Critter m) {
        Walker w = m.w;
        // The blaze climbs while the player's eye is more than lift above its own eye. vy eases
        // toward 0.3 by 30% a tick.
        if (m.act == Act.CHASE && fy + EYE > w.y + m.e.getEyeHeight() * SIZE + m.lift) {
            w.vy += (0.3 - w.vy) * 0.3;
            w.ground = false;
        } else if (!w.ground && w.vy < 0) {
            w.vy *= 0.6;
        }
        if (--m.liftTime <= 0) {
            m.liftTime = 100;
            // A new random hover height every 100 ticks, triangle-distributed around 0.5.
            m.lift = (float) random.triangle(0.5, 6.891);
        }
    }

    /** One hop, then a landing and a grounded wait before the next. */
    private void hop(Critter m) {
        Walker w = m.w;
        LivingEntity e = m.e;
        float[] h = m.h;
        if (m.act == Act.DYING) {
            w.move(terrain, h, 0, 0, 0);
            return;
        }
        float s = input(m.pace);
        boolean rabbit = e instanceof Rabbit;
        w.rate = m.act == Act.PANIC || m.act == Act.CHASE ? 40 : 20;
        float fwd = w.steer(terrain, h, s, 0);

        // Airborne hoppers keep their steering input; they only choose whether to jump while on
        // the ground.
        if (!w.ground) {
            w.move(terrain, h, fwd, 0, s);
            return;
        }

        if (m.landed) {
            // A fresh wait after each landing; a panicking rabbit springs on at once.
            m.landed = false;
            m.jumpDelay = rabbit ? (m.act == Act.PANIC ? 1 : 10) : jumpDelay(e, m.act == Act.CHASE);
        }

        // jumpDelay counts down only while there is forward input, so a hopper standing still
        // keeps its wait.
        if (fwd != 0 && m.jumpDelay-- <= 0) {
            // A magma cube's jump grows by 0.1 per size step. For example, size 4 gives a power of
            // 0.82.
            float power = rabbit ? 0.3F : 0.42F + (e instanceof MagmaCube cube ? cube.getSize() * 0.1F : 0);
            if (rabbit) {
                int c = w.next();
                // A higher next cell needs a stronger jump.
                if (c >= 0 && h[c] > w.y + 0.5) power = 0.5F;
                e.handleEntityEvent((byte) 1);
                // A near-still rabbit gets a small push along its yaw so that the hop leaves the
                // ground moving.
                if (w.vx * w.vx + w.vz * w.vz < 0.01) {
                    w.vx -= Mth.sin(w.yaw * Mth.DEG_TO_RAD) * 0.1 * SIZE;
                    w.vz += Mth.cos(w.yaw * Mth.DEG_TO_RAD) * 0.1 * SIZE;
                }
            }
            w.jump(power);
            m.landed = true;
            w.move(terrain, h, fwd, 0, s);
        } else {
            w.move(terrain, h, 0, 0, s);
        }
    }

    /** Ticks to wait after landing: four times as long for magma cubes, a third as long when angry. */
    private int jumpDelay(LivingEntity e, boolean angry) {
        // 10 to 29 ticks, times four for magma cubes. An angry delay is divided by 3 with integer
        // division, so 29 becomes 9.
        int d = (random.nextInt(20) + 10) * (e instanceof MagmaCube ? 4 : 1);
        return angry ? d / 3 : d;
    }

    private void fly(Critter m) {
        Walker w = m.w;
        if (m.act == Act.DYING) {
            w.vy = (w.vy - 0.08) * 0.98; // Falls to the floor
            w.vx *= 0.91;
            w.vz *= 0.91;
            air(terrain, m, true);
            return;
        }
        boolean scared = ticks < m.fear;
        boolean chasing = m.act == Act.CHASE;
        if (chasing) {
            // A chasing flyer aims at the player's eye.
            m.tx = fx;
            m.ty = fy + EYE;
            m.tz = fz;
            m.aimed = true;
        }
        flap(terrain, random, m, pace(m, chasing || scared), scared, chasing);
    }

    /** The flying physics: bats flutter toward random marks, other flyers steer at theirs. */
    static void flap(Terrain t, RandomSource random, Critter m, float pace, boolean scared, boolean chasing) {
        Walker w = m.w;
        EntityType<?> type = m.kind.type();
        if (type == EntityTypes.BAT) {
            // A bat picks a new mark when it has none, when it is within 2 blocks of the mark, or
            // at random about once in 30 ticks.
            if (!m.aimed || dist2(w, m.tx, m.ty, m.tz) < 4.0 || random.nextInt(30) == 0) {
                if (scared) away(t, random, m, 1.0F + random.nextFloat());
                else aim(t, m, random.nextInt(7) - random.nextInt(7), random.nextInt(6) - 2, random.nextInt(7) - random.nextInt(7));
            }
            w.vx += (Mth.clamp((m.tx - w.x) * 0.5, -1, 1) * 0.5 * SIZE - w.vx) * 0.1;
            w.vy += (Mth.clamp((m.ty - w.y) * 0.5, -1, 1) * 0.7 - w.vy) * 0.1;
            w.vz += (Mth.clamp((m.tz - w.z) * 0.5, -1, 1) * 0.5 * SIZE - w.vz) * 0.1;
            w.yaw = Walker.turn(w.yaw, Walker.yaw(w.vx, w.vz), 30);
            w.vx -= Mth.sin(w.yaw * Mth.DEG_TO_RAD) * 0.0098 * SIZE;
            w.vz += Mth.cos(w.yaw * Mth.DEG_TO_RAD) * 0.0098 * SIZE;
            air(t, m, false);
            // Gravity is applied after the move, then damped by 0.6, which gives a bat its
            // fluttering lift.
            w.vy = (w.vy - 0.08) * 0.98 * 0.6;
            w.vx *= 0.91;
            w.vz *= 0.91;
            m.head = w.yaw;
            return;
        }

        boolean bee = type == EntityTypes.BEE;
        boolean parrot = type == EntityTypes.PARROT;

        if (scared && !m.aimed) away(t, random, m, 1.0F + random.nextFloat());
        else if (!m.aimed && random.nextInt(bee ? 10 : parrot ? 120 : 60) == 0 && (!bee || !flower(t, random, m))) {
            float range = bee ? 8 : 10;
            aim(t, m, (random.nextFloat() * 2 - 1) * range, random.nextFloat() * 4 - 1.5F, (random.nextFloat() * 2 - 1) * range);
        }

        // Acceleration per tick from the pace. For example, pace 2.0 gives 0.009.
        float a = pace / 20.0F * 0.09F;
        float fwd = 0, up = 0;
        if (m.aimed) {
            double dx = m.tx - w.x, dy = m.ty - w.y, dz = m.tz - w.z;
            double flat = Math.sqrt(dx * dx + dz * dz);
            // Reaching the mark ends a flight; in a chase it counts as an attack.
            if (dx * dx + dy * dy + dz * dz < (chasing ? 2.5 : 0.6)) {
                m.aimed = chasing;
                if (chasing && m.cooldown == 0) {
                    m.cooldown = 20;
                    m.attacks++;
                }
            } else {
                w.yaw = Walker.turn(w.yaw, Walker.yaw(dx, dz), 30);
                m.pitch = Walker.turn(m.pitch, (float) -(Mth.atan2(dy, flat) * Mth.RAD_TO_DEG), parrot ? 10 : 20);
                fwd = a;
                up = dy > 0 ? a : -a;
                w.ground = false;
            }
        }
        w.vx += -Mth.sin(w.yaw * Mth.DEG_TO_RAD) * fwd;
        w.vz += Mth.cos(w.yaw * Mth.DEG_TO_RAD) * fwd;
        w.vy += up;
        // A parrot without a mark sinks down to land.
        if (!m.aimed && parrot) w.vy -= 0.08;
        air(t, m, parrot);
        w.vx *= 0.91;
        w.vy *= 0.91;
        w.vz *= 0.91;
    }

    /** Moves a flyer, stopping at walls, floors and ceilings, and at most seven blocks over the floor. */
    private static void air(Terrain t, Critter m, boolean land) {
        Walker w = m.w;
        w.cap();
        // Each horizontal axis is tried on its own against solid spans. A blocked axis also drops
        // the mark, so a new one is picked.
        if (t.room(w.x + w.vx, w.y, w.z, w.r, w.tall)) w.x += w.vx;
        else {
            w.vx = 0;
            m.aimed = false;
        }
        if (t.room(w.x, w.y, w.z + w.vz, w.r, w.tall)) w.z += w.vz;
        else {
            w.vz = 0;
            m.aimed = false;
        }
        float floor = t.under(w.x, w.y, w.z, w.r) + (m.kind.type() == EntityTypes.BEE ? 0.2F : 0.05F);
        double y = w.y + w.vy;
        if (y < floor) {
            y = floor;
            w.vy = Math.max(0, w.vy);
            w.ground = land;
        } else if (y > floor + 7.0F && y > w.y) {
            y = Math.max(w.y, floor + 7.0F);
            w.vy = 0;
        }
        // tall is subtracted so the body's top stays under the overhang.
        float roof = t.over(w.x, w.y, w.z, w.r) - w.tall;
        if (y > roof) {
            y = roof;
            w.vy = Math.min(0, w.vy);
        }
        w.y = y;
    }

    private static void away(Terrain t, RandomSource random, Critter m, double dy) {
        Walker w = m.w;
        double dx = w.x - m.hx, dz = w.z - m.hz;
        // The 0.001 floor keeps a flee from the exact hit spot from dividing by zero.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        aim(t, m, dx / len * 5 + random.nextInt(5) - 2, dy, dz / len * 5 + random.nextInt(5) - 2);
    }

    /** Offsets are halved until the mark has room over solid ground. */
    private static void aim(Terrain t, Critter m, double dx, double dy, double dz) {
        Walker w = m.w;
        // Up to eight tries, halving the offset each time. For example, an offset of 10 shrinks to
        // about 0.08; after that the flyer stays unaimed.
        for (int i = 0; i < 8; i++) {
            double x = w.x + dx, z = w.z + dz;
            int c = t.cell(x, z);
            float lo = t.under(x, w.y, z, w.r);
            float hi = t.over(x, lo, z, w.r) - w.tall - 0.05F;
            // lo stays -∞ when no solid span lies below, and the cell is rejected. The mark also
            // needs at least 0.6 of clear height.
            if (c >= 0 && !Float.isNaN(t.top[c]) && lo > Float.NEGATIVE_INFINITY && lo + 0.6F <= hi) {
                m.tx = x;
                m.tz = z;
                m.ty = Mth.clamp(w.y + dy, lo + 0.6, Math.min(lo + 5, hi));
                m.aimed = true;
                return;
            }
            dx *= 0.5;
            dz *= 0.5;
        }
        m.aimed = false;
    }

    /** A bee sometimes picks a nearby flower to visit. */
    private static boolean flower(Terrain t, RandomSource random, Critter m) {
        if (t.flowers.length == 0 || random.nextInt(3) == 0) return false;
        int c = t.flowers[random.nextInt(t.flowers.length)];
        double dx = t.x(c) - m.w.x, dz = t.z(c) - m.w.z;
        // Only flowers within 20 blocks (400 squared) are visited.
        if (dx * dx + dz * dz > 400) return false;
        m.tx = t.x(c);
        m.tz = t.z(c);
        m.ty = t.ground[c] + 0.4;
        m.aimed = true;
        return true;
    }

    private void swim(Critter m) {
        Walker w = m.w;
        LivingEntity e = m.e;
        if (!(e instanceof Squid squid) || m.act == Act.DYING) return;

        // For 100 ticks after a hit, a squid swims straight away from the blow at 0.15 per stroke.
        if (ticks - m.hurtBy < 100) {
            // A hurt squid swims away from the blow.
            double dx = w.x - m.hx, dz = w.z - m.hz;
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            m.sx = dx / len * 0.15 * SIZE;
            m.sz = dz / len * 0.15 * SIZE;
        } else if ((m.sx == 0 && m.sz == 0) || random.nextInt(50) == 0) {
            float a = random.nextFloat() * (float) (Math.PI * 2);
            m.sx = Mth.cos(a) * 0.2F * SIZE;
            m.sz = Mth.sin(a) * 0.2F * SIZE;
        }
        // The push comes late in each tentacle stroke and fades over the rest of it.
        float tm = squid.tentacleMovement;
        // The push is set to full in the last quarter of the first half of the stroke, then decays
        // by 10% a tick through the second half.
        if (tm < (float) Math.PI) {
            if (tm / (float) Math.PI > 0.75F) m.burst = 1;
        } else {
            m.burst *= 0.9F;
        }
        double nx = w.x + m.sx * m.burst, nz = w.z + m.sz * m.burst;
        float to = terrain.support(terrain.water, nx, nz, w.r);
        // A target cell with no water underneath stops the squid, so the next tick picks a new
        // direction.
        if (Float.isNaN(to)) {
            m.sx = 0;
            m.sz = 0;
        } else {
            if (Math.abs(m.sx) + Math.abs(m.sz) > 0.0001) w.yaw += (Walker.yaw(m.sx, m.sz) - w.yaw) * 0.1F;
            w.x = nx;
            w.z = nz;
            w.y = to;
        }
        w.ground = false;
        m.head = w.yaw;
    }

    /** A hit squid squirts ink. */
    private void ink(Critter m, Squid squid) {
        ParticleOptions p = squid instanceof GlowSquid ? ParticleTypes.GLOW_SQUID_INK : ParticleTypes.SQUID_INK;
        for (int i = 0; i < 30; i++) {
            level.addParticle(p, m.w.x, m.w.y + 0.3, m.w.z,
                    random.nextGaussian() * 0.1, random.nextGaussian() * 0.05, random.nextGaussian() * 0.1);
        }
        play(squid, squid instanceof GlowSquid ? SoundEvents.GLOW_SQUID_SQUIRT : SoundEvents.SQUID_SQUIRT, 0.5F, true);
    }

    private void drift(Critter m) {
        Walker w = m.w;
        LivingEntity e = m.e;
        if (m.act == Act.DYING) return;
        // A fog start of Float.MAX_VALUE means there is no fog. Drifters then turn 4 blocks beyond
        // the land edges instead of at the fog line.
        boolean fog = layout.fogStart() < Float.MAX_VALUE;
        if (w.x > (fog ? layout.fogStart() : layout.landMaxX() + 4)) m.dir = -1;
        else if (w.x < (fog ? -layout.fogStart() : layout.landMinX() - 4)) m.dir = 1;
        // base is captured on the first drift tick. A spawn height of exactly 0 would be captured
        // again on every tick.
        if (m.base == 0) m.base = w.y;

        float yaw = m.dir > 0 ? -90 : 90;
        // Forward speed scales with the cosine of the angle between facing and travel direction,
        // floored at 0, so a drifter mid-turn slows and does not back up.
        float s = 0.02F * Math.max(0, Mth.cos(Math.abs(Mth.degreesDifference(w.yaw, yaw)) * Mth.DEG_TO_RAD));
        w.x += m.dir * s;
        w.y = m.base + Mth.sin(e.tickCount * 0.03F + m.phase) * 0.4;
        w.ground = false;

        if (e instanceof Ghast ghast && seen && m.bored == 0 && dist2(w, fx, fy, fz) < 64 * 64) {
            w.yaw = (float) -(Mth.atan2(fx - w.x, fz - w.z) * Mth.RAD_TO_DEG);
            // Ghast volley: a warning at charge 10, a shot at 20, then the charge resets to -40, a
            // 60-tick cycle. After three shots it goes quiet for 400 to 799 ticks.
            if (++m.charge == 10) play(e, SoundEvents.GHAST_WARN, 0.3F, m.riled);
            else if (m.charge == 20) {
                play(e, SoundEvents.GHAST_SHOOT, 0.4F, m.riled);
                spit(m, ParticleTypes.FLAME, 12, 0.6);
                m.charge = -40;
                if (++m.attacks >= 3) {
                    m.attacks = 0;
                    m.bored = 400 + random.nextInt(400);
                }
            }
            ghast.setCharging(m.charge > 10);
        } else {
            w.yaw = Walker.turn(w.yaw, yaw, 1.5F);
            m.charge = 0;
            if (e instanceof Ghast ghast) ghast.setCharging(false);
        }
        m.head = w.yaw;
    }

    // ------------------------------------------------------------------ chase

    /** Starts a chase after the player. */
    private void hunt(Critter m) {
        LivingEntity e = m.e;
        if (!seen || m.kind.move() == Move.DRIFT) return;
        m.act = Act.CHASE;
        m.chase = 0;
        m.strafe = -1;
        m.seeTime = 0;
        m.repath = 0;
        m.sf = 0;
        m.ss = 0;
        m.pace = pace(m, true);
        if (e instanceof Mob mob) mob.setAggressive(true);
        // A ground chaser with no path to the player calms down at once. Flyers steer in flap and
        // need no path.
        if (m.kind.move() != Move.FLY && !repath(m)) calm(m);
    }

    /** Paths toward the player's spot; false when no cell near it can be reached. */
    private boolean repath(Critter m) {
        // The goal must lie in the chaser's own zone, within 3 cells of the player.
        int goal = terrain.nearest(m.h, terrain.zone(m.w.x, m.w.z), fx, fz, 3);
        if (goal < 0) return false;
        m.w.go(terrain.path(m.h, cell(m), goal, NODES));
        // Repaths again after 20 to 39 ticks, or sooner if follow sees the player move.
        m.repath = 20 + random.nextInt(20);
        m.gx = fx;
        m.gz = fz;
        return true;
    }

    /** One tick of a chase: give up, or close in and attack the way the species does. */
    private void chase(Critter m) {
        LivingEntity e = m.e;
        Walker w = m.w;
        double dx = fx - w.x, dz = fz - w.z;
        double d2 = dx * dx + dz * dz;
        double range = Math.min(16.0, e.getAttributeValue(Attributes.FOLLOW_RANGE));
        // The chase ends when the player is unseen, beyond about 1.22 times the follow range,
        // after 400 ticks, or after three attacks. Wardens are exempt from the attack limit.
        if (!seen || d2 > (range * range) * 1.5 || ++m.chase > 400 || (m.attacks >= 3 && !(e instanceof Warden))) {
            calm(m);
            return;
        }
        m.figure = true;
        m.camera = false;
        m.lookTime = 2;
        double reach = e.getBbWidth() * 0.5 + 1.6;

        if (m.kind.move() == Move.FLY) return; // Flyers chase in flap
        switch (e) {
            case AbstractSkeleton s when !(s instanceof WitherSkeleton) -> bow(m, d2);
            case Creeper c -> {
                // Hysteresis: the fuse starts inside 3 blocks but keeps burning out to 7, so a
                // player at the edge does not flicker it.
                if (c.getSwellDir() > 0 ? d2 <= 7.0 * 7.0 : d2 < 3.0 * 3.0) {
                    if (c.getSwellDir() <= 0) play(e, SoundEvents.CREEPER_PRIMED, 0.5F, m.riled);
                    c.setSwellDir(1);
                    w.stop();
                } else {
                    c.setSwellDir(-1);
                    follow(m);
                }
            }
            case Blaze b -> blaze(m, d2);
            default -> {
                follow(m);
                if (d2 <= reach * reach && m.cooldown == 0) strike(m);
                // A spider leaps only from the ground, with the player between 2 and 4 blocks
                // away, in one of five ticks.
                if (e instanceof Spider && w.ground && d2 > 4 && d2 < 16 && random.nextInt(5) == 0) {
                    double len = Math.sqrt(d2);
                    fling(w, dx / len * KNOCK + w.vx * 0.2, dz / len * KNOCK + w.vz * 0.2);
                    w.jump(0.4F);
                }
            }
        }
    }

    /** Sets the horizontal velocity, capped at the knockback speed. */
    private static void fling(Walker w, double vx, double vz) {
        double v = Math.sqrt(vx * vx + vz * vz);
        double k = v > KNOCK ? KNOCK / v : 1;
        w.vx = vx * k;
        w.vz = vz * k;
    }

    /** Repaths when the player has moved or the path ran out; calms down when no path is left. */
    private void follow(Critter m) {
        double dx = fx - m.gx, dz = fz - m.gz;
        boolean moved = dx * dx + dz * dz > 4;
        // Once the timer has run out, a move of over 2 blocks or an ended path triggers a repath.
        // Before that, both are needed.
        if (--m.repath <= 0 ? (moved || m.w.idle()) : (moved && m.w.idle())) {
            if (!repath(m)) calm(m);
        }
    }

    /** A melee attack. */
    private void strike(Critter m) {
        LivingEntity e = m.e;
        m.cooldown = 20;
        m.attacks++;
        switch (e) {
            case Hoglin h -> h.handleEntityEvent((byte) 4);
            case IronGolem g -> g.handleEntityEvent((byte) 4);
            case Warden w -> w.handleEntityEvent((byte) 4);
            default -> e.swing(InteractionHand.MAIN_HAND);
        }
        voice(m, 0.4F, m.riled, "attack");
    }

    /** Bow attack: strafe once in range, draw for a second, then shoot. */
    private void bow(Critter m, double d2) {
        Walker w = m.w;
        m.seeTime++;
        // The skeleton strafes only after seeing the player for 20 ticks and with the player
        // inside 15 blocks. Otherwise it walks closer and the strafe resets.
        if (d2 <= 15 * 15 && m.seeTime >= 20) {
            w.stop();
            m.strafe++;
        } else {
            follow(m);
            m.strafe = -1;
        }
        // Every 20 strafing ticks, each direction has a 30% chance to flip.
        if (m.strafe >= 20) {
            if (random.nextFloat() < 0.3F) m.clockwise = !m.clockwise;
            if (random.nextFloat() < 0.3F) m.backwards = !m.backwards;
            m.strafe = 0;
        }
        if (m.strafe > -1) {
            // Close in beyond three quarters of the range, back off within a quarter.
            if (d2 > 15.0 * 15.0 * 0.75) m.backwards = false;
            else if (d2 < 15.0 * 15.0 * 0.25) m.backwards = true;
        }
        // draw counts up from 1; the arrow leaves at 20 and the bow then rests for 40 ticks.
        if (m.draw > 0) {
            if (++m.draw >= 20) {
                m.draw = 0;
                m.cooldown = 40;
                m.attacks++;
                shoot(m);
            }
        } else if (m.cooldown == 0) {
            m.draw = 1;
        }
    }

    /** Fires an arrow at the player, aimed a little high for the drop. */
    private void shoot(Critter m) {
        LivingEntity e = m.e;
        Arrow a = new Arrow(EntityTypes.ARROW, level); // Never added to the level
        double x = m.w.x, y = m.w.y + e.getEyeHeight() * SIZE - 0.1, z = m.w.z;
        double dx = fx - x, dz = fz - z;
        // The aim is raised by 0.2×SIZE per block of horizontal distance to make up for the drop.
        double dy = fy + 0.6 * SIZE - y + Math.sqrt(dx * dx + dz * dz) * 0.2 * SIZE;
        double len = Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz));
        Shot s = new Shot(a, dx / len * 1.6 * SIZE + random.nextGaussian() * 0.045 * SIZE,
                dy / len * 1.6 * SIZE + random.nextGaussian() * 0.045 * SIZE,
                dz / len * 1.6 * SIZE + random.nextGaussian() * 0.045 * SIZE);
        a.setPos(x, y, z);
        s.face();
        a.setOldPosAndRot();
        shots.add(s);
        play(e, SoundEvents.SKELETON_SHOOT, 0.5F, m.riled);
    }

    /**
     * Moves the arrows with drag and gravity, dropping them after three seconds, near the player, off the
     * field or below the ground.
     */
    private void fly() {
        Iterator<Shot> it = shots.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            Arrow a = s.arrow;
            a.setOldPosAndRot();
            double x = a.getX() + s.vx, y = a.getY() + s.vy, z = a.getZ() + s.vz;
            a.setPos(x, y, z);
            s.vx *= 0.99;
            s.vy = s.vy * 0.99 - 0.05 * SIZE;
            s.vz *= 0.99;
            s.face();
            double dx = x - fx, dy = y - (fy + 0.6 * SIZE), dz = z - fz;
            int c = terrain.cell(x, z);
            // Arrows are dropped after 60 ticks, within √0.5 of the player's body, off the grid,
            // or once below a column's top.
            if (++s.life > 60 || dx * dx + dy * dy + dz * dz < 0.5 || c < 0 || !Float.isNaN(terrain.top[c]) && y < terrain.top[c]) {
                it.remove();
            }
        }
    }

    private void blaze(Critter m, double d2) {
        LivingEntity e = m.e;
        // While charge counts down, flames show during the short gaps between volley shots.
        if (--m.charge > 0) {
            if (m.step > 0 && m.step < 5) spray(e, ParticleTypes.FLAME, 0);
            if (d2 < 4) follow(m);
            return;
        }
        if (d2 < 4) {
            m.charge = 20;
            strike(m);
            follow(m);
            return;
        }
        m.w.stop();
        // The blaze volley: a 60-tick wind-up, then three shots 6 ticks apart, then a 100-tick
        // rest. Each full volley counts as one attack.
        if (++m.step == 1) m.charge = 60;
        else if (m.step <= 4) m.charge = 6;
        else {
            m.charge = 100;
            m.step = 0;
            m.attacks++;
        }
        if (m.step > 1) {
            play(e, SoundEvents.BLAZE_SHOOT, 0.4F, m.riled);
            spit(m, ParticleTypes.FLAME, 6, 0.4);
        }
    }

    /** A burst of particles from the mob's eye toward the player. */
    private void spit(Critter m, ParticleOptions p, int n, double speed) {
        Walker w = m.w;
        double y = w.y + m.e.getEyeHeight() * SIZE;
        double dx = fx - w.x, dy = fy + EYE / 2 - y, dz = fz - w.z;
        double len = Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz));
        for (int i = 0; i < n; i++) {
            level.addParticle(p, w.x + dx / len * 0.5, y, w.z + dz / len * 0.5,
                    dx / len * speed + random.nextGaussian() * 0.02,
                    dy / len * speed + random.nextGaussian() * 0.02,
                    dz / len * speed + random.nextGaussian() * 0.02);
        }
    }

    /** A creeper's fuse ran out: it bursts and is gone for a while. */
    private void burst(Critter m) {
        LivingEntity e = m.e;
        for (int i = 0; i < 6; i++) level.addParticle(ParticleTypes.EXPLOSION,
                    m.w.x + random.nextGaussian() * 0.6, m.w.y + 0.5 + random.nextGaussian() * 0.4,
                    m.w.z + random.nextGaussian() * 0.6, 0, 0, 0);
        play(e, SoundEvents.GENERIC_EXPLODE.value(), 0.3F, m.riled);
        gone(m, 400 + random.nextInt(300));
    }

    private void calm(Critter m) {
        LivingEntity e = m.e;
        m.act = Act.IDLE;
        m.w.stop();
        m.strafe = -1;
        m.draw = 0;
        m.attacks = 0;
        m.chase = 0;
        m.step = 0;
        m.riled = false;
        m.bored = 400 + random.nextInt(400);
        if (e instanceof Mob mob) mob.setAggressive(false);
        if (e instanceof Creeper c) c.setSwellDir(-1);
    }

    // --------------------------------------------------------------- movement

    /** Picks a reachable nearby cell furthest from where the blow came from and runs there. */
    private void flee(Critter m) {
        float[] h = m.h;
        Walker w = m.w;
        int zone = terrain.zone(w.x, w.z);
        int here = cell(m);
        int best = -1;
        double far = -1;
        for (int i = 0; i < 16; i++) {
            // Sixteen random cells within ±5, kept in the same zone and within 4 blocks of height.
            // The pick is the one farthest from the hit spot.
            int c = terrain.cell(w.x + random.nextInt(11) - 5.0, w.z + random.nextInt(11) - 5.0);
            if (c < 0 || c == here || Float.isNaN(h[c]) || terrain.zone[c] != zone || Math.abs(h[c] - w.y) > 4) continue;
            if (Float.isNaN(terrain.support(h, terrain.x(c), terrain.z(c), w.r))) continue;
            double ox = terrain.x(c) - w.x, oz = terrain.z(c) - w.z;
            double hx = terrain.x(c) - m.hx, hz = terrain.z(c) - m.hz;
            // At least two blocks away.
            if (ox * ox + oz * oz < 4) continue;
            if (hx * hx + hz * hz > far) {
                far = hx * hx + hz * hz;
                best = c;
            }
        }
        w.go(best < 0 ? null : terrain.path(h, here, best, NODES));
        // With nowhere to go, try again shortly.
        m.repath = w.idle() ? 10 : 0;
    }

    /** The critter this one is in love with, if any. */
    private Critter partner(Critter m) {
        if (m.love.mate == null) return null;
        for (Critter o : mobs) if (o.love == m.love.mate) return o;
        return null;
    }

    /** Walks to the mate's side and waits there. */
    private void court(Critter m) {
        Critter p = partner(m);
        if (p == null || !m.love.in()) {
            m.act = Act.IDLE;
            m.w.stop();
            return;
        }
        look(m, p.w.x, p.w.y + p.e.getEyeHeight() * SIZE, p.w.z, 2);
        if (dist2(m.w, p.w.x, p.w.y, p.w.z) < MEET) {
            m.w.stop();
            return;
        }
        if (--m.repath <= 0) {
            m.w.go(terrain.path(m.h, cell(m), cell(p), NODES));
            m.pace = pace(m, false);
            m.repath = 20;
        }
    }

    /** A pair breeds a baby between them, or puffs smoke when there is no room for one. */
    private void breed(Critter a, Critter b) {
        double x = (a.w.x + b.w.x) / 2, y = Math.max(a.w.y, b.w.y), z = (a.w.z + b.w.z) / 2;
        int c = terrain.nearest(a.h, terrain.zone(a.w.x, a.w.z), x, z, 2);
        // No newborn when there is no reachable cell near the pair or the crowd already holds CAP
        // critters, counting those born this tick.
        LivingEntity e = c < 0 || mobs.size() + born.size() >= CAP ? null : spawn(a.kind, level, random);
        if (e == null) {
            for (int i = 0; i < 8; i++) level
                    .addParticle(ParticleTypes.SMOKE, x + random.nextGaussian() * 0.3, y + 0.3 + random.nextDouble() * 0.5,
                            z + random.nextGaussian() * 0.3, 0, 0.02, 0);
            return;
        }
        Critter kid = critter(a.kind, e, terrain.x(c), a.h[c], terrain.z(c), true);
        kid.parent = a;
        born.add(kid);
        hearts(e, 7);
        play(e, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.3F, true);
        voice(kid, 0.4F, true, AMBIENT);
    }

    /** A baby looks for the nearest grown one of its kind within sixteen blocks and follows it. */
    private void seek(Critter m) {
        Critter best = null;
        double near = 16.0 * 16.0;
        int zone = terrain.zone(m.w.x, m.w.z);
        for (Critter o : mobs) {
            if (o.e.getType() != m.e.getType() || o.love.grow != 0 || o.act == Act.DYING || o.act == Act.GONE) continue;
            if (terrain.zone(o.w.x, o.w.z) != zone) continue;
            double dx = o.w.x - m.w.x, dz = o.w.z - m.w.z;
            if (dx * dx + dz * dz < near) {
                near = dx * dx + dz * dz;
                best = o;
            }
        }
        // Only when not already close.
        if (best != null && near > (m.act == Act.IDLE ? 9.0 : 64.0)) {
            m.parent = best;
            m.act = Act.FOLLOW;
            m.repath = 0;
        }
    }

    /** Follows the parent until within three blocks of it. */
    private void tail(Critter m) {
        Critter p = m.parent;
        double dx = p == null ? 0 : p.w.x - m.w.x, dz = p == null ? 0 : p.w.z - m.w.z;
        if (p == null || p.act == Act.DYING || p.act == Act.GONE || dx * dx + dz * dz < 9) {
            m.act = Act.IDLE;
            m.w.stop();
            return;
        }
        if (--m.repath <= 0) {
            m.w.go(terrain.path(m.h, cell(m), cell(p), NODES));
            // A follower walks at 1.21 times its normal pace, still capped at WALK_CAP.
            m.pace = Math.min(pace(m, false) * 1.1F * 1.1F, WALK_CAP);
            m.repath = 10;
            if (m.w.idle()) m.act = Act.IDLE;
        }
    }

    /** An enderman jumps to a random standable cell three to sixteen blocks away. */
    private void teleport(Critter m) {
        int[] cells = terrain.walk;
        Walker w = m.w;
        LivingEntity e = m.e;
        for (int i = 0; i < 16; i++) {
            int c = cells[random.nextInt(cells.length)];
            double dx = terrain.x(c) - w.x, dz = terrain.z(c) - w.z;
            // Sixteen random tries at a cell between 3 and 16 blocks away with full body support.
            // If all fail, the enderman stays put.
            if (dx * dx + dz * dz < 16 * 16 && dx * dx + dz * dz > 3 * 3 && !Float.isNaN(terrain.support(m.h, terrain.x(c), terrain.z(c), w.r))) {
                w.stop();
                w.x = terrain.x(c);
                w.z = terrain.z(c);
                w.y = m.h[c];
                // The entity's old position is set after the jump, so the teleport snaps rather
                // than lerping across the gap.
                w.vz = w.vy = w.vx = 0;
                e.setPos(w.x, w.y, w.z);
                e.handleEntityEvent((byte) 46);
                e.setOldPosAndRot();
                play(e, SoundEvents.ENDERMAN_TELEPORT, 0.4F, false);
                return;
            }
        }
    }

    /** A hit warden turns toward a spot and heads there, without sniffing afterwards. */
    private void anger(Critter m, double x, double z) {
        m.ax = x;
        m.az = z;
        m.sniff = false;
        m.act = Act.ALERT;
        m.stage = 0;
        m.timer = 15;
        m.w.stop();
    }

    /** Stages of an alert: turn toward the spot, roar, walk there, then sniff around. */
    private void alerted(Critter m) {
        Walker w = m.w;
        LivingEntity e = m.e;
        boolean warden = e instanceof Warden;
        m.timer++;
        switch (m.stage) {
            case 0, 1 -> {
                look(m, m.ax, w.y + e.getEyeHeight() * SIZE, m.az, 2);
                // A turn of 6 degrees a tick toward the spot, skipped once within 10 degrees, so
                // the body settles instead of jittering.
                if (Math.abs(Mth.degreesDifference(w.yaw, Walker.yaw(m.ax - w.x, m.az - w.z))) > 10)
                    w.yaw = Walker.turn(w.yaw, Walker.yaw(m.ax - w.x, m.az - w.z), 6);
                if (m.stage == 0 && m.timer >= 25) {
                    m.stage = 1;
                    m.timer = 0;
                    if (e instanceof Warden wd) {
                        wd.sniffAnimationState.stop();
                        wd.roarAnimationState.start(wd.tickCount);
                        play(e, SoundEvents.WARDEN_ROAR, 0.6F, true);
                    }
                    break;
                }
                // A warden roars for 60 ticks; others wait 6.
                if (m.stage == 1 && m.timer >= (warden ? 60 : 6)) {
                    m.stage = 2;
                    m.timer = 0;
                    // The search radius covers the whole field, so any cell of the zone can serve.
                    int c = terrain.nearest(m.h, terrain.zone(w.x, w.z), m.ax, m.az, Math.max(terrain.w, terrain.d));
                    if (c < 0) {
                        settle(m);
                        break;
                    }
                    w.go(terrain.path(m.h, cell(m), c, NODES));
                    float s = 0.7F * (float) e.getAttributeValue(Attributes.MOVEMENT_SPEED);
                    // The same pace formula as walking, at 70% of the movement speed.
                    m.pace = Math.min(STEADY * s * s * SIZE, WALK_CAP);
                }
            }
            case 2 -> {
                // Walking to the spot, for at most eight seconds.
                if (w.idle() || m.timer > 160) settle(m);
            }
            default -> {
                // Looking around at the spot for three seconds.
                look(m, w.x - Mth.sin(((w.yaw + Mth.sin(m.timer * 0.15F) * 40) * Mth.DEG_TO_RAD)), w.y + 0.6, w.z + Mth.cos(((w.yaw + Mth.sin(m.timer * 0.15F) * 40) * Mth.DEG_TO_RAD)), 2);
                if (m.timer >= 60) m.act = Act.IDLE;
            }
        }
    }

    /** Ends the walk: a sniffing alert goes on to look around, an angry one just ends. */
    private void settle(Critter m) {
        m.w.stop();
        if (!m.sniff) {
            m.act = Act.IDLE;
            return;
        }
        m.stage = 3;
        m.timer = 0;
        if (m.e instanceof Warden w) {
            w.sniffAnimationState.start(w.tickCount);
            play(w, SoundEvents.WARDEN_SNIFF, 0.6F, true);
        }
    }

    /** Turns the head toward what the critter looks at, or back to the body. */
    private void gaze(Critter m) {
        LivingEntity e = m.e;
        if (m.kind.move() == Move.DRIFT || e instanceof Bat || e instanceof Squid) return;
        float body = e.yBodyRot;

        if (m.lookTime > 0) {
            double x = m.lx, y = m.ly, z = m.lz;
            if (m.figure) {
                x = fx;
                y = fy + EYE;
                z = fz;
            } else if (m.camera) {
                x = eye.x;
                y = eye.y;
                z = eye.z;
            }
            double dx = x - m.w.x, dz = z - m.w.z;
            double dy = y - (m.w.y + e.getEyeHeight() * SIZE);
            m.head = Walker.turn(m.head, Walker.yaw(dx, dz), 10);
            // The pitch is worked out fresh from 0 each tick, clamped to ±40 degrees. Flyers set
            // their pitch in flap.
            if (m.kind.move() != Move.FLY) m.pitch = Walker.turn(0, (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG), 40);
        } else {
            m.figure = false;
            m.camera = false;
            m.head = Walker.turn(m.head, body, 10);
            if (m.kind.move() != Move.FLY) m.pitch = 0;
        }
        // While moving, the head stays within 75 degrees of the body.
        if (!m.w.idle()) {
            float off = Mth.degreesDifference(body, m.head);
            // The clamp applies only while walking a path; a standing mob may look farther round.
            if (Math.abs(off) > 75) m.head = body + Math.signum(off) * 75;
        }
    }

    /** Looks at a point for a number of ticks. */
    private void look(Critter m, double x, double y, double z, int time) {
        m.lx = x;
        m.ly = y;
        m.lz = z;
        m.figure = false;
        m.camera = false;
        m.lookTime = time;
    }

    private void die(Critter m) {
        LivingEntity e = m.e;
        m.love.reset();
        m.act = Act.DYING;
        m.w.stop();
        if (e instanceof Mob mob) mob.setAggressive(false);
        if (e instanceof Creeper c) c.setSwellDir(-1);
    }

    private void gone(Critter m, int time) {
        m.act = Act.GONE;
        m.timer = time;
        m.w.stop();
    }

    /** Brings a gone critter back as a fresh entity somewhere on its ground. */
    private void respawn(Critter m) {
        LivingEntity e = spawn(m.kind, level, random);
        Move move = m.kind.move();
        // Flyers and drifters reuse the walk cells to pick their spot.
        int[] cells = move == Move.FLY || move == Move.DRIFT ? terrain.walk : terrain.cells(move);
        int c = -1;
        for (int i = 0; i < 16 && cells.length > 0 && c < 0; i++) {
            int o = cells[random.nextInt(cells.length)];
            if (!Float.isNaN(m.h[o])) c = o;
        }
        if (e == null || c < 0) {
            // Nowhere to stand or nothing spawned: try again later.
            m.timer = 300;
            return;
        }
        Walker w = m.w;
        if (move == Move.DRIFT) {
            // Drifters re-enter at the land's middle x and keep their old z and base height.
            w.x = (layout.landMinX() + layout.landMaxX() + 1) * 0.5;
        } else {
            w.x = terrain.x(c);
            w.z = terrain.z(c);
            w.y = move == Move.FLY ? terrain.aloft(c, w.tall, 1.2F + random.nextFloat() * 2.0F) : m.h[c];
        }
        w.vz = w.vy = w.vx = 0;
        w.ground = grounded(move);
        w.stop();
        m.e = e;
        m.act = Act.IDLE;
        m.love = new Love(m.kind.type());
        m.parent = null;
        m.hurtBy = -1000;
        m.fear = 0;
        m.lookTime = 0;
        m.aimed = false;
        m.charge = 0;
        m.attacks = 0;
        m.riled = false;
        m.bored = 200 + random.nextInt(200);
        place(m);
        e.handleEntityEvent((byte) 20);
    }

    private static void place(Critter m) {
        LivingEntity e = m.e;
        Walker w = m.w;
        e.setPos(w.x, w.y, w.z);
        e.setYRot(w.yaw);
        e.yBodyRot = w.yaw;
        e.yHeadRot = w.yaw;
        e.setOnGround(w.ground);
        e.setOldPosAndRot();
        e.yBodyRotO = w.yaw;
        e.yHeadRotO = w.yaw;
        m.head = w.yaw;
    }

    private int roam(Critter m, int range, int rise) {
        float[] h = m.h;
        Walker w = m.w;
        int zone = terrain.zone(w.x, w.z);
        for (int i = 0; i < 10; i++) {
            int c = terrain.cell(w.x + random.nextInt(2 * range + 1) - range, w.z + random.nextInt(2 * range + 1) - range);
            if (c < 0 || Float.isNaN(h[c]) || terrain.zone[c] != zone || Math.abs(h[c] - w.y) > rise || c == cell(m)) continue;
            return c;
        }
        return -1;
    }

    private int cell(Critter m) {
        return terrain.cell(m.w.x, m.w.z);
    }

    private boolean near(Critter m, double range) {
        return dist2(m.w, fx, fy, fz) < range * range;
    }

    /** Whether a sheep stands on or in grass it can eat. */
    private boolean grass(Critter m) {
        BlockPos feet = BlockPos.containing(m.w.x, m.w.y + 0.01, m.w.z);
        return level.getBlockState(feet).is(Blocks.SHORT_GRASS) || level.getBlockState(feet.below()).is(Blocks.GRASS_BLOCK);
    }

    private static double dist2(Walker w, double x, double y, double z) {
        double dx = x - w.x, dy = y - w.y, dz = z - w.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ------------------------------------------------------------------ speed

    /** The pace of a species, walking or rushing, at view scale and capped. */
    static float pace(EntityType<?> type, Move move, boolean rush, double attr) {
        Speed b = BRAIN.get(type);
        Speed g = GOALS.getOrDefault(type, PLAIN);
        float s = b != null ? (rush ? b.rush() : b.walk()) : (float) ((rush ? g.rush() : g.walk()) * attr);
        // The pace comes from vanilla's own formula: ground speed s gives STEADY·s², and flyers
        // use the flying-speed relation. For example, a cow with attribute 0.2 walks at 43.17×0.04
        // = 1.73, then 1.30 at view scale.
        float vanilla = move == Move.FLY ? 19.6F * s * (type == EntityTypes.ALLAY ? s : 0.02F) / 0.089999974F : STEADY * s * s;
        return Math.min(vanilla * SIZE, rush ? RUSH_CAP : WALK_CAP);
    }

    /** A species' height at view scale. */
    static float tall(EntityType<?> type) {
        return type.getHeight() * SIZE;
    }

    /** The movement input that reaches a pace. */
    static float input(float pace) {
        // The inverse of pace = STEADY·input², so input(pace(...)) reproduces the walk speed.
        return Mth.sqrt(pace / STEADY);
    }

    private static float pace(Critter m, boolean rush) {
        Move move = m.kind.move();
        // Flyers without a flying-speed attribute fall back to movement speed.
        boolean wings = move == Move.FLY && m.e.getAttributes().hasAttribute(Attributes.FLYING_SPEED);
        return pace(m.e.getType(), move, rush, m.e.getAttributeValue(wings ? Attributes.FLYING_SPEED : Attributes.MOVEMENT_SPEED));
    }

    private static float jump(LivingEntity e) {
        return (float) e.getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    /** How close the player must be for the mob to glance at them. */
    private static float sight(LivingEntity e) {
        return switch (e) {
            case Rabbit r -> 10.0F;
            case Cat c -> 10.0F;
            case Sheep s -> 6.0F;
            case Cow c -> 6.0F;
            case Pig p -> 6.0F;
            case Chicken c -> 6.0F;
            case AbstractHorse h -> 6.0F;
            case PolarBear p -> 6.0F;
            case IronGolem g -> 6.0F;
            default -> 8.0F;
        };
    }

    /** Mobs that attack the player on sight. */
    private static boolean hostile(LivingEntity e) {
        return e instanceof Zombie && !(e instanceof ZombifiedPiglin)
                || e instanceof AbstractSkeleton || e instanceof Spider
                || e instanceof Creeper || e instanceof Endermite
                || e instanceof AbstractCubeMob || e instanceof Hoglin || e instanceof Blaze
                || e instanceof Ghast;
    }

    /** Mobs that only fight back once hit. */
    private static boolean retaliates(LivingEntity e) {
        return e instanceof EnderMan || e instanceof Piglin || e instanceof ZombifiedPiglin
                || e instanceof PolarBear || e instanceof IronGolem || e instanceof Bee;
    }

    /** One particle on or above the mob's body. */
    private void spray(LivingEntity e, ParticleOptions particle, double above) {
        double w = e.getBbWidth() * SIZE * 0.5;
        double tall = e.getBbHeight() * SIZE;
        level.addParticle(particle, e.getX() + (random.nextDouble() * 2 - 1) * w,
                e.getY() + (above > 0 ? tall + above * random.nextDouble() : random.nextDouble() * tall),
                e.getZ() + (random.nextDouble() * 2 - 1) * w, random.nextGaussian() * 0.02,
                random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
    }

    /** Plays the first of the species' sounds by these names that exists. */
    private void voice(Critter m, float volume, boolean cue, String... names) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(m.e.getType());
        for (String name : names) {
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(
                    Identifier.fromNamespaceAndPath(id.getNamespace(), "entity." + id.getPath() + "." + name));
            if (sound != null) {
                play(m.e, sound, volume, cue);
                return;
            }
        }
    }

    /** Plays a sound without distance falloff; sounds that are not cues respect the map sound setting. */
    private static void play(LivingEntity e, SoundEvent sound, float volume, boolean cue) {
        // Cue sounds always play; other sounds depend on the map sound setting.
        if (!cue && !ClientSettings.get().map().sounds()) return;
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.location(),
                e instanceof Enemy ? SoundSource.HOSTILE : SoundSource.NEUTRAL, volume, e.getVoicePitch(),
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
    }

    /** The living critter of an entity, or null when it is dying, gone or not in the crowd. */
    private Critter find(LivingEntity e) {
        for (Critter m : mobs) {
            // Only the first matching critter is checked. A dying or gone one returns null even
            // though it was found.
            if (m.e == e) return m.act != Act.DYING && m.act != Act.GONE ? m : null;
        }
        return null;
    }

    private static boolean grounded(Move move) {
        return move == Move.WALK || move == Move.HOP || move == Move.LAVA;
    }

    /** Builds and dresses one entity of a kind; null when that fails. */
    private static LivingEntity spawn(Kind kind, Level level, RandomSource r) {
        try {
            if (!(DisplayEntities.create(kind.type(), level) instanceof LivingEntity e)) return null;
            // A one-tick interpolation means each interpolateTo reaches its target by the next
            // tick.
            e.getInterpolation().setInterpolationLength(1);
            dress(e, kind.variant(), r);
            return e;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static void dress(LivingEntity e, @Nullable String variant, RandomSource r) {
        MobVariants.apply(e, variant, r);
        switch (e) {
            case Piglin p -> {
                p.setImmuneToZombification(true);
                p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_SWORD));
            }
            case Hoglin h -> h.setImmuneToZombification(true);
            case WitherSkeleton w -> w.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
            case Skeleton s -> s.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            case Bat b -> b.setResting(false);
            default -> {
            }
        }
    }

    private static boolean uses(List<Kind> kinds, Move move) {
        return kinds.stream().anyMatch(k -> k.move() == move);
    }

    /** The theme's mob kinds, skipping unknown types and moves. */
    static List<Kind> kinds(WorldDef def) {
        List<Kind> out = new ArrayList<>();
        for (WorldDef.Mob m : def.mobs()) {
            Identifier id = Identifier.tryParse(m.type());
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            Move move = move(m.move());
            if (type != null && move != null) out.add(new Kind(type, move, m.per(), m.max(), m.variant().orElse(null)));
        }
        return out;
    }

    @Nullable
    static Move move(String name) {
        for (Move m : Move.values()) {
            if (m.name().toLowerCase(Locale.ROOT).equals(name)) return m;
        }
        return null;
    }

    /** How many of each kind to spawn: at most CAP in all, and at least two when there is room. */
    static int[] counts(List<Kind> kinds, int land, int ground, int water, int lava) {
        int[] n = new int[kinds.size()];
        int total = 0;
        // Kinds are filled in order until CAP is reached. A per of 0 means use max whatever the
        // room; otherwise the count is room/per, capped by max.
        for (int i = 0; i < n.length && total < CAP; i++) {
            Kind k = kinds.get(i);
            int room = room(k.move(), land, ground, water, lava);
            if (room > 0) {
                n[i] = Math.min(Math.min(k.max(), CAP - total), k.per() == 0 ? k.max() : room / k.per());
                total += n[i];
            }
        }
        // When the total is under 2, unfilled kinds that have room get one each until the total
        // reaches 2.
        for (int i = 0; i < n.length && total < 2; i++) {
            if (n[i] == 0 && room(kinds.get(i).move(), land, ground, water, lava) > 0) {
                n[i] = 1;
                total++;
            }
        }
        return n;
    }

    private static int room(Move move, int land, int ground, int water, int lava) {
        return switch (move) {
            case WALK, HOP -> ground > 0 ? land : 0;
            case FLY -> land;
            case SWIM -> water;
            case LAVA -> lava;
            case DRIFT -> 1;
        };
    }

    /** One baby per breeding kind, from spare room or else taken from its adults. */
    static int[] babies(List<Kind> kinds, int[] n) {
        int[] young = new int[n.length];
        int room = CAP - Arrays.stream(n).sum();
        int pairs = 0;
        for (int i = 0; i < n.length; i++) {
            if (n[i] == 0 || !BREEDS.contains(kinds.get(i).type())) continue;
            if (room > 0) {
                young[i] = 1;
                room--;
            } else if (n[i] >= 3 || n[i] == 2 && pairs++ % 2 == 0) {
                young[i] = 1;
                n[i]--;
            }
        }
        return young;
    }

    /** Where every critter starts; babies stand near the last adult of their kind. */
    static List<Spawn> plan(List<Kind> kinds, WorldBuilder.Layout layout, Terrain t, RandomSource r) {
        int[] n = counts(kinds, layout.landCells, t.walk.length, t.wet.length, t.hot.length);
        int[] young = babies(kinds, n);
        List<Spawn> out = new ArrayList<>();
        Set<Integer> used = new HashSet<>();
        for (int i = 0; i < n.length; i++) {
            Kind k = kinds.get(i);
            float[] h = t.h(k.move(), tall(k.type()));
            Spawn herd = null;
            for (int j = 0; j < n[i]; j++) {
                switch (k.move()) {
                    case FLY -> {
                        if (t.walk.length > 0) {
                            int c = t.walk[r.nextInt(t.walk.length)];
                            out.add(new Spawn(k, t.x(c), t.aloft(c, tall(k.type()), 1.2F + r.nextFloat() * 2.3F), t.z(c), false));
                        } else {
                            out.add(new Spawn(k, (layout.landMinX() + layout.landMaxX() + 1) * 0.5F,
                                    2.0F + r.nextFloat() * 2.0F, (layout.landMinZ() + layout.landMaxZ() + 1) * 0.5F, false));
                        }
                    }
                    case DRIFT -> out.add(layout.fogStart() < Float.MAX_VALUE
                            ? new Spawn(k, (r.nextFloat() - 0.5F) * layout.fogStart(), 8.0F + r.nextFloat() * 3.0F,
                                    -layout.fogStart() - 4.0F - r.nextFloat() * 4.0F, false)
                            : new Spawn(k, layout.landMinX() + r.nextFloat() * (layout.landMaxX() - layout.landMinX() + 1),
                                    8.0F + r.nextFloat() * 3.0F, layout.landMinZ() - 12 - r.nextFloat() * 4.0F, false));
                    default -> {
                        int[] cells = t.cells(k.move());
                        for (int tries = 0; tries < 16 && cells.length > 0; tries++) {
                            int c = cells[r.nextInt(cells.length)];
                            // used keeps two spawns off the same cell. A kind can end up short
                            // when sixteen tries all fail.
                            if (!Float.isNaN(h[c]) && used.add(c)) {
                                herd = new Spawn(k, t.x(c), h[c], t.z(c), false);
                                out.add(herd);
                                break;
                            }
                        }
                    }
                }
            }
            // Babies go within ±2 cells of the last adult placed, in its zone. A kind with no
            // adult placed gets no babies.
            for (int j = 0; j < young[i] && herd != null; j++) {
                int zone = t.zone(herd.x(), herd.z());
                for (int tries = 0; tries < 16; tries++) {
                    int c = t.cell(herd.x() + r.nextInt(5) - 2.0F, herd.z() + r.nextInt(5) - 2.0F);
                    if (c >= 0 && !Float.isNaN(h[c]) && t.zone[c] == zone && used.add(c)) {
                        out.add(new Spawn(k, t.x(c), h[c], t.z(c), true));
                        break;
                    }
                }
            }
        }
        return out;
    }

    // ----------------------------------------------------------------- shapes

    /** A moving body on the heightfield, with its path. */
    static final class Walker {
        double x, y, z, vx, vy, vz;
        float yaw;
        /** Half the body's width. */
        final float r;
        final float step;
        float tall;
        /** Degrees of yaw a tick may turn by. */
        float rate = 30;
        boolean ground = true;
        private int[] path;
        private int node;
        private int stuck;

        Walker(double x, double y, double z, float yaw, float r, float step) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.r = r;
            this.step = step;
        }

        /** The yaw that faces along a direction. */
        static float yaw(double dx, double dz) {
            return (float) Mth.atan2(dz, dx) * Mth.RAD_TO_DEG - 90;
        }

        static float turn(float from, float to, float max) {
            return from + Mth.clamp(Mth.wrapDegrees(to - from), -max, max);
        }

        void go(int[] cells) {
            path = cells == null || cells.length == 0 ? null : cells;
            node = 0;
            stuck = 0;
        }

        void stop() {
            path = null;
        }

        boolean idle() {
            return path == null;
        }

        /** The cell being stepped toward, or -1 without a path. */
        int next() {
            return path == null ? -1 : path[node];
        }

        /**
         * Turns toward the next path node and returns the forward input, eased off while facing far from it.
         * Jumps up to a higher node, and drops a path it is stuck on.
         */
        float steer(Terrain t, float[] h, float s, float jump) {
            if (path == null) return 0;
            // The reach radius: r for bodies wider than 0.75, otherwise 0.75−r, so narrow bodies
            // count a node as reached sooner.
            float reach = r * 2 > 0.75F ? r : 0.75F - r;
            // Passes reached nodes, and a near node when the next one lies on the other side of the body.
            while (node < path.length) {
                int c = path[node];
                double dx = t.x(c) - x, dz = t.z(c) - z, d = dx * dx + dz * dz;
                // A node one block or more above is never skipped, so the jump check below sees
                // it.
                if (h[c] - y >= 1) break;
                float near = node == path.length - 1 ? Math.max(reach, 0.9F) : reach;
                if (!(d < near * near)) {
                    if (node + 1 >= path.length || !(d < 4)) break;
                    int n = path[node + 1];
                    // A near node (within 2 blocks) is skipped when the next node lies on the
                    // opposite side of the body, so the walker does not turn back to touch it.
                    if (!(h[n] - y < 1) || !(dx * (t.x(n) - x) + dz * (t.z(n) - z) < 0)) break;
                }
                node++;
            }
            if (node >= path.length) {
                path = null;
                return 0;
            }
            int c = path[node];
            double dx = t.x(c) - x, dz = t.z(c) - z;
            float want = yaw(dx, dz);
            yaw = turn(yaw, want, rate);
            float off = Math.abs(Mth.wrapDegrees(want - yaw));
            // A jump fires only when close to a node higher than the step height.
            if (ground && h[c] - y > step && dx * dx + dz * dz < 1) jump(jump);
            // Three seconds without moving gives the path up.
            if (ground && jump > 0 && Math.abs(vx) + Math.abs(vz) < 0.003) {
                if (++stuck > 60) {
                    path = null;
                    return 0;
                }
            } else stuck = 0;
            // Forward input is full within 20 degrees of the target, falls off linearly, and
            // reaches zero at 90 degrees.
            return s * (1 - Mth.clamp((off - 20) / 70, 0, 1));
        }

        /** A jump off the ground, never slowing an upward motion already there. */
        void jump(float power) {
            if (ground && power > 0) {
                vy = Math.max(power, vy);
                ground = false;
            }
        }

        void cap() {
            double v = Math.sqrt(vx * vx + vz * vz);
            if (v > TOP) {
                vx *= TOP / v;
                vz *= TOP / v;
            }
        }

        /** One movement tick against the heightfield: input, gravity, walls and friction. */
        void move(Terrain t, float[] h, float fwd, float side, float s) {
            float sin = Mth.sin(yaw * Mth.DEG_TO_RAD), cos = Mth.cos(yaw * Mth.DEG_TO_RAD);
            // In the air the control drops to 0.02, so input barely steers a fall.
            float k = 0.98F * (ground ? s : 0.02F);
            vx += (side * cos - fwd * sin) * k;
            vz += (fwd * cos + side * sin) * k;
            cap();

            float here = t.support(h, x, z, r);
            if (!ground) {
                y += vy;
                vy = (vy - 0.08) * 0.98;
                float roof = t.ceiling(x, z, r) - tall;
                if (tall > 0 && y > roof) {
                    y = roof;
                    vy = Math.min(0, vy);
                }
                if (!Float.isNaN(here) && y <= here) {
                    y = here;
                    vy = 0;
                    ground = true;
                }
            }
            // Each axis moves only where the body fits.
            if (open(t, h, here, x + vx, z)) x += vx;
            else vx = 0;
            if (open(t, h, here, x, z + vz)) z += vz;
            else vz = 0;
            float under = t.support(h, x, z, r);
            if (Float.isNaN(under)) under = (float) y;
            // A grounded walker snaps to the surface as it steps down; an airborne one lands only
            // once at or below it.
            if (ground ? under >= y - 1e-3 : y <= under) {
                y = under;
                vy = 0;
                ground = true;
            } else ground = false;

            // Ground friction of 0.546 versus air friction of 0.91.
            float f = ground ? 0.546F : 0.91F;
            vx *= f;
            vz *= f;
        }

        private boolean open(Terrain t, float[] h, float here, double nx, double nz) {
            float to = t.support(h, nx, nz, r);
            if (Float.isNaN(to)) return false;
            // A grounded body may step up; an airborne one must already be above the ledge.
            float lift = ground ? Math.max((float) y, Float.isNaN(here) ? (float) y : here) + step : (float) y;
            // It may drop up to about one block, and it must not push its head into the target
            // column's overhang.
            return (Float.isNaN(here) || to >= here - 1.01F) && to <= lift + 1e-3F
                    && (tall == 0 || Math.max((float) y, to) + tall <= t.ceiling(nx, nz, r) + 1e-3F);
        }
    }

    /** A height-fitted field's key: the mover and its height. */
    private record Fit(Move move, float tall) {
    }

    /**
     * The field as the crowd reasons about it: per-cell ground, water and lava heights, solid spans, overhangs
     * and connected zones.
     */
    static final class Terrain {
        private static final int[][] EIGHT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        private final Map<Fit, float[]> fits = new HashMap<>();
        final int minX, minZ, w, d;
        final float[] ground, water, lava;
        /** Top of each column, and the lowest overhang over each floor. */
        final float[] top, ceil;
        /** Ascending floor-ceiling pairs per column. */
        final float[][] solid;
        /** Connected component per cell, 0 for none. */
        final int[] zone;
        final int[] walk, wet, hot;
        final int[] flowers;

        /** Fewest connected ground cells worth keeping. */
        private static final int MIN = 8;

        private int zones;

        Terrain(WorldBuilder.Layout l, BlockGetter level, boolean swim, boolean molten) {
            minX = l.minX;
            minZ = l.minZ;
            w = l.w;
            d = l.d;
            ground = blank(w * d);
            water = blank(w * d);
            lava = blank(w * d);
            top = blank(w * d);
            ceil = blank(w * d);
            solid = new float[w * d][];
            zone = new int[w * d];
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // Only cells inside the fog are read.
            float reach = l.fogStart() - 2.0F;
            for (int z = 0; z < d; z++) for (int x = 0; x < w; x++) {
                int i = z * w + x;
                float cx = minX + x + 0.5F, cz = minZ + z + 0.5F;
                if (cx * cx + cz * cz > reach * reach) continue;
                top[i] = roof(level, m, minX + x, minZ + z);
                solid[i] = spans(level, m, minX + x, minZ + z);
                // Ground is read only on land cells with no low flag bits and no wall.
                if (l.land[i] && (l.flags[i] & 3) == 0 && l.wall[i] == 0) {
                    ground[i] = stand(level, m, minX + x, minZ + z);
                }
                if (swim) water[i] = surface(level, m, minX + x, minZ + z, FluidTags.WATER, -6) + 0.1F;
                if (molten) lava[i] = surface(level, m, minX + x, minZ + z, FluidTags.LAVA, -20) + 0.5F;
                float floor = Float.isNaN(ground[i]) ? lava[i] : ground[i];
                if (!Float.isNaN(floor)) ceil[i] = cover(level, m, minX + x, floor, minZ + z);
            }
            wet = prune(water, 3);
            hot = prune(lava, 3);
            walk = prune(ground, MIN);

            flowers = Arrays.stream(walk).filter(c -> level
                    .getBlockState(m.set(minX + c % w, Mth.floor(ground[c] + 0.01F), minZ + c / w))
                    .is(BlockTags.FLOWERS)).toArray();
        }

        /** The heightfield a mover uses. */
        float[] h(Move move) {
            return move == Move.SWIM ? water : move == Move.LAVA ? lava : ground;
        }

        /** A grounded mover's field, with cells too low for its height removed. */
        float[] h(Move move, float tall) {
            // The fitted fields are cached per mover and height, so critters of the same height
            // share one array.
            return grounded(move) ? fits.computeIfAbsent(new Fit(move, tall), fit -> fit(h(move), tall)) : h(move);
        }

        /** Removes cells whose overhang is too low over the highest nearby reachable floor. */
        private float[] fit(float[] h, float tall) {
            float[] out = h.clone();
            for (int c = 0; c < h.length; c++) {
                if (Float.isNaN(h[c])) continue;
                float floor = h[c];
                for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                    int x = c % w + dx, z = c / w + dz;
                    // Neighbours within a step count toward the floor, so a body stepping onto a
                    // higher neighbour still clears the overhang.
                    if (x >= 0 && z >= 0 && x < w && z < d && Math.abs(h[z * w + x] - h[c]) <= 1.01F) {
                        floor = Math.max(floor, h[z * w + x]);
                    }
                }
                if (ceil[c] - floor < tall) out[c] = Float.NaN;
            }
            return out;
        }

        /** The lowest overhang over the body's corners. */
        float ceiling(double x, double z, float r) {
            float lo = Float.POSITIVE_INFINITY;
            for (int i = 0; i < 4; i++) {
                int c = cell(x + ((i & 1) == 0 ? -r : r), z + (i < 2 ? -r : r));
                if (c >= 0 && !Float.isNaN(ceil[c])) lo = Math.min(lo, ceil[c]);
            }
            return lo;
        }

        /** Whether a body fits at a spot without entering any solid span. */
        boolean room(double x, double y, double z, float r, float tall) {
            for (int i = 0; i < 4; i++) {
                int c = cell(x + ((i & 1) == 0 ? -r : r), z + (i < 2 ? -r : r));
                if (c < 0 || Float.isNaN(top[c])) return false;
                float[] s = solid[c];
                // Any solid span overlapping the body's height interval, with a 1e-3 margin,
                // blocks it. An unread column (top NaN) blocks too.
                for (int k = 0; k < s.length; k += 2) if (s[k] < y + tall - 1e-3 && s[k + 1] > y + 1e-3) return false;
            }
            return true;
        }

        /** The highest solid top at or below a height under the body's corners. */
        float under(double x, double y, double z, float r) {
            float lo = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < 4; i++) {
                int c = cell(x + ((i & 1) == 0 ? -r : r), z + (i < 2 ? -r : r));
                float[] s = c < 0 ? null : solid[c];
                for (int k = 0; s != null && k < s.length && s[k + 1] <= y + 1e-3; k += 2) lo = Math.max(lo, s[k + 1]);
            }
            return lo;
        }

        /** A flying height over a cell, below whatever is above it. */
        float aloft(int c, float tall, float lift) {
            return Math.min(ground[c] + lift, over(x(c), ground[c], z(c), 0) - tall - 0.05F);
        }

        /** The lowest solid bottom at or above a height over the body's corners. */
        float over(double x, double y, double z, float r) {
            float hi = Float.POSITIVE_INFINITY;
            for (int i = 0; i < 4; i++) {
                int c = cell(x + ((i & 1) == 0 ? -r : r), z + (i < 2 ? -r : r));
                float[] s = c < 0 ? null : solid[c];
                for (int k = 0; s != null && k < s.length; k += 2) if (s[k] >= y - 1e-3) { hi = Math.min(hi, s[k]); break; }
            }
            return hi;
        }

        /** The cells a mover may spawn on. */
        int[] cells(Move move) {
            return move == Move.SWIM ? wet : move == Move.LAVA ? hot : walk;
        }

        float x(int c) {
            return minX + c % w + 0.5F;
        }

        float z(int c) {
            return minZ + c / w + 0.5F;
        }

        int cell(double x, double z) {
            int cx = Mth.floor(x) - minX, cz = Mth.floor(z) - minZ;
            return cx < 0 || cz < 0 || cx >= w || cz >= d ? -1 : cz * w + cx;
        }

        int zone(double x, double z) {
            int c = cell(x, z);
            return c < 0 ? 0 : zone[c];
        }

        /** The body's corners must all stand on known ground, within a step of one another. */
        float support(float[] h, double x, double z, float r) {
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                int c = cell(x + ((i & 1) == 0 ? -r : r), z + (i < 2 ? -r : r));
                if (c < 0 || Float.isNaN(h[c])) return Float.NaN;
                lo = Math.min(lo, h[c]);
                hi = Math.max(hi, h[c]);
            }
            // Corners more than about a block apart in height give no support, so a body cannot
            // straddle a cliff.
            return hi - lo > 1.01F ? Float.NaN : hi;
        }

        /** The walkable straight neighbor in a direction, or -1. */
        int next(float[] h, int c, int dir) {
            return link(h, c, AROUND[dir][0], AROUND[dir][1]);
        }

        /** The neighbor cell if one step reaches it, or -1. */
        int link(float[] h, int c, int dx, int dz) {
            int x = c % w + dx, z = c / w + dz;
            if (x < 0 || z < 0 || x >= w || z >= d) return -1;
            int o = z * w + x;
            if (Float.isNaN(h[c]) || Float.isNaN(h[o]) || Math.abs(h[c] - h[o]) > 1.01F) return -1;
            if (dx != 0 && dz != 0) {
                // A diagonal must not cut past an obstacle at either corner.
                float a = h[c / w * w + x], b = h[z * w + c % w];
                if (Float.isNaN(a) || Float.isNaN(b)) return -1;
                float lo = Math.min(Math.min(h[c], h[o]), Math.min(a, b)), hi = Math.max(Math.max(h[c], h[o]), Math.max(a, b));
                if (hi - lo > 1.01F) return -1;
            }
            return o;
        }

        /** The zone's cell nearest a spot within a square radius, or -1. */
        int nearest(float[] h, int within, double x, double z, int radius) {
            int cx = Mth.floor(x), cz = Mth.floor(z);
            int best = -1;
            double closest = Double.MAX_VALUE;

            for (int dz = -radius; dz <= radius; dz++) for (int dx = -radius; dx <= radius; dx++) {
                int c = cell(cx + dx + 0.5, cz + dz + 0.5);
                if (c < 0 || Float.isNaN(h[c]) || zone[c] != within) continue;
                double ex = x(c) - x, ez = z(c) - z;
                if (ex * ex + ez * ez < closest) {
                    closest = ex * ex + ez * ez;
                    best = c;
                }
            }
            return best;
        }

        /** A* over eight moves with capped expansions; null when start or goal is not walkable. */
        int[] path(float[] h, int start, int goal, int cap) {
            if (start < 0 || goal < 0 || Float.isNaN(h[start]) || Float.isNaN(h[goal])) return null;

            // Diagonals cost more, and so does every change in height.
            final float DIAGONAL = Mth.SQRT_OF_TWO, DROP = 0.5F;
            // The search buffers are made once and reused. stamp marks which entries belong to the
            // current search, so nothing needs clearing between calls.
            if (cost == null) {
                cost = new float[w * d];
                from = new int[w * d];
                open = new int[w * d];
                shut = new int[w * d];
                heap = new int[16];
                keys = new float[16];
            }
            stamp++;
            int size = 0, best = start, expanded = 0;
            float near = guess(start, goal);
            cost[start] = 0;
            open[start] = stamp;
            size = push(size, start, near);
            while (size > 0 && expanded < cap) {
                int c = heap[0];
                size = pop(size);
                // A cell can be pushed again at a lower cost, and the older entry is skipped here.
                if (shut[c] == stamp) continue; // Stale heap entry
                shut[c] = stamp;
                expanded++;
                float left = guess(c, goal);
                if (left < near) {
                    near = left;
                    best = c;
                }
                if (c == goal) break;
                for (int[] mv : EIGHT) {
                    int o = link(h, c, mv[0], mv[1]);
                    if (o < 0 || shut[o] == stamp) continue;
                    float g = cost[c] + (mv[0] != 0 && mv[1] != 0 ? DIAGONAL : 1) + Math.abs(h[o] - h[c]) * DROP;
                    if (open[o] == stamp && g >= cost[o]) continue;
                    open[o] = stamp;
                    cost[o] = g;
                    from[o] = c;
                    size = push(size, o, g + guess(o, goal));
                }
            }
            // Without reaching the goal, the path ends at the closest cell found.
            int n = 0;
            // Start itself is left out of the path, so a start equal to best gives an empty array,
            // which go() treats as no path.
            for (int c = best; c != start; c = from[c]) n++;
            int[] out = new int[n];
            for (int c = best, i = n - 1; c != start; c = from[c]) out[i--] = c;
            return out;
        }

        /** Octile distance between two cells. */
        private float guess(int a, int b) {
            int dx = Math.abs(a % w - b % w), dz = Math.abs(a / w - b / w);
            // Octile distance: the longer axis plus (√2−1) times the shorter. For example, dx 3
            // and dz 1 give 3.414.
            return Math.max(dx, dz) + 0.41421357F * Math.min(dx, dz);
        }

        private float[] cost;
        private int[] from, open, shut, heap;
        private float[] keys;
        private int stamp;

        private int push(int size, int c, float key) {
            if (size == heap.length) {
                // The heap doubles when full, so pushes never overflow.
                heap = Arrays.copyOf(heap, size * 2);
                keys = Arrays.copyOf(keys, size * 2);
            }
            int i = size;
            while (i > 0) {
                int up = (i - 1) / 2;
                if (keys[up] <= key) break;
                heap[i] = heap[up];
                keys[i] = keys[up];
                i = up;
            }
            heap[i] = c;
            keys[i] = key;
            return size + 1;
        }

        private int pop(int size) {
            int c = heap[--size];
            float key = keys[size];
            int i = 0;
            while (true) {
                int l = i * 2 + 1;
                if (l >= size) break;
                if (l + 1 < size && keys[l + 1] < keys[l]) l++;
                if (keys[l] >= key) break;
                heap[i] = heap[l];
                keys[i] = keys[l];
                i = l;
            }
            heap[i] = c;
            keys[i] = key;
            return size;
        }

        /**
         * Numbers the connected groups of at least {@code min} cells as zones and returns their cells; smaller
         * groups are removed from the heightfield itself.
         */
        private int[] prune(float[] h, int min) {
            int[] seen = new int[h.length];

            List<Integer> keep = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            List<Integer> group = new ArrayList<>();
            for (int start = 0; start < h.length; start++) {
                if (Float.isNaN(h[start]) || seen[start] != 0) continue;
                group.clear();
                seen[start] = 1;
                queue.add(start);
                while (!queue.isEmpty()) {
                    int c = queue.poll();
                    group.add(c);
                    for (int dir = 0; dir < AROUND.length; dir++) {
                        int o = next(h, c, dir);
                        if (o >= 0 && seen[o] == 0) {
                            seen[o] = 1;
                            queue.add(o);
                        }
                    }
                }
                // Groups smaller than min are wiped from h, so later lookups treat those cells as
                // unwalkable.
                if (group.size() >= min) {
                    zones++;
                    for (int c : group) zone[c] = zones;
                    keep.addAll(group);
                } else for (int c : group) h[c] = Float.NaN;
            }
            return keep.stream().mapToInt(Integer::intValue).sorted().toArray();
        }

        private static float[] blank(int n) {
            float[] h = new float[n];
            Arrays.fill(h, Float.NaN);

            return h;
        }

        /** Top of the highest block in the column that is not clear. */
        private static float roof(BlockGetter level, BlockPos.MutableBlockPos m, int x, int z) {
            for (int y = TALL; y >= TECTONIC; y--) {
                if (!clear(level, m.set(x, y, z))) return y + 1;
            }
            return Float.NaN;
        }

        /** Highest y a column scan reads. */
        private static final int TALL = 24;
        /** Lowest y a column scan reads. */
        private static final int TECTONIC = -4;

        /** The column's solid and fluid stretches as ascending floor-ceiling pairs. */
        private static float[] spans(BlockGetter level, BlockPos.MutableBlockPos m, int x, int z) {
            float[] out = new float[8];
            int n = 0;
            for (int y = TECTONIC; y <= TALL; y++) {
                BlockState state = level.getBlockState(m.set(x, y, z));
                VoxelShape shape = state.getCollisionShape(level, m);
                boolean wet = !state.getFluidState().isEmpty();
                if (!wet && shape.isEmpty()) continue;
                float lo = wet ? y : y + (float) shape.min(Direction.Axis.Y);
                float hi = wet ? y + 1 : y + (float) shape.max(Direction.Axis.Y);
                // Spans that touch or overlap, within 1e-3, are merged, so the list stays
                // ascending and disjoint.
                if (n > 0 && lo <= out[n - 1] + 1e-3F) out[n - 1] = Math.max(out[n - 1], hi);
                else {
                    if (n == out.length) out = Arrays.copyOf(out, n * 2);
                    out[n++] = lo;
                    out[n++] = hi;
                }
            }
            return Arrays.copyOf(out, n);
        }

        /** The lowest spot with two clear blocks over a solid, dry floor. */
        private static float stand(BlockGetter level, BlockPos.MutableBlockPos m, int x, int z) {
            for (int y = TECTONIC + 1; y <= 7; y++) {
                if (clear(level, m.set(x, y, z)) && clear(level, m.set(x, y + 1, z))) {
                    BlockState below = level.getBlockState(m.set(x, y - 1, z));
                    VoxelShape shape = below.getCollisionShape(level, m);
                    if (shape.isEmpty() || !below.getFluidState().isEmpty()) continue;
                    double top = shape.max(Direction.Axis.Y);
                    // Shapes taller than a block, such as fences, or with no height are skipped as
                    // floors.
                    if (top > 0 && top <= 1) return (float) (y - 1 + top);
                }
            }
            return Float.NaN;
        }

        /** The lowest overhang within four blocks over a floor. */
        private static float cover(BlockGetter level, BlockPos.MutableBlockPos m, int x, float floor, int z) {
            for (int y = Mth.ceil(floor - 1e-3F); y <= floor + 4; y++) {
                VoxelShape shape = level.getBlockState(m.set(x, y, z)).getCollisionShape(level, m);
                // A shape reaching below the floor, such as a slab in the floor block, is clamped
                // to the floor itself.
                if (!shape.isEmpty()) return (float) Math.max(floor, y + shape.min(Direction.Axis.Y));
            }
            return Float.POSITIVE_INFINITY;
        }

        /** The highest fluid block down the column, reached through clear blocks only. */
        private static float surface(BlockGetter level, BlockPos.MutableBlockPos m, int x, int z, TagKey<Fluid> fluid, int bottom) {
            // Fluid is scanned from y = 4 down to the given bottom. The first solid block stops
            // the scan with no surface.
            for (int y = 4; y >= bottom; y--) {
                m.set(x, y, z);
                if (level.getFluidState(m).is(fluid)) return y;
                if (!clear(level, m)) return Float.NaN;
            }
            return Float.NaN;
        }

        private static boolean clear(BlockGetter level, BlockPos m) {
            BlockState state = level.getBlockState(m);
            return state.getFluidState().isEmpty() && state.getCollisionShape(level, m).isEmpty();
        }
    }

    // -------------------------------------------------------------- critters

    /** A critter's breeding state: growing up, pats, love, its mate and the cooldown. */
    static final class Love {
        final EntityType<?> type;
        int grow;
        int patted = -1000;
        int left, cooldown, close;
        Love mate;

        Love(EntityType<?> type) {
            this.type = type;
        }

        /** Whether a pat could start love now. */
        boolean ready() {
            return BREEDS.contains(type) && grow == 0 && cooldown == 0 && left == 0;
        }

        boolean in() {
            return left > 0;
        }

        /**
         * A pat pairs this one with the most recently patted ready one of its kind, if that pat is recent
         * enough; otherwise the pat is remembered. Returns the mate, if any.
         */
        static Love pat(List<Love> all, Love who, int now) {
            if (!who.ready()) return null;
            Love best = null;
            for (Love o : all) {
                // A pat pairs with another only when that one's pat came within the last PATS
                // ticks. patted starts at -1000 so early ticks never count as recent.
                if (o == who || o.type != who.type || !o.ready() || now - o.patted > PATS) continue;
                if (best == null || o.patted > best.patted) best = o;
            }
            if (best == null) {
                who.patted = now;
                return null;
            }
            who.pair(best);
            best.pair(who);
            return best;
        }

        private void pair(Love o) {
            mate = o;
            left = HEAT;
            close = 0;
            patted = -1000;
        }

        void reset() {
            left = 0;
            close = 0;
            mate = null;
        }

        /**
         * One tick of love: it ends when time runs out or the mate's love is gone, and returns true once the
         * pair has been close long enough to breed.
         */
        boolean tick(boolean near) {
            if (cooldown > 0) cooldown--;
            if (left == 0) return false;
            // When either side's love lapses, this side resets too, so neither keeps a stale mate.
            if (--left == 0 || mate == null || mate.left == 0) {
                reset();
                return false;
            }
            // close counts ticks near the mate, and 60 of them need not be in a row. On success
            // both sides reset and rest for REST ticks.
            if (near && ++close >= BREED) {
                Love o = mate;
                reset();
                o.reset();
                cooldown = REST;
                o.cooldown = REST;
                return true;
            }
            return false;
        }
    }

    /** An arrow in flight, moved by this class. */
    private static final class Shot {
        final Arrow arrow;
        double vx, vy, vz;
        /** Ticks in flight. */
        int life;

        Shot(Arrow arrow, double vx, double vy, double vz) {
            this.arrow = arrow;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
        }

        /** Points the arrow along its velocity. */
        void face() {
            // Arrow yaw uses atan2(vx, vz), the entity convention, unlike Walker.yaw.
            arrow.setYRot((float) (Mth.atan2(vx, vz) * Mth.RAD_TO_DEG));
            arrow.setXRot((float) (Mth.atan2(vy, Math.sqrt(vx * vx + vz * vz)) * Mth.RAD_TO_DEG));
        }
    }

    /** Everything the tick needs to drive one mob. */
    static final class Critter {
        LivingEntity e;
        final Kind kind;
        final Walker w;
        final float[] h;
        /** Rebuilt blank in {@link #respawn}. */
        Love love;
        /** The grown one a baby follows. */
        Critter parent;
        Act act = Act.IDLE;
        /** Countdown of the current act. */
        int timer;

        /** Ticks left to look at the current target. */
        int lookTime;
        boolean figure, camera;
        double lx, ly, lz;
        float head;
        float pitch;
        float pace;

        /** Tick until which the critter stays scared. */
        int fear;

        /** When and from where it was last hit. */
        int hurtBy = -1000;
        double hx, hz;

        int cooldown;
        int attacks;
        /** Ticks before a hostile may start another chase. */
        int bored;
        /** Ticks the current chase has lasted. */
        int chase;
        int repath;
        /** The player's spot when the chase path was last made. */
        double gx, gz;
        /** The strafe's smoothed forward and side inputs. */
        float sf, ss;

        int seeTime;
        int strafe = -1;
        boolean clockwise, backwards;

        /** Ticks the bow has been drawn. */
        int draw;
        /** Ticks of the blaze's and ghast's attack timing. */
        int charge;
        /** The blaze's volley shot count. */
        int step;

        /** How high over the player's eye a blaze hovers. */
        float lift;

        int liftTime;
        int jumpDelay;
        boolean landed;

        /** Ticks left of a pat's squash. */
        int squish;

        /** Flight target. */
        double tx, ty, tz;
        boolean aimed;

        /** Squid swim direction and strength of the current push. */
        double sx, sz;
        float burst;
        /** Drift direction along x, bob phase and base height. */
        int dir;
        float phase;
        double base;

        /** Alert stage, the spot, and whether the alert came from a noise. */
        int stage;
        double ax, az;
        boolean sniff;

        /** Angered by the player, so its sounds always play. */
        boolean riled;

        Critter(LivingEntity e, Kind kind, Walker w, float[] h) {
            this.e = e;
            this.kind = kind;
            this.w = w;
            this.h = h;
            this.love = new Love(kind.type());
        }
    }
}

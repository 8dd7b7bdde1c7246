// Stand-in for Minecraft's Entity: position, rotation, identity, tags and level of a thing in the world.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import com.mojang.serialization.Codec;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    private final InterpolationHandler interpolation = new InterpolationHandler();
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, shiftKeyDown, silent, noGravity;
    private Entity vehicle;
    protected boolean wasTouchingWater;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private CompoundTag persistentData;
    private Component customName;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }

    /**
     * Minecraft's getName returns the custom name when one is set. This stub always returns the
     * type's description, so setCustomName does not change getName or getDisplayName here.
     */
    public Component getName() { return type.getDescription(); }
    public String getScoreboardName() { return uuid.toString(); }
    public @org.jetbrains.annotations.Nullable PlayerTeam getTeam() { return level.getScoreboard().getPlayersTeam(getScoreboardName()); }
    public Component getDisplayName() { return getName(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        setOldPosAndRot();
    }
    public void setOldPosAndRot() {
        xo = x; yo = y; zo = z;
        yRotO = yRot; xRotO = xRot;
    }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }
    public int getBlockY() { return blockPosition().getY(); }
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public InterpolationHandler getInterpolation() { return interpolation; }
    /** Turns to face the target from the given anchor, feet or eyes. */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        // Neither angle is wrapped, so yaw can fall anywhere in [-270, 90] (e.g. dz slightly
        // negative and dx = -1 gives about -270), whereas Minecraft wraps both into [-180, 180).
        // Minecraft's lookAt also copies the result into the head and old rotations; here yRotO
        // and xRotO keep their previous values.
        xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
    }
    public net.minecraft.world.phys.Vec2 getRotationVector() { return new net.minecraft.world.phys.Vec2(xRot, yRot); }
    /**
     * Fixed at 0.85 of the type's height whatever the pose, unlike Minecraft, where the eye height
     * follows the entity's pose, e.g. while crouching.
     */
    public float getEyeHeight() { return type.getHeight() * 0.85F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0, getEyeHeight(), 0); }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public AABB getBoundingBox() { return type.getDimensions().makeBoundingBox(position()); }
    public double distanceToSqr(Vec3 v) { return position().distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }

    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return type.builtInRegistryHolder().is(tag); }
    public float maxUpStep() { return 0.6F; }
    /**
     * These flags are fixed here: not sprinting, swimming, burning or in lava, whatever has
     * happened to the entity. Minecraft tracks them from entity flags and the surrounding blocks.
     */
    public boolean isSprinting() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isOnFire() { return false; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isInLava() { return false; }
    public @org.jetbrains.annotations.Nullable Entity getVehicle() { return vehicle; }
    /**
     * Always succeeds and only records the vehicle here; the vehicle is not told it has a
     * passenger. Minecraft refuses some mounts and returns false for them.
     */
    public boolean startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        return true;
    }
    public void stopRiding() { vehicle = null; }
    public @org.jetbrains.annotations.Nullable Component getCustomName() { return customName; }
    public void setCustomName(@org.jetbrains.annotations.Nullable Component name) { customName = name; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public float getYRot() { return yRot; }
    /** The horizontal way the entity faces: yaw 0 is south, 90 west, 180 north, 270 east. */
    public Direction getDirection() {
        return switch (Math.floorMod(Math.round(yRot / 90.0F), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    /**
     * partialTick is ignored, so this is the current facing. Minecraft interpolates between the
     * old and current rotations.
     */
    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(xRot, yRot); }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    public Set<String> entityTags() { return tags; }

    /** Fabric's attachments, by their type. */
    protected final Map<Object, Object> attachments = new HashMap<>();

    /** NeoForge's per-entity data that lives with the entity's save. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** Fabric's attachments (injected into entities): values keyed by their attachment type, a Supplier of the first value. */
    @SuppressWarnings("unchecked")
    public <A> A getAttachedOrCreate(Supplier<A> type) {
        return (A) attachments.computeIfAbsent(type, t -> type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> void setComponent(DataComponentType<T> type, T value) { components.put(type, value); }

    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    /**
     * Only counts ticks; nothing moves, falls or is updated here.
     */
    public void tick() { tickCount++; }

    /** The entity's saved data without its type id: position, rotation, uuid, tags, name and NeoForge data. */
    public void saveWithoutId(ValueOutput output) {
        // Only these keys are written. Minecraft also saves motion, fall distance, fire, air and
        // the on-ground and other flags, so those are lost on a save and load through this stub.
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(x, y, z));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(yRot, xRot));
        output.store("UUID", UUIDUtil.CODEC, uuid);
        if (!tags.isEmpty()) output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        output.storeNullable("CustomName", ComponentSerialization.CODEC, customName);
        if (persistentData != null) output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
    }

    /** Reads back what saveWithoutId wrote. */
    public void load(ValueInput input) {
        input.read("Pos", Codec.DOUBLE.listOf()).filter(p -> p.size() == 3).ifPresent(p -> setPos(p.get(0), p.get(1), p.get(2)));
        input.read("Rotation", Codec.FLOAT.listOf()).filter(r -> r.size() == 2).ifPresent(r -> { yRot = r.get(0); xRot = r.get(1); });
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        input.read("Tags", Codec.STRING.listOf()).ifPresent(tags::addAll);
        customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        persistentData = input.read("NeoForgeData", CompoundTag.CODEC).orElse(null);
        setOldPosAndRot();
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        return ax >= ay && ax >= az ? (x > 0 ? Direction.EAST : Direction.WEST)
                : ay >= az ? (y > 0 ? Direction.UP : Direction.DOWN) : (z > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** What the look ray from the eyes hits first within the distance: a block, or a miss at the end. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(), look = getViewVector(partialTick);
        // Unlike Minecraft's exact ray trace against block outline shapes, this stub samples the
        // ray every 0.05 blocks from the current eye position. A shape thinner than a step can be
        // skipped. A cell counts as hit when its collision shape is non-empty anywhere, and the
        // reported face is the one facing against the look's largest axis, not the face actually
        // struck.
        for (double d = 0; d <= distance; d += 0.05) {
            Vec3 at = eye.add(look.scale(d));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            BlockState state = level.getBlockState(pos);
            if (!state.getCollisionShape(level, pos).isEmpty() || fluids && !state.getFluidState().isEmpty()) {
                return new BlockHitResult(at, nearest(-look.x, -look.y, -look.z), pos, false);
            }
        }
        Vec3 end = eye.add(look.scale(distance));
        return BlockHitResult.miss(end, nearest(look.x, look.y, look.z), BlockPos.containing(end.x, end.y, end.z));
    }
    public void handleEntityEvent(byte event) {}
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return true; }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
}

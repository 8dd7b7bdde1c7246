package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.client.content.outline.Outliner;
import dev.pellatec.embersquesting.client.editor.BlockSpec;
import dev.pellatec.embersquesting.client.editor.SceneGrid;
import dev.pellatec.embersquesting.item.SceneWandItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side selection of a box of blocks by two corners, outlined in the world, with reading of
 * the blocks and entities inside it.
 */
public final class SceneGrab {

    /** How far an entity can be aimed at. */
    public static final double ENTITY_REACH = 32.0D;
    /**
     * One outline set is shared by every caller; entries are keyed by name, "grab" and
     * "corner_0"/"corner_1", so chasing a key again moves the existing outline rather than adding
     * one.
     */
    private static final Outliner OUTLINER = new Outliner();
    /** The two corners, set independently, in either order. */
    private static final BlockPos[] CORNERS = new BlockPos[2];
    /**
     * The dimension the corners were set in; compared by reference against the current level's
     * key, so corners from another dimension read as absent.
     */
    @Nullable
    private static ResourceKey<net.minecraft.world.level.Level> dimension;
    /** What to hand the next fitting box that is set — null when idle. */
    @Nullable
    private static java.util.function.Consumer<Box> waiting;
    /** Held where they were last set until cleared. A separate idea from {@link #waiting}. */
    private static boolean pinned;
    /** The last size card shown, and a tick count, so it is shown again now and then. */
    private static String told = "";
    /**
     * Counts only ticks in which both corners are set and the wand is held, so the 40-tick repeat
     * restarts from wherever it stood.
     */
    private static int age;

    private SceneGrab() {}

    public static Optional<BlockPos> looked() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)
            return Optional.of(hit.getBlockPos());
        return Optional.empty();
    }

    /**
     * What is aimed at, to {@link #ENTITY_REACH} — nothing beyond the blocks in the way, and no
     * player.
     */
    public static Optional<Entity> lookedEntity() {
        final Entity eye = Minecraft.getInstance().getCameraEntity();
        // No camera entity, as before a world is loaded, means nothing can be aimed at.
        if (eye == null) return Optional.empty();
        final net.minecraft.world.phys.Vec3 from = eye.getEyePosition(1.0F);
        final net.minecraft.world.phys.Vec3 ray = eye.getViewVector(1.0F).scale(ENTITY_REACH);
        final net.minecraft.world.phys.HitResult block = eye.pick(
                ENTITY_REACH, 1.0F, false);
        // The entity search is capped at the squared distance to the first block hit, so entities
        // behind a wall are skipped; a miss allows the full reach, 32 squared, 1024.
        final double wall = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? ENTITY_REACH * ENTITY_REACH
                : block.getLocation().distanceToSqr(from);
        final net.minecraft.world.phys.EntityHitResult hit =
                net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(eye,
                        from, from.add(ray),
                        eye.getBoundingBox().expandTowards(ray).inflate(1.0D),
                        entity -> !entity.isSpectator() && entity.isPickable()
                                && !(entity instanceof net.minecraft.world.entity.player.Player),
                        wall);
        return hit == null ? Optional.empty() : Optional.of(hit.getEntity());
    }

    /** Every living thing standing inside [box], players left out. */
    public static java.util.List<net.minecraft.world.entity.LivingEntity> entities(
            final net.minecraft.world.level.Level level, final Box box) {
        // Covers whole blocks from min to max; the position check below also drops entities whose
        // box merely overlaps the edge.
        final net.minecraft.world.phys.AABB area =
                net.minecraft.world.phys.AABB.encapsulatingFullBlocks(box.min(), box.max());
        return level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, area,
                entity -> !(entity instanceof net.minecraft.world.entity.player.Player)
                        && entity.isAlive() && area.contains(entity.position()));
    }

    /**
     * The entity's saved state compared by {@link SceneGrid#look} against a fresh entity of the same
     * type, as text — empty when nothing is left.
     */
    public static String look(final Entity entity) {
        final Entity fresh = entity.getType()
                .create(entity.level(), net.minecraft.world.entity.EntitySpawnReason.LOAD);
        // A missing fresh entity compares against an empty tag, so the whole saved state is
        // returned.
        final net.minecraft.nbt.CompoundTag out = SceneGrid.look(save(entity),
                fresh == null ? new net.minecraft.nbt.CompoundTag() : save(fresh));
        return out.isEmpty() ? "" : out.toString();
    }

    /** The entity's saved state, without its id. */
    private static net.minecraft.nbt.CompoundTag save(final Entity entity) {
        final net.minecraft.world.level.storage.TagValueOutput out =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                        net.minecraft.util.ProblemReporter.DISCARDING,
                        entity.level().registryAccess());
        entity.saveWithoutId(out);
        return out.buildResult();
    }

    /**
     * Point corner [index] at this block — corner 0 is the first and 1 the second, a box needing
     * both. Setting a corner in another dimension forgets the other corner.
     */
    public static void corner(final int index, final BlockPos pos) {
        final Level level = Minecraft.getInstance().level;
        // Changing dimension drops only the other corner; the one being set is then written for
        // the new dimension.
        if (level != null && level.dimension() != dimension) {
            // For index 0 this clears corner 1 and for index 1 it clears corner 0; an index
            // outside 0..1 throws here or below.
            CORNERS[1 - index] = null;
            dimension = level.dimension();
        }
        CORNERS[index] = pos.immutable();
    }

    /** Corner [index] where this dimension still holds it — none from another one. */
    @Nullable
    public static BlockPos corner(final int index) {
        return here() ? CORNERS[index] : null;
    }

    /** A staff click takes the second corner after the first, and starts over otherwise. */
    public static void wand(final BlockPos pos) {
        // A first corner with no second makes this click the second; any other state, none set or
        // both set, starts a new box with this click as corner 0.
        if (corner(0) != null && corner(1) == null) {
            corner(1, pos);
        } else {
            // Cleared before corner 0 is written so a box never pairs the new first corner with a
            // stale second one.
            CORNERS[1] = null;
            corner(0, pos);
        }
    }

    /** Both corners at once, pinned, and handed to what is waiting when the box fits. */
    public static void set(final BlockPos a, final BlockPos b) {
        corner(0, a);
        corner(1, b);
        pinned = true;
        // The box is built from the arguments, not through corner(), so it is handed on even when
        // no level is loaded.
        final Box box = Box.of(a, b);
        // A box over the limit is outlined but not handed on; the waiting consumer stays set for a
        // later box.
        if (waiting != null && box.fits(limit())) waiting.accept(box);
    }

    /** The pinned box, once both corners exist and still belong to this dimension. */
    public static Optional<Box> box() {
        return here() && CORNERS[0] != null && CORNERS[1] != null
                ? Optional.of(Box.of(CORNERS[0], CORNERS[1]))
                : Optional.empty();
    }

    public static void clear() {
        CORNERS[0] = CORNERS[1] = null;
        pinned = false;
    }

    /** Set what receives the next fitting box; null stops waiting. */
    public static void waiting(@Nullable final java.util.function.Consumer<Box> capture) {
        waiting = capture;
    }

    public static boolean waiting() {
        return waiting != null;
    }

    /** The longest side a box may have — smaller while something is waiting for one. */
    public static int limit() {
        // While waiting, a 40-wide box does not fit (limit 32) even though it would fit the idle
        // limit of 48.
        return waiting != null ? 32 : 48;
    }

    /** The size card for [box] — green while it fits the limit, red once it does not. */
    public static Component describe(final Box box) {
        final int limit = limit();
        return box.fits(limit)
                ? Component.translatable("embersquesting.scene.grab.size", box.text())
                        .withStyle(ChatFormatting.GREEN)
                : Component.translatable("embersquesting.scene.grab.too_large", box.text(), limit)
                        .withStyle(ChatFormatting.RED);
    }

    /**
     * The blocks inside [box] as the grid stores them, by corner-relative position — read from the
     * world itself.
     */
    public static Map<BlockPos, String> read(final Level level, final Box box) {
        final Map<BlockPos, String> out = new LinkedHashMap<>();
        for (final BlockPos pos : BlockPos.betweenClosed(box.min(), box.max())) {
            final BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            String spec = BlockSpec.of(state);
            final net.minecraft.world.level.block.entity.BlockEntity entity =
                    level.getBlockEntity(pos);
            if (entity != null) {
                final net.minecraft.nbt.CompoundTag data =
                        entity.saveWithoutMetadata(level.registryAccess());
                final net.minecraft.world.level.block.entity.BlockEntity fresh = entity.getType()
                        .create(pos, state);
                // Block entity data is appended only when it differs from a freshly created one of
                // the same type, so default-state containers store just the block spec.
                if (!data.isEmpty() && (fresh == null || !fresh.saveWithoutMetadata(
                        level.registryAccess()).equals(data))) spec += data;
            }
            // Keys are relative to the low corner, so the box's min block maps to 0,0,0 whichever
            // corner was set first.
            out.put(pos.subtract(box.min()).immutable(), spec);
        }
        return out;
    }

    public static void tick() {
        final Minecraft mc = Minecraft.getInstance();
        final boolean holding = holding(mc.player);
        final BlockPos a = corner(0);
        final BlockPos b = corner(1);
        // Outlines stay while the wand is held, something is waiting, or the box is pinned;
        // without any of these, or with no corner, everything is removed and the card text reset
        // so it shows again next time.
        if ((a == null && b == null) || (!holding && waiting == null && !pinned)) {
            OUTLINER.remove("grab");
            OUTLINER.remove("corner_0");
            OUTLINER.remove("corner_1");
            told = "";
        } else {
            // With only one corner set, the box is that single block, 1x1x1.
            final Box box = Box.of(a != null ? a : b, b != null ? b : a);
            final boolean fits = box.fits(limit());
            // Green when the box fits the current limit and red when it does not.
            OUTLINER.chase("grab", net.minecraft.world.phys.AABB
                            .encapsulatingFullBlocks(box.min(), box.max()))
                    .colored(fits ? 9222737 : 16735596)
                    .lineWidth(0.0625F).faces(0.04F);
            for (int i = 0; i < 2; i++) {
                final BlockPos at = corner(i);
                if (at == null) {
                    OUTLINER.remove("corner_" + i);
                } else {
                    OUTLINER.chase("corner_" + i,
                                    new net.minecraft.world.phys.AABB(at).inflate(1.0 / 32.0))
                            .colored(i == 0 ? 6253743 : 15658734)
                            .lineWidth(1.0F / 24.0F).faces(0.12F);
                }
            }
            // The size card needs both corners; a single corner shows only its outline.
            if (holding && a != null && b != null) {
                final Component text = describe(box);
                // Shown when it changes, and again every 40 ticks so the overlay stays visible.
                if (!text.getString().equals(told) || ++age % 40 == 0) {
                    told = text.getString();
                    mc.gui.hud
                            .setOverlayMessage(text, false);
                }
            }
        }
        // Ticked every call, including after removals, so outlines can animate toward their
        // targets.
        OUTLINER.tick();
    }

    /** Draws the outlines relative to the camera. */
    public static void render(final net.minecraft.world.phys.Vec3 camera) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        final com.mojang.blaze3d.vertex.PoseStack pose =
                new com.mojang.blaze3d.vertex.PoseStack();
        // Shifting by the negated camera position puts outlines given in world coordinates into
        // camera-relative space.
        pose.translate(-camera.x, -camera.y, -camera.z);
        OUTLINER.render(pose, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    private static boolean holding(@Nullable final LocalPlayer player) {
        return player != null && (player.getMainHandItem()
                .getItem() instanceof SceneWandItem
                || player.getOffhandItem().getItem() instanceof SceneWandItem);
    }

    private static boolean here() {
        final Level level = Minecraft.getInstance().level;
        return level != null && level.dimension() == dimension;
    }

    /** A box by its low and high corners, whichever order they were pinned in. */
    public record Box(BlockPos min, BlockPos max) {

        public static Box of(final BlockPos a, final BlockPos b) {
            return new Box(BlockPos.min(a, b), BlockPos.max(a, b));
        }

        public int width() {
            return max.getX() - min.getX() + 1;
        }

        public int height() {
            return max.getY() - min.getY() + 1;
        }

        public int depth() {
            return max.getZ() - min.getZ() + 1;
        }

        /** Whether no side is longer than [limit]. */
        public boolean fits(final int limit) {
            return width() <= limit && height() <= limit && depth() <= limit;
        }

        /** The size as the card and the error line both want it written. */
        public String text() {
            return width() + "x" + height() + "x" + depth();
        }
    }
}

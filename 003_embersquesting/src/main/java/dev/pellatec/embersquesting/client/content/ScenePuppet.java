package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.TrackedDummyWorld;

import dev.pellatec.embersquesting.quest.content.SceneAnimation;
import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The scene's one remote player: a pose driver. Where to stand and what to hold
 * come from {@link SceneSampler}; this class owns only its lifecycle, interpolation
 * for smooth movement, looking at the scene center, and the items it throws.
 */
final class ScenePuppet {

    private final TrackedDummyWorld world;
    private final Vec3 center;
    private final double floor;
    /** Items it threw, simulated by {@link Toss}. */
    private final List<Toss> tossed = new ArrayList<>();

    private @Nullable RemotePlayer player;
    private int moving;
    /** Whether a sampled pose drives it; its walk animation then comes from {@link #animate}. */
    private boolean posed;
    /** Walk speed fed to the walk animation on the next {@link #animate}. */
    private float stride;
    /** Ticks left of the jump arc — zero when not jumping. */
    private int hop;
    /** A hidden puppet is removed from the world until an appear action brings it back. */
    private boolean hidden;

    ScenePuppet(TrackedDummyWorld world, AABB bounds) {
        this.world = world;
        this.center = bounds.getCenter();
        this.floor = bounds.minY;
    }

    /** Forgets the player and resets its state before a replay. */
    void clear() {
        player = null;
        hidden = false;
        posed = false;
        hop = 0;
        tossed.clear();
    }

    boolean hidden() {
        return hidden;
    }

    /** Hides the puppet, removing the player from the world; poses are ignored while hidden. */
    void hide(boolean on) {
        hidden = on;
        if (on) remove();
    }

    void remove() {
        if (player != null) {
            world.removeEntity(player.getId(), Entity.RemovalReason.DISCARDED);
            player = null;
        }
    }

    /** Poses it for the current sampled frame — position, rotation, held item, crouch and stride. */
    void pose(SceneSampler.PuppetPose pose) {
        if (hidden) return;
        if (player == null || player.isRemoved()) appear(pose.pos());
        posed = true;
        // The jump arc is 2·(1−h/10)·(h/10) blocks with h = hop, which peaks at 0.5 when h is 5
        // and is 0 at 10 and 0.
        var target = pose.pos().add(0, hop > 0 ? 2.0f * (1.0f - hop / 10.0f) * hop / 10.0f : 0.0, 0);
        // The old position and rotations are set to the current ones first, so the renderer
        // interpolates from last frame's pose to the new one.
        player.setOldPosAndRot();
        player.yHeadRotO = player.yHeadRot;
        player.yBodyRotO = player.yBodyRot;
        player.setPos(target);
        player.setYRot(pose.yaw());
        player.setXRot(pose.pitch());
        player.setYHeadRot(pose.yaw());
        player.setYBodyRot(pose.yaw());
        // The hand is only replaced when the item differs, so the held stack is not rebuilt every
        // frame.
        pose.item()
                .map(ScenePuppet::stack)
                .filter(want -> !ItemStack.isSameItem(want, player.getMainHandItem()))
                .ifPresent(want -> player.setItemInHand(InteractionHand.MAIN_HAND, want));
        player.setShiftKeyDown(pose.crouch());
        player.setPose(pose.crouch() ? Pose.CROUCHING : Pose.STANDING);
        stride = pose.walk();
    }

    /** Applies a keyframe action to the puppet. */
    void act(SceneAnimation.PuppetAction action) {
        switch (action.action()) {
            case APPEAR -> {
                hidden = false;
                // A player that already exists keeps its place; a new one appears at the centre of
                // the bounds, on their floor.
                if (player == null) appear(new Vec3(center.x, floor, center.z));
            }
            case VANISH -> {
                hidden = true;
                remove();
            }
            default -> {
                // Every other action needs a live player, and without one it does nothing.
                if (player == null) return;
                switch (action.action()) {
                    case SWING -> player.swing(InteractionHand.MAIN_HAND);
                    case DROP -> drop(action.item());
                    // Setting both values to 10 starts a full hurt flash.
                    case HURT -> player.hurtDuration = player.hurtTime = 10;
                    case JUMP -> hop = 10;
                    case HOLD -> player.setItemInHand(InteractionHand.MAIN_HAND, stack(action.item()));
                    default -> {}
                }
            }
        }
    }

    /** Feeds the posed stride to the walk animation, once per frame. */
    void animate() {
        if (player != null && posed) {
            player.walkAnimation.update(stride, 0.4f, 1.0f);
            // Stride is reset after use, so a frame with no new pose feeds zero speed and the walk
            // slows down.
            stride = 0.0f;
        }
    }

    void tick() {
        moving = Math.max(0, moving - 1);
        hop = Math.max(0, hop - 1);
        // Forget tosses whose item entity is gone, then advance the rest.
        tossed.removeIf(toss -> toss.item.isRemoved());
        tossed.forEach(Toss::tick);
    }

    void act(SceneContent.Puppet puppet, int stepTicks) {
        if (puppet.action() == SceneContent.Puppet.Action.APPEAR) {
            // With no target given, a scripted appearance goes to the world origin, not the scene
            // centre.
            appear(puppet.to().orElse(Vec3.ZERO));
            return;
        }
        if (player == null) return;
        switch (puppet.action()) {
            case HOLD -> player.setItemInHand(InteractionHand.MAIN_HAND, stack(puppet.item()));
            case SWING -> player.swing(InteractionHand.MAIN_HAND);
            case DROP -> drop(puppet.item());
            case MOVE -> puppet.to().ifPresent(to -> move(
                    to,
                    Math.max(1, puppet.ticks() > 0 ? puppet.ticks() : stepTicks)));
            case LOOK -> puppet.to().ifPresent(this::face);
            case VANISH -> {
                // Unlike the keyframe vanish, this does not set hidden, so a later pose brings the
                // player back.
                world.removeEntity(player.getId(), Entity.RemovalReason.DISCARDED);
                player = null;
            }
            default -> {}
        }
    }

    /** A point just ahead of the player's eyes, or null when there is no visible player. */
    @Nullable Vec3 promptAnchor(float partial) {
        return player == null || hidden
                ? null
                : player.getEyePosition(partial).add(player.getViewVector(partial).scale(1.2));
    }

    private void appear(Vec3 at) {
        // A live player is moved to the spot, not made again, so its items and state carry over.
        if (player != null && !player.isRemoved()) {
            player.snapTo(at.x, at.y, at.z, player.getYRot(), player.getXRot());
        } else {
            player = new RemotePlayer(
                    DummyWorld.ClientSupport.asClientWorld(world),
                    Minecraft.getInstance().getGameProfile()) {
                // The player is invisible to every viewer.
                public boolean isInvisibleTo(Player viewer) {
                    return true;
                }

                // Posed rigs must not accumulate footsteps off their own position
                // jumps; their walk animation comes from animate().
                @Override
                public void calculateEntityAnimation(boolean includeHeight) {
                    // A script-moved player keeps vanilla's walk animation; a posed one only takes
                    // what animate() gives it.
                    if (!posed) super.calculateEntityAnimation(includeHeight);
                }
            };
            player.snapTo(at.x, at.y, at.z, 0, 0);
            world.addEntity(player);
        }
        face(center);
    }

    private void face(Vec3 target) {
        // lookAt sets yaw and pitch, and turn() copies them into head, body and old values so
        // nothing lerps from an old facing.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, target);
        turn(player.getYRot(), player.getXRot());
        // The pending interpolation is re-aimed at its current target with the new rotation, for
        // the ticks still left of any move.
        lerp(player.getInterpolation().position(), player.getYRot(), player.getXRot(), moving);
    }

    /**
     * A move chosen by the script: the body turns instantly toward the target and the
     * position is interpolated over {@code ticks}.
     */
    private void move(Vec3 to, int ticks) {
        if (to.x != player.getX() || to.z != player.getZ()) {
            // atan2 gives radians from +X; the factor turns them into degrees and −90 fits
            // Minecraft yaw, where 0 faces +Z.
            turn((float) (Mth.atan2(to.z - player.getZ(), to.x - player.getX()) * Mth.RAD_TO_DEG) - 90.0f, 0.0f);
        }
        moving = ticks;
        lerp(to, player.getYRot(), 0.0f, ticks);
    }

    /** Interpolates the player to the given position and rotation over {@code ticks}. */
    private void lerp(Vec3 to, float yaw, float pitch, int ticks) {
        var interpolator = player.getInterpolation();
        interpolator.setInterpolationLength(ticks);
        interpolator.interpolateTo(to, yaw, pitch);
    }

    private void turn(float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.setYHeadRot(yaw);
        player.setYBodyRot(yaw);
        player.yRotO = yaw;
        player.xRotO = pitch;
        player.yHeadRotO = yaw;
        player.yBodyRotO = yaw;
    }

    /**
     * Throws the held item (or the given one if the hand is empty) forward from just
     * below eye height; its flight is simulated by {@link Toss}.
     */
    private void drop(String id) {
        // Copying the held stack keeps the thrown entity from sharing it with the hand that is
        // cleared next.
        var held = player.getMainHandItem().isEmpty() ? stack(id) : player.getMainHandItem().copy();
        player.swing(InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The swing and empty hand happen even when the id resolves to nothing to throw.
        if (held.isEmpty()) return;
        var item = new ItemEntity(world, player.getX(), player.getEyeY() - 0.3, player.getZ(), held, 0, 0, 0);
        item.setNoGravity(true); // motion is simulated by Toss
        world.addEntity(item);
        tossed.add(new Toss(
                item,
                Vec3.directionFromRotation(0, player.getYRot()).scale(0.12).add(0, 0.1, 0)));
    }

    private static final double GRAVITY = 0.03;

    /** A thrown stack in flight — see {@link #drop}. */
    private final class Toss {
        private final ItemEntity item;
        private Vec3 motion;
        private @Nullable Vec3 rest;

        Toss(ItemEntity item, Vec3 motion) {
            this.item = item;
            this.motion = motion;
        }

        void tick() {
            if (rest == null) {
                // The position moves by the old motion before gravity is taken off, a simple Euler
                // step.
                var next = item.position().add(motion);
                motion = motion.subtract(0, GRAVITY, 0);
                rest = land(next);
                // Once landed, rest stays fixed and every later tick pins the item there.
                item.setPos(rest == null ? next : rest);
            } else {
                item.setPos(rest);
            }
            item.setDeltaMovement(Vec3.ZERO); // we drive the motion; vanilla must not
        }

        private @Nullable Vec3 land(Vec3 at) {
            var pos = BlockPos.containing(at);
            var state = world.getBlockState(pos);
            if (state.getFluidState().is(FluidTags.WATER)) // floats just below the surface
                return new Vec3(
                        pos.getX() + 0.5,
                        pos.getY() + state.getFluidState().getHeight(world, pos) - 0.22,
                        pos.getZ() + 0.5);
            // A solid hit rests the item 1.1 above the block's base, just over a full cube.
            if (!state.isAir()) return new Vec3(pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5);
            // Falling below the scene floor with no block hit stops it 0.1 above the floor, so it
            // never falls forever.
            return at.y < floor ? new Vec3(pos.getX() + 0.5, floor + 0.1, pos.getZ() + 0.5) : null;
        }
    }

    static ItemStack stack(String id) {
        // An unknown id gives an empty stack, which drop() will not throw.
        return SceneTransform.item(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }
}

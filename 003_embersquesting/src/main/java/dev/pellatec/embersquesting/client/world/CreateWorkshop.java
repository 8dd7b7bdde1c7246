/*
 * Runs Create machines inside a client-side preview level. power() is called once per built scene:
 * it gives depots an item, links straight belt runs, turns bearings and pistons into contraptions
 * kept in RIGS, then sets speeds by breadth-first spreading from water wheels first, then
 * generating windmills, then any block not yet reached. use() and usable() handle clicks on
 * machines; most clicks queue a Job in JOBS, a predicate run once per game tick until it returns
 * true. frame() takes the collection of live levels, steps jobs and rigs, drops those whose level
 * is absent, and while the game is paused advances Create's animation clock by reflection. All of
 * this state is static and shared by every level.
 */
package dev.pellatec.embersquesting.client.world;

import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;
import com.simibubi.create.AllRecipeTypes;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ContraptionHandler;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.contraptions.bearing.BearingContraption;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.contraptions.bearing.WindmillBearingBlockEntity;
import com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock;
import com.simibubi.create.content.contraptions.piston.MechanicalPistonBlockEntity;
import com.simibubi.create.content.contraptions.piston.PistonContraption;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.kinetics.chainDrive.ChainDriveBlock;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import com.simibubi.create.content.kinetics.gearbox.GearboxBlockEntity;
import com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressingBehaviour;
import com.simibubi.create.content.kinetics.press.PressingRecipe;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.foundation.item.SmartInventory;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.content.RecipeView;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

/**
 * Drives Create's machines inside the world view.
 * <p>
 * Powers the placed kinetic blocks, assembles bearing and piston contraptions, and runs presses,
 * mixers, millstones, blaze burners, depots and fans on demand. Everything is dropped again once
 * its view is no longer live.
 */
public final class CreateWorkshop {

    /**
     * Base speed for each network seed; sign() flips it by block position, so a seed at (0,0,0)
     * turns at 16 and one at (1,0,0) at -16.
     */
    private static final float WHEEL = 16;

    /**
     * Item ids shown on depots: hold() picks one from the depot's position and cycle() steps to
     * the next one. Ids missing from the item registry are skipped.
     */
    private static final String[] HELD = {
            "create:andesite_alloy", "create:brass_ingot", "minecraft:iron_ingot",
            "create:copper_sheet", "create:iron_sheet",
    };
    /**
     * Mixing recipes tried in this order by mix(); the first one that exists and passes mix's
     * checks is used.
     */
    private static final Identifier[] MIXES = {
            Identifier.parse("create:mixing/brass_ingot"),
            Identifier.parse("create:mixing/andesite_alloy"),
    };
    /**
     * The one milling recipe mill() runs, always fed with wheat.
     */
    private static final Identifier MILLING = Identifier.parse("create:milling/wheat");
    /**
     * Number of still ticks before a piston reverses; mix() also uses it as a factor when working
     * out how many counted ticks a batch takes.
     */
    private static final int DWELL = 15;

    /**
     * Running machine jobs. Each is stepped at most once per game tick of its level and removed
     * when its predicate returns true, when its block entity is replaced, after 1200 steps, or
     * when it throws.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * Contraptions assembled by assemble(). Each is turned once per game tick and released through
     * drop() once its level is no longer live.
     */
    private static final List<Rig> RIGS = new ArrayList<>();
    /**
     * Create's animation tick field. It is looked up on first use while paused and kept for later
     * calls.
     */
    private static Field ticks;
    /**
     * Set once the clock field cannot be read or written; after that, frame() returns before any
     * of its timing code.
     */
    private static boolean broken;
    /**
     * System.nanoTime() of the last whole tick counted; 0 means counting has not started.
     */
    private static long last;

    private CreateWorkshop() {}

    /** Runs once when the scene is built and sets every placed kinetic block turning. */
    public static void power(Level level, Collection<BlockPos> placed) {
        // Insertion order follows the placed collection, so networks are seeded in placement
        // order. Keys are immutable copies, because a caller's position may be mutable.
        Map<BlockPos, KineticBlockEntity> kinetic = new LinkedHashMap<>();
        for (BlockPos pos : placed) {
            BlockEntity be = level.getBlockEntity(pos);
            // Only block entities whose block implements IRotate are kept, since spread() and
            // ratio() cast every block to IRotate.
            if (be instanceof KineticBlockEntity k && k.getBlockState().getBlock() instanceof IRotate) {
                kinetic.put(pos.immutable(), k);
            } else if (be instanceof DepotBlockEntity depot) {
                hold(depot);
            }
        }
        for (KineticBlockEntity k : kinetic.values()) {
            // Only the START part of a belt links the run ahead of it, so each run is linked once,
            // from its first block.
            if (k instanceof BeltBlockEntity belt && belt.getBlockState().getValue(BeltBlock.PART) == BeltPart.START) link(level, belt);
        }
        // Bearings and pistons get their contraptions assembled. One that fails only stops that one.
        for (KineticBlockEntity k : List.copyOf(kinetic.values())) {
            if (k instanceof MechanicalBearingBlockEntity || k instanceof MechanicalPistonBlockEntity) {
                try {
                    assemble(level, k);
                } catch (AssemblyException | LinkageError | RuntimeException e) {
                    Constants.LOGGER.warn("Could not assemble the Create contraption at {} in the world view", k.getBlockPos(), e);
                }
            }
        }
        // Assembly replaces blocks, so drop every entry that points at one that has gone.
        kinetic.values().removeIf(BlockEntity::isRemoved);

        // Water wheels start their networks first.
        Set<BlockPos> done = new HashSet<>();
        for (KineticBlockEntity k : kinetic.values()) {
            // The shared done set means a later seed only reaches blocks that no earlier seed has
            // already set turning.
            if (k instanceof WaterWheelBlockEntity) spread(kinetic::get, done, k, WHEEL * sign(k.getBlockPos()));
        }
        // Windmill bearings that generate a speed pass it on to what they are not already part of.
        for (KineticBlockEntity k : kinetic.values()) {
            // Windmills that generate no speed, or that an earlier network already reached, are
            // left to the final pass or kept at their current speed.
            if (k instanceof WindmillBearingBlockEntity mill && mill.getGeneratedSpeed() != 0 && !done.contains(k.getBlockPos()))
                spread(kinetic::get, done, k, mill.getGeneratedSpeed());
        }
        // Anything still standing starts a network of its own.
        for (KineticBlockEntity k : kinetic.values()) {
            // Blocks with no generator get their own seed. The sign alternates like a
            // checkerboard, so on adjacent seeds the value flips, e.g. 16 at (0,0,0) and -16 at
            // (0,1,0).
            if (!done.contains(k.getBlockPos())) spread(kinetic::get, done, k, WHEEL * sign(k.getBlockPos()));
        }

    }

    /** Kind and angle, or piston offset, of every live contraption in the level. */
    public static List<String> contraptions(Level level) {
        List<String> out = new ArrayList<>();
        for (Rig rig : RIGS) {
            // Only rigs of this level whose entity is still alive are listed.
            if (rig.level == level && rig.entity.isAlive()) {
                float at = rig.be instanceof MechanicalPistonBlockEntity piston ? piston.offset
                        : rig.entity.getAngle(1);
                // ROOT locale keeps the decimal point fixed whatever the user's language, e.g.
                // "turntable 45.00" or "piston 2.50".
                out.add(String.format(java.util.Locale.ROOT, "%s %.2f", rig.kind, at));
            }
        }
        return out;
    }

    /**
     * Tells whether a click at pos would do something, with the same targeting as use() but no
     * side effects. A depot with a press two blocks above, or a basin with a mixer two above,
     * stands for that machine.
     */
    public static boolean usable(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        BlockEntity top = level.getBlockEntity(pos.above(2));
        if (be instanceof DepotBlockEntity && top instanceof MechanicalPressBlockEntity
                || be instanceof BasinBlockEntity && top instanceof MechanicalMixerBlockEntity) be = top;
        // Blaze burners and depots are always usable; presses, mixers and millstones must be
        // turning and idle, and fans must be turning.
        return switch (be) {
            case MechanicalPressBlockEntity press -> !press.getPressingBehaviour().running && press.getSpeed() != 0
                    && level.getBlockEntity(press.getBlockPos().below(2)) instanceof DepotBlockEntity;
            case MechanicalMixerBlockEntity mixer -> !mixer.running && mixer.getSpeed() != 0
                    && level.getBlockEntity(mixer.getBlockPos().below(2)) instanceof BasinBlockEntity;
            case MillstoneBlockEntity mill -> mill.timer == 0 && mill.getSpeed() != 0;
            case EncasedFanBlockEntity fan -> fan.getSpeed() != 0;
            case BlazeBurnerBlockEntity burner -> true;
            case DepotBlockEntity depot -> true;
            case null, default -> false;
        };
    }

    /**
     * Carries out a click and returns whether anything started. The order matters: a depot under a
     * press presses before the plain depot case, which would otherwise cycle its item.
     */
    public static boolean use(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        BlockEntity top = level.getBlockEntity(pos.above(2));
        if (be instanceof MechanicalPressBlockEntity press) return press(level, press);
        if (be instanceof DepotBlockEntity && top instanceof MechanicalPressBlockEntity abovePress) return press(level, abovePress);
        if (be instanceof MechanicalMixerBlockEntity mixer) return mix(level, mixer);
        if (be instanceof BasinBlockEntity && top instanceof MechanicalMixerBlockEntity aboveMixer) return mix(level, aboveMixer);
        if (be instanceof MillstoneBlockEntity mill) return mill(level, mill);
        if (be instanceof BlazeBurnerBlockEntity burner) return feed(level, burner);
        if (be instanceof DepotBlockEntity depot) return cycle(depot);
        if (be instanceof EncasedFanBlockEntity fan && fan.getSpeed() != 0) {
            // Negating the speed reverses the fan. Rebuilding the air current makes it follow the
            // new direction.
            fan.setSpeed(-fan.getSpeed());
            fan.airCurrent.rebuild();
            return true;
        }
        return false;
    }

    public static void frame(Collection<? extends Level> live) {
        // Jobs of levels absent from live are removed without being stepped, because || stops at
        // the first true test.
        JOBS.removeIf(job -> !live.contains(job.level) || step(job));
        // For live levels the rig is turned, and turn() returns true only when the rig should go;
        // for other levels drop() releases it and always returns true.
        RIGS.removeIf(rig -> live.contains(rig.level) ? turn(rig) : drop(rig));
        if (broken) return;
        // Real time is counted in 50 ms ticks; a gap of over twenty ticks starts the count anew.
        long now = System.nanoTime();
        long step = 50_000_000L;
        // On the first call, or after a gap longer than 20 ticks (one second), only the baseline
        // is reset. A long stall therefore never makes the clock leap ahead.
        if (last == 0 || now - last > 20 * step) {
            last = now;
            return;
        }
        // While the game is paused, Create's animation clock is advanced by hand, carrying over
        // what does not make up a whole tick.
        if (Minecraft.getInstance().isPaused()) {
            // Only whole ticks are added. For example, 130 ms since last gives add = 2, last moves
            // on by 100 ms, and the remaining 30 ms counts toward the next call.
            int add = (int) ((now - last) / step);
            if (add == 0) return;
            last += add * step;
            try {
                if (ticks == null) {
                    ticks = Class.forName("net.createmod.catnip.animation.AnimationTickHolder")
                            .getDeclaredField("ticks");
                    ticks.setAccessible(true);
                }
                // The field is static, so null is the receiver; the new count is kept within range
                // by taking it modulo 1728000.
                ticks.setInt(null, (ticks.getInt(null) + add) % 1728000);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Without the clock the machines simply stand still while paused.
                broken = true;
                Constants.LOGGER.warn("Create machines in the world view stop turning while the game is paused, this Create version hides its animation clock", e);
            }
            return;
        }
        // While unpaused the baseline follows real time, so time spent playing is never added to
        // the clock after a later pause.
        last = now;
    }

    /** Drops the jobs and contraptions of views that are no longer live. */
    public static void prune(Collection<? extends Level> live) {
        JOBS.removeIf(job -> !live.contains(job.level));
        // Because && stops at the first false test, drop() runs only for rigs of levels that are
        // gone, and only those are removed.
        RIGS.removeIf(rig -> !live.contains(rig.level) && drop(rig));
    }

    /**
     * Releases every job and rig, as though no level were live.
     */
    public static void forget() {
        prune(List.of());
    }

    /**
     * Builds the machine's contraption inside the view, attaches it to the machine and takes the
     * moved blocks out of the level.
     */
    private static void assemble(Level level, KineticBlockEntity k) throws AssemblyException {
        // Only a DummyWorld can take the entity through addEntity, so any other level is left as
        // it is.
        if (!(level instanceof DummyWorld dummy)) return;
        BlockPos pos = k.getBlockPos();
        Direction facing = k.getBlockState().getValue(BlockStateProperties.FACING);
        int reach = 0;
        Contraption contraption;
        String kind;
        if (k instanceof MechanicalPistonBlockEntity) {
            // Only a retracted piston is assembled.
            if (k.getBlockState().getValue(MechanicalPistonBlock.STATE) != MechanicalPistonBlock.PistonState.RETRACTED) return;
            while (MechanicalPistonBlock.isExtensionPole(level.getBlockState(pos.relative(facing, -1 - reach)))) reach++;
            contraption = new PistonContraption(facing, false);
            kind = "piston";
        } else {
            boolean windmill = k instanceof WindmillBearingBlockEntity;
            contraption = new BearingContraption(windmill, facing);
            kind = windmill ? "windmill" : "turntable";
        }
        // If Create cannot assemble the structure, nothing in the level has changed and no rig is
        // recorded.
        if (!contraption.assemble(level, pos)) return;
        IControlContraption control = (IControlContraption) k;
        ControlledContraptionEntity entity = ControlledContraptionEntity.create(level, control, contraption);
        // The entity is placed at the contraption's anchor, the origin its block positions are
        // relative to.
        entity.setPos(contraption.anchor.getX(), contraption.anchor.getY(), contraption.anchor.getZ());
        contraption.onEntityCreated(entity);
        // The machine is switched to running, with the counted pole length for a piston. Its old
        // state is kept to put back if attaching fails.
        CompoundTag was = k.writeClient(new CompoundTag(), level.registryAccess());
        CompoundTag tag = was.copy();
        // The modified copy goes back through readClient, so the machine takes up the Running flag
        // and, for a piston, the counted ExtensionLength.
        tag.putBoolean("Running", true);
        if (reach > 0) tag.putInt("ExtensionLength", reach);
        try {
            k.readClient(tag, level.registryAccess());
            control.attach(entity);
            dummy.addEntity(entity);
            ContraptionHandler.tick(level);
        } catch (RuntimeException | LinkageError e) {
            // Undo everything so no half-built contraption is left behind.
            entity.discard();
            k.readClient(was, level.registryAccess());
            try {
                ContraptionHandler.tick(level);
            } catch (RuntimeException | LinkageError again) {
                e.addSuppressed(again);
            }
            // The original failure is rethrown, with any failure of the cleanup tick attached, so
            // power() logs it and moves on to the next machine.
            throw e;
        }
        // The contraption's blocks leave the level; the machine's own block stays, marked as moving.
        for (StructureTemplate.StructureBlockInfo info : contraption.getBlocks().values()) {
            // Stored block positions are relative to the anchor; adding the anchor gives the
            // position in the level.
            BlockPos at = info.pos().offset(contraption.anchor);
            if (at.equals(pos)) {
                level.setBlock(pos, k.getBlockState().setValue(MechanicalPistonBlock.STATE, MechanicalPistonBlock.PistonState.MOVING), 18);
                continue;
            }
            // The block entity is removed before the block is set to air, so nothing of the moved
            // block stays at that position.
            level.removeBlockEntity(at);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 18);
        }
        // A rig is recorded only after every step above has succeeded.
        RIGS.add(new Rig(level, kind, k, entity));
    }

    /**
     * A contraption being run: the level it lives in, its kind label, the controlling machine and
     * the contraption entity.
     */
    private static final class Rig {
        final Level level;
        final String kind;
        final KineticBlockEntity be;
        final ControlledContraptionEntity entity;
        /**
         * Game time of the last turn; starting at Long.MIN_VALUE makes sure the first call is
         * never skipped.
         */
        long tick = Long.MIN_VALUE;
        /**
         * Piston still-tick counter, compared with DWELL.
         */
        int held;

        Rig(Level level, String kind, KineticBlockEntity be, ControlledContraptionEntity entity) {
            this.level = level;
            this.kind = kind;
            this.be = be;
            this.entity = entity;
        }
    }

    /**
     * Advances a rig once per game tick and returns true when it should leave RIGS: when its
     * entity has died, or when reversing a piston throws.
     */
    private static boolean turn(Rig rig) {
        long now = rig.level.getGameTime();
        if (now == rig.tick) return false;
        rig.tick = now;
        if (!rig.entity.isAlive()) return drop(rig);
        // A piston that has stood still for DWELL ticks is sent back the other way, by spreading
        // the reversed speed through its whole network.
        if (rig.be instanceof MechanicalPistonBlockEntity piston) {
            try {
                // held grows only on ticks where the piston is not moving; it is not reset when
                // the piston moves. When it reaches DWELL it goes back to zero and the network is
                // reversed.
                if (piston.getMovementSpeed() != 0 || ++rig.held < DWELL) return false;
                rig.held = 0;
                float was = piston.getSpeed();
                // A fresh done set and a live level lookup carry the negated speed through the
                // whole connected network, e.g. 16 becomes -16 on the piston and on everything
                // driving it.
                spread(lookup(rig.level), new HashSet<>(), piston, -was);
                piston.onSpeedChanged(was);
            } catch (LinkageError | RuntimeException e) {
                Constants.LOGGER.warn("Stopped the Create piston at {} in the world view", piston.getBlockPos(), e);
                return true;
            }
            return false;
        }
        // Bearings need nothing here.
        return false;
    }

    /**
     * Always returns true so it can be used directly inside removeIf; a failure to release is only
     * logged.
     */
    private static boolean drop(Rig rig) {
        // Releases the contraption's client-side structure.
        try {
            rig.entity.getContraption().invalidateClientContraptionStructure();
        } catch (LinkageError | RuntimeException e) {
            Constants.LOGGER.warn("Could not release the Create contraption at {} in the world view", rig.be.getBlockPos(), e);
        }
        return true;
    }

    // --- presses -----------------------------------------------------------------------------------

    private static boolean press(Level level, MechanicalPressBlockEntity press) {
        PressingBehaviour pressing = press.getPressingBehaviour();
        BlockPos at = press.getBlockPos().below(2);
        // A press starts only while its head is idle, it is turning, and there is a depot two
        // blocks below it.
        if (pressing.running || press.getSpeed() == 0 || !(level.getBlockEntity(at) instanceof DepotBlockEntity depot)) return false;
        DepotBehaviour held = depot.getBehaviour(DepotBehaviour.TYPE);
        // A copy, so the recipe lookup never touches the stack that is on the depot.
        ItemStack input = held.getHeldItemStack().copy();
        ItemStack result = pressed(input);
        // If iron ingot has no pressing recipe either, result stays empty and the depot item is
        // never swapped during the stroke.
        if (result.isEmpty()) {
            // Nothing pressable on the depot, so an iron ingot is put there.
            input = new ItemStack(Items.IRON_INGOT);
            result = pressed(input);
            held.setCenteredHeldItem(new TransportedItemStack(input.copy()));
        }
        final ItemStack in = input;
        final ItemStack out = result;
        // Faster presses sound higher, e.g. speed 256 gives 0.75 + 256/1024 = 1.0.
        float pitch = 0.75f + Math.abs(press.getSpeed()) / 1024;
        // Create's own ticker moves the head; the job only steps in at the bottom of the stroke.
        pressing.start(PressingBehaviour.Mode.BELT);
        // The job ends as soon as the press stops running by any means other than its own branches
        // below.
        JOBS.add(new Job(level, press.getBlockPos(), press, job -> {
            if (!pressing.running) return true;
            // When runningTicks equals -120, the depot stack becomes the result and the particle
            // and sound effects play. Both tick counters then jump to 120; once runningTicks
            // passes 240 the job marks the stroke finished itself and ends.
            if (pressing.runningTicks == -120) {
                if (!out.isEmpty()) held.setCenteredHeldItem(new TransportedItemStack(out.copy()));
                pressing.makePressingParticleEffect(Vec3.atCenterOf(at).add(0, 0.5, 0), in);
                sound(AllSoundEvents.MECHANICAL_PRESS_ACTIVATION.getMainEvent(), 0.15f, pitch);
                sound(SoundEvents.ITEM_BREAK, 0.25f, pitch);
                // Skip ahead to the head's way back up.
                pressing.prevRunningTicks = 120;
                pressing.runningTicks = 120;
            } else if (pressing.runningTicks > 240) {
                pressing.running = false;
                pressing.finished = true;
                return true;
            }
            return false;
        }));
        return true;
    }

    /**
     * The recipe lookup runs against the real client level, because RecipeView's recipes are
     * queried with it and its random source rolls the results. The result is empty when there is
     * no input, no client level, no matching recipe, or an empty roll.
     */
    private static ItemStack pressed(ItemStack input) {
        ClientLevel real = Minecraft.getInstance().level;
        if (input.isEmpty() || real == null) return ItemStack.EMPTY;
        // The first result of the pressing recipe for the input, if there is one.
        return RecipeView.recipes()
                .getRecipesFor(AllRecipeTypes.PRESSING.getType(), new net.minecraft.world.item.crafting.SingleRecipeInput(input), real).findFirst()
                .map(r -> ((PressingRecipe) r.value()).rollResults(real.random))
                .filter(l -> !l.isEmpty()).map(List::getFirst).orElse(ItemStack.EMPTY);
    }

    private static boolean mix(Level level, MechanicalMixerBlockEntity mixer) {
        BlockPos at = mixer.getBlockPos().below(2);
        // A mixer starts only while idle, turning, and with a basin two blocks below it.
        if (mixer.running || mixer.getSpeed() == 0 || !(level.getBlockEntity(at) instanceof BasinBlockEntity basin)) return false;
        // Heat is read from the block under the basin, so a blaze burner there can unlock heated
        // recipes.
        BlazeBurnerBlock.HeatLevel heat = BasinBlockEntity.getHeatLevelOf(level.getBlockState(at.below()));
        // Only recipes the heat allows are used, with no fluids, at most nine item ingredients,
        // and at least one concrete item for each ingredient, because the loop below puts one item
        // per ingredient into the input slots.
        ProcessingRecipe<?, ?> recipe = recipe(MIXES, r -> r.getRequiredHeat().testBlazeBurner(heat)
                && r.getFluidIngredients().isEmpty() && r.getIngredients().size() <= 9
                && r.getIngredients().stream().allMatch(i -> i.items().findAny().isPresent()));
        if (recipe == null) return false;
        // Too slow for the mixer's minimum, so its whole network is sped up first.
        if (!mixer.isSpeedRequirementFulfilled()) boost(level, mixer);
        SmartInventory input = basin.getInputInventory();
        SmartInventory output = basin.getOutputInventory();
        clear(input);
        clear(output);
        List<Ingredient> ingredients = recipe.getIngredients();
        // Slot i gets one of the first item listed by ingredient i.
        for (int i = 0; i < ingredients.size(); i++) input.setStackInSlot(i, new ItemStack(ingredients.get(i).items().findFirst().orElseThrow()));
        float speed = Math.abs(mixer.getSpeed());
        int duration = recipe.getProcessingDuration();
        // The number of counted ticks grows with slowness and duration. At speed 64 with duration
        // 100: 512/64 = 8, log2 gives 3, ceil(1 × 15) = 15, so need = 46. At speed 256: log2(2) =
        // 1, so need = 16. A duration of 0 counts as 100.
        int need = Math.max(Mth.log2((int) (512 / speed)) * Mth.ceil((duration == 0 ? 1 : duration / 100f) * DWELL) + 1, 1);
        mixer.running = true;
        mixer.runningTicks = 0;
        JOBS.add(new Job(level, mixer.getBlockPos(), mixer, job -> {
            if (!mixer.running) return true;
            // Each stepped tick on which runningTicks is exactly 20 counts once toward need; the
            // mixing sound plays on every other count.
            if (mixer.runningTicks != 20) return false;
            if (job.held++ % 2 == 0) sound(AllSoundEvents.MIXING.getMainEvent(), 0.2f, 0.5f);
            if (job.held >= need) {
                clear(input);
                List<ItemStack> results = recipe.rollResults(level.random);
                for (int i = 0; i < Math.min(results.size(), output.getSlots()); i++) output.setStackInSlot(i, results.get(i));
                // Once enough ticks are counted, the input is emptied and the results are rolled
                // into the output slots, as many as fit. runningTicks is then moved off 20, so
                // counting stops.
                mixer.runningTicks = 21;
            }
            return false;
        }));
        return true;
    }

    private static boolean mill(Level level, MillstoneBlockEntity mill) {
        // Only an idle, turning millstone is started.
        if (mill.timer > 0 || mill.getSpeed() == 0) return false;
        ProcessingRecipe<?, ?> recipe = recipe(new Identifier[] {MILLING}, r -> true);
        if (recipe == null) return false;
        ItemStack input = new ItemStack(Items.WHEAT);
        mill.inputInv.setStackInSlot(0, input.copy());
        // The timer is capped, e.g. duration 150 with processing speed 2 gives min(150, 120) =
        // 120.
        mill.timer = Math.min(recipe.getProcessingDuration(), 60 * mill.getProcessingSpeed());
        JOBS.add(new Job(level, mill.getBlockPos(), mill, job -> {
            // The job ends on its own if the input slot has been emptied elsewhere.
            if (mill.inputInv.getStackInSlot(0).isEmpty()) return true;
            if (job.held++ % 4 == 0) sound(AllSoundEvents.CRUSHING_1.getMainEvent(), 0.15f, 1.5f);
            // The job waits until the timer has fallen to the processing speed or below, then
            // finishes the batch itself: it empties the input, zeroes the timer and rolls the
            // result.
            if (mill.timer > mill.getProcessingSpeed()) return false;
            mill.inputInv.setStackInSlot(0, ItemStack.EMPTY);
            mill.timer = 0;
            List<ItemStack> results = recipe.rollResults(level.random);
            // If the roll gives nothing, the wheat itself is shown.
            ItemStack made = results.isEmpty() ? input : results.getFirst();
            // The result goes onto a depot beside the millstone, or bursts out as particles.
            DepotBlockEntity depot = null;
            // The first horizontal neighbour that is a depot, in Direction.Plane.HORIZONTAL order,
            // gets the result.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (level.getBlockEntity(mill.getBlockPos().relative(d)) instanceof DepotBlockEntity found) {
                    depot = found;
                    break;
                }
            }
            if (depot != null) {
                DepotBehaviour held = depot.getBehaviour(DepotBehaviour.TYPE);
                held.setCenteredHeldItem(new TransportedItemStack(made));
                sound(AllSoundEvents.DEPOT_PLOP.getMainEvent(), 0.3f, 1f);
            } else {
                Vec3 center = Vec3.atCenterOf(mill.getBlockPos()).add(0, 0.5, 0);
                // Twelve item particles rise from the top of the millstone, with a small random
                // sideways drift.
                for (int i = 0; i < 12; i++) {
                    level.addParticle(new ItemParticleOption(ParticleTypes.ITEM, made.getItem()), center.x, center.y, center.z,
                            (level.random.nextFloat() - 0.5f) * 0.15f, 0.15f, (level.random.nextFloat() - 0.5f) * 0.15f);
                }
            }
            return true;
        }));
        return true;
    }

    // --- plumbing ----------------------------------------------------------------------------------

    /** The first of the given recipes that exists and fits, or null. */
    private static ProcessingRecipe<?, ?> recipe(Identifier[] ids, java.util.function.Predicate<ProcessingRecipe<?, ?>> fits) {
        // Returns null when no client level is loaded; ids that are not in RecipeView or are not
        // processing recipes are skipped.
        ClientLevel real = Minecraft.getInstance().level;
        if (real == null) return null;
        for (Identifier id : ids) {
            if (RecipeView.recipes().byKey(ResourceKey.create(Registries.RECIPE, id)) instanceof RecipeHolder<?> held && held.value() instanceof ProcessingRecipe<?, ?> r && fits.test(r)) return r;
        }
        return null;
    }

    /**
     * Empties every slot of the inventory.
     */
    private static void clear(SmartInventory inv) {
        for (int i = 0; i < inv.getSlots(); i++) inv.setStackInSlot(i, ItemStack.EMPTY);
    }

    /**
     * Raises the machine's network to the smallest whole multiple of its speed that meets the
     * machine's minimum required speed.
     */
    private static void boost(Level level, KineticBlockEntity k) {
        // Requires a non-zero speed, which mix() checks before calling this. For example, speed
        // -16 with a minimum of 30 gives ceil(30/16) = 2, so the network turns at -32, keeping its
        // sign.
        float min = ((IRotate) k.getBlockState().getBlock()).getMinimumRequiredSpeedLevel().getSpeedValue();
        float speed = k.getSpeed() * Mth.ceil(min / Math.abs(k.getSpeed()));
        spread(lookup(level), new HashSet<>(), k, speed);
    }

    /**
     * Reads the level live with the same filter that power() uses; positions that fail it count as
     * unconnected in spread().
     */
    private static Function<BlockPos, KineticBlockEntity> lookup(Level level) {
        return target -> {
            BlockEntity found = level.getBlockEntity(target);
            return found instanceof KineticBlockEntity kinetic && kinetic.getBlockState().getBlock() instanceof IRotate
                    ? kinetic : null;
        };
    }

    private static void sound(net.minecraft.sounds.SoundEvent event, float volume, float pitch) {
        // forUI takes pitch before volume. A UI sound is not positional, so it is heard wherever
        // the view's camera stands.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
    }

    // --- blaze burners -----------------------------------------------------------------------------

    private static boolean feed(Level level, BlazeBurnerBlockEntity burner) {
        BlockPos pos = burner.getBlockPos();
        BlockState state = burner.getBlockState();
        // Feeding makes the burner seethe; after 200 ticks it falls back to kindled.
        if (state.getValue(BlazeBurnerBlock.HEAT_LEVEL) != BlazeBurnerBlock.HeatLevel.SEETHING) heat(level, burner, BlazeBurnerBlock.HeatLevel.SEETHING);
        burner.spawnParticleBurst(true);
        sound(AllSoundEvents.BLAZE_MUNCH.getMainEvent(), 0.3f, 1f);
        sound(SoundEvents.BLAZE_SHOOT, 0.15f, 0.7f);
        // Any earlier burner job at this position is removed first, so feeding again restarts the
        // countdown instead of stacking jobs.
        JOBS.removeIf(j -> j.level == level && j.pos.equals(pos));
        JOBS.add(new Job(level, pos, burner, job -> {
            // held runs from 0 to 199 on the first 200 steps; the burner cools on the next step.
            if (job.held++ < 200) return false;
            heat(level, burner, BlazeBurnerBlock.HeatLevel.KINDLED);
            burner.spawnParticleBurst(false);
            return true;
        }));
        return true;
    }

    private static void heat(Level level, BlazeBurnerBlockEntity burner, BlazeBurnerBlock.HeatLevel heat) {
        // Heat is kept in the block state, so it is set with setBlock and not on the block entity.
        level.setBlock(burner.getBlockPos(), burner.getBlockState().setValue(BlazeBurnerBlock.HEAT_LEVEL, heat), 18);
        sound(SoundEvents.BLAZE_AMBIENT, 0.2f, 1.1f);
    }

    private static boolean cycle(DepotBlockEntity depot) {
        DepotBehaviour behavior = depot.getBehaviour(DepotBehaviour.TYPE);
        Identifier now = BuiltInRegistries.ITEM.getKey(behavior.getHeldItemStack().getItem());
        // An item not in HELD (an empty depot included) gives -1, so i = 1 selects the first
        // entry. Holding brass_ingot (index 1) moves on to iron_ingot (index 2).
        int at = List.of(HELD).indexOf(now.toString());
        // Tries the following entries in turn, wrapping around, and returns false only when none
        // of the ids is registered.
        for (int i = 1; i <= HELD.length; i++) {
            Identifier key = Identifier.parse(HELD[(at + i) % HELD.length]);
            if (BuiltInRegistries.ITEM.containsKey(key)) {
                behavior.setCenteredHeldItem(new TransportedItemStack(new ItemStack(BuiltInRegistries.ITEM.getValue(key))));
                sound(AllSoundEvents.DEPOT_PLOP.getMainEvent(), 0.3f, 1f);
                return true;
            }
        }
        return false;
    }

    // --- jobs --------------------------------------------------------------------------------------

    private static final class Job {
        final Level level;
        final BlockPos pos;
        final BlockEntity be;
        final java.util.function.Predicate<Job> step;
        /**
         * Game time of the last step; Long.MIN_VALUE lets the first step through.
         */
        long tick = Long.MIN_VALUE;
        /**
         * Steps taken, limited to 1200.
         */
        int age;
        /**
         * Free counter for the step predicate to use.
         */
        int held;

        Job(Level level, BlockPos pos, BlockEntity be, java.util.function.Predicate<Job> step) {
            this.level = level;
            this.pos = pos.immutable();
            this.be = be;
            this.step = step;
        }
    }

    /**
     * Returns true when the job should be removed: when the block entity at its position is no
     * longer the one it started with, after 1200 steps, when the predicate returns true, or when
     * it throws.
     */
    private static boolean step(Job job) {
        long now = job.level.getGameTime();
        if (now == job.tick) return false;
        job.tick = now;
        if (job.level.getBlockEntity(job.pos) != job.be || ++job.age > 1200) return true;
        try {
            return job.step.test(job);
        } catch (LinkageError | RuntimeException e) {
            Constants.LOGGER.warn("Stopped the Create machine at {} in the world view", job.pos, e);
            return true;
        }
    }

    // --- small things ------------------------------------------------------------------------------

    private static float sign(BlockPos pos) {
        // Parity of the coordinate sum. Neighbours always differ, e.g. (2,0,3) sums to 5, giving
        // -1; & 1 also works for negative sums.
        return ((pos.getX() + pos.getY() + pos.getZ()) & 1) == 0 ? 1 : -1;
    }

    private static void hold(DepotBlockEntity depot) {
        DepotBehaviour behavior = depot.getBehaviour(DepotBehaviour.TYPE);
        BlockPos pos = depot.getBlockPos();
        // Chooses an id from the x and z coordinates; floorMod keeps negatives in range. For
        // example, (1,y,2) gives 65 mod 5 = 0 (andesite_alloy) and (-1,y,0) gives -31 mod 5 = 4
        // (iron_sheet). y is ignored, so depots in one column show the same item.
        String id = HELD[Math.floorMod(pos.getX() * 31 + pos.getZ() * 17, HELD.length)];
        Identifier key = Identifier.parse(id);
        // If the depot has no depot behaviour or the id is not registered, the depot is left as it
        // is.
        if (behavior != null && BuiltInRegistries.ITEM.containsKey(key)) {
            behavior.setCenteredHeldItem(new TransportedItemStack(new ItemStack(BuiltInRegistries.ITEM.getValue(key))));
        }
    }

    private static void link(Level level, BeltBlockEntity start) {
        Direction facing = start.getBlockState().getValue(BeltBlock.HORIZONTAL_FACING);
        List<BeltBlockEntity> chain = new ArrayList<>();
        // Walks forward from the start while each block is a flat belt facing the same way; a
        // slope, a turn or a non-belt ends the run.
        for (BlockPos pos = start.getBlockPos(); level.getBlockEntity(pos) instanceof BeltBlockEntity belt
                && belt.getBlockState().getValue(BeltBlock.SLOPE) == BeltSlope.HORIZONTAL
                && belt.getBlockState().getValue(BeltBlock.HORIZONTAL_FACING) == facing; pos = pos.relative(facing)) {
            chain.add(belt);
            // Stops after the first END part, unless that part is the start itself.
            if (belt != start && belt.getBlockState().getValue(BeltBlock.PART) == BeltPart.END) break;
        }
        for (int i = 0; i < chain.size(); i++) {
            BeltBlockEntity belt = chain.get(i);
            belt.setController(start.getBlockPos());
            belt.beltLength = chain.size();
            // Each belt in the run gets the start as its controller, the run length and its place
            // in it, e.g. start, middle, end give length 3 and indices 0, 1 and 2.
            belt.index = i;
        }
    }

    /**
     * Sets {@code seed} turning and carries its speed across every connection, scaled by the
     * ratio of each one.
     */
    private static void spread(Function<BlockPos, KineticBlockEntity> kinetic, Set<BlockPos> done, KineticBlockEntity seed, float speed) {
        // Breadth-first from seed. A block is given a speed only once, by the first path that
        // reaches it, and records the block it came from as its source. Blocks skipped because the
        // ratio is 0 are not marked done, so another path can still reach them.
        seed.setSpeed(speed);
        done.add(seed.getBlockPos());
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();
        queue.add(seed);
        while (!queue.isEmpty()) {
            KineticBlockEntity from = queue.poll();
            BlockState state = from.getBlockState();
            List<BlockPos> around = new ArrayList<>();
            for (Direction d : Direction.values()) around.add(from.getBlockPos().relative(d));
            // Create is given the six neighbours and may add further candidates, such as diagonal
            // cogs.
            for (BlockPos pos : from.addPropagationLocations((IRotate) state.getBlock(), state, around)) {
                KineticBlockEntity to = kinetic.apply(pos);
                if (to == null || done.contains(pos)) continue;
                float ratio = ratio(from, to);
                if (ratio == 0) continue;
                to.setSource(from.getBlockPos());
                to.setSpeed(from.getSpeed() * ratio);
                done.add(pos);
                queue.add(to);
            }
        }
    }

    /**
     * Returns the speed multiplier from one block to another, or 0 when they do not connect.
     * Create's own propagateRotationTo is asked first; then come shaft-to-shaft, chain drive,
     * large-to-large cog, large-to-small cog, small-to-large cog and small-to-small cog, in that
     * order.
     */
    private static float ratio(KineticBlockEntity from, KineticBlockEntity to) {
        BlockState fromState = from.getBlockState();
        BlockState toState = to.getBlockState();
        IRotate fromRotate = (IRotate) fromState.getBlock();
        IRotate toRotate = (IRotate) toState.getBlock();
        BlockPos diff = to.getBlockPos().subtract(from.getBlockPos());
        Direction dir = Direction.getNearest(diff.getX(), diff.getY(), diff.getZ());
        Level level = from.getLevel();
        boolean beside = diff.distManhattan(BlockPos.ZERO) == 1;
        boolean axes = beside && fromRotate.hasShaftTowards(level, from.getBlockPos(), fromState, dir)
                && toRotate.hasShaftTowards(level, to.getBlockPos(), toState, dir.getOpposite());
        boolean cogs = ICogWheel.isSmallCog(fromState) && ICogWheel.isSmallCog(toState);
        float custom = from.propagateRotationTo(to, fromState, toState, diff, axes, cogs);
        if (custom != 0) return custom;
        if (axes) return face(from, dir);
        if (fromState.getBlock() instanceof ChainDriveBlock && toState.getBlock() instanceof ChainDriveBlock)
            return ChainDriveBlock.areBlocksConnected(fromState, toState, dir) ? ChainDriveBlock.getRotationSpeedModifier(from, to) : 0;
        if (ICogWheel.isLargeCog(fromState) && ICogWheel.isLargeCog(toState)) {
            Direction.Axis fromAxis = fromState.getValue(BlockStateProperties.AXIS);
            Direction.Axis toAxis = toState.getValue(BlockStateProperties.AXIS);
            // Large cogs on the same axis do not mesh here.
            if (fromAxis == toAxis) return 0;
            for (Direction.Axis axis : Direction.Axis.values()) {
                int coord = axis.choose(diff.getX(), diff.getY(), diff.getZ());
                // Each cog's own axis must carry a non-zero offset, and the third axis must carry
                // none, so the cogs sit diagonally at right angles.
                if (axis != fromAxis && axis != toAxis ? coord != 0 : coord == 0) return 0;
            }
            // The direction follows the signs of the two offsets. With from on X and to on Y, diff
            // (1,1,0) gives 1, and (1,-1,0) gives -1.
            return (fromAxis.choose(diff.getX(), diff.getY(), diff.getZ()) > 0) ^ (toAxis.choose(diff.getX(), diff.getY(), diff.getZ()) > 0) ? -1 : 1;
        }
        // A large cog drives a small one at twice the speed, reversed, e.g. 16 becomes -32; the
        // other way round, 16 becomes -8.
        if (ICogWheel.isLargeCog(fromState) && ICogWheel.isSmallCog(toState) && meshes(fromState, toState, toRotate, diff)) return -2;
        if (ICogWheel.isLargeCog(toState) && ICogWheel.isSmallCog(fromState) && meshes(toState, fromState, fromRotate, diff)) return -0.5f;
        // Two side-by-side small cogs on the same axis, offset across that axis, turn at the same
        // speed in opposite directions.
        if (cogs && beside && !ICogWheel.isLargeCog(toState)
                && dir.getAxis() != fromRotate.getRotationAxis(fromState)
                && fromRotate.getRotationAxis(fromState) == toRotate.getRotationAxis(toState))
            return -1;
        return 0;
    }

    /**
     * A gearbox with a source reverses some of its shaft outputs: along the source axis it returns
     * 1 toward the source face and -1 opposite it; across that axis the sign depends on whether
     * the two faces point the same way along their axes. Any other shaft returns 1.
     */
    private static float face(KineticBlockEntity be, Direction dir) {
        if (be instanceof GearboxBlockEntity gearbox && gearbox.hasSource()) {
            Direction source = gearbox.getSourceFacing();
            if (dir.getAxis() == source.getAxis()) return dir == source ? 1 : -1;
            return dir.getAxisDirection() == source.getAxisDirection() ? -1 : 1;
        }
        return 1;
    }

    /**
     * True when the small cog shares the large cog's axis, has no offset along that axis, and is
     * offset by exactly one on both other axes. With axis Y, (1,0,-1) meshes but (1,0,0) does not.
     */
    private static boolean meshes(BlockState large, BlockState small, IRotate smallRotate, BlockPos diff) {
        Direction.Axis axis = large.getValue(BlockStateProperties.AXIS);
        if (axis != smallRotate.getRotationAxis(small) || axis.choose(diff.getX(), diff.getY(), diff.getZ()) != 0) return false;
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other != axis && Math.abs(other.choose(diff.getX(), diff.getY(), diff.getZ())) != 1) return false;
        }
        return true;
    }

}

/*
 * Fakes block interactions and ambient animation on a client-side Level by changing states
 * directly with setBlock and block events, collecting sounds and playing them once the change is
 * made. Delayed follow-ups go into the static JOBS list, and frame() must be called regularly with
 * the live levels to fire the due ones and report positions to remesh. ambient() is called per
 * level with the collection of core positions and keeps a scan of it in the weak SHOWN map. A
 * click that returns REMESH invalidates that scan so the next ambient pass rescans, and clear()
 * drops both static stores.
 */
package dev.pellatec.embersquesting.client.world;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.mixin.BaseSpawnerAccessor;
import dev.pellatec.embersquesting.platform.ClientHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ParticleUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.BlastFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.SmokerBlock;
import net.minecraft.world.level.block.SpawnerBlock;
import net.minecraft.world.level.block.SporeBlossomBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.ComparatorMode;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Client-side clicks on blocks in the world view and the ambient animation of the blocks shown there.
 *
 * <p>{@code usable} says whether a block would react, {@code use} animates the click, and delayed effects such as a
 * button releasing, a lid closing or a cake growing back are queued as jobs and run by {@code frame}.
 */
public final class WorldBlocks {

    /**
     * Update flags handed to every setBlock call in this class, so all state changes here go
     * through the same update path.
     */
    private static final int FLAGS = 18;
    /**
     * Ticks an opened chest, ender chest or barrel stays open before its CLOSE job shuts it;
     * reopening restarts the count.
     */
    private static final int LID = 40;

    /**
     * Ticks after the latest bite before a cake goes back to zero bites; each bite reschedules the
     * job, so the wait counts from the last one.
     */
    private static final int REGROW = 600;

    /**
     * Ticks a clicked spawner stays busy, spinning four times faster and giving three flame pairs
     * per pass instead of one.
     */
    private static final int BOOST = 60;

    /**
     * Ticks a clicked enchanting table stays busy, during which each ambient pass opens its book
     * and flips pages.
     */
    private static final int READ = 100;

    /**
     * Degrees added to a spawner's spin each ambient pass; busy spawners add four times this, 18
     * degrees.
     */
    private static final double SPIN = 4.5;

    /**
     * Share of positions animated per pass, rounded randomly: 23 positions give 4.6 plus a random
     * fraction, so 4 calls or, 60 percent of the time, 5.
     */
    private static final float RATE = 0.2F;

    /**
     * Much lower share for spore blossoms: 100 of them always give one call, 150 give one or two.
     */
    private static final float SPORES = 0.01F;
    /** Most animation calls per ambient pass over one level's core. */
    private static final int CALLS = 64;

    /**
     * Pending delayed changes across all levels; later() keeps at most one job per level, position
     * and kind.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    /**
     * Cached scan per level; weak keys let an unloaded level and its cache be collected even
     * without clear().
     */
    private static final Map<Level, Shown> SHOWN = new WeakHashMap<>();

    /**
     * Per block class, whether it animates, resolved once by reflection in animates() and reused
     * across scans and levels.
     */
    private static final Map<Class<?>, Boolean> ANIMATED = new HashMap<>();

    /** Mobs given to an empty spawner outside the nether; zombies are twice as likely. */
    private static final EntityType<?>[] DUNGEON = {
            EntityTypes.ZOMBIE,
            EntityTypes.ZOMBIE,
            EntityTypes.SKELETON,
            EntityTypes.SPIDER
    };

    /** The sound and particle each work station gives when used. */
    private static final Map<Block, Bench> BENCHES = Map.of(
            Blocks.CRAFTING_TABLE,
            new Bench(SoundEvents.CRAFTER_CRAFT, item(Items.WOODEN_PICKAXE), 1.0),
            Blocks.FLETCHING_TABLE,
            new Bench(SoundEvents.VILLAGER_WORK_FLETCHER, item(Items.FEATHER), 1.0),
            Blocks.SMITHING_TABLE,
            new Bench(SoundEvents.SMITHING_TABLE_USE, item(Items.NETHERITE_INGOT), 1.0),
            Blocks.LOOM,
            new Bench(SoundEvents.UI_LOOM_TAKE_RESULT, item(Items.STRING), 1.0),
            Blocks.CARTOGRAPHY_TABLE,
            new Bench(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, item(Items.PAPER), 1.0),
            Blocks.STONECUTTER,
            new Bench(SoundEvents.UI_STONECUTTER_TAKE_RESULT,
                    new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                    0.6),
            Blocks.GRINDSTONE,
            new Bench(SoundEvents.GRINDSTONE_USE, ParticleTypes.CRIT, 0.9),
            Blocks.BREWING_STAND,
            new Bench(SoundEvents.BREWING_STAND_BREW, ParticleTypes.BUBBLE_POP, 0.6)
    );

    /** Drops all pending jobs and cached scans. */
    public static void clear() {
        // Jobs hold their levels strongly, so clearing them is also what lets the weak map drop
        // those levels.
        JOBS.clear();
        SHOWN.clear();
    }

    /** What happened to the click. */
    public enum Use {
        /** Not handled here. */
        NONE,
        /** Handled; no remesh is needed. */
        DONE,
        /** Handled, and the block changed so its mesh has to be rebuilt. */
        REMESH
    }

    /**
     * Delayed change a Job applies in fire(): RELEASE unpresses a button, CLOSE shuts a barrel or
     * chest lid, REGROW restores a bitten cake.
     */
    private enum Kind {
        RELEASE,
        CLOSE,
        REGROW
    }

    /**
     * at is the game time from which the job is due; frame() fires it once the level's
     * getGameTime() reaches that value.
     */
    private record Job(Level level, BlockPos pos, long at, Kind kind) {
    }

    /**
     * y is the height above the block's base where the use particles appear, so 1.0 puts them at
     * the top face.
     */
    private	record Bench(SoundEvent sound, ParticleOptions particle, double y) {
    }

    /** The blocks of one level's core worth animating, rebuilt when the core changes. */
    private static final class Shown {
        /**
         * The collection object and size seen at the last scan; ambient() rescans when either
         * differs, and use() sets core to null to force that.
         */
        Collection<BlockPos> core;
        int size;
        /**
         * A position lands in at most one of animated, lava and spores, while spawners is filled
         * independently of them.
         */
        final List<BlockPos> animated = new ArrayList<>();
        final List<BlockPos> lava = new ArrayList<>();
        final List<BlockPos> spores = new ArrayList<>();
        final List<BlockPos> spawners = new ArrayList<>();
        /**
         * Position to the game time at which its busy window ends; expired entries are dropped at
         * the start of each ambient pass.
         */
        final Map<BlockPos, Long> busy = new HashMap<>();
    }

    private WorldBlocks() {
    }

    /** Whether a click on the block at {@code pos} would be handled by {@code use}. */
    public static boolean usable(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (block instanceof ButtonBlock) {
            // A pressed button is waiting for its RELEASE job, so it ignores further clicks.
            return !state.getValue(ButtonBlock.POWERED);
        } else if (block instanceof CakeBlock) {
            // Six bites is the limit, so the +1 in apply() never passes 6: a cake at 5 bites takes
            // one more click and then refuses.
            return state.getValue(CakeBlock.BITES) < 6;
        } else if (block instanceof CampfireBlock || block instanceof AbstractCandleBlock) {
            // A lit one can always be put out, but an unlit one only lights when its fluid state
            // is empty, so a waterlogged one stays dark.
            return state.getValue(BlockStateProperties.LIT) || state.getFluidState().isEmpty();
        } else if (block instanceof BellBlock) {
            // Bells, spawners and enchanting tables need their block entity, which apply() and
            // ambient() cast or read.
            return level.getBlockEntity(pos) instanceof BellBlockEntity;
        } else if (block instanceof SpawnerBlock) {
            return level.getBlockEntity(pos) instanceof SpawnerBlockEntity;
        } else if (block instanceof EnchantingTableBlock) {
            return level.getBlockEntity(pos) instanceof EnchantingTableBlockEntity;
        } else if (block instanceof AbstractCauldronBlock) {
            // Any other cauldron block is refused, since apply() only moves between these two.
            return state.is(Blocks.CAULDRON) || state.is(Blocks.WATER_CAULDRON);
        }
        // The remaining kinds react in any state; BENCHES matches only the exact blocks it lists.
        return block instanceof DoorBlock
                || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock
                || block instanceof LeverBlock
                || block instanceof NoteBlock
                || block instanceof ChestBlock
                || block instanceof EnderChestBlock
                || block instanceof BarrelBlock
                || block instanceof ComposterBlock
                || BENCHES.containsKey(block)
                || block instanceof AnvilBlock
                || block instanceof AbstractFurnaceBlock
                || block instanceof LecternBlock
                || block instanceof EndPortalFrameBlock
                || block instanceof RespawnAnchorBlock
                || block instanceof RepeaterBlock
                || block instanceof ComparatorBlock
                || block instanceof DaylightDetectorBlock
                || block instanceof DispenserBlock
                || block instanceof CropBlock
                || block instanceof SweetBerryBushBlock
                || block instanceof NetherWartBlock;
    }

    /** Animate the click and say what it did. */
    public static Use use(Level level, BlockPos pos) {
        // Sounds are collected while the block changes and played together afterwards, the same
        // way frame() plays its jobs' sounds.
        List<SoundInstance> sounds = new ArrayList<>();
        Use done = use(level, pos, sounds);
        play(sounds);
        return done;
    }

    /** Runs the jobs that are due, drops those whose level is no longer live, and returns the positions to remesh. */
    public static List<BlockPos> frame(Collection<? extends Level> live) {
        // Returns the immutable empty list without touching anything when nothing is pending.
        if (JOBS.isEmpty()) {
            return List.of();
        }
        List<SoundInstance> sounds = new ArrayList<>();
        List<BlockPos> remesh = new ArrayList<>();
        // Iterates a copy because jobs are removed from JOBS inside the loop.
        for (Job job : List.copyOf(JOBS)) {
            // A job whose level is not in live is discarded without firing, so a closed or
            // switched level leaves nothing queued.
            if (!live.contains(job.level)) {
                JOBS.remove(job);
            } else if (job.level.getGameTime() >= job.at) {
                JOBS.remove(job);
                if (fire(job, sounds)) {
                    remesh.add(job.pos);
                }
            }
        }
        play(sounds);
        return remesh;
    }

    /** Per-frame ambient effects over the core: spinning spawners, busy enchanting tables, and a budget of
     * {@code animateTick} calls spread over the blocks that animate. */
    static void ambient(Level level, Collection<BlockPos> core, RandomSource random) {
        // Creates the level's cache on first use, then rescans whenever a different core
        // collection is passed or its size has changed.
        Shown shown = SHOWN.computeIfAbsent(level, k -> new Shown());
        if (shown.core != core || shown.size != core.size()) {
            scan(level, core, shown, random);
        }
        long now = level.getGameTime();
        // Drops expired busy marks, so the loops below only see spawners and tables still within
        // their BOOST or READ window.
        shown.busy.values().removeIf(at -> at <= now);
        // Every listed spawner spins each pass and costs one call from the budget below.
        for (BlockPos pos : shown.spawners) {
            if (level.getBlockEntity(pos) instanceof SpawnerBlockEntity spawner) {
                spin(level, pos, spawner.getSpawner(), shown.busy.containsKey(pos), random);
            }
        }
        // Busy tables are read whether or not the scan listed them, since busy entries come from
        // clicks.
        for (BlockPos pos : shown.busy.keySet()) {
            if (level.getBlockEntity(pos) instanceof EnchantingTableBlockEntity table) {
                read(table, random);
            }
        }
        // The animateTick budget is CALLS minus the spawner count, spent in order on animated
        // blocks, spore blossoms and then lava, so lava gets what is left: with 4 spawners 60
        // remain, and if animated uses 12 and spores 0, lava may use up to 48. Many spawners push
        // it below zero, which animate() treats as none.
        int budget = CALLS - shown.spawners.size();
        budget -= animate(level, shown.animated, budget, RATE, random);
        budget -= animate(level, shown.spores, budget, SPORES, random);
        animate(level, shown.lava, budget, RATE, random);
    }

    /**
     * Entry that lets the caller collect sounds itself; a REMESH also clears the cached core so
     * the next ambient() pass rescans the changed blocks.
     */
    static Use use(Level level, BlockPos pos, List<SoundInstance> sounds) {
        Use done = apply(level, pos, sounds);
        Shown shown = SHOWN.get(level);
        if (done == Use.REMESH && shown != null) {
            shown.core = null;
        }
        return done;
    }

    private static Use apply(Level level, BlockPos pos, List<SoundInstance> sounds) {
        // usable() is checked first, so each branch below can rely on the property, block entity
        // or range it confirmed.
        if (!usable(level, pos)) {
            return Use.NONE;
        }

        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        // Work stations change no state; they only pop their particle and sound, so they return
        // DONE.
        Bench bench = BENCHES.get(block);
        if (bench != null) {
            pop(level, pos, bench.particle, bench.y, 8);
            sound(sounds, bench.sound, 0.6F, pitch(level));
            return Use.DONE;
        }

        // Branches that fall out of the switch end in REMESH; bell, note block, both chest kinds,
        // spawner, enchanting table, lectern and dispenser return DONE themselves.
        switch (block) {
            // Flips OPEN on both halves through door(); the sound comes from the door's own
            // BlockSetType.
            case DoorBlock door -> {
                boolean open = !state.getValue(DoorBlock.OPEN);
                door(level, pos, state, open, false);
                sound(sounds,
                        open ? door.type().doorOpen() : door.type().doorClose(),
                        0.5F, pitch(level));
            }
            case TrapDoorBlock trapdoor -> {
                boolean open = !state.getValue(TrapDoorBlock.OPEN);
                level.setBlock(pos, state.setValue(TrapDoorBlock.OPEN, open), FLAGS);
                // The block set is recovered from the registry name by type(), which falls back to
                // oak for names it cannot match.
                BlockSetType type = type(block, "_trapdoor");
                sound(sounds, open ? type.trapdoorOpen() : type.trapdoorClose(), 0.5F, pitch(level));
            }
            case FenceGateBlock gate -> {
                boolean open = !state.getValue(FenceGateBlock.OPEN);
                level.setBlock(pos, state.setValue(FenceGateBlock.OPEN, open), FLAGS);
                // The gate's sound for the new open state is looked up through the platform
                // helper.
                sound(sounds, ClientHelper.getInstance().gateSound(gate, open), 0.5F, pitch(level));
            }
            case LeverBlock lever -> {
                // cycle flips the boolean POWERED, and the new value is read back so power(), the
                // click pitch and the spark all follow it.
                BlockState pulled = state.cycle(LeverBlock.POWERED);
                level.setBlock(pos, pulled, FLAGS);
                boolean on = pulled.getValue(LeverBlock.POWERED);
                power(level, pos, on, sounds);
                sound(sounds, SoundEvents.LEVER_CLICK, 0.3F, on ? 0.6F : 0.5F);
                if (on) {
                    spark(level, pos, pulled);
                }
            }
            case ButtonBlock button -> {
                // usable() only lets an unpowered button through, so this always presses it;
                // power() then lights adjacent lamps and opens adjacent doors.
                level.setBlock(pos, state.setValue(ButtonBlock.POWERED, true), FLAGS);
                power(level, pos, true, sounds);
                sound(sounds, type(block, "_button").buttonClickOn(), 0.3F, 1.0F);
                // Schedules the release after 30 ticks for wooden buttons and 20 for the rest;
                // later() replaces any earlier pending release here.
                later(level, pos, state.is(BlockTags.WOODEN_BUTTONS) ? 30 : 20, Kind.RELEASE);
            }
            case BellBlock bell -> {
                ((BellBlockEntity) level.getBlockEntity(pos)).onHit(state.getValue(BellBlock.FACING));
                sound(sounds, SoundEvents.BELL_BLOCK, 0.6F, 1.0F);
                return Use.DONE;
            }
            case NoteBlock note -> {
                // NOTE cycles through its range and wraps back to the lowest note; note() then
                // plays the new state.
                BlockState tuned = state.cycle(NoteBlock.NOTE);
                level.setBlock(pos, tuned, FLAGS);
                note(level, pos, tuned, sounds);
                return Use.DONE;
            }
            case ChestBlock chest -> {
                // Chests only fire lid block events, so they take the DONE path without a remesh.
                return lid(level, pos, state, sounds);
            }
            case EnderChestBlock chest -> {
                return lid(level, pos, state, sounds);
            }
            case BarrelBlock barrel -> {
                boolean open = !state.getValue(BarrelBlock.OPEN);
                level.setBlock(pos, state.setValue(BarrelBlock.OPEN, open), FLAGS);
                sound(sounds,
                        open ? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE,
                        0.4F, pitch(level));
                // Opening schedules the automatic close; closing by hand cancels the pending one.
                closing(level, pos, open);
            }
            case CampfireBlock campfire -> {
                boolean lit = !state.getValue(CampfireBlock.LIT);
                level.setBlock(pos, state.setValue(CampfireBlock.LIT, lit), FLAGS);
                if (lit) {
                    sound(sounds, SoundEvents.FLINTANDSTEEL_USE, 0.6F,
                            0.8F + level.getRandom().nextFloat() * 0.4F);
                } else {
                    // dowse is given no entity and the state from before the click.
                    CampfireBlock.dowse(null, level, pos, state);
                    sound(sounds, SoundEvents.GENERIC_EXTINGUISH_FIRE, 0.4F, 1.0F);
                }
            }
            case AbstractCandleBlock candle -> {
                boolean lit = !state.getValue(AbstractCandleBlock.LIT);
                level.setBlock(pos, state.setValue(AbstractCandleBlock.LIT, lit), FLAGS);
                if (lit) {
                    sound(sounds, SoundEvents.FLINTANDSTEEL_USE, 0.6F,
                            0.8F + level.getRandom().nextFloat() * 0.4F);
                } else {
                    // Three smoke particles rise from random spots within the middle 0.3 of the
                    // block at 0.7 height, x and z each from 0.35 to 0.65.
                    for (int i = 0; i < 3; i++) {
                        level.addParticle(ParticleTypes.SMOKE,
                                pos.getX() + 0.35 + level.getRandom().nextFloat() * 0.3,
                                pos.getY() + 0.7,
                                pos.getZ() + 0.35 + level.getRandom().nextFloat() * 0.3,
                                0.0, 0.1, 0.0);
                    }
                    sound(sounds, SoundEvents.CANDLE_EXTINGUISH, 0.6F, 1.0F);
                }
            }
            case CakeBlock cake -> {
                // usable() stopped at 6 bites, so adding one keeps the value in range; the REGROW
                // job restores zero bites later.
                level.setBlock(pos, state.setValue(CakeBlock.BITES, state.getValue(CakeBlock.BITES) + 1),
                        FLAGS);
                pop(level, pos, item(Items.CAKE), 0.6, 6);
                sound(sounds, SoundEvents.GENERIC_EAT.value(), 0.5F,
                        0.9F + level.getRandom().nextFloat() * 0.2F);
                later(level, pos, REGROW, Kind.REGROW);
            }
            case ComposterBlock composter -> compost(level, pos, state, sounds);
            case SpawnerBlock spawner -> {
                // Marks the spawner busy so ambient() spins it faster; its state is untouched,
                // hence DONE.
                busy(level, pos, BOOST);
                flames(level, pos, level.getRandom(), 12);
                sound(sounds, SoundEvents.FIRE_AMBIENT, 0.8F, 1.2F);
                return Use.DONE;
            }
            case EnchantingTableBlock table -> {
                busy(level, pos, READ);
                // Each of 24 particles starts two blocks above the table, with a horizontal speed
                // from -2.5 to 2.5 on x and z and a downward speed from 1 to 2.
                for (int i = 0; i < 24; i++) {
                    level.addParticle(ParticleTypes.ENCHANT,
                            pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5,
                            level.getRandom().nextInt(5) - 2 + level.getRandom().nextFloat() - 0.5,
                            -level.getRandom().nextFloat() - 1.0F,
                            level.getRandom().nextInt(5) - 2 + level.getRandom().nextFloat() - 0.5);
                }
                sound(sounds, SoundEvents.ENCHANTMENT_TABLE_USE, 0.6F, pitch(level));
                return Use.DONE;
            }
            case LecternBlock lectern -> {
                if (state.getValue(LecternBlock.HAS_BOOK)) {
                    // Nothing to place; this one leafs through instead.
                    sound(sounds, SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.0F);
                } else {
                    // Without a book, one is placed; later clicks on the same lectern only turn
                    // pages.
                    level.setBlock(pos, state.setValue(LecternBlock.HAS_BOOK, true), FLAGS);
                    sound(sounds, SoundEvents.BOOK_PUT, 0.8F, 1.0F);
                }
                return Use.DONE;
            }
            case AnvilBlock anvil -> {
                // damage() gives the next more worn anvil, or null when there is none; a damaged
                // anvil then returns to a fresh one with FACING kept, so clicks cycle anvil,
                // chipped, damaged, anvil.
                BlockState chipped = AnvilBlock.damage(state);
                if (chipped != null || state.is(Blocks.DAMAGED_ANVIL)) {
                    level.setBlock(pos, chipped != null ? chipped : Blocks.ANVIL.defaultBlockState()
                            .setValue(AnvilBlock.FACING, state.getValue(AnvilBlock.FACING)), FLAGS);
                }
                pop(level, pos, ParticleTypes.CRIT, 1.0, 8);
                sound(sounds, SoundEvents.ANVIL_USE, 0.4F, pitch(level));
            }
            case AbstractFurnaceBlock furnace -> {
                // Lighting runs the vanilla animateTick three times for immediate fire effects on
                // the new state; going out puffs four smoke particles from the front face.
                boolean lit = !state.getValue(AbstractFurnaceBlock.LIT);
                BlockState next = state.setValue(AbstractFurnaceBlock.LIT, lit);
                level.setBlock(pos, next, FLAGS);
                if (lit) {
                    for (int i = 0; i < 3; i++) {
                        furnace.animateTick(next, level, pos, level.getRandom());
                    }
                } else {
                    puff(level, pos, state.getValue(AbstractFurnaceBlock.FACING), 4);
                }
                // Smoker and blast furnace are tested before the general crackle, since both are
                // AbstractFurnaceBlock subclasses.
                SoundEvent crackle = block instanceof SmokerBlock ? SoundEvents.SMOKER_SMOKE
                        : block instanceof BlastFurnaceBlock ? SoundEvents.BLASTFURNACE_FIRE_CRACKLE
                        : SoundEvents.FURNACE_FIRE_CRACKLE;
                sound(sounds, crackle, 0.8F, 1.0F);
            }
            case AbstractCauldronBlock cauldron -> {
                // An empty cauldron counts as fill 0, a water cauldron by its LEVEL; fill 3
                // empties it with a bucket sound, otherwise one layer is added, so 0 becomes 1, 1
                // becomes 2 and 2 becomes 3.
                int fill = state.is(Blocks.WATER_CAULDRON) ? state.getValue(LayeredCauldronBlock.LEVEL) : 0;
                boolean empty = fill == 3;
                level.setBlock(pos, empty
                        ? Blocks.CAULDRON.defaultBlockState()
                        : Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, fill + 1),
                        FLAGS);
                // Splash height follows the old fill: 0.45 for an empty cauldron, 0.83 at fill 2,
                // and 1.02 when a full one is emptied.
                pop(level, pos, ParticleTypes.SPLASH, 0.45 + fill * 0.19, 10);
                sound(sounds, empty ? SoundEvents.BUCKET_FILL : SoundEvents.BOTTLE_EMPTY, 0.6F, 1.0F);
            }
            case EndPortalFrameBlock frame -> {
                // Toggles the eye; inserting one shows smoke, removing it plays the eye-break
                // sound.
                boolean eye = !state.getValue(EndPortalFrameBlock.HAS_EYE);
                level.setBlock(pos, state.setValue(EndPortalFrameBlock.HAS_EYE, eye), FLAGS);
                if (eye) {
                    // Smoke rises from the inserted eye.
                    for (int i = 0; i < 16; i++) {
                        // Smoke spawns across the middle of the top, 5/16 to 11/16 on x and z, at
                        // 13/16 height.
                        level.addParticle(ParticleTypes.SMOKE,
                                pos.getX() + (5.0F + level.getRandom().nextFloat() * 6.0F) / 16.0F,
                                pos.getY() + 0.8125,
                                pos.getZ() + (5.0F + level.getRandom().nextFloat() * 6.0F) / 16.0F,
                                0.0, 0.0, 0.0);
                    }
                }
                sound(sounds, eye ? SoundEvents.END_PORTAL_FRAME_FILL : SoundEvents.ENDER_EYE_DEATH, 0.6F,
                        1.0F);
            }
            case RespawnAnchorBlock anchor -> {
                // Charge climbs one per click from 0 to 4; a click at 4 depletes it to 0 with 16
                // reverse portal particles instead of 8 glowstone ones.
                int charge = state.getValue(RespawnAnchorBlock.CHARGE);
                boolean full = charge == 4;
                level.setBlock(pos, state.setValue(RespawnAnchorBlock.CHARGE, full ? 0 : charge + 1), FLAGS);
                pop(level, pos, full ? ParticleTypes.REVERSE_PORTAL : item(Items.GLOWSTONE_DUST), 1.0, full ? 16 : 8);
                sound(sounds, full ? SoundEvents.RESPAWN_ANCHOR_DEPLETE.value() : SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.6F,
                        1.0F);
            }
            case RepeaterBlock repeater -> {
                // DELAY cycles through its values and wraps to the shortest; the repeater,
                // comparator and daylight detector all share the comparator click.
                level.setBlock(pos, state.cycle(RepeaterBlock.DELAY), FLAGS);
                sound(sounds, SoundEvents.COMPARATOR_CLICK, 0.3F, 0.5F);
            }
            case ComparatorBlock comparator -> {
                BlockState next = state.cycle(ComparatorBlock.MODE);
                level.setBlock(pos, next, FLAGS);
                // A comparator entering subtract mode clicks at 0.55 pitch, compare mode at 0.5.
                sound(sounds, SoundEvents.COMPARATOR_CLICK, 0.3F,
                        next.getValue(ComparatorBlock.MODE) == ComparatorMode.SUBTRACT ? 0.55F : 0.5F);
            }
            case DaylightDetectorBlock detector -> {
                level.setBlock(pos, state.cycle(DaylightDetectorBlock.INVERTED), FLAGS);
                sound(sounds, SoundEvents.COMPARATOR_CLICK, 0.3F, 0.5F);
            }
            case DispenserBlock dispenser -> {
                // Dispensers, and droppers as their subclass, only puff ten smoke particles out of
                // their facing side; nothing changes, hence DONE.
                puff(level, pos, state.getValue(DispenserBlock.FACING), 10);
                sound(sounds, SoundEvents.DISPENSER_DISPENSE, 0.6F, 1.0F);
                return Use.DONE;
            }
            // Each plant passes its own age, maximum and age-to-state mapping to ripen(); crops
            // use their block's getMaxAge and getStateForAge, so any maximum works.
            case CropBlock crop ->
                    ripen(level, pos, state, crop.getAge(state), crop.getMaxAge(), crop::getStateForAge,
                            SoundEvents.CROP_BREAK, sounds);
            case SweetBerryBushBlock bush ->
                    ripen(level, pos, state, state.getValue(SweetBerryBushBlock.AGE), 3,
                            age -> state.setValue(SweetBerryBushBlock.AGE, Math.max(age, 1)),
                            SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, sounds);
            case NetherWartBlock wart ->
                    ripen(level, pos, state, state.getValue(NetherWartBlock.AGE), 3,
                            age -> state.setValue(NetherWartBlock.AGE, age),
                            SoundEvents.NETHER_WART_BREAK, sounds);
            // Needed for the pattern switch over Block; every kind usable() accepts has its own
            // case above.
            default -> {
                return Use.NONE;
            }
        }
        return Use.REMESH;
    }

    /** Runs a job; returns whether the block changed and needs a remesh. */
    private static boolean fire(Job job, List<SoundInstance> sounds) {
        Level level = job.level;
        // The block is reread when the job fires, and each kind acts only if it still finds the
        // expected block in the expected state, so a block changed in the meantime is left alone.
        BlockState state = level.getBlockState(job.pos);
        switch (job.kind) {
            case RELEASE -> {
                if (state.getBlock() instanceof ButtonBlock && state.getValue(ButtonBlock.POWERED)) {
                    level.setBlock(job.pos, state.setValue(ButtonBlock.POWERED, false), FLAGS);
                    // Releasing also turns off adjacent lamps and closes adjacent doors that are
                    // open.
                    power(level, job.pos, false, sounds);
                    sound(sounds, type(state.getBlock(), "_button").buttonClickOff(), 0.3F, 1.0F);
                    return true;
                }
            }
            case CLOSE -> {
                if (state.getBlock() instanceof BarrelBlock && state.getValue(BarrelBlock.OPEN)) {
                    level.setBlock(job.pos, state.setValue(BarrelBlock.OPEN, false), FLAGS);
                    sound(sounds, SoundEvents.BARREL_CLOSE, 0.4F, pitch(level));
                    return true;
                } else if (state.getBlock() instanceof ChestBlock || state.getBlock() instanceof EnderChestBlock) {
                    // Chest lids close through block events, not a state change, so this branch
                    // adds nothing to remesh and falls to the false below.
                    lid(level, job.pos, state, false);
                    sound(sounds, state.getBlock() instanceof EnderChestBlock ? SoundEvents.ENDER_CHEST_CLOSE
                            : SoundEvents.CHEST_CLOSE, 0.4F, pitch(level));
                }
            }
	        case REGROW -> {
		        // Restores a cake to zero bites only if the block is still a cake that has been
		        // bitten.
		        if (state.getBlock() instanceof CakeBlock && state.getValue(CakeBlock.BITES) != 0) {
			        level.setBlock(job.pos, state.setValue(CakeBlock.BITES, 0), FLAGS);
			        return true;
		        }
	        }
        }
        return false;
    }

    /** Collects the core's blocks that animate, and gives spawners without a display mob one. */
    private static void scan(Level level, Collection<BlockPos> core, Shown shown, RandomSource random) {
        // Records the collection and size first so ambient() will not rescan until the core
        // changes again.
        shown.core = core;
        shown.size = core.size();
        shown.animated.clear();
        shown.lava.clear();
        shown.spores.clear();
        shown.spawners.clear();
        for (BlockPos pos : core) {
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.LAVA)) {
                // Only lava with air above it is animated.
                if (level.getBlockState(pos.above()).isAir()) {
                    shown.lava.add(pos);
                }
            } else if (state.getBlock() instanceof SporeBlossomBlock) {
                shown.spores.add(pos);
            } else if (ANIMATED.computeIfAbsent(state.getBlock().getClass(), WorldBlocks::animates)) {
                shown.animated.add(pos);
            }

            // Spawners are listed independently of the animation lists above.
            if (state.getBlock() instanceof SpawnerBlock
                    && level.getBlockEntity(pos) instanceof SpawnerBlockEntity spawner) {
                shown.spawners.add(pos);
                // A spawner without a display entity gets a mob: a blaze when it stands on nether
                // bricks, otherwise one picked by the position's hash, where floorMod keeps
                // negative hashes in range, so hash -5 gives index 3, a spider.
                if (spawner.getSpawner().getOrCreateDisplayEntity(level, pos) == null) {
                    spawner.setEntityId(level.getBlockState(pos.below()).is(Blocks.NETHER_BRICKS)
                            ? EntityTypes.BLAZE : DUNGEON[Math.floorMod(pos.hashCode(), DUNGEON.length)], random);
                }
            }
        }
    }

    /** Whether the class's {@code animateTick} comes from somewhere other than the generic block, leaves or falling block
     * implementations; classes that fail to resolve count as not animating. */
    private static boolean animates(Class<?> type) {
        try {
            // getMethod resolves the most specific public animateTick, so its declaring class
            // tells which class in the hierarchy supplies it.
            Class<?> owner = type.getMethod("animateTick",
                            BlockState.class, Level.class, BlockPos.class, RandomSource.class)
                    .getDeclaringClass();
            // A class that only inherits the generic, leaves or falling block implementation is
            // left out of the animated list.
            return owner != Block.class && owner != LeavesBlock.class && owner != FallingBlock.class;
        } catch (NoSuchMethodException | LinkageError | RuntimeException e) {
            return false;
        }
    }

	private static int animate(Level level, List<BlockPos> at, int budget, float rate, RandomSource random) {
		// Draws positions at random, with repeats, and returns the calls used; size times rate
		// plus a random fraction, truncated, rounds the expected count randomly, and an empty list
		// gives 0 because nextFloat stays below 1, so nextInt never sees 0.
		int calls = Math.min(budget, (int) (at.size() * rate + random.nextFloat()));
		for (int i = 0; i < calls; i++) {
			BlockPos pos = at.get(random.nextInt(at.size()));
			BlockState state = level.getBlockState(pos);
			try {
				// Both the block's and its fluid's animateTick run, so lava and waterlogged blocks
				// get their fluid effects.
				state.getBlock().animateTick(state, level, pos, random);
				state.getFluidState().animateTick(level, pos, random);
			} catch (LinkageError | RuntimeException e) {
				// A position that throws is dropped from the list until the next scan, so the
				// warning is logged once per scan instead of every frame, and the failed call
				// still counts toward the budget.
				at.remove(pos);
				Constants.LOGGER.warn("Stopped animating {} in the world view, it failed",
						BuiltInRegistries.BLOCK.getKey(state.getBlock()), e);
				return i + 1;
			}
		}
		// A negative budget makes calls negative, so the loop does not run and zero is reported.
		return Math.max(calls, 0);
	}

    private static void spin(Level level, BlockPos pos, BaseSpawner spawner, boolean fast, RandomSource random) {
        // The accessor mixin exposes the spinner's fields; the cast goes through Object because
        // BaseSpawner is not declared to implement the accessor.
        BaseSpawnerAccessor spun = (BaseSpawnerAccessor) (Object) spawner;
        // The previous spin is set before advancing so rendering can blend between the two values;
        // the new angle wraps at 360, so 358 plus 4.5 gives 2.5.
        spun.eq$setOSpin(spawner.getSpin());
        spun.eq$setSpin((spawner.getSpin() + (fast ? SPIN * 4.0 : SPIN)) % 360.0);
        flames(level, pos, random, fast ? 3 : 1);
    }

    /** Opens the table's book and now and then flips its pages. */
    private static void read(EnchantingTableBlockEntity table, RandomSource random) {
        // open rises 0.2 per pass up to 1; while it is below 0.5, the first two passes from
        // closed, pages flip every pass, after that only on about one pass in 40.
        table.open = Math.min(1.0F, table.open + 0.2F);
        if (table.open >= 0.5F && random.nextInt(40) != 0) {
            return;
        }
        float was = table.flipT;
        do {
            // Each step adds the difference of two draws from 0 to 3, between -3 and 3, and
            // repeats on zero so the flip target always moves.
            table.flipT += (float) (random.nextInt(4) - random.nextInt(4));
        } while (table.flipT == was);
    }

    /** Marks the block as busy for the given number of ticks. */
    private static void busy(Level level, BlockPos pos, int ticks) {
        // pos.immutable() keeps the key stable if a mutable position is passed; a repeated click
        // restarts the window from now.
        SHOWN.computeIfAbsent(level, k -> new Shown()).busy.put(pos.immutable(), level.getGameTime() + ticks);
    }

    private static void ripen(Level level, BlockPos pos, BlockState state, int age, int max,
                              IntFunction<BlockState> aged, SoundEvent harvest, List<SoundInstance> sounds) {
        // At the maximum age the plant is harvested back to aged.apply(0), bursting particles of
        // its old state; below it, it grows one age, so a crop at age 2 of 7 becomes 3.
        if (age >= max) {
            level.setBlock(pos, aged.apply(0), FLAGS);
            pop(level, pos, new BlockParticleOption(ParticleTypes.BLOCK, state), 0.4, 12);
            sound(sounds, harvest, 0.7F, pitch(level));
        } else {
            level.setBlock(pos, aged.apply(age + 1), FLAGS);
            // Growth looks like bone meal was used.
            ParticleUtils.spawnParticleInBlock(level, pos, 8, ParticleTypes.HAPPY_VILLAGER);
            sound(sounds, SoundEvents.BONE_MEAL_USE, 0.7F, 1.0F);
        }
    }

    private static void door(Level level, BlockPos pos, BlockState state, boolean open, boolean powered) {
        // The other half is above a lower half and below an upper one; it is updated only when it
        // is the same door block with the opposite half, so a lone half changes alone.
        BlockPos other = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState half = level.getBlockState(other);
        if (half.is(state.getBlock()) && half.getValue(DoorBlock.HALF) != state.getValue(DoorBlock.HALF)) {
            level.setBlock(other, half.setValue(DoorBlock.OPEN, open).setValue(DoorBlock.POWERED, powered),
                    FLAGS);
        }
        level.setBlock(pos, state.setValue(DoorBlock.OPEN, open).setValue(DoorBlock.POWERED, powered),
                FLAGS);
    }

    private static void power(Level level, BlockPos pos, boolean on, List<SoundInstance> sounds) {
        // Checks all six neighbours: a lamp whose LIT differs from on is switched, and a door
        // whose OPEN differs is opened or closed with POWERED set to match, playing its sound.
        for (Direction d : Direction.values()) {
            BlockPos at = pos.relative(d);
            BlockState next = level.getBlockState(at);
            if (next.getBlock() instanceof RedstoneLampBlock
                    && next.getValue(RedstoneLampBlock.LIT) != on) {
                level.setBlock(at, next.setValue(RedstoneLampBlock.LIT, on), FLAGS);
            } else if (next.getBlock() instanceof DoorBlock door
                    && next.getValue(DoorBlock.OPEN) != on) {
                door(level, at, next, on, on);
                sound(sounds, on ? door.type().doorOpen() : door.type().doorClose(), 0.5F, pitch(level));
            }
        }
    }

    private static void spark(Level level, BlockPos pos, BlockState lever) {
        Direction out = lever.getValue(LeverBlock.FACING).getOpposite();
        // The dust sits 0.1 along out and 0.2 along back from the centre, so a floor lever facing
        // north puts it at x+0.5, y+0.3, z+0.6, and a wall lever has both offsets in one
        // direction, 0.3 in total.
        Direction back = switch (lever.getValue(LeverBlock.FACE)) {
            case CEILING -> Direction.UP;
            case FLOOR -> Direction.DOWN;
            case WALL -> out;
        };
        level.addParticle(new DustParticleOptions(0xFF0000, 1.0F),
                pos.getX() + 0.5 + 0.1 * out.getStepX() + 0.2 * back.getStepX(),
                pos.getY() + 0.5 + 0.1 * out.getStepY() + 0.2 * back.getStepY(),
                pos.getZ() + 0.5 + 0.1 * out.getStepZ() + 0.2 * back.getStepZ(), 0.0, 0.0, 0.0);
    }

    private static void note(Level level, BlockPos pos, BlockState state, List<SoundInstance> sounds) {
        NoteBlockInstrument instrument = state.getValue(NoteBlock.INSTRUMENT);
        // Instruments with a custom sound play nothing, nor do those that need air above when the
        // block above is not air.
        if (instrument.hasCustomSound()
                || !instrument.worksAboveNoteBlock() && !level.getBlockState(pos.above()).isAir()) {
            return;
        }
        float pitch = 1.0F;
        // Only tunable instruments take a pitch from the note and show a note particle, whose x
        // speed note/24 sets its colour.
        if (instrument.isTunable()) {
            int note = state.getValue(NoteBlock.NOTE);
            pitch = NoteBlock.getPitchFromNote(note);
            level.addParticle(ParticleTypes.NOTE,
                    pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, note / 24.0, 0.0, 0.0);
        }
        sound(sounds, instrument.getSoundEvent().value(), 0.6F, pitch);
    }

    private static Use lid(Level level, BlockPos clicked, BlockState hit, List<SoundInstance> sounds) {
        // A double chest is keyed on its left half, whichever half was clicked.
        BlockPos pos = hit.hasProperty(ChestBlock.TYPE)
                && hit.getValue(ChestBlock.TYPE) == ChestType.RIGHT
                && level.getBlockState(clicked.relative(ChestBlock.getConnectedDirection(hit))).is(hit.getBlock())
                ? clicked.relative(ChestBlock.getConnectedDirection(hit)) : clicked;
        // The state is reread at the redirected position so the sound and events match that half.
        BlockState state = level.getBlockState(pos);
        // Opening follows the queue: no CLOSE pending here means the lid is shut, so it opens; a
        // pending CLOSE means it is open, so this click closes it early.
        boolean open = JOBS.stream().noneMatch(j -> j.level == level && j.pos.equals(pos) && j.kind == Kind.CLOSE);
        lid(level, pos, state, open);
        boolean ender = state.getBlock() instanceof EnderChestBlock;
        sound(sounds,
                ender ? (open ? SoundEvents.ENDER_CHEST_OPEN : SoundEvents.ENDER_CHEST_CLOSE)
                        : (open ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE),
                0.4F, pitch(level));
        // Opening schedules a close LID ticks out; closing only cancels the pending one.
        closing(level, pos, open);
        return Use.DONE;
    }

    private static void lid(Level level, BlockPos pos, BlockState state, boolean open) {
        // Block event 1 carries the open count, 1 to open and 0 to close; the other half of a
        // double chest gets the same event when it is the same block.
        level.blockEvent(pos, state.getBlock(), 1, open ? 1 : 0);
        if (state.hasProperty(ChestBlock.TYPE)
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
            if (level.getBlockState(other).is(state.getBlock())) {
                level.blockEvent(other, state.getBlock(), 1, open ? 1 : 0);
            }
        }
    }

    private static void compost(Level level, BlockPos pos, BlockState state, List<SoundInstance> sounds) {
        // Levels 0 to 6 add one layer with the vanilla fill effect, 7 becomes 8 with the ready
        // sound, and 8 empties to 0, throwing ten bone meal particles.
        int fill = state.getValue(ComposterBlock.LEVEL);
        if (fill == 8) {
            level.setBlock(pos, state.setValue(ComposterBlock.LEVEL, 0), FLAGS);
            ItemParticleOption meal = item(Items.BONE_MEAL);
            for (int i = 0; i < 10; i++) {
                level.addParticle(meal,
                        pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                        (level.getRandom().nextFloat() - 0.5F) * 0.2F, 0.15,
                        (level.getRandom().nextFloat() - 0.5F) * 0.2F);
            }
            sound(sounds, SoundEvents.COMPOSTER_EMPTY, 0.6F, 1.0F);
        } else if (fill == 7) {
            level.setBlock(pos, state.setValue(ComposterBlock.LEVEL, 8), FLAGS);
            sound(sounds, SoundEvents.COMPOSTER_READY, 0.6F, 1.0F);
        } else {
            level.setBlock(pos, state.setValue(ComposterBlock.LEVEL, fill + 1), FLAGS);
            ComposterBlock.handleFill(level, pos, true);
            sound(sounds, SoundEvents.COMPOSTER_FILL_SUCCESS, 0.6F, 1.0F);
        }
    }

    private static void pop(Level level, BlockPos pos, ParticleOptions particle, double y, int count) {
        // Particles start on the block's centre column at height y, rise at 0.1 and drift sideways
        // by less than 0.075 on x and z.
        for (int i = 0; i < count; i++) {
            level.addParticle(particle,
                    pos.getX() + 0.5, pos.getY() + y, pos.getZ() + 0.5,
                    (level.getRandom().nextFloat() - 0.5F) * 0.15F, 0.1,
                    (level.getRandom().nextFloat() - 0.5F) * 0.15F);
        }
    }

    private static void puff(Level level, BlockPos pos, Direction d, int count) {
        // Each puff starts 0.6 from the centre along d, just past the face, with up to 0.15 jitter
        // per axis, and moves at 0.01 to 0.21 along d plus 0.01 upward.
        for (int i = 0; i < count; i++) {
            double speed = level.getRandom().nextDouble() * 0.2 + 0.01;
            level.addParticle(ParticleTypes.SMOKE,
                    pos.getX() + 0.5 + d.getStepX() * 0.6 + (level.getRandom().nextFloat() - 0.5F) * 0.3F,
                    pos.getY() + 0.5 + d.getStepY() * 0.6 + (level.getRandom().nextFloat() - 0.5F) * 0.3F,
                    pos.getZ() + 0.5 + d.getStepZ() * 0.6 + (level.getRandom().nextFloat() - 0.5F) * 0.3F,
                    d.getStepX() * speed, d.getStepY() * speed + 0.01, d.getStepZ() * speed);
        }
    }

    private static void flames(Level level, BlockPos pos, RandomSource random, int count) {
        // Each of count random points inside the block cube gets a smoke and a flame particle at
        // the same spot, both without motion.
        for (int i = 0; i < count; i++) {
            double x = pos.getX() + random.nextDouble();
            double y = pos.getY() + random.nextDouble();
            double z = pos.getZ() + random.nextDouble();
            level.addParticle(ParticleTypes.SMOKE, x, y, z, 0.0, 0.0, 0.0);
            level.addParticle(ParticleTypes.FLAME, x, y, z, 0.0, 0.0, 0.0);
        }
    }

    private static ItemParticleOption item(Item item) {
        return new ItemParticleOption(ParticleTypes.ITEM, item);
    }

    /** Cancels any pending close at the spot and, if it was opened, schedules a new one. */
    private static void closing(Level level, BlockPos pos, boolean open) {
        JOBS.removeIf(j -> j.level == level && j.pos.equals(pos) && j.kind == Kind.CLOSE);
        if (open) {
            later(level, pos, LID, Kind.CLOSE);
        }
    }

    private static void later(Level level, BlockPos pos, int ticks, Kind kind) {
        // A new job replaces any pending one of the same kind at the spot.
        JOBS.removeIf(j -> j.level == level && j.pos.equals(pos) && j.kind == kind);
        JOBS.add(new Job(level, pos.immutable(), level.getGameTime() + ticks, kind));
    }

    /** Finds the block set from the registry name, dropping leading words until one matches; falls back to oak. */
    private static BlockSetType type(Block block, String suffix) {
        // Removes every occurrence of suffix from the registry path, then tries the whole name and
        // each tail after an underscore: for polished_blackstone_button it tries
        // polished_blackstone, then blackstone, and returns oak if neither names a BlockSetType.
        String name = BuiltInRegistries.BLOCK.getKey(block).getPath().replace(suffix, "");
        while (true) {
            String key = name;
            BlockSetType found = BlockSetType.values()
                    .filter(t -> t.name().equals(key))
                    .findFirst()
                    .orElse(null);
            int cut = name.indexOf('_');
            if (found != null || cut < 0) {
                return found != null ? found : BlockSetType.OAK;
            }
            name = name.substring(cut + 1);
        }
    }

    private static float pitch(Level level) {
        // A random pitch from 0.9 up to 1.0 so repeated clicks vary slightly.
        return 0.9F + level.getRandom().nextFloat() * 0.1F;
    }

    private static void sound(List<SoundInstance> sounds, SoundEvent event, float volume, float pitch) {
        // forUI takes pitch before volume, hence the swapped order; the sound is not placed at the
        // block's position.
        sounds.add(SimpleSoundInstance.forUI(event, pitch, volume));
    }

    private static void play(List<SoundInstance> sounds) {
        // Sounds reach the client sound manager only after every state change of the click or
        // frame is done.
        sounds.forEach(Minecraft.getInstance().getSoundManager()::play);
    }
}

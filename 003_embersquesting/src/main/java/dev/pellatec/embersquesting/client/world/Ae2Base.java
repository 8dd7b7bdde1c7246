/*
 * Dresses placed AE2 block entities so they look powered and in use. power sorts the placed
 * positions into cable buses and other block entities, then groups buses that touch face to face
 * into runs with a breadth-first search. wire gives each run one cable type, colour, channel count
 * and terminal kind, and writes visual state into every part. Drives and chests get a "visual" tag
 * loaded through load and input, while inscribers and chargers get items set straight into slots.
 * Every random pick comes from hash with a different salt.
 */
package dev.pellatec.embersquesting.client.world;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.GridHelper;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.api.util.AEColor;
import appeng.blockentity.misc.ChargerBlockEntity;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.blockentity.storage.MEChestBlockEntity;
import appeng.core.definitions.AEParts;
import appeng.core.definitions.ColoredItemDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * Gives placed AE2 blocks a powered look: cables and terminals on cable buses, cells in drives and
 * chests, a press and input in inscribers and a crystal in chargers. Every choice is hashed from the
 * block position, so the result is stable for the same layout.
 */
public final class Ae2Base implements WorldHooks.Mod {

	/** Storage cell ids shown in drives and chests. */
	private static final String[] CELLS = {
			"ae2:item_storage_cell_1k", "ae2:item_storage_cell_4k", "ae2:item_storage_cell_16k",
			"ae2:item_storage_cell_64k", "ae2:fluid_storage_cell_4k"};
	/**
	 * "not_empty" appears twice, so a pick lands on it for two of the five equal buckets, making
	 * it twice as likely as each other state.
	 */
	private static final String[] STATES = {"not_empty", "not_empty", "empty", "types_full", "full"};

	/** Inscriber press and the material it prints on. */
	private static final String[][] PRINTS = {
			{"ae2:calculation_processor_press", "ae2:certus_quartz_crystal"},
			{"ae2:engineering_processor_press", "minecraft:diamond"},
			{"ae2:logic_processor_press", "minecraft:gold_ingot"},
			{"ae2:silicon_press", "ae2:silicon"}};

	@Override
	public void power(Level level, Collection<BlockPos> placed, Set<BlockPos> captured) {
		// Captured positions are skipped; cable buses are collected apart from all other block entities.
		Map<BlockPos, CableBusBlockEntity> buses = new LinkedHashMap<>();
		List<BlockEntity> machines = new ArrayList<>();
		for (BlockPos pos : placed) {
			BlockEntity be = captured.contains(pos) ? null : level.getBlockEntity(pos);
			if (be instanceof CableBusBlockEntity bank) {
				// The key is made immutable so a mutable position from the caller cannot change it
				// while it sits in the map.
				buses.put(pos.immutable(), bank);
			} else if (be != null) {
				machines.add(be);
			}
		}
		// seen is shared across every start, so each bus joins exactly one run and later starts
		// already reached are skipped.
		Set<BlockPos> seen = new HashSet<>();
		for (BlockPos start : buses.keySet()) {
			if (!seen.add(start)) {
				continue;
			}
			List<BlockPos> run = new ArrayList<>();
			ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(start));
			while (!queue.isEmpty()) {
				BlockPos at = queue.poll();
				run.add(at);
				for (Direction side : Direction.values()) {
					BlockPos next = at.relative(side);
					if (buses.containsKey(next) && seen.add(next)) {
						queue.add(next);
					}
				}
			}
			// The run is in search order with its start first, and the map keeps placed order, so
			// the start is the earliest placed bus of the run; wire seeds its hashes from it.
			wire(level, buses, run);
		}
		for (BlockEntity be : machines) {
			switch (be) {
				case DriveBlockEntity drive -> drive(level, drive);
				case MEChestBlockEntity chest -> chest(level, chest);
				case InscriberBlockEntity inscriber -> print(inscriber);
				case ChargerBlockEntity charger -> {
					// Slot 0 of the charger gets the crystal.
					charger.getInternalInventory().setItemDirect(0, stack("ae2:certus_quartz_crystal"));
				}
				default -> {
				}
			}
		}
	}

	/** Dresses one connected run of cable buses: cable on every bus, a terminal on stubs facing open space. */
	private static void wire(Level level, Map<BlockPos, CableBusBlockEntity> buses, List<BlockPos> run) {
		// Only stub buses can get an entry, and only when face finds an open side.
		Map<BlockPos, Direction> faces = new HashMap<>();
		boolean controller = false;
		boolean storage = false;
		boolean crafting = false;
		boolean patterns = false;
		for (BlockPos p : run) {
			if (stub(level, buses, p)) {
				Direction face = face(level, p);
				if (face != null) {
					faces.put(p, face);
				}
			}
			for (Direction side : Direction.values()) {
				// Only the registry path is compared, whatever the namespace; "crafting" matches
				// any path containing it, so all crafting blocks count.
				String path = BuiltInRegistries.BLOCK.getKey(level.getBlockState(p.relative(side)).getBlock()).getPath();
				controller |= path.equals("controller");
				storage |= path.equals("drive") || path.equals("chest");
				crafting |= path.contains("crafting");
				patterns |= path.equals("pattern_provider") || path.equals("molecular_assembler");
			}
		}
		BlockPos first = run.getFirst();
		float h = hash(first, 1);
		ColoredItemDefinition<?> type;
		if (controller && faces.isEmpty()) {
			// A controller run without terminals gets dense smart cable.
			type = AEParts.SMART_DENSE_CABLE;
		} else if (controller || storage || crafting || patterns) {
			// Runs next to AE2 machines use smart cable.
			type = AEParts.SMART_CABLE;
		} else if (h < 0.4f) {
			// With no machines nearby, a hash of 0.3 gives glass and 0.5 gives covered cable; 0.8
			// gives covered cable only if the run has a terminal, otherwise dense.
			type = AEParts.GLASS_CABLE;
		} else if (h < 0.7f || !faces.isEmpty()) {
			type = AEParts.COVERED_CABLE;
		} else {
			type = AEParts.COVERED_DENSE_CABLE;
		}
		// Three runs in four stay transparent; otherwise hash times 16 picks the colour index, for
		// example 0.5 gives index 8.
		AEColor color = hash(first, 2) < 0.75f ? AEColor.TRANSPARENT
				: AEColor.values()[(int) (hash(first, 3) * 16) % 16];
		// Smart dense cable shows 8 to 31 channels and smart cable 1 to 7, since hash stays below
		// 1; a hash of 0.5 gives 20 or 4. Other cables show 0.
		int channels = type == AEParts.SMART_DENSE_CABLE ? 8 + (int) (hash(first, 4) * 24)
				: type == AEParts.SMART_CABLE ? 1 + (int) (hash(first, 4) * 7) : 0;
		// The terminal kind follows the machines found next to the run.
		IPartItem<?> screen = crafting ? (IPartItem) (Object) AEParts.CRAFTING_TERMINAL.asItem()
				: patterns ? (IPartItem) (Object) AEParts.PATTERN_ENCODING_TERMINAL.asItem()
				: hash(first, 5) < 0.5f ? (IPartItem) (Object) AEParts.TERMINAL.asItem()
				: (IPartItem) (Object) AEParts.CRAFTING_TERMINAL.asItem();
		for (BlockPos p : run) {
			CableBusBlockEntity bus = buses.get(p);
			Direction face = faces.get(p);
			// A null side adds the cable in the bus centre; the terminal is still tried if this
			// returns null, but the cable's links are then skipped.
			IPart cable = bus.addPart((IPartItem) (Object) type.item(color), null, null);
			if (face != null) {
				IPart part = bus.addPart(screen, face, null);
				if (part != null) {
					part.readVisualStateFromNBT(input(level, visual()));
				}
			}
			if (cable == null) {
				continue;
			}
			ListTag links = new ListTag();
			for (Direction side : Direction.values()) {
				BlockPos next = p.relative(side);
				// A non-bus neighbour links only when it hosts a grid node.
				boolean linked = buses.containsKey(next)
						// A neighbouring bus links unless its terminal faces back toward this one.
						? faces.get(next) != side.getOpposite()
						: GridHelper.getNodeHost(level, next) != null;
				// The side covered by this bus's own terminal is never listed as a connection.
				if (side != face && linked) {
					links.add(StringTag.valueOf(side.getSerializedName()));
				}
			}
			CompoundTag tag = visual();
			tag.putInt("channels", channels);
			tag.put("connections", links);
			cable.readVisualStateFromNBT(input(level, tag));
			// Connections are refreshed after the cable's visual state is read.
			bus.getCableBus().updateConnections();
		}
	}

	/** A bus resting on another bus, with air above and no bus beside it horizontally. */
	private static boolean stub(Level level, Map<BlockPos, CableBusBlockEntity> buses, BlockPos p) {
		// A stub needs a bus below and air above.
		if (!buses.containsKey(p.below()) || !level.isEmptyBlock(p.above())) {
			return false;
		}
		for (Direction side : Direction.Plane.HORIZONTAL) {
			if (buses.containsKey(p.relative(side))) {
				return false;
			}
		}
		return true;
	}

	/** The open horizontal side with the most air in the three blocks out and the blocks below them. */
	@Nullable
	private static Direction face(Level level, BlockPos p) {
		// most starts at 0, so a side with no open blocks is never chosen; the strict comparison
		// keeps the first side on ties, and the score can reach 6.
		Direction best = null;
		int most = 0;
		for (Direction side : Direction.Plane.HORIZONTAL) {
			if (!level.isEmptyBlock(p.relative(side))) {
				continue;
			}
			int open = 0;
			for (int k = 1; k <= 3; k++) {
				BlockPos at = p.relative(side, k);
				open += (level.isEmptyBlock(at) ? 1 : 0) + (level.isEmptyBlock(at.below()) ? 1 : 0);
			}
			if (open > most) {
				most = open;
				best = side;
			}
		}
		return best;
	}

	/**
	 * Base tag shared by terminals and cables; wire adds channels and connections for cables.
	 */
	private static CompoundTag visual() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("powered", true);
		tag.putBoolean("missingChannel", false);
		return tag;
	}

	private static void drive(Level level, DriveBlockEntity drive) {
		BlockPos p = drive.getBlockPos();
		CompoundTag visual = new CompoundTag();
		visual.putBoolean("online", true);
		// A drive shows 4 to 10 cells; a hash of 0.5 gives 7, stored as cell0 to cell6.
		int cells = 4 + (int) (hash(p, 6) * 7);
		for (int i = 0; i < cells; i++) {
			CompoundTag cell = new CompoundTag();
			// Salts 10 to 19 and 30 to 39 keep id and state picks independent for up to ten cells.
			cell.putString("id", CELLS[(int) (hash(p, 10 + i) * CELLS.length) % CELLS.length]);
			cell.putString("state", STATES[(int) (hash(p, 30 + i) * STATES.length) % STATES.length]);
			visual.put("cell" + i, cell);
		}
		load(level, drive, visual);
	}

	private static void chest(Level level, MEChestBlockEntity chest) {
		CompoundTag visual = new CompoundTag();
		visual.putBoolean("powered", true);
		visual.putString("cellStatus", "NOT_EMPTY");
		visual.putString("cellId", CELLS[(int) (hash(chest.getBlockPos(), 7) * CELLS.length) % CELLS.length]);
		visual.putString("color", AEColor.TRANSPARENT.name());
		load(level, chest, visual);
	}

	/** Puts a press and its input, picked by position, into the inscriber. */
	private static void print(InscriberBlockEntity inscriber) {
		// A hash of 0.6 gives index 2, the logic press with a gold ingot; the press goes in slot 0
		// and the input in slot 2.
		String[] print = PRINTS[(int) (hash(inscriber.getBlockPos(), 8) * PRINTS.length) % PRINTS.length];
		InternalInventory inv = inscriber.getInternalInventory();
		inv.setItemDirect(0, stack(print[0]));
		inv.setItemDirect(2, stack(print[1]));
	}

	private static void load(Level level, BlockEntity be, CompoundTag visual) {
		CompoundTag tag = new CompoundTag();
		tag.put("visual", visual);
		// The tag holds only the "visual" entry built by the caller.
		be.loadWithComponents(input(level, tag));
	}

	/** Reads the tag with problems discarded. */
	private static ValueInput input(Level level, CompoundTag tag) {
		return TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag);
	}

	private static ItemStack stack(String id) {
		// Builds a one-item stack for the registry entry parsed from the id.
		return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
	}

	private static float hash(BlockPos p, int salt) {
		// Adding salt times 977 to y gives each salt its own seed. Bits 16 to 39 of the seed, 24
		// bits, are divided by 2^24 to give a value in [0, 1); bits equal to 0x800000 give 0.5.
		return (Mth.getSeed(p.getX(), p.getY() + salt * 977, p.getZ()) >>> 16 & 0xffffff) / (float) 0x1000000;
	}
}

package dev.pellatec.embersquesting.client.guide;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.ImmediateBuffers;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.content.SceneMaterials.Need;
import dev.pellatec.embersquesting.client.content.outline.Outliner;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.content.GuideKey;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.quest.tasks.BuildTask;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Client side build previews: carrying, pinning, ticking and drawing their ghost blocks and HUD panel. */
public final class BuildGuide {
	public static final Identifier HUD = Identifier.fromNamespaceAndPath("embersquesting", "build_guide");
	/** The farthest, in blocks, a preview is updated and drawn from. */
	private static final int RANGE = 64;
	/** The distance, in blocks, within which a preview counts as near for the panel and the keys. */
	private static final int NEAR = 24;
	/** The most block entities drawn in a single frame. */
	private static final int ENTITIES = 64;
	/** The time, in ticks, that a finished preview lingers while it fades away. */
	private static final int LINGER = 50;
	private static final int FLASH = 10;
	/** The time, in ticks, that the X-ray of missing parts lasts. */
	private static final int REVEAL = 100;
	/** The width, in GUI pixels, of the panel drawn at the top of the screen. */
	private static final int WIDTH = 210;
	/** The scale of a ghost block against its cell. */
	private static final float SHRINK = 0.98F;
	/** Every direction, followed by {@code null} for the quads that are not culled by a side. */
	private static final Direction[] SIDES = Arrays.copyOf(Direction.values(), 7);

	/** Every preview the player has placed. */
	private static final List<Preview> pinned = new ArrayList<>();
	/** Stored pins whose scene could not be resolved; kept so they are written back on save. */
	private static final List<GuidePins.Pin> dormant = new ArrayList<>();
	/** The tint and solidity of each block state drawn, resolved once. */
	private static final Map<BlockState, Look> looks = new HashMap<>();
	@Nullable private static Colors colors;
	/** The preview being carried into place, if any. */
	@Nullable private static Preview placing;
	/** The mode picked last. A fresh preview starts in it. */
	private static GuidePlan.Mode chosen = GuidePlan.Mode.LAYER;
	/** The world key {@link #pinned} was loaded for, or {@code null} when none is. */
	@Nullable private static String world;
	/** The quest sync revision the pins were last loaded for. */
	private static long synced;
	/** The lowest point reported by the boss bars this frame, so the panel is drawn below them. */
	private static int bosses;

	private BuildGuide() {}

	/** A snapshot of one unfinished pin, for the pins list. */
	public record Pinned(@Nullable String quest, net.minecraft.resources.Identifier dimension, BlockPos anchor,
		net.minecraft.world.level.block.Rotation rotation, Component title, int done, int total, int layer,
		GuidePlan.Mode mode, Hold hold, Item want) {
		@Nullable public String quest() { return quest; }
	}

	/** How the item the player holds compares to the part they are looking at. */
	public enum Hold { NONE, RIGHT, WRONG }

	/** Starts carrying a preview of the scene, to be set down with a right click.
	 * @param quest The quest the scene belongs to, or {@code null} to search every quest for it. */
	public static void place(SceneContent scene, @Nullable String quest) {
		Minecraft mc = Minecraft.getInstance();
		// The dimension is taken from the current level, so a level must be loaded before a
		// preview is carried.
		Preview p = new Preview(scene, hash(scene), plan(scene), mc.level.dimension());
		p.floating = true;

		// Adopt the quest holding the same scene, matched by hash, so the placed pin is stored with it.
		for (Quest found : dev.pellatec.embersquesting.client.ClientQuests.book().quests().values()) {
			if (quest != null && !quest.equals(found.id())) continue;
			// The first scene in the quest with an equal hash is adopted. If none matches, the
			// preview stays without a quest and is never stored.
			int index = scenes(found).stream().map(BuildGuide::hash).toList().indexOf(p.hash);
			if (index >= 0) {
				p.quest = found.id();
				p.scene = index;
				p.title = Description.title(found);
				break;
			}
		}
		placing = p;
	}

	/** Drops the carried preview. Returns whether there was one. */
	public static boolean cancel() {
		boolean was = placing != null;
		placing = null;
		return was;
	}

	/** The number of unfinished pins of the scene, for the given quest or any. */
	public static int pinned(SceneContent scene, @Nullable String quest) {
		String hash = hash(scene);
		// Only unfinished pins are counted, so finished ones that are still fading out are left
		// out.
		return (int) pinned.stream().filter(p -> p.finished < 0 && p.matches(hash, quest)).count();
	}

	/** Every unfinished pin's current state, for the pins list. */
	public static List<Pinned> pins() {
		Level level = Minecraft.getInstance().level;
		return pinned.stream()
			.filter(p -> p.finished < 0)
			.map(p -> {
				// Recount pins in the current dimension; others keep their last tally.
				GuidePlan.Progress progress = level != null && p.dimension.equals(level.dimension())
					? p.plan.progress(level::getBlockState, p.at, p.rotation)
					: p.progress;
				return new Pinned(p.quest, p.dimension.identifier(), p.at, p.rotation, p.title,
					progress == null ? 0 : progress.done(), p.plan.cells().size(), p.layer, p.mode,
					p.hold, p.want == null ? Items.AIR : Need.of(p.want).item());
			}).toList();
	}

	/** The scene at the index of a quest, or {@code null} when the quest or index is unknown. */
	@Nullable
	public static SceneContent scene(String quest, int index) {
		Quest found = dev.pellatec.embersquesting.client.ClientQuests.book().quests().get(quest);
		List<SceneContent> scenes = found == null ? List.of() : scenes(found);
		return index >= 0 && index < scenes.size() ? scenes.get(index) : null;
	}

	/** A preview key press. With shift held on a placed preview it moves the preview; otherwise a forward
	 * or back press steps the layer, and a side press cycles the mode.
	 * @param forward Positive forward, negative back, 0 for a side press.
	 * @param side    Positive for right, otherwise left. */
	public static void press(int forward, int side) {
		Preview p = target();
		if (p == null) return;
		LocalPlayer player = Minecraft.getInstance().player;

		if (player.isShiftKeyDown() && p != placing) {
			Direction facing = player.getDirection();
			// Looking steeply up or down moves the preview vertically.
			Direction lead = player.getXRot() > 60 ? Direction.DOWN : player.getXRot() < -60 ? Direction.UP : facing;
			move(p, forward > 0 ? lead : forward < 0 ? lead.getOpposite()
				: side > 0 ? facing.getClockWise() : facing.getCounterClockWise());
		} else if (forward != 0) {
			// A carried preview has no layers to step through.
			if (p != placing) {
				p.picked = true;
				pick(p, p.plan.step(p.layer, p.auto(), forward));
			}
		} else
			mode(p, p.mode.next());
	}

	/** Jumps to a layer, {@code 0} for the first unfinished one, clamped to the build's height.
	 * @return The layer now shown, or {@code -1} without a placed preview to target. */
	public static int layer(int layer) {
		Preview p = target();
		if (p == null || p == placing) return -1;
		p.picked = true;
		// 0 resolves to the first unfinished layer before clamping, so the result is always
		// between 1 and the height.
		pick(p, Mth.clamp(layer == 0 ? p.auto() : layer, 1, p.plan.height()));
		return p.layer;
	}

	/** Sets the mode of the targeted preview. Returns whether there was one. */
	public static boolean mode(GuidePlan.Mode mode) {
		Preview p = target();
		if (p != null) mode(p, mode);
		return p != null;
	}

	private static void mode(Preview p, GuidePlan.Mode mode) {
		chosen = mode;
		p.mode = mode;
		// Recompute the view for the new mode.
		pick(p, p.layer);
	}

	/** Moves the targeted placed preview one block in the direction.
	 * @return Whether a preview was moved. */
	public static boolean move(Direction direction) {
		Preview p = target();
		return p != null && move(p, direction);
	}

	private static boolean move(Preview p, Direction direction) {
		// A carried preview follows the crosshair, so it cannot be moved by keys.
		if (p == placing) return false;
		p.at = p.at.relative(direction);

		// Outlines are drawn relative to the old anchor, so drop them.
		p.outliner.prune(key -> !key.equals("bounds"));
		p.xray.clear();
		p.progress(p.plan.progress(Minecraft.getInstance().level::getBlockState, p.at, p.rotation));
		save();
		return true;
	}

	/** Turns the targeted preview a quarter turn, counterclockwise with shift held.
	 * @return The new rotation, or {@code null} without a preview to target. */
	@Nullable
	public static Rotation rotate() {
		Preview p = target();
		if (p == null) return null;
		Minecraft mc = Minecraft.getInstance();
		Rotation by = mc.player.isShiftKeyDown() ? Rotation.COUNTERCLOCKWISE_90 : Rotation.CLOCKWISE_90;
		// A carried preview follows the player's facing, so its extra turn is kept apart.
		if (p == placing) p.turn = p.turn.getRotated(by);
		p.rotation = p.rotation.getRotated(by);

		// A carried preview with no anchor has nothing to recount.
		if (p.at != null) p.progress(p.plan.progress(mc.level::getBlockState, p.at, p.rotation));
		if (p != placing) {
			p.outliner.prune(key -> !key.equals("bounds"));
			p.xray.clear();
			save();
		}

		// Degrees from the ordinal, for example CLOCKWISE_180 is ordinal 2 and shows 180, and
		// COUNTERCLOCKWISE_90 is ordinal 3 and shows 270.
		mc.gui.hud.setOverlayMessage(Component.translatable("embersquesting.guide.rotated", p.rotation.ordinal() * 90), false);
		return p.rotation;
	}

	/** Shows a layer, drops the outlines that belonged to the previous one, and saves. */
	private static void pick(Preview p, int layer) {
		p.layer(layer);

		// Only outlines tied to the old layer are dropped. The bounds outline is kept and updated
		// on the next tick.
		p.outliner.prune(key -> key.startsWith("wrong") || key.startsWith("placed") || key.equals("looked"));
		p.xray.clear();
		if (p != placing) save();
	}

	/** The preview the keys apply to: the carried one, or else the nearest unfinished one. */
	@Nullable
	private static Preview target() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.gui.hud.isHidden() || mc.level == null || mc.player == null) return null;
		if (placing != null) return placing;
		List<Preview> near = near(mc);
		// When the nearest pin is finished, nothing is targeted, even if an unfinished one is
		// further away.
		return near.isEmpty() || near.getFirst().finished >= 0 ? null : near.getFirst();
	}

	/** The pins in this dimension near the player, nearest first. */
	private static List<Preview> near(Minecraft mc) {
		return GuidePins.near(pinned.stream().filter(p -> p.dimension.equals(mc.level.dimension())).toList(),
			Preview::box, mc.player.position(), NEAR);
	}

	/** Removes the carried preview and every pin of the scene, for the given quest or any. */
	public static void remove(SceneContent scene, @Nullable String quest) {
		String hash = hash(scene);
		if (placing != null && placing.matches(hash, quest)) placing = null;
		// Saved only when a pin was actually removed.
		if (pinned.removeIf(p -> p.matches(hash, quest))) save();
	}

	/** Forgets every pin. */
	public static void clear() {
		pinned.clear();
		dormant.clear();
		placing = null;
		save();
	}

	/** Writes the pins to the file of the loaded world, if any. */
	public static void save() {
		// Nothing is written until a world has been loaded.
		if (world != null) GuidePins.save(file(world), stored());
	}

	/** Loads the pins for the current world, replacing the quest pins held so far. */
	public static void load() {
		String key = dev.pellatec.embersquesting.client.ClientPins.worldKey();
		// For the same world, re-resolve the pins in memory instead of reading the file.
		List<GuidePins.Pin> stored = key.equals(world) ? stored() : GuidePins.load(file(key));
		world = key;
		// Previews without a quest are kept across a reload. Only quest pins are replaced by the
		// stored ones.
		pinned.removeIf(p -> p.quest != null);
		dormant.clear();
		pinned.addAll(GuidePins.resolve(stored, BuildGuide::rebuild, dormant));
	}

	/** Saves and drops every pin, on leaving a world. */
	public static void forget() {
		save();
		pinned.clear();
		dormant.clear();
		placing = null;
		world = null;
		GuideEntities.clear();
	}

	/** The pins to write out: unfinished quest pins, plus the dormant ones. */
	private static List<GuidePins.Pin> stored() {
		List<GuidePins.Pin> stored = new ArrayList<>(pinned.stream()
			.filter(p -> p.quest != null && p.finished < 0)
			.map(p -> new GuidePins.Pin(p.quest, p.scene, p.hash, p.dimension.identifier(), p.at,
				p.rotation, p.layer, p.mode)).toList());
		stored.addAll(dormant);
		return stored;
	}

	/** A hash of the scene's content, ignoring its world preview flag. */
	private static String hash(SceneContent scene) {
		// The world preview flag is cleared before hashing, so toggling it does not orphan
		// existing pins.
		return GuidePins.hash(SceneContent.CODEC.codec()
			.encodeStart(JsonOps.INSTANCE, scene.withWorldPreview(false)).getOrThrow());
	}

	/** Reports a boss bar drawn at {@code y}, so the panel is placed below it. */
	public static void boss(int y, int height) {
		// Keeps the lowest bar edge seen this frame, pulled up by one line height.
		bosses = Math.max(bosses, y + height - Minecraft.getInstance().font.lineHeight);
	}

	/** The file a world's pins are stored in. */
	private static Path file(String key) {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("config/embersquesting/previews")
			.resolve(key + ".json");
	}

	/** The quest's scenes in order: those in its description, then those of its build tasks. */
	private static List<SceneContent> scenes(Quest quest) {
		List<SceneContent> scenes = new ArrayList<>();
		for (var line : quest.description()) {
			if (line.right().orElse(null) instanceof SceneContent scene) scenes.add(scene);
		}
		for (dev.pellatec.embersquesting.quest.Task task : quest.tasks()) {
			if ((task instanceof ConditionedTask c ? c.inner() : task) instanceof BuildTask build)
				scenes.add(build.scene());
		}
		return scenes;
	}

	/** Rebuilds a stored pin, or {@code null} when its scene cannot be found or has nothing to build. */
	@Nullable private static Preview rebuild(GuidePins.Pin pin) {
		Quest quest = dev.pellatec.embersquesting.client.ClientQuests.book().quests().get(pin.quest());
		List<SceneContent> scenes = quest == null ? List.of() : scenes(quest);
		List<String> hashes = scenes.stream().map(BuildGuide::hash).toList();
		int index = GuidePins.match(hashes, pin.scene(), pin.hash());
		if (index < 0) return null;
		GuidePlan plan = plan(scenes.get(index));
		// A pin whose scene has nothing to build is not rebuilt, which sends it to the dormant
		// list.
		if (plan.cells().isEmpty()) return null;
		Preview p = new Preview(scenes.get(index), pin.hash(), plan,
			ResourceKey.create(Registries.DIMENSION, pin.dimension()));
		p.quest = pin.quest();
		p.scene = index;
		p.title = Description.title(quest);
		p.at = pin.anchor();
		p.rotation = pin.rotation();
		// Clamped in case the scene now has fewer layers than when the pin was stored.
		p.layer = Math.min(pin.layer(), plan.height());
		p.mode = pin.mode();
		return p;
	}

	/** Whether the scene has nothing to build. */
	public static boolean empty(SceneContent scene) {
		return plan(scene).cells().isEmpty();
	}

	/** Reads the scene's cells from its layers and its structure file. An unreadable blueprint gives an
	 * empty plan. */
	private static GuidePlan plan(SceneContent scene) {
		// An empty structure name skips the file, and only the layers and key are used.
		Identifier structure = scene.structure().isEmpty() ? null
			: Identifier.tryParse(scene.structure());
		Map<net.minecraft.core.BlockPos, GuideKey> cells;
		try {
			cells = dev.pellatec.embersquesting.quest.content.Blueprint.keys(
				scene.layers(), scene.key(), scene.optional());
			Optional<Resource> resource = structure == null ? Optional.empty()
				: Minecraft.getInstance().getResourceManager().getResource(structure);
			if (resource.isPresent()) {
				try (InputStream in = resource.get().open()) {
					dev.pellatec.embersquesting.quest.content.Blueprint.structure(NbtIo.readCompressed(in,
						dev.pellatec.embersquesting.quest.content.Blueprint.budget()), cells);
				}
			}
		} catch (IOException | RuntimeException e) {
			Constants.LOGGER.warn("Could not read the blueprint {} for a build preview",
				structure == null ? scene.key().values() : structure, e);
			// Any read failure gives an empty plan. An empty plan blocks restoring a pin and makes
			// empty() true.
			return new GuidePlan(Map.of());
		}
		Map<net.minecraft.core.BlockPos, GuideKey> built = GuidePlan.built(cells, scene.steps());
		// Cells that must be air have nothing to show.
		built.values().removeIf(key -> key.shown().isAir());
		return new GuidePlan(built);
	}

	public static void tick() {
		Minecraft mc = Minecraft.getInstance();
		GuideEntities.watch(mc.level);
		if (mc.level == null || mc.player == null) return;

		// Reload the pins whenever a new quest sync arrives.
		if (dev.pellatec.embersquesting.client.ClientQuests.synced() != synced) {
			synced = dev.pellatec.embersquesting.client.ClientQuests.synced();
			// A revision of 0 does not trigger a load.
			if (synced != 0) load();
		}
		BlockHitResult hit = mc.hitResult instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK ? block : null;

		if (placing != null) {
			Preview p = placing;
			p.dimension = mc.level.dimension();
			// Anchor on the looked-at block if it can be replaced, otherwise on the cell in front of its face.
			p.at = hit == null ? null : (mc.level.getBlockState(hit.getBlockPos()).canBeReplaced()
				? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection()));
			p.rotation = GuidePlan.rotation(mc.player.getDirection()).getRotated(p.turn);

			// The tally is cleared while unanchored, so the panel shows no counts for it.
			p.progress(p.at == null ? null : p.plan.progress(mc.level::getBlockState, p.at, p.rotation));
			p.outliner.tick();
			if (p.at != null) p.outliner.show("bounds", p.footprint(), 2)
				.colored(colors().accent).lineWidth(0.03125F);
		}

		// One sine wave every 40 ticks (6.2831855 is 2π), mapped from -1..1 into 0..1, so the red
		// boxes and the X-ray fill pulse together.
		float pulse = 0.5F + 0.5F * Mth.sin(mc.level.getGameTime() * 6.2831855F / 40F);
		boolean done = false;
		for (Iterator<Preview> it = pinned.iterator(); it.hasNext(); ) {
			Preview p = it.next();
			if (p.finished >= 0) {
				// A finished preview fades out, then is removed.
				p.outliner.tick();
				// A finished preview is removed LINGER (50) ticks after it completes.
				if (++p.finished >= LINGER) it.remove();
			} else if (!p.dimension.equals(mc.level.dimension())) {
				p.reveal = 0;
				p.xray.clear();
			} else {
				p.outliner.tick();
				p.xray.tick();
				if (p.reveal > 0) p.reveal--;
				// Previews beyond RANGE keep their outlines ticking, but are not recounted and
				// cannot complete.
				if (p.box().distanceToSqr(mc.player.position()) > RANGE * RANGE) continue;
				update(mc, p, hit, pulse);
				// The completion sound and save happen once, because finished is no longer
				// negative on the next tick.
				if (p.progress.complete()) {
					p.finished = 0;
					done = true;

					mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1F));
				}
			}
		}
		// Saved once after the loop, so finished previews drop out of the stored pins.
		if (done) save();
	}

	/** Recounts one preview, works out what the player is looking at and holding, and updates its outlines. */
	private static void update(Minecraft mc, Preview p, @Nullable BlockHitResult hit, float pulse) {
		Level level = mc.level;

		// The view before this recount, to find the cells placed since.
		GuidePlan.Progress shown = p.view;
		GuidePlan.Progress now = p.progress(p.plan.progress(level::getBlockState, p.at, p.rotation));

		// A preview without a chosen layer starts at the first unfinished one.
		if (p.layer == 0) p.layer(now.auto());

		GuidePlan.Progress view = p.view;
		p.looked = null;
		p.hold = Hold.NONE;
		p.want = null;

		if (hit != null) {
			// The same rule the carried preview uses to anchor: a replaceable block is the target
			// itself, otherwise the cell in front of the face.
			BlockPos target = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
			p.looked = view.missing().containsKey(target) ? target : null;
			// Falls back to the hit block itself, so a wrong block in a planned cell still reports
			// what belongs there.
			p.want = view.needed().get(p.looked != null ? p.looked : hit.getBlockPos());
			// Nothing is wanted where the plan needs air.
			if (p.want != null && Need.of(p.want).item() == Items.AIR) p.want = null;
		}

		if (p.want != null) {
			// Prefer a block in the main hand, then one in the off hand.
			ItemStack main = mc.player.getMainHandItem();
			// When neither hand holds a block, the main hand item is kept and the hold stays NONE.
			ItemStack held = main.getItem() instanceof net.minecraft.world.item.BlockItem ? main
				: mc.player.getOffhandItem().getItem() instanceof net.minecraft.world.item.BlockItem ? mc.player.getOffhandItem() : main;
			if (held.getItem() instanceof net.minecraft.world.item.BlockItem)
				p.hold = Need.of(p.want).accepts(held) ? Hold.RIGHT : Hold.WRONG;
		}

		// Wrong blocks get a pulsing red box.
		for (BlockPos pos : view.wrong().keySet()) {
			p.outliner.show("wrong" + pos.asLong(),
					new AABB(pos.subtract(p.at)).inflate(0.03125), 2)
				.colored(Outliner.RED).lineWidth(0.0625F).faces(0.06F + 0.10F * pulse);
		}

		// Cells placed since the last recount get a short-lived outline.
		if (shown != null) {
			for (BlockPos pos : shown.needed().keySet()) {
				if (now.needed().containsKey(pos)) continue;
				p.outliner.show("placed" + pos.asLong(),
						new AABB(pos.subtract(p.at)), FLASH)
					.colored(Outliner.GREEN).lineWidth(0.03125F);
			}
		}

		if (p.looked != null) {
			AABB cell = new AABB(p.looked.subtract(p.at));
			switch (p.hold) {
				case NONE -> p.outliner.show("looked", cell, 2).colored(Outliner.WHITE).lineWidth(0.015625F);
				case RIGHT -> p.outliner.show("looked", cell, 2).colored(Outliner.GREEN).lineWidth(0.03125F).faces(0.12F);
				case WRONG -> p.outliner.show("looked", cell.inflate(0.03125), 2).colored(Outliner.RED)
					.lineWidth(0.03125F).faces(0.1F);
			}
		}

		p.outliner.show("bounds", p.footprint(), 2)
			.colored(Outliner.WHITE).lineWidth(0.03125F).opacity(0.3F);

		// While the X-ray runs, box every unfinished cell up to the shown layer.
		if (p.reveal > 0) {
			for (BlockPos cell : unfinished(p)) {
				boolean wrong = now.wrong().containsKey(cell);
				p.xray.show("cell" + cell.asLong(), new AABB(cell.subtract(p.at)).deflate(0.125), 2)
					.colored(wrong ? Outliner.RED : colors().accent).lineWidth(0.041666668F).faces(0.12F + 0.12F * pulse);
			}
		}

		// Once the shown layer is done, advance to the next one unless the player picked this layer by hand.
		if (!p.focus.needed().isEmpty()) p.picked = false;
		else if (!p.picked && !now.complete()) {
			p.layer(now.advance(p.layer));
			// Only the layer-bound outlines are pruned. The placed flashes are kept so the last
			// block still shows.
			p.outliner.prune(key -> key.startsWith("wrong") || key.equals("looked"));
			mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.5F, 0.6F));
			save();
		}
	}

	/** Toggles the X-ray of unfinished cells on the targeted placed preview.
	 * @return The number of unfinished cells, {@code 0} when turned off, or {@code -1} without a target. */
	public static int reveal() {
		Preview p = target();
		if (p == null || p == placing || p.progress == null) return -1;
		if (p.reveal > 0) {
			p.reveal = 0;
			p.xray.clear();
			return 0;
		}
		int unfinished = unfinished(p).size();
		// The X-ray does not start when nothing is missing, so the toggle stays off.
		p.reveal = unfinished == 0 ? 0 : REVEAL;

		Minecraft.getInstance().gui.hud.setOverlayMessage(Component.translatable(
			unfinished == 0 ? "embersquesting.guide.nothing_missing"
				: unfinished == 1 ? "embersquesting.guide.missing_one" : "embersquesting.guide.missing", unfinished), false);
		return unfinished;
	}

	/** The needed cells on the shown layer and below. */
	private static List<BlockPos> unfinished(Preview p) {
		// The shown layer converted to a world Y. For example, a floor of 64 and layer 3 give a
		// top of 66, so cells at Y 64, 65 and 66 count.
		int top = p.progress.floor() + (p.layer == 0 ? p.auto() : p.layer) - 1;
		return p.progress.needed().keySet().stream().filter(pos -> pos.getY() <= top).toList();
	}

	/** A right click: sets the carried preview down, or, sneaking empty-handed, removes the pin whose missing
	 * cell is in front of the clicked face.
	 * @return Whether the click was used. */
	public static boolean use(InteractionHand hand) {
		Minecraft mc = Minecraft.getInstance();
		if (placing != null) {
			// A carried preview can only be set down while it is anchored on an aimed block.
			if (placing.at == null) return false;
			placing.outliner.clear();
			placing.floating = false;
			pinned.add(placing);
			placing = null;
			save();
			return true;
		}

		if (hand != InteractionHand.MAIN_HAND || !mc.player.isShiftKeyDown() || !mc.player.getMainHandItem().isEmpty()
			|| !mc.player.getOffhandItem().isEmpty() || !(mc.hitResult instanceof BlockHitResult hit)
			|| hit.getType() != HitResult.Type.BLOCK) return false;
		BlockPos front = hit.getBlockPos().relative(hit.getDirection());
		// Removal only applies when the cell in front of the clicked face is empty.
		if (!mc.level.getBlockState(front).isAir()) return false;
		for (Preview p : pinned) {
			if (p.finished >= 0 || p.view == null || !p.dimension.equals(mc.level.dimension())
				|| !p.view.missing().containsKey(front)) continue;
			// Returning right after the removal ends the loop, so the list is not iterated after
			// it changes.
			pinned.remove(p);
			save();
			return true;
		}
		return false;
	}

	/** Draws the ghost blocks, block entities and outlines of every preview in range. */
	public static void render(CameraRenderState view) {
		Vec3 camera = view.pos;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;

		// Limited by the render distance as well as the range.
		double range = Math.min(RANGE, mc.options.getEffectiveRenderDistance() * 16);
		// A copy, so the carried preview can be added and entries filtered without touching the
		// pinned list.
		List<Preview> shown = new ArrayList<>(pinned);
		if (placing != null) shown.add(placing);
		// Unanchored, uncounted and finished previews, other dimensions and anything beyond the
		// range are not drawn.
		shown.removeIf(p -> p.at == null || p.view == null || p.finished >= 0
			|| !p.dimension.equals(mc.level.dimension()) || p.box().distanceToSqr(camera) > range * range);
		if (shown.isEmpty()) return;

		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Between 0.3 and 0.45 alpha on the same 40 tick cycle as the tick pulse. The partial tick
		// is added so the fade is smooth between ticks.
		float breath = 0.375F + 0.075F * Mth.sin((mc.level.getGameTime() + partial) * 6.2831855F / 40F);

		PoseStack pose = new PoseStack();
		RandomSource random = RandomSource.create();
		QuadInstance instance = new QuadInstance();
		// Full block and sky light packed together, so ghosts are lit the same whatever the real
		// light is at the cell.
		instance.setLightCoords(15728880);
		instance.setOverlayCoords(OverlayTexture.NO_OVERLAY);

		// The looked-at cell and the shown layer first, then the faint rest.
		ImmediateBuffers.draw(RenderTypes.entityTranslucentCullItemTarget(TextureAtlas.LOCATION_BLOCKS), out -> {
			for (Preview p : shown) ghosts(mc, p, camera, range, true, breath, out, pose, random, instance);
		});
		ImmediateBuffers.draw(Ghosts.FAINT, out -> {
			for (Preview p : shown) ghosts(mc, p, camera, range, false, breath, out, pose, random, instance);
		});

		entities(mc, shown, view, range, breath, pose, partial);

		for (Preview p : shown) {
			pose.pushPose();
			pose.translate(p.at.getX() - camera.x, p.at.getY() - camera.y, p.at.getZ() - camera.z);
			p.outliner.render(pose, partial);
			pose.popPose();
		}

		// The X-ray boxes last, without a depth test.
		ImmediateBuffers.draw(Ghosts.XRAY, out -> {
			for (Preview p : shown) {
				pose.pushPose();
				pose.translate(p.at.getX() - camera.x, p.at.getY() - camera.y, p.at.getZ() - camera.z);
				p.xray.render(pose, out, partial);
				pose.popPose();
			}
		});
	}

	/** Draws one preview's missing blocks: the looked-at cell and the shown layer when {@code current}, the
	 * rest otherwise. */
	private static void ghosts(Minecraft mc, Preview p, Vec3 camera, double range, boolean current, float breath, VertexConsumer out, PoseStack pose, RandomSource random, QuadInstance instance) {
		List<BlockStateModelPart> parts = new ArrayList<>();
		int layer = layer(p);
		Map<BlockPos, BlockState> missing = p.view.missing();
		for (Map.Entry<BlockPos, BlockState> entry : missing.entrySet()) {
			BlockPos pos = entry.getKey();
			BlockState state = entry.getValue();
			int band = band(pos, p.looked, layer);
			// The current pass draws bands 0 and 1 and the faint pass draws band 2, so each
			// missing cell is drawn in exactly one of the two passes.
			if ((band == 2) == current) continue;
			if (state.getRenderShape() != RenderShape.MODEL) continue;
			if (pos.distToCenterSqr(camera) > range * range) continue;

			Look look = look(mc, state);
			float alpha = alpha(p, band, breath);
			// Every cell except the looked-at one is darkened to 80%.
			float shade = band == 0 ? 1F : 0.8F;

			BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
			// A fixed seed picks the same random model variant every frame, so the ghost does not
			// flicker between variants.
			random.setSeed(42L);
			parts.clear();
			model.collectParts(random, parts);

			pose.pushPose();

			// Shrink each block about its own center.
			pose.translate(pos.getX() - camera.x + 0.5, pos.getY() - camera.y + 0.5, pos.getZ() - camera.z + 0.5);
			pose.scale(SHRINK, SHRINK, SHRINK);
			pose.translate(-0.5F, -0.5F, -0.5F);
			for (Direction side : SIDES) {
				// Skip faces hidden by a solid missing neighbour in the same band.
				if (side != null) {
					BlockPos next = pos.relative(side);
					BlockState other = missing.get(next);
					// A face is culled only against a solid neighbour drawn in the same band. A
					// face next to a fainter or brighter ghost stays visible.
					if (other != null && band(next, p.looked, layer) == band && look(mc, other).solid)
						continue;
				}
				for (BlockStateModelPart part : parts) {
					for (BakedQuad quad : part.getQuads(side)) {
						boolean tinted = quad.materialInfo().isTinted();
						// Only tinted quads take the block's tint colour. The others are drawn
						// white at the shade level.
						instance.setColor(ARGB.colorFromFloat(alpha,
							tinted ? look.red * shade : shade,
							tinted ? look.green * shade : shade,
							tinted ? look.blue * shade : shade));
						out.putBakedQuad(pose.last(), quad, instance);
					}
				}
			}
			pose.popPose();
		}
	}

	/** Draws the block entities of the missing cells, at most {@link #ENTITIES} per frame. */
	private static void entities(Minecraft mc, List<Preview> shown, CameraRenderState view, double range, float breath, PoseStack pose, float partial) {
		Vec3 camera = view.pos;
		int drawn = 0;
		for (Preview p : shown) {
			int layer = layer(p);
			for (Map.Entry<BlockPos, BlockState> entry : p.view.missing().entrySet()) {
				BlockPos pos = entry.getKey();
				// Once ENTITIES are drawn, later cells are skipped for the rest of the frame
				// across all previews.
				BlockEntity entity = drawn < ENTITIES && pos.distToCenterSqr(camera) <= range * range
					? GuideEntities.of(mc, entry.getValue()) : null;
				if (entity == null) continue;
				int band = band(pos, p.looked, layer);
				pose.pushPose();
				pose.translate(pos.getX() - camera.x + 0.5, pos.getY() - camera.y + 0.5,
					pos.getZ() - camera.z + 0.5);
				pose.scale(SHRINK, SHRINK, SHRINK);
				pose.translate(-0.5F, -0.5F, -0.5F);
				GuideEntities.render(mc, entity, pose, view, alpha(p, band, breath),
					band == 0 ? 1F : 0.8F, partial);
				pose.popPose();
				drawn++;
			}
		}
	}

	private static int layer(Preview p) {
		// With no layer chosen the view's own layer is used. Integer.MIN_VALUE means no cell ever
		// lands in band 1 when the view has no layer.
		return p.layer == 0 ? p.view.layer().orElse(Integer.MIN_VALUE) : p.progress.floor() + p.layer - 1;
	}

	private static float alpha(Preview p, int band, float breath) {
		if (band == 0) return switch (p.hold) {
			case NONE -> 0.65F; case RIGHT -> 0.85F; case WRONG -> 0.18F; };
		return band == 1 ? breath : 0.22F;
	}

	/** 0 for the looked-at cell, 1 for a cell on the shown layer, 2 for the rest. */
	private static int band(BlockPos pos, @Nullable BlockPos looked, int layer) {
		if (pos.equals(looked)) return 0;
		if (pos.getY() == layer) return 1;
		return 2;
	}

	/** The tint and solidity of a block state, resolved once and cached. */
	private static Look look(Minecraft mc, BlockState state) {
		return looks.computeIfAbsent(state, s -> {
			BlockTintSource source = mc.getBlockColors().getTintSource(s, 0);
			// A state without a tint source is treated as white, which leaves the texture
			// unchanged.
			int tint = source == null ? 0xFFFFFF : source.color(s);
			// Unpacks 0xRRGGBB into three fractions. For example, 0x8CBA51 gives 140/255, 186/255
			// and 81/255.
			return new Look((tint >> 16 & 0xFF) / 255F, (tint >> 8 & 0xFF) / 255F, (tint & 0xFF) / 255F, s.isSolidRender());
		});
	}

	/** The current theme's colours, rebuilt when the palette changes. */
	private static Colors colors() {
		Map<String, String> palette = ThemePalettes.current();
		// Compared by identity, so colours are rebuilt whenever the theme hands out a different
		// map object.
		if (colors == null || colors.palette != palette) {
			boolean panel = palette.containsKey("panel");
			// Themes with a "panel" key use the panel names. Other themes fall back to the shade,
			// divider and text_light names, and then to the fixed defaults.
			colors = new Colors(palette, ThemePalettes.color(palette.get(panel ? "panel" : "shade"), 0x1D1F24),
				ThemePalettes.color(palette.getOrDefault(panel ? "border" : "divider", palette.get("divider")), 0x6F6F6F),
				ThemePalettes.color(palette.get(panel ? "text" : "text_light"), 0xFFFFFF),
				ThemePalettes.color(palette.get(panel ? "text_dim" : "text_soft"), 0xA0A0A0),
				ThemePalettes.color(palette.get("accent"), 0x8CBA51),
				ThemePalettes.color(palette.get("success"), 0x8CBA51));
		}
		return colors;
	}

	/** Draws the panel of the carried or nearest preview, and the wanted part's icon and tooltip beside the
	 * crosshair. */
	public static void hud(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		// Below any boss bars.
		int top = Math.max(6, bosses);
		// Reset after it is read, so a boss bar that goes away stops pushing the panel down on the
		// next frame.
		bosses = 0;
		if (mc.gui.hud.isHidden() || mc.level == null || mc.player == null) return;

		Preview shown = placing;
		int more = 0;
		if (shown == null) {
			List<Preview> near = near(mc);
			if (near.isEmpty()) return;
			shown = near.getFirst();
			more = near.size() - 1;
		}
		panel(graphics, mc.font, shown, more, top);

		List<Component> wanted = wanted(mc, shown);
		if (!wanted.isEmpty() && mc.gui.screen() == null && mc.options.getCameraType().isFirstPerson()) {
			// Just right of the crosshair.
			int x = graphics.guiWidth() / 2 + 10;
			int y = graphics.guiHeight() / 2 - 8;
			graphics.item(Need.of(shown.want).icon(), x, y);
			graphics.setComponentTooltipForNextFrame(mc.font, wanted, x + 8, y + 12);
		}
	}

	/** The tooltip of the part wanted at the nearest preview, or an empty list. */
	public static List<Component> wanted() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) return List.of();
		List<Preview> near = near(mc);
		return near.isEmpty() ? List.of() : wanted(mc, near.getFirst());
	}

	/** The tooltip lines of the part the player is looking at, with whether the held block fits and the
	 * block id. Empty when nothing is wanted or the preview is finished. */
	private static List<Component> wanted(Minecraft mc, Preview p) {
		if (p.want == null || p.finished >= 0) return List.of();
		Need need = Need.of(p.want);

		List<Component> lines = new ArrayList<>(need.tooltip());
		// Inserted as the second line, directly below the first tooltip line.
		if (p.hold != Hold.NONE) lines.add(1, Component.translatable(p.hold == Hold.RIGHT
			? "embersquesting.guide.hold_right" : "embersquesting.guide.hold_wrong")
			.withStyle(p.hold == Hold.RIGHT ? ChatFormatting.GREEN : ChatFormatting.RED));
		String id = BuiltInRegistries.BLOCK.getKey(p.want.shown().getBlock()).toString();
		// The block id is added only for exact blocks, not tags, and only when no line already
		// shows it.
		if (need.tag() == null && lines.stream().noneMatch(line -> line.getString().equals(id))) {
			lines.add(Component.literal(id).withStyle(ChatFormatting.DARK_GRAY));
		}
		return lines;
	}

	/** Draws one preview's panel: its title, progress bar, next part, layer and mode, and key hints. */
	private static void panel(GuiGraphicsExtractor graphics, Font font, Preview p, int more, int top) {
		Colors c = colors();
		// A finished preview fades out over its linger time.
		float fade = p.finished < 0 ? 1F : 1F - p.finished / (float) LINGER;
		// The alpha never drops below 8, so the text stays faintly visible until the preview is
		// removed.
		int alpha = Math.max(8, Math.round(255 * fade)) << 24;
		int text = alpha | c.text;
		int dim = alpha | c.dim;

		boolean bar = p != placing && p.finished < 0 && p.progress != null;
		List<Map.Entry<Need, Integer>> next = bar ? p.focus.next() : List.of();

		boolean layers = p.finished < 0;

		List<String> lines = new ArrayList<>();
		if (p.finished >= 0) lines.add(Component.translatable("embersquesting.guide.complete").getString());
		else if (p == placing) {
			lines.add(Component.translatable("embersquesting.guide.keys_view", key(EqKeys.PREVIEW_LEFT),
				key(EqKeys.PREVIEW_RIGHT), key(EqKeys.ROTATE_PREVIEW)).getString());
			lines.add(Component.translatable("embersquesting.guide.place").getString());
		} else if (Minecraft.getInstance().player.isShiftKeyDown()) {
			lines.add(Component.translatable("embersquesting.guide.keys_move", key(EqKeys.LAYER_UP),
				key(EqKeys.LAYER_DOWN), key(EqKeys.PREVIEW_LEFT), key(EqKeys.PREVIEW_RIGHT),
				key(EqKeys.ROTATE_PREVIEW)).getString());
			lines.add(Component.translatable("embersquesting.guide.remove").getString());
		} else lines.add(Component.translatable("embersquesting.guide.keys", key(EqKeys.LAYER_UP),
			key(EqKeys.LAYER_DOWN), key(EqKeys.PREVIEW_LEFT), key(EqKeys.PREVIEW_RIGHT)).getString());

		int x = graphics.guiWidth() / 2 - WIDTH / 2;
		// 17 is the top padding of 5 plus the 12 pixel title row. Each line adds 12, the last
		// line's 3 pixel gap is dropped, and 5 is added at the bottom. A carried preview with two
		// hint lines gives 17 + 12 + 24 - 3 + 5 = 55.
		int height = 17 + (bar ? 12 : 0) + (next.isEmpty() ? 0 : 18) + (layers ? 12 : 0) + 12 * lines.size() - 3 + 5;

		int panel = Math.round(230 * fade) << 24 | c.panel;
		int border = Math.round(153 * fade) << 24 | c.border;
		graphics.fill(x + 1, top + 1, x + WIDTH - 1, top + height - 1, panel);
		graphics.fill(x + 1, top, x + WIDTH - 1, top + 1, border);
		graphics.fill(x + 1, top + height - 1, x + WIDTH - 1, top + height, border);
		graphics.fill(x, top + 1, x + 1, top + height - 1, border);
		graphics.fill(x + WIDTH - 1, top + 1, x + WIDTH, top + height - 1, border);

		int left = x + 5;
		int right = x + WIDTH - 5;
		int y = top + 5;

		// The count of other nearby previews sits right of the title, which is cut short to make room.
		String extra = more > 0 ? Component.translatable("embersquesting.guide.more", more).getString() : "";
		int extraWidth = extra.isEmpty() ? 0 : font.width(extra) + 6;
		graphics.text(font, fit(font, p.title.getString(), right - left - extraWidth), left, y, text, false);
		if (!extra.isEmpty()) graphics.text(font, extra, right - font.width(extra), y, dim, false);
		y += 12;

		if (bar) {
			String count = Component.translatable("embersquesting.guide.progress", p.progress.done(), p.progress.total()).getString();
			int end = right - font.width(count) - 4;
			boolean full = p.progress.complete();

			// A faint track with the done part filled over it.
			graphics.fill(left, y + 3, end, y + 6, 0x55000000 | c.border);
			// The divisor is at least 1, so a plan with a total of 0 draws an empty bar instead of
			// dividing by zero.
			graphics.fill(left, y + 3, left + Math.round((float) (end - left) * p.progress.done() / Math.max(1, p.progress.total())), y + 6, 0xFF000000 | (full ? c.success : c.accent));
			graphics.text(font, count, right - font.width(count), y, text, false);
			y += 12;
		}
		if (!next.isEmpty()) {
			Need need = next.getFirst().getKey();
			ItemStack stack = need.icon();
			String label = Component.translatable("embersquesting.guide.next").getString();
			String amount = Component.translatable("embersquesting.guide.count", next.getFirst().getValue()).getString();

			int icon = left + font.width(label) + 4;
			int name = icon + 18;
			graphics.text(font, label, left, y + 4, dim, false);
			graphics.item(stack, icon, y);
			graphics.text(font, fit(font, need.name().getString(), right - name - font.width(amount) - 4), name, y + 4, text, false);
			graphics.text(font, amount, right - font.width(amount), y + 4, dim, false);
			y += 18;
		}
		if (layers) {
			// A chosen layer with nothing left on it is reported as done.
			boolean done = p.focus != null && p.layer != 0 && p.focus.needed().isEmpty();
			String layer = Component.translatable(
				done ? "embersquesting.guide.layer_done" : "embersquesting.guide.layer",
				p.layer == 0 ? p.auto() : p.layer, p.plan.height()).getString();
			String mode = Component.translatable("embersquesting.guide.mode." + p.mode.getSerializedName()).getString();

			graphics.text(font, fit(font, layer, right - left - font.width(mode) - 6), left, y, text, false);
			graphics.text(font, mode, right - font.width(mode), y, alpha | c.accent, false);
			y += 12;
		}
		for (String line : lines) {
			graphics.text(font, fit(font, line, right - left), left, y,
				p.finished >= 0 ? alpha | c.success : dim, false);
			y += 12;
		}
	}

	/** A key's label for the panel, with arrow keys drawn as arrows. */
	private static String key(KeyMapping key) {
		// The four arrow keys get arrow glyphs. Any other key uses its translated name.
		return switch (key.saveString()) {
			case "key.keyboard.up" -> "↑";
			case "key.keyboard.down" -> "↓";
			case "key.keyboard.left" -> "←";
			case "key.keyboard.right" -> "→";
			default -> key.getTranslatedKeyMessage().getString();
		};
	}

	private static String fit(Font font, String text, int width) {
		// Room is kept for the "..." suffix, so the cut text plus the dots still fit in the width.
		return font.width(text) <= width ? text : font.plainSubstrByWidth(text, width - font.width("...")) + "...";
	}

	private static final class Preview {
		final SceneContent source;
		/** The hash of the scene's content, used to find it again in the book. */
		final String hash;
		final GuidePlan plan;
		final Outliner outliner = new Outliner();
		/** The quest the scene belongs to, or {@code null}. */
		@Nullable String quest;
		/** The scene's index within its quest, or -1. */
		int scene = -1;
		Component title = Component.translatable("embersquesting.guide.title");
		ResourceKey<Level> dimension;
		@Nullable BlockPos at;
		Rotation rotation = Rotation.NONE;
		/** The extra turn added to a carried preview on top of the player's facing. */
		Rotation turn = Rotation.NONE;
		/** The last tally of the whole build. */
		GuidePlan.@Nullable Progress progress;
		/** The tally of the shown layer only. */
		GuidePlan.@Nullable Progress focus;
		/** The tally that is drawn: {@link #progress} when the whole build is shown, else {@link #focus}. */
		GuidePlan.@Nullable Progress view;
		/** The shown layer, counted from 1, or 0 when none is chosen yet. */
		int layer = 0;
		GuidePlan.Mode mode = chosen;
		/** Whether the preview is still being carried. */
		boolean floating;
		/** Whether the layer was picked by hand, which stops the automatic advance. */
		boolean picked;
		/** The missing cell the player is looking at, if any. */
		@Nullable BlockPos looked;
		Hold hold = Hold.NONE;
		@Nullable GuideKey want;
		/** The X-ray boxes, drawn through walls. */
		final Outliner xray = new Outliner();
		/** Ticks left of the X-ray, 0 when off. */
		int reveal;
		/** Ticks since the build was finished, or -1 while unfinished. */
		int finished = -1;
		@Nullable AABB bounds;
		Rotation bounded = Rotation.NONE;

		Preview(SceneContent source, String hash, GuidePlan plan, ResourceKey<Level> dimension) {
			this.source = source;
			this.hash = hash;
			this.plan = plan;
			this.dimension = dimension;
		}

		/** The plan's bounds relative to the anchor, cached per rotation. */
		AABB bounds() {
			// Rebuilt only when the rotation has changed since the last call.
			if (bounds == null || bounded != rotation) {
				bounds = plan.bounds(rotation);
				bounded = rotation;
			}
			return bounds;
		}

		AABB box() {
			return bounds().move(at);
		}

		/** The outline to draw: the whole bounds, or a flat slice at the shown layer. */
		AABB footprint() {
			AABB box = bounds();
			// A flat box at the shown layer's height relative to the anchor. Layer 1 lies on the
			// anchor's Y.
			return whole() ? box : new AABB(box.minX, layer - 1, box.minZ, box.maxX, layer - 1, box.maxZ);
		}

		boolean whole() {
			// A carried preview, WHOLE mode or no chosen layer all show the whole build.
			return floating || mode == GuidePlan.Mode.WHOLE || layer == 0;
		}

		/** Stores a new tally and derives the layer tally and the view from it. */
		GuidePlan.@Nullable Progress progress(GuidePlan.@Nullable Progress now) {
			progress = now;
			focus = now == null ? null : now.on(layer);
			// The view follows whole(), so it must be rederived whenever the layer, mode or
			// floating state changes.
			view = whole() ? now : focus;
			return now;
		}

		/** Sets the shown layer and rederives the view. */
		void layer(int value) {
			layer = value;
			// Reuses the stored tally so the layer tally and view match the new layer without a
			// recount.
			progress(progress);
		}

		/** The first unfinished layer, or 1 without a tally. */
		int auto() {
			return progress == null ? 1 : progress.auto();
		}

		/** Whether this preview is of the scene, for the given quest or any. */
		boolean matches(String hash, @Nullable String quest) {
			return this.hash.equals(hash) && (quest == null || quest.equals(this.quest));
		}
	}

	/** A block state's tint colour and whether it is solid. */
	private record Look(float red, float green, float blue, boolean solid) {}

	/** The theme's colours, with the palette they were read from. */
	private record Colors(Map<String, String> palette, int panel, int border, int text, int dim,
							  int accent, int success) {}

	private static final class Ghosts {
		/** Translucent ghosts drawn only where they are behind existing geometry. */
		static final RenderType FAINT = RenderType.create("eq_ghost_faint",
			RenderSetup.builder(RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
					.withLocation(Identifier.fromNamespaceAndPath("embersquesting", "pipeline/ghost_faint"))
					.withShaderDefine("ALPHA_CUTOUT", 0.1F)
					.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
					.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
					.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false)).build())
				.withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
				.useLightmap().useOverlay().sortOnUpload().createRenderSetup());

		/** The X-ray boxes, drawn without a depth test or culling. */
		static final RenderType XRAY = RenderType.create("eq_ghost_xray",
			RenderSetup.builder(RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
					.withLocation(Identifier.fromNamespaceAndPath("embersquesting", "pipeline/ghost_xray"))
					.withCull(false)
					.withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false)).build())
				.createRenderSetup());
	}
}

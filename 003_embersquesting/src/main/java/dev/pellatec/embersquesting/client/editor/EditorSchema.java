/*
 * Declares, as static data, what the editor shows for each kind of node: quests, chapters, books,
 * markers, entry blocks, scene steps and key frames, tasks, conditions, triggers, rewards and
 * world sections. Each is a list of Field records giving the JSON key, the widget Kind, any fixed
 * options, and the lang and label keys. Static initializer blocks fill the LinkedHashMaps, so
 * insertion order is the order the types and fields iterate in. Java runs field initializers and
 * static blocks top to bottom, and several tables are built from earlier ones: locate content
 * appends GATE, the area condition reuses the finished coordinates task, and RANDOM_OPTIONS and
 * REWARDS are derived from OPTIONS. The helpers build click-action gate fields, choose a lang
 * prefix by map identity, map a type name to an icon stack, and lay content JSON over an entry
 * template.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.CheckmarkTask;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Lines;
import dev.pellatec.embersquesting.quest.Notify;
import dev.pellatec.embersquesting.quest.ProgressionMode;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Repeat;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.quest.conditions.LightCondition;
import dev.pellatec.embersquesting.quest.conditions.StateCondition;
import dev.pellatec.embersquesting.quest.conditions.WeatherCondition;
import dev.pellatec.embersquesting.quest.content.DividerContent;
import dev.pellatec.embersquesting.quest.content.EntityContent;
import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.content.SceneAnimation;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.StatTask;
import dev.pellatec.embersquesting.reward.ChapterReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.TableReward;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * The editor metadata, declared once: each node's fields, and what shape each field takes.
 * <p>
 * Keys match the codec's JSON names.
 */
public final class EditorSchema {
	/** The shape of one field, which decides the widget it gets. */
	public enum Kind {
		// scalars
		STRING, COLOR, TEXT, INT, FLOAT, BOOL, RL, TEXTURE,
		NBT, XML, VIDEO, AUDIO, CUES,
		// fixed choice; options listed on the field
		ENUM, FLAGS,
		// registry pickers
		ITEM, ITEM_OR_TAG, ITEM_SPEC, BLOCK, BLOCK_OR_TAG, FILTER, ITEMS,
		ENTITY, ENTITY_OR_TAG, ENTITY_REF, FLUID_OR_TAG, RESOURCE,
		POS, VEC2, VEC3,
		/**
		 * COMPLETE is the kind of the quest's complete field, whose options begin with an empty
		 * string before all, any and min.
		 */
		ADVANCEMENT, QUEST, QUESTS, CLICK, COST, REQUIRE, COMPLETE,
		DIMENSION, BIOME, STRUCTURE, LOOT_TABLE, TABLE, STYLE,
		// array-of-objects sub-editor
		ENTRIES,
		/**
		 * STEPS is the kind of the scene block's steps field. SCENE_STEP, SCENE_ACTIONS and
		 * SCENE_KEYS below hold the per-step, per-action and per-track field lists.
		 */
		STEPS,
		JSON, TAG, EMBLEM, BLOCKS, COLORS,
		EFFECT, ATTRIBUTE, STAT, SOUND, PARTICLE, TRIGGER, PROFESSION, MOD, MODS, CHAPTER,
		LOCATE_REF,
		/**
		 * MARKER is the kind of the chapter's marker field; its options are the Marker.Type
		 * serialized names, and MARKERS holds the fields for each of those names.
		 */
		MARKER
	}

	/** One node field: the JSON key, how it is shown, and the choices for enum/flags. */
	public record Field(String key, Kind kind, List<String> options, String lang, String label) {
		/** Uses the lang key as the label too. */
		public Field(String key, Kind kind, List<String> options, String lang) { this(key, kind, options, lang, lang); }

		/**
		 * Falls back to the JSON key for both lang and label, so new Field("cooldown", Kind.INT,
		 * List.of()) ends with lang "cooldown" and label "cooldown"; DEFAULTS lookups by lang key
		 * therefore hit plain keys such as rolls or weight.
		 */
		public Field(String key, Kind kind, List<String> options) { this(key, kind, options, key); }

		/**
		 * Plain field with no options; Field.of("count", Kind.INT) gives key, lang and label all
		 * "count" and an empty options list.
		 */
		static Field of(String key, Kind kind) { return new Field(key, kind, List.of()); }

		/**
		 * Options are the enum's serialized names in declaration order with no leading empty
		 * string, unlike the hand-built ENUM fields below that prepend "" before the values.
		 */
		static Field choice(String key, StringRepresentable[] values) {
			return new Field(key, Kind.ENUM,
					Arrays.stream(values).map(StringRepresentable::getSerializedName).toList());
		}

		/**
		 * Same option list as choice, but with Kind.FLAGS rather than Kind.ENUM; used for
		 * triggers, game modes and difficulties.
		 */
		static Field flags(String key, StringRepresentable[] values) {
			return new Field(key, Kind.FLAGS,
					Arrays.stream(values).map(StringRepresentable::getSerializedName).toList());
		}

		/** Align picker with {@code entry} listed first, then the rest in order. */
		static Field align(dev.pellatec.embersquesting.quest.content.Align entry) {
			// Puts the given value first, then filters it out of the full values() stream by
			// identity so it is not listed twice. For Align.LEFT the result is "left" followed by
			// every other Align name in declaration order. The label block passes LEFT and the
			// other blocks pass CENTER, matching the align each one's entry in TEMPLATES starts
			// with.
			return new Field("align", Kind.ENUM, java.util.stream.Stream.concat(
					java.util.stream.Stream.of(entry),
					java.util.Arrays.stream(dev.pellatec.embersquesting.quest.content.Align.values())
							.filter(a -> a != entry))
					.map(dev.pellatec.embersquesting.quest.content.Align::getSerializedName).toList());
		}
	}

	/** A quest's fields. */
	public static final List<Field> QUEST = List.of(
			Field.of("title", Kind.STRING), Field.of("description", Kind.TEXT),
			Field.choice("visibility", Visibility.values()),
			Field.of("optional", Kind.BOOL), Field.of("accept", Kind.BOOL), Field.of("abandon", Kind.BOOL),
			Field.of("tooltip", Kind.BOOL),
			Field.of("sequential", Kind.BOOL), new Field("complete", Kind.COMPLETE, List.of("", "all", "any", "min")),
			new Field("progression", Kind.ENUM, java.util.stream.Stream.concat(Stream.of(""),
					java.util.Arrays.stream(ProgressionMode.values()).map(ProgressionMode::getSerializedName)).toList()),
			// reveal, lines, look, offsets
			Field.of("hide_text_until_complete", Kind.BOOL), Field.of("invisible_until_tasks", Kind.INT),
			Field.of("invisible_until_complete", Kind.BOOL), Field.of("invisible_until_deps_visible", Kind.BOOL),
			Field.of("invisible_until_quests", Kind.QUESTS), Field.of("hide_lock_icon", Kind.BOOL),
			Field.choice("lines_in", Lines.Mode.values()), Field.choice("lines_out", Lines.Mode.values()),
			Field.of("style", Kind.STYLE), new Field("shape", Kind.ENUM,
					java.util.stream.Stream.concat(Stream.of(""), Quest.SHAPES.stream()).toList()),
			Field.of("size", Kind.FLOAT), Field.of("offset", Kind.VEC2),
			Field.of("icon_size", Kind.FLOAT), Field.of("icon_offset", Kind.VEC2),
			new Field("locked", Kind.BOOL, List.of(), "quest_locked"), Field.of("aliases", Kind.TEXT));

	/** The notify mode for each quest event, mirroring {@link Notify}. */
	public static final List<Field> NOTIFY = java.util.stream.Stream.of("unlock", "complete", "fail")
			.map(k -> Field.choice(k, Notify.Mode.values())).toList();

	/** What a node with no known kind still needs to show. */
	public static final List<Field> UNKNOWN = List.of(Field.of("title", Kind.STRING));

	/**
	 * Set.of rejects duplicate elements with IllegalArgumentException, so listing a key twice here
	 * makes class initialization fail. Each key also names a BOOL field somewhere in this class,
	 * though some, such as tooltip, particles and celebration, name fields of other kinds
	 * elsewhere. The last eleven are exactly the keys WORLD_DISPLAY turns into booleans.
	 */
	public static final java.util.Set<String> ON = java.util.Set.of("abandon", "pets", "tooltip", "coords",
			"remove_on_complete", "materials", "silent", "claim_all", "sky", "badge", "daylit",
			"use", "world_toggle",
			"name_plates", "labels", "tooltips", "glow", "rings", "sparks", "hover_glow", "icon_motion", "particles", "block_particles", "celebration");

	/** A quest's repeat policy, mirroring {@link Repeat}. */
	public static final List<Field> REPEAT = List.of(
			Field.of("cooldown", Kind.INT),
			new Field("reset", Kind.ENUM, java.util.stream.Stream.concat(Stream.of(""),
					java.util.Arrays.stream(dev.pellatec.embersquesting.quest.Repeat.Reset.values())
							.map(dev.pellatec.embersquesting.quest.Repeat.Reset::getSerializedName)).toList()),
			new Field("day", Kind.ENUM,
					java.util.Arrays.stream(java.time.DayOfWeek.values())
							.map(d -> d.name().toLowerCase(java.util.Locale.ROOT)).toList(), "reset_day"),
			new Field("time", Kind.STRING, List.of(), "reset_time"),
			new Field("zone", Kind.STRING, List.of(), "reset_zone"));

	/** The world picker. Built, not constant — the options are the worlds known when it is called. */
	public static Field world() {
		// An empty string comes first, then each world key in the order WorldDefs.sorted()
		// returns. A fresh list is built on every call, but CHAPTER calls this once during class
		// initialization, so the chapter list keeps the worlds known at that moment.
		return new Field("world", Kind.ENUM, java.util.stream.Stream.concat(Stream.of(""),
				dev.pellatec.embersquesting.client.world.WorldDefs.sorted().stream()
						.map(dev.pellatec.embersquesting.client.world.WorldDefs::key)).toList());
	}

	/** A chapter's fields. */
	public static final List<Field> CHAPTER = List.of(
			Field.of("title", Kind.STRING), Field.of("icon", Kind.ITEM), Field.of("order", Kind.INT),
			Field.choice("scope", Scope.values()), Field.of("defaults", Kind.JSON),
			Field.of("style", Kind.STYLE), Field.of("group", Kind.STRING), Field.of("center_on", Kind.QUEST),
			world(), Field.of("world_toggle", Kind.BOOL),
			new Field("marker", Kind.MARKER,
					java.util.Arrays.stream(dev.pellatec.embersquesting.quest.Marker.Type.values())
							.map(dev.pellatec.embersquesting.quest.Marker.Type::getSerializedName).toList()),
			new Field("blocks", Kind.ENTRIES, List.of(), "chapter_blocks"),
			Field.of("celebration", Kind.JSON),
			new Field("visibility", Kind.ENUM, java.util.stream.Stream.concat(Stream.of(""),
					java.util.Arrays.stream(dev.pellatec.embersquesting.quest.ChapterVisibility.values())
							.map(dev.pellatec.embersquesting.quest.ChapterVisibility::getSerializedName)).toList(),
					"chapter_visibility"));

	/** The quest defaults a chapter sets. */
	public static final List<Field> CHAPTER_DEFAULTS = List.of(
			new Field("auto", Kind.ENUM, java.util.stream.Stream.concat(Stream.of(""),
					java.util.Arrays.stream(dev.pellatec.embersquesting.reward.Reward.Auto.values())
							.map(dev.pellatec.embersquesting.reward.Reward.Auto::getSerializedName)).toList()),
			Field.of("sequential", Kind.BOOL),
			new Field("visibility", Kind.ENUM, java.util.stream.Stream.concat(Stream.of(""),
					java.util.Arrays.stream(Visibility.values()).map(Visibility::getSerializedName)).toList(),
					"visibility", "quest_visibility"),
			new Field("progression", Kind.ENUM, java.util.stream.Stream.concat(Stream.of(""),
					java.util.Arrays.stream(ProgressionMode.values()).map(ProgressionMode::getSerializedName)).toList()),
			Field.of("hide_text_until_complete", Kind.BOOL), Field.of("invisible_until_tasks", Kind.INT),
			Field.of("invisible_until_deps_visible", Kind.BOOL), Field.of("hide_lock_icon", Kind.BOOL),
			new Field("lines_in", Kind.ENUM, java.util.stream.Stream.concat(Stream.of(""),
					java.util.Arrays.stream(Lines.Mode.values()).map(Lines.Mode::getSerializedName)).toList()),
			new Field("lines_out", Kind.ENUM, java.util.stream.Stream.concat(Stream.of(""),
					java.util.Arrays.stream(Lines.Mode.values()).map(Lines.Mode::getSerializedName)).toList()));

	/** A book's fields, mirroring {@link Book}. */
	public static final List<Field> BOOK = List.of(
			Field.of("title", Kind.STRING), Field.of("icon", Kind.ITEM), Field.of("order", Kind.INT),
			Field.of("tab", Kind.BOOL), Field.of("style", Kind.STYLE), Field.of("world_toggle", Kind.BOOL),
			Field.of("celebration", Kind.JSON));

	/** The item a book gives. */
	public static final List<Field> BOOK_ITEM = List.of(
			Field.of("name", Kind.STRING), Field.of("lore", Kind.TEXT), Field.of("color", Kind.COLOR),
			Field.of("tint", Kind.COLOR), Field.of("emblem", Kind.EMBLEM), Field.of("glint", Kind.BOOL),
			Field.of("glint_color", Kind.COLOR), Field.of("soulbound", Kind.BOOL));

	/** How a book shows in the inventory, mirroring {@link Book.Inventory}. */
	public static final List<Field> BOOK_INVENTORY = List.of(
			new Field("mode", Kind.ENUM, java.util.Arrays.stream(Book.Inventory.Mode.values())
					.map(Book.Inventory.Mode::getSerializedName).toList(), "inventory_mode"),
			new Field("anchor", Kind.ENUM, java.util.Arrays.stream(Book.Inventory.Anchor.values())
					.map(Book.Inventory.Anchor::getSerializedName).toList(), "inventory_anchor"),
			new Field("offset", Kind.VEC2, List.of(), "inventory_offset"),
			new Field("badge", Kind.BOOL, List.of(), "inventory_badge"));

	/** When the book enters a player's inventory. */
	public static final List<Field> BOOK_SPAWN = List.of(Field.of("give", Kind.BOOL), Field.of("respawn", Kind.BOOL));

	/** A group's fields. */
	public static final List<Field> BOOK_GROUP = List.of(
			Field.of("id", Kind.STRING), Field.of("title", Kind.STRING), Field.of("icon", Kind.ITEM),
			Field.of("order", Kind.INT), Field.of("hidden", Kind.BOOL));

	/** Fields of one {@code opens} entry. */
	public static final List<Field> BOOK_OPENS = List.of(
			new Field("entity", Kind.ENTITY_REF, List.of(), "opens_entity"),
			new Field("profession", Kind.PROFESSION, List.of(), "opens_profession"),
			new Field("block", Kind.BLOCK_OR_TAG, List.of(), "opens_block"),
			new Field("sneak", Kind.BOOL, List.of(), "opens_sneak"));

	/** A chapter block entry. */
	public static final List<Field> CHAPTER_BLOCK = List.of(
			new Field("block", Kind.BLOCK_OR_TAG, List.of(), "chapter_block"),
			new Field("click", Kind.CLICK, ClickAction.ACTIONS),
			new Field("tooltip", Kind.TEXT, List.of(), "chapter_block_tooltip"),
			new Field("use", Kind.BOOL, List.of(), "chapter_block_use"));

	/** A marker's fields, keyed by marker type. */
	public static final Map<String, List<Field>> MARKERS = new java.util.LinkedHashMap<>();
	static {
		// Color and progress are built once and shared by several marker types; a Field is a
		// record with final components, so the same instance can sit in many lists.
		Field color = new Field("color", Kind.COLOR, List.of(), "marker_color");
		Field progress = new Field("progress", Kind.BOOL, List.of(), "marker_progress");
		// Keys here are marker type names, the same strings the chapter's marker field offers; a
		// type with no entry here would make a get on this map return null.
		MARKERS.put("banner", List.of(color, progress));
		MARKERS.put("block", List.of(new Field("block", Kind.BLOCK, List.of(), "marker_block"), progress));
		MARKERS.put("particles", List.of(new Field("particle", Kind.PARTICLE, List.of(), "marker_particle"), color, progress));
		MARKERS.put("beam", List.of(color, progress));
		MARKERS.put("glow", List.of(color, progress));
		// "none" maps to an empty list rather than being left out, so looking it up yields no
		// fields instead of null.
		MARKERS.put("none", List.of());
	}

	/** Limits on using something: cost, cooldown, uses, confirmation and requirements. */
	public static final List<Field> GATE = List.of(
			Field.of("cost", Kind.COST), Field.of("cooldown", Kind.INT), Field.of("uses", Kind.INT),
			Field.of("confirm", Kind.STRING), Field.of("require", Kind.REQUIRE));

	/** The book's emergency items and their cooldown. */
	public static final List<Field> BOOK_EMERGENCY = List.of(
			Field.of("items", Kind.JSON), Field.of("cooldown", Kind.INT));

	/**
	 * Rolls and empty use their JSON keys as lang keys, so DEFAULTS supplies "1" and "0" for them.
	 */
	public static final List<Field> TABLE = List.of(
			Field.of("icon", Kind.ITEM), Field.of("rolls", Kind.INT),
			Field.of("empty", Kind.INT), Field.of("hide_contents", Kind.BOOL));

	/**
	 * Position, size and rotation are floats, and the click field offers the same
	 * ClickAction.ACTIONS list as chapter blocks and buttons.
	 */
	public static final List<Field> DECORATION = List.of(
			Field.of("x", Kind.FLOAT), Field.of("y", Kind.FLOAT),
			Field.of("width", Kind.FLOAT), Field.of("height", Kind.FLOAT),
			Field.of("rotation", Kind.FLOAT), Field.of("front", Kind.BOOL), Field.of("locked", Kind.BOOL),
			Field.of("tooltip", Kind.TEXT), new Field("click", Kind.CLICK, ClickAction.ACTIONS));

	/** Entry block types and their fields. */
	public static final Map<String, List<Field>> CONTENTS = new java.util.LinkedHashMap<>();

	/** Fields that belong to one half of the image union, so a template fill sheds the other half's keys. */
	static final java.util.Set<String> TEXTURE_ONLY = java.util.Set.of("texture", "frames", "frametime");

	// Starting JSON for each new entry block.
	static final Map<String, String> TEMPLATES = Map.ofEntries(
			Map.entry("image", "{\"type\":\"image\",\"texture\":\"\",\"width\":0,\"height\":0,\"align\":\"center\",\"frames\":1,\"frametime\":2}"),
			Map.entry("item", "{\"type\":\"item\",\"items\":[],\"size\":16,\"align\":\"center\"}"),
			Map.entry("entity", "{\"type\":\"entity\",\"entity\":\"minecraft:pig\",\"nbt\":\"\",\"height\":64,\"scale\":0,\"yaw\":200,\"pitch\":0,\"spin\":false}"),
			Map.entry("label", "{\"type\":\"label\",\"text\":\"\",\"scale\":1,\"align\":\"left\",\"shadow\":true}"),
			Map.entry("scene", "{\"type\":\"scene\",\"layers\":[[\"###\",\"###\",\"###\"]],\"key\":{\"#\":\"minecraft:grass_block\"},\"structure\":\"\",\"entities\":[],\"steps\":[],\"height\":170,\"yaw\":-125,\"pitch\":35,\"zoom\":0,\"loop\":true,\"ortho\":true,\"interactive\":true,\"slice\":false,\"tick\":true}"),
			Map.entry("ui", "{\"type\":\"ui\",\"xml\":\"\",\"height\":0}"),
			Map.entry("script", "{\"type\":\"script\",\"id\":\"\",\"height\":80,\"data\":{}}"),
			Map.entry("divider", "{\"type\":\"divider\",\"style\":\"line\"}"),
			Map.entry("button", "{\"type\":\"button\",\"buttons\":[{\"label\":\"Open\",\"click\":{\"action\":\"open_quest\",\"value\":\"\"}}],\"align\":\"center\"}"),
			Map.entry("locate", "{\"type\":\"locate\",\"kind\":\"structure\",\"ref\":\"#minecraft:village\",\"radius\":32,\"label\":\"\",\"coords\":true,\"compass\":false,\"waypoint\":false,\"remove_on_complete\":true,\"glow\":false,\"glow_radius\":32,\"glow_seconds\":15}"),
			Map.entry("recipe", "{\"type\":\"recipe\",\"recipe\":\"minecraft:crafting_table\",\"align\":\"center\"}"),
			Map.entry("video", "{\"type\":\"video\",\"source\":\"\",\"width\":0,\"height\":0,\"align\":\"center\",\"autoplay\":false,\"loop\":false,\"muted\":false,\"volume\":1,\"controls\":true,\"fit\":\"contain\",\"start\":0,\"end\":0}"),
			Map.entry("audio", "{\"type\":\"audio\",\"source\":\"\",\"title\":\"\",\"autoplay\":false,\"loop\":false,\"volume\":1,\"start\":0,\"end\":0,\"on_close\":\"stop\"}"));

	/** Keys that only belong on item-backed image entries. */
	static final java.util.Set<String> ITEM_ONLY = java.util.Set.of("glint");

	static {
		// The image block lists both halves of its union: texture with frames and frametime, or an
		// item spec. filled() drops the three TEXTURE_ONLY keys from the template when the content
		// carries an item, and glint, the only ITEM_ONLY key, gets the separate lang key
		// image_glint.
		CONTENTS.put("image", List.of(
				Field.of("texture", Kind.TEXTURE), Field.of("item", Kind.ITEM_SPEC),
				Field.of("width", Kind.INT), Field.of("height", Kind.INT),
				Field.align(dev.pellatec.embersquesting.quest.content.Align.CENTER), Field.of("frames", Kind.INT), Field.of("frametime", Kind.INT),
				Field.of("color", Kind.COLOR), Field.of("opacity", Kind.FLOAT),
				new Field("glint", Kind.BOOL, List.of(), "image_glint")));

		// Items use the ITEMS multi-picker, and size matches the template's starting value key;
		// align starts at center.
		CONTENTS.put("item", List.of(
				Field.of("items", Kind.ITEMS), Field.of("size", Kind.INT), Field.align(dev.pellatec.embersquesting.quest.content.Align.CENTER)));

		// The template starts this block with minecraft:pig and an empty nbt string; pose has no
		// template value and is offered from EntityContent.Pose.
		CONTENTS.put("entity", List.of(
				Field.of("entity", Kind.ENTITY), Field.of("nbt", Kind.STRING),
				Field.of("height", Kind.INT), Field.of("scale", Kind.FLOAT),
				Field.of("yaw", Kind.FLOAT), Field.of("pitch", Kind.FLOAT), Field.of("spin", Kind.BOOL),
				Field.choice("pose", EntityContent.Pose.values())));

		// Label is the one text block whose align picker starts at left, matching the label
		// template's "align":"left".
		CONTENTS.put("label", List.of(
				Field.of("text", Kind.STRING), Field.of("scale", Kind.FLOAT),
				Field.align(dev.pellatec.embersquesting.quest.content.Align.LEFT), Field.of("shadow", Kind.BOOL)));

		// Layers, optional and entities are raw JSON, key uses the TAG widget, structure picks an
		// NBT file, and steps opens the STEPS editor; slice is offered as a SceneContent.Slice
		// choice.
		CONTENTS.put("scene", List.of(
				Field.of("layers", Kind.JSON), Field.of("key", Kind.TAG), Field.of("optional", Kind.JSON),
				Field.of("structure", Kind.NBT), Field.of("entities", Kind.JSON), Field.of("steps", Kind.STEPS),
				Field.of("height", Kind.INT), Field.of("yaw", Kind.FLOAT), Field.of("pitch", Kind.FLOAT),
				Field.of("zoom", Kind.FLOAT), Field.of("loop", Kind.BOOL),
				Field.of("ortho", Kind.BOOL), Field.of("interactive", Kind.BOOL),
				Field.choice("slice", SceneContent.Slice.values()),
				Field.of("materials", Kind.BOOL), Field.of("world_preview", Kind.BOOL), Field.of("tick", Kind.BOOL)));

		// A ui block is only XML markup plus a height; the template starts both empty or zero.
		CONTENTS.put("ui", List.of(Field.of("xml", Kind.XML), Field.of("height", Kind.INT)));

		// The script's data field uses the TAG widget; the template starts it as an empty JSON
		// object.
		CONTENTS.put("script", List.of(
				Field.of("id", Kind.STRING), Field.of("height", Kind.INT), Field.of("data", Kind.TAG)));

		// Style choices come from DividerContent.Style; the template starts with "line".
		CONTENTS.put("divider", List.of(
				Field.choice("style", DividerContent.Style.values()), Field.of("color", Kind.COLOR)));

		// Buttons is an ENTRIES field, and its per-button fields come from ENTRIES under the same
		// key "buttons": label, icon and click.
		CONTENTS.put("button", List.of(Field.of("buttons", Kind.ENTRIES), Field.align(dev.pellatec.embersquesting.quest.content.Align.CENTER)));

		// Recipe is edited as raw JSON even though the template starts it as a single id string.
		CONTENTS.put("recipe", List.of(
				Field.of("recipe", Kind.JSON), Field.align(dev.pellatec.embersquesting.quest.content.Align.CENTER)));

		// Source shares the media_source lang key with the audio block and the listen task;
		// play_on and stop_on are both MediaTrigger flag sets, and captions uses the CUES kind
		// whose entries are the CUE fields.
		CONTENTS.put("video", java.util.List.of(
				new Field("source", Kind.VIDEO, List.of(), "media_source"), Field.of("poster", Kind.TEXTURE),
				Field.of("width", Kind.INT), Field.of("height", Kind.INT),
				Field.align(dev.pellatec.embersquesting.quest.content.Align.CENTER),
				Field.choice("autoplay", dev.pellatec.embersquesting.quest.content.Autoplay.values()),
				new Field("loop", Kind.BOOL, java.util.List.of(), "media_loop"),
				Field.of("muted", Kind.BOOL), Field.of("volume", Kind.FLOAT),
				Field.of("controls", Kind.BOOL),
				Field.choice("fit", dev.pellatec.embersquesting.quest.content.VideoContent.Fit.values()),
				Field.of("start", Kind.FLOAT), Field.of("end", Kind.FLOAT),
				Field.of("captions", Kind.CUES),
				Field.flags("play_on", dev.pellatec.embersquesting.quest.content.MediaTrigger.values()),
				Field.flags("stop_on", dev.pellatec.embersquesting.quest.content.MediaTrigger.values())));

		// Audio shares source, loop, volume, start, end and the play_on and stop_on flags with
		// video, adds title and on_close, and keeps its cue list under transcript.
		CONTENTS.put("audio", java.util.List.of(
				new Field("source", Kind.AUDIO, List.of(), "media_source"),
				new Field("title", Kind.STRING, List.of(), "media_title"),
				Field.choice("autoplay", dev.pellatec.embersquesting.quest.content.Autoplay.values()),
				new Field("loop", Kind.BOOL, List.of(), "media_loop"), Field.of("volume", Kind.FLOAT),
				Field.of("start", Kind.FLOAT), Field.of("end", Kind.FLOAT),
				Field.choice("on_close", dev.pellatec.embersquesting.quest.content.AudioContent.OnClose.values()),
				Field.of("transcript", Kind.CUES),
				Field.flags("play_on", dev.pellatec.embersquesting.quest.content.MediaTrigger.values()),
				Field.flags("stop_on", dev.pellatec.embersquesting.quest.content.MediaTrigger.values())));

		// The locate fields come first and the five GATE fields (cost, cooldown, uses, confirm,
		// require) are appended, so the block ends with sixteen fields. GATE is declared above
		// this static block, so it is already set when this runs; the locate reward option repeats
		// the same eleven locate fields without the gate.
		CONTENTS.put("locate", Stream.concat(Stream.of(
				Field.choice("kind", LocateContent.Kind.values()), Field.of("ref", Kind.LOCATE_REF),
				Field.of("radius", Kind.INT),
				Field.of("label", Kind.STRING), Field.of("coords", Kind.BOOL),
				Field.of("compass", Kind.BOOL), Field.of("waypoint", Kind.BOOL),
				Field.of("remove_on_complete", Kind.BOOL),
				Field.of("glow", Kind.BOOL), Field.of("glow_radius", Kind.INT), Field.of("glow_seconds", Kind.INT)),
				GATE.stream()).toList());

	}

	/** One scene step. */
	public static final List<Field> SCENE_STEP = List.of(
			Field.of("t", Kind.INT), Field.of("ticks", Kind.INT), Field.of("caption", Kind.STRING));

	/** Every scene action and the fields it uses. */
	public static final Map<String, List<Field>> SCENE_ACTIONS = new java.util.LinkedHashMap<>();

	/**
	 * Entity fields without a position; the spawn action lists entity, pos, yaw and pose instead.
	 */
	public static final List<Field> SCENE_ENTITY = List.of(Field.of("entity", Kind.ENTITY),
			Field.of("nbt", Kind.STRING), Field.of("yaw", Kind.FLOAT),
			Field.choice("pose", EntityContent.Pose.values()));

	/** Key frames, keyed by track. */
	public static final Map<String, List<Field>> SCENE_KEYS = new java.util.LinkedHashMap<>();
	static {
		// Block placement and removal address whole block positions (POS), while spawn, transform
		// and camera use free VEC3 points.
		SCENE_ACTIONS.put("place", List.of(Field.of("block", Kind.BLOCK), Field.of("pos", Kind.POS)));
		SCENE_ACTIONS.put("remove", List.of(Field.of("pos", Kind.POS)));
		SCENE_ACTIONS.put("spawn", List.of(Field.of("entity", Kind.ENTITY), Field.of("pos", Kind.VEC3),
				Field.of("yaw", Kind.FLOAT), Field.choice("pose", EntityContent.Pose.values())));
		SCENE_ACTIONS.put("transform", List.of(Field.of("at", Kind.VEC3), Field.of("from", Kind.ITEM),
				Field.of("to", Kind.ITEM), Field.of("particles", Kind.PARTICLE), Field.of("sound", Kind.SOUND)));
		// The camera action carries its own ticks, as does the puppet action.
		SCENE_ACTIONS.put("camera", List.of(Field.of("yaw", Kind.FLOAT), Field.of("pitch", Kind.FLOAT),
				Field.of("zoom", Kind.FLOAT), Field.of("center", Kind.VEC3), Field.of("ticks", Kind.INT)));
		// Built once and shared by the puppet action and the action key track: an empty string
		// first, then each SceneAnimation.Prompt name.
		Field prompt = new Field("prompt", Kind.ENUM, java.util.stream.Stream.concat(
				java.util.stream.Stream.of(""),
				java.util.Arrays.stream(SceneAnimation.Prompt.values())
						.map(SceneAnimation.Prompt::getSerializedName)).toList());
		// Puppet action choices come from SceneContent.Puppet.Action, while the action key track
		// below uses SceneAnimation.PuppetAction.Action.
		SCENE_ACTIONS.put("puppet", List.of(Field.choice("action", SceneContent.Puppet.Action.values()),
				Field.of("item", Kind.ITEM), Field.of("to", Kind.VEC3), Field.of("ticks", Kind.INT), prompt));

		// Interpolation picker shared by the camera and puppet tracks; the leading empty string is
		// followed by each Interp name.
		Field path = new Field("path", Kind.ENUM, java.util.stream.Stream.concat(java.util.stream.Stream.of(""),
				java.util.Arrays.stream(dev.pellatec.embersquesting.scene.Interp.values())
						.map(dev.pellatec.embersquesting.scene.Interp::getSerializedName)).toList());
		// Each timed track starts with t, the key frame's time, as an INT.
		SCENE_KEYS.put("camera", List.of(Field.of("t", Kind.INT), Field.of("yaw", Kind.FLOAT),
				Field.of("pitch", Kind.FLOAT), Field.of("zoom", Kind.FLOAT), Field.of("center", Kind.VEC3), path));
		// Puppet key frames place the puppet with a VEC3 and carry yaw, pitch, held item and
		// crouch, plus the shared path picker.
		SCENE_KEYS.put("puppet", List.of(Field.of("t", Kind.INT), Field.of("pos", Kind.VEC3), Field.of("yaw", Kind.FLOAT), Field.of("pitch", Kind.FLOAT), Field.of("item", Kind.ITEM), Field.of("crouch", Kind.BOOL), path));
		SCENE_KEYS.put("action", List.of(Field.of("t", Kind.INT),
						Field.choice("action", SceneAnimation.PuppetAction.Action.values()),
						Field.of("item", Kind.ITEM), prompt));
		// Layer and block tracks pair a time with a layer height or a block position.
		SCENE_KEYS.put("layer", List.of(Field.of("t", Kind.INT), Field.of("y", Kind.INT)));
		SCENE_KEYS.put("block", List.of(Field.of("t", Kind.INT), Field.of("pos", Kind.POS)));
		// Caption keys give t, until, text and an optional VEC3 anchor as in the track; both times
		// here are INT, unlike the FLOAT times in CUE.
		SCENE_KEYS.put("caption", List.of(Field.of("t", Kind.INT), Field.of("until", Kind.INT),
				Field.of("text", Kind.STRING), Field.of("at", Kind.VEC3)));
		// Reveal and stagger carry no t field, unlike the other tracks.
		SCENE_KEYS.put("reveal", List.of(Field.of("length", Kind.INT), Field.of("drop", Kind.FLOAT)));
		// The stagger unit is a literal two-option list rather than an enum's names.
		SCENE_KEYS.put("stagger", List.of(new Field("by", Kind.ENUM, java.util.List.of("layer", "block")),
				Field.of("start", Kind.INT), Field.of("every", Kind.INT)));
	}

	/**
	 * Cue times are FLOAT and each field has a cue_ lang key; ENTRIES maps both captions and
	 * transcript to this list.
	 */
	public static final List<Field> CUE = List.of(
			new Field("t", Kind.FLOAT, List.of(), "cue_t"),
			new Field("until", Kind.FLOAT, List.of(), "cue_until"),
			new Field("text", Kind.STRING, List.of(), "cue_text"));

	/** Fields of the list entries nested inside a node. */
	public static final Map<String, List<Field>> ENTRIES = new java.util.LinkedHashMap<>();

	/** Entry block types, in picker order. */
	public static final List<String> BLOCKS = List.of("image", "item", "entity", "label", "scene", "ui", "script", "divider", "button", "locate", "recipe", "video", "audio");

	/** Task types and their fields. */
	public static final Map<String, List<Field>> TASKS = new java.util.LinkedHashMap<>();

	/** Reward types and their fields. */
	public static final Map<String, List<Field>> REWARDS = new java.util.LinkedHashMap<>();

	/** Reward types usable as options, without the shared reward fields. */
	public static final Map<String, List<Field>> OPTIONS = new LinkedHashMap<>();

	/** The options of a random reward, each with a weight. */
	public static final Map<String, List<Field>> RANDOM_OPTIONS = new LinkedHashMap<>();

	/** Condition and trigger types, each with its fields. */
	public static final Map<String, List<Field>> CONDITIONS = new java.util.LinkedHashMap<>();
	/**
	 * names() tells these maps apart by reference, so CONDITIONS and TRIGGERS get their own lang
	 * prefixes while every other type map shares the editor prefix.
	 */
	public static final Map<String, List<Field>> TRIGGERS = new java.util.LinkedHashMap<>();

	/** Retry modes, by serialized name. */
	public static final List<String> RETRY = java.util.Arrays.stream(dev.pellatec.embersquesting.quest.Retry.Mode.values())
			.map(dev.pellatec.embersquesting.quest.Retry.Mode::getSerializedName).toList();

	/**
	 * A single seconds field.
	 */
	public static final List<Field> COOLDOWN = List.of(Field.of("seconds", Kind.INT));

	/** What using costs. */
	public static final List<Field> COST = List.of(Field.of("items", Kind.ITEMS),
			Field.of("xp_levels", Kind.INT), Field.of("xp_points", Kind.INT));

	/** Default values for fields, keyed by lang key. */
	public static final Map<String, String> DEFAULTS = Map.ofEntries(Map.entry("rolls", "1"), Map.entry("empty", "0"),
			Map.entry("weight", "1"), Map.entry("permission", "2"), Map.entry("world_cloud_opacity", "1"),
			Map.entry("world_underside_min", "0"), Map.entry("world_underside_max", "99"),
			Map.entry("world_relief", "1"), Map.entry("world_spread", "0.4"), Map.entry("world_ponds", "-0.5"),
			Map.entry("world_river", "0"), Map.entry("world_pond_clear", "2.3"), Map.entry("world_deco_count", "0"),
			Map.entry("world_per_cells", "0"), Map.entry("world_deco_chance", "0.3"), Map.entry("world_mob_per", "200"),
			Map.entry("world_mob_max", "1"), Map.entry("world_particle_count", "16"),
			Map.entry("world_sound_odds", "4"), Map.entry("world_priority", "0"));

	/** World editor sections, in display order. */
	public static final List<String> WORLD_SECTIONS = List.of("general", "sky", "terrain", "land", "paths",
			"pedestal", "decorations", "mobs", "particles", "sounds", "display", "match", "advanced");

	/**
	 * These four names match the lang-style names of the WORLD_REQUIRES, WORLD_CLOUDS,
	 * WORLD_UNDERSIDE and WORLD_SOUNDS lists below.
	 */
	public static final List<String> WORLD_TOGGLES = List.of("world_requires", "world_clouds", "world_underside",
			"world_sounds");

	/**
	 * Form is a fixed four-option list; banner offers every DyeColor serialized name in
	 * declaration order.
	 */
	public static final List<Field> WORLD_GENERAL = List.of(
			new Field("name", Kind.STRING, List.of(), "world_name"),
			new Field("form", Kind.ENUM, List.of("island", "ground", "cavern", "bridges"), "world_form"),
			new Field("banner", Kind.ENUM, Arrays.stream(DyeColor.values()).map(DyeColor::getSerializedName).toList(),
					"world_banner"));

	/**
	 * Mod uses the MOD picker and fallback is free text.
	 */
	public static final List<Field> WORLD_REQUIRES = List.of(
			new Field("mod", Kind.MOD, List.of(), "world_mod"),
			new Field("fallback", Kind.STRING, List.of(), "world_fallback"));

	/**
	 * Colors uses the COLORS list widget, while fog takes a single COLOR.
	 */
	public static final List<Field> WORLD_SKY = List.of(
			new Field("colors", Kind.COLORS, List.of(), "world_colors"),
			new Field("daylit", Kind.BOOL, List.of(), "world_daylit"),
			new Field("fog", Kind.COLOR, List.of(), "world_fog"));

	/**
	 * DEFAULTS has world_cloud_opacity as "1" and none for world_cloud_color.
	 */
	public static final List<Field> WORLD_CLOUDS = List.of(
			new Field("color", Kind.COLOR, List.of(), "world_cloud_color"),
			new Field("opacity", Kind.FLOAT, List.of(), "world_cloud_opacity"));

	/**
	 * Each single layer is one BLOCK, while patches, ores and seams are BLOCKS lists.
	 */
	public static final List<Field> WORLD_TERRAIN = List.of(
			new Field("top", Kind.BLOCK, List.of(), "world_top"),
			new Field("under", Kind.BLOCK, List.of(), "world_under"),
			new Field("deep", Kind.BLOCK, List.of(), "world_deep"),
			new Field("tip", Kind.BLOCK, List.of(), "world_tip"),
			new Field("plinth", Kind.BLOCK, List.of(), "world_plinth"),
			new Field("fluid", Kind.BLOCK, List.of(), "world_fluid"),
			new Field("bed", Kind.BLOCK, List.of(), "world_bed"),
			new Field("patches", Kind.BLOCKS, List.of(), "world_patches"),
			new Field("ores", Kind.BLOCKS, List.of(), "world_ores"),
			new Field("seams", Kind.BLOCKS, List.of(), "world_seams"),
			new Field("custom_ground", Kind.BOOL, List.of(), "world_custom_ground"));

	/**
	 * DEFAULTS gives min_thick "0" and max_thick "99" through their lang keys world_underside_min
	 * and world_underside_max, not through the JSON keys.
	 */
	public static final List<Field> WORLD_UNDERSIDE = List.of(
			new Field("block", Kind.BLOCK, List.of(), "world_underside_block"),
			new Field("chance", Kind.FLOAT, List.of(), "world_underside_chance"),
			new Field("min_thick", Kind.INT, List.of(), "world_underside_min"),
			new Field("max_thick", Kind.INT, List.of(), "world_underside_max"),
			new Field("natural", Kind.BOOL, List.of(), "world_underside_natural"));

	/**
	 * DEFAULTS covers the five FLOAT fields here: relief 1, spread 0.4, ponds -0.5, river 0 and
	 * pond_clear 2.3; dunes and deep_ponds have no default entry.
	 */
	public static final List<Field> WORLD_LAND = List.of(
			new Field("relief", Kind.FLOAT, List.of(), "world_relief"),
			new Field("spread", Kind.FLOAT, List.of(), "world_spread"),
			new Field("ponds", Kind.FLOAT, List.of(), "world_ponds"),
			new Field("river", Kind.FLOAT, List.of(), "world_river"),
			new Field("pond_clear", Kind.FLOAT, List.of(), "world_pond_clear"),
			new Field("dunes", Kind.BOOL, List.of(), "world_dunes"),
			new Field("deep_ponds", Kind.BOOL, List.of(), "world_deep_ponds"));

	/**
	 * Three BLOCK pickers for path blocks.
	 */
	public static final List<Field> WORLD_PATHS = List.of(
			new Field("laid", Kind.BLOCK, List.of(), "world_laid"),
			new Field("marker", Kind.BLOCK, List.of(), "world_marker"),
			new Field("loose", Kind.BLOCK, List.of(), "world_loose"));

	/**
	 * The optional, accept and fail keys get world_pedestal_ lang keys, which keeps them apart
	 * from same-named keys on quests and elsewhere.
	 */
	public static final List<Field> WORLD_PEDESTAL = List.of(
			new Field("post", Kind.BLOCK, List.of(), "world_post"),
			new Field("cap", Kind.BLOCK, List.of(), "world_cap"),
			new Field("goal", Kind.BLOCK, List.of(), "world_goal"),
			new Field("challenge", Kind.BLOCK, List.of(), "world_challenge"),
			new Field("pad", Kind.BLOCK, List.of(), "world_pad"),
			new Field("optional", Kind.BLOCK, List.of(), "world_pedestal_optional"),
			new Field("accept", Kind.BLOCK, List.of(), "world_pedestal_accept"),
			new Field("fail", Kind.BLOCK, List.of(), "world_pedestal_fail"));

	/**
	 * The type picker offers tree, pile, cover, feature and structure, the same five keys
	 * WORLD_DECORATIONS is filled with below.
	 */
	public static final Field WORLD_DECORATION = new Field("type", Kind.ENUM,
			List.of("tree", "pile", "cover", "feature", "structure"), "world_decoration");

	/** World decoration types and their fields. */
	public static final Map<String, List<Field>> WORLD_DECORATIONS = new LinkedHashMap<>();

	/**
	 * Also the entry fields ENTRIES holds under "blocks"; weight's lang key is world_weight.
	 */
	public static final List<Field> WORLD_WEIGHTED = List.of(
			new Field("block", Kind.BLOCK, List.of(), "world_weighted_block"),
			new Field("weight", Kind.INT, List.of(), "world_weight"));

	/**
	 * Variant is an ENUM with an empty option list. DEFAULTS gives per "200" and max "1" through
	 * world_mob_per and world_mob_max.
	 */
	public static final List<Field> WORLD_MOB = List.of(
			new Field("type", Kind.ENTITY, List.of(), "world_mob_type"),
			new Field("move", Kind.ENUM, List.of("walk", "hop", "fly", "swim", "lava", "drift"), "world_move"),
			new Field("per", Kind.INT, List.of(), "world_mob_per"),
			new Field("max", Kind.INT, List.of(), "world_mob_max"),
			new Field("variant", Kind.ENUM, List.of(), "world_variant"));

	/** World particles; the style picker lists {@code motes} first, then the rest sorted. */
	public static final List<Field> WORLD_PARTICLES = List.of(
			new Field("style", Kind.ENUM,
					Stream.concat(Stream.of("motes"), WorldDefs.STYLES.stream().filter(s -> !s.equals("motes")).sorted())
							.toList(), "world_particle_style"),
			new Field("count", Kind.INT, List.of(), "world_particle_count"),
			new Field("color", Kind.COLOR, List.of(), "world_particle_color"));

	/**
	 * Rare and common are SOUND pickers; DEFAULTS gives odds "4" through world_sound_odds.
	 */
	public static final List<Field> WORLD_SOUNDS = List.of(
			new Field("rare", Kind.SOUND, List.of(), "world_sound_rare"),
			new Field("common", Kind.SOUND, List.of(), "world_sound_common"),
			new Field("odds", Kind.INT, List.of(), "world_sound_odds"));

	/**
	 * DEFAULTS gives priority "0" through world_priority; icons and grounds are TEXT, namespaces
	 * is a MODS list.
	 */
	public static final List<Field> WORLD_MATCH = List.of(
			new Field("priority", Kind.INT, List.of(), "world_priority"),
			new Field("icons", Kind.TEXT, List.of(), "world_icons"),
			new Field("grounds", Kind.TEXT, List.of(), "world_grounds"),
			new Field("namespaces", Kind.MODS, List.of(), "world_namespaces"));

	/**
	 * One BOOL per key, with lang "world_show_" plus the key, so "glow" gets "world_show_glow";
	 * all eleven keys are also in ON.
	 */
	public static final List<Field> WORLD_DISPLAY = Stream.of("name_plates", "labels", "tooltips", "glow",
			"rings", "sparks", "hover_glow", "icon_motion", "particles", "block_particles", "celebration")
			.map(k -> new Field(k, Kind.BOOL, List.of(), "world_show_" + k)).toList();

	/**
	 * Extends is a plain string.
	 */
	public static final List<Field> WORLD_ADVANCED = List.of(
			new Field("extends", Kind.STRING, List.of(), "world_extends"));

	static {
		// Captions and transcript share the CUE list, so video and audio cue rows edit
		// identically.
		ENTRIES.put("captions", CUE);
		ENTRIES.put("transcript", CUE);
		ENTRIES.put("buttons", List.of(
				Field.of("label", Kind.STRING), Field.of("icon", Kind.ITEM),
				new Field("click", Kind.CLICK, ClickAction.ACTIONS)));
		// "blocks" is the JSON key of both the cover decoration's list and the chapter's list. The
		// chapter field's lang key is chapter_blocks, which matches the separate entry below,
		// while the cover field's lang key world_cover_blocks has no entry here.
		ENTRIES.put("blocks", WORLD_WEIGHTED);
		ENTRIES.put("chapter_blocks", CHAPTER_BLOCK);
		// Book opens entries use BOOK_OPENS, each with an opens_ lang key.
		ENTRIES.put("opens", BOOK_OPENS);

		// Count, per_cells and chance are shared by several decorations; DEFAULTS gives them "0",
		// "0" and "0.3" through these lang keys.
		Field count = new Field("count", Kind.INT, List.of(), "world_deco_count");
		Field cells = new Field("per_cells", Kind.INT, List.of(), "world_per_cells");
		Field chance = new Field("chance", Kind.FLOAT, List.of(), "world_deco_chance");
		// Tree height is a VEC2, the only non-block, non-count field of a tree.
		WORLD_DECORATIONS.put("tree", List.of(
				new Field("log", Kind.BLOCK, List.of(), "world_log"),
				new Field("leaves", Kind.BLOCK, List.of(), "world_leaves"),
				new Field("height", Kind.VEC2, List.of(), "world_tree_height"), count, cells, chance));
		WORLD_DECORATIONS.put("pile", List.of(
				new Field("block", Kind.BLOCK, List.of(), "world_pile_block"), count, cells, chance));
		// Cover takes only chance from the shared fields, and its blocks list is an ENTRIES field.
		WORLD_DECORATIONS.put("cover", List.of(
				new Field("on", Kind.BLOCK, List.of(), "world_cover_on"), chance,
				new Field("blocks", Kind.ENTRIES, List.of(), "world_cover_blocks")));
		// A feature is named only by its id string.
		WORLD_DECORATIONS.put("feature", List.of(new Field("id", Kind.STRING, List.of(), "world_feature")));
		// Structure decorations pick an NBT file and take count and per_cells but not chance.
		WORLD_DECORATIONS.put("structure", List.of(
				new Field("id", Kind.NBT, List.of(), "world_structure"), count, cells));

		// Starts empty; the replaceAll after the last put appends title and icon, so checkmark
		// ends with exactly those two fields.
		TASKS.put("checkmark", List.of());
		// Item matching uses an item or tag plus a FILTER; mode comes from ItemTask.Mode and
		// match_components from ItemMatch.Compare.
		TASKS.put("item", List.of(
				Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("filter", Kind.FILTER),
				Field.of("count", Kind.INT), Field.choice("mode", ItemTask.Mode.values()),
				Field.of("components", Kind.STRING), Field.choice("match_components", ItemMatch.Compare.values()),
				Field.of("ignore_damage", Kind.BOOL)));
		// The five-argument form splits lang and label: lang stays "mode" while the label is
		// "fluid_mode". Mode reuses the ItemTask.Mode names.
		TASKS.put("fluid", List.of(
				Field.of("fluid", Kind.FLUID_OR_TAG), new Field("amount", Kind.INT, List.of(), "fluid_amount"),
				new Field("mode", Kind.ENUM,
						Arrays.stream(ItemTask.Mode.values()).map(ItemTask.Mode::getSerializedName).toList(), "mode",
						"fluid_mode")));
		// Amount gets the lang key energy_amount so it stays apart from the fluid and resource
		// amounts.
		TASKS.put("energy", List.of(
				new Field("amount", Kind.INT, List.of(), "energy_amount"), Field.of("max_input", Kind.INT)));
		TASKS.put("resource", List.of(
				Field.of("resource", Kind.RESOURCE),
				new Field("amount", Kind.INT, List.of(), "resource_amount"),
				new Field("max_input", Kind.INT, List.of(), "resource_max_input")));
		// Kill matches an entity or tag; pets is a BOOL and is also in ON.
		TASKS.put("kill", List.of(
				Field.of("match_entity", Kind.ENTITY_OR_TAG), Field.of("count", Kind.INT),
				Field.of("pets", Kind.BOOL), Field.of("name", Kind.STRING), Field.of("nbt", Kind.STRING)));
		TASKS.put("advancement", List.of(Field.of("advancement", Kind.ADVANCEMENT), Field.of("criterion", Kind.STRING)));
		TASKS.put("location", List.of(
				Field.of("dimension", Kind.DIMENSION), Field.of("biome", Kind.BIOME),
				Field.of("structure", Kind.STRUCTURE)));
		// Coordinates takes a center pos and radius as well as a from/to box; the area condition
		// reuses this list.
		TASKS.put("coordinates", List.of(
				Field.of("dimension", Kind.DIMENSION), Field.of("pos", Kind.POS), Field.of("radius", Kind.INT),
				Field.of("from", Kind.POS), Field.of("to", Kind.POS)));
		TASKS.put("use_on_block", List.of(
				Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("filter", Kind.FILTER),
				Field.of("block", Kind.BLOCK_OR_TAG), Field.of("count", Kind.INT)));
		TASKS.put("use_on_entity", List.of(
				Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("filter", Kind.FILTER),
				Field.of("entity", Kind.ENTITY_REF), Field.of("count", Kind.INT)));
		TASKS.put("observe", List.of(
				Field.of("block", Kind.BLOCK_OR_TAG), Field.of("entity", Kind.ENTITY_REF),
				Field.of("ticks", Kind.INT)));
		// Source shares the media_source lang key with the video and audio blocks.
		TASKS.put("listen", List.of(
				new Field("source", Kind.AUDIO, List.of(), "media_source"),
				new Field("seconds", Kind.INT, List.of(), "listen_seconds"),
				new Field("percent", Kind.INT, List.of(), "listen_percent")));
		TASKS.put("break_block", List.of(
				Field.of("block", Kind.BLOCK), Field.of("tool", Kind.ITEM_OR_TAG), Field.of("count", Kind.INT)));
		TASKS.put("place_block", List.of(Field.of("block", Kind.BLOCK), Field.of("count", Kind.INT)));
		TASKS.put("build", List.of(Field.of("structure", Kind.NBT)));
		// Stat min is a FLOAT with a StatTask.Unit choice; the stat condition lists the same three
		// fields minus since_start.
		TASKS.put("stat", List.of(
				Field.of("stat", Kind.STAT), Field.of("min", Kind.FLOAT),
				Field.choice("unit", StatTask.Unit.values()), Field.of("since_start", Kind.BOOL)));
		TASKS.put("craft", List.of(
				Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("filter", Kind.FILTER),
				Field.of("count", Kind.INT)));
		TASKS.put("use_item", List.of(
				Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("filter", Kind.FILTER),
				Field.of("count", Kind.INT)));
		TASKS.put("criterion", List.of(
				Field.of("trigger", Kind.TRIGGER), Field.of("conditions", Kind.JSON),
				Field.of("count", Kind.INT)));
		TASKS.put("effect", List.of(Field.of("effect", Kind.EFFECT), Field.of("amplifier", Kind.INT)));
		TASKS.put("player_data", List.of(Field.of("path", Kind.STRING), Field.of("value", Kind.STRING)));
		TASKS.put("stage", List.of(Field.of("stage", Kind.STRING), Field.of("team", Kind.BOOL)));
		// Custom is the one task the replaceAll leaves alone, so its only icon is the RL field
		// here and it has no title field.
		TASKS.put("custom", List.of(
				Field.of("id", Kind.STRING), Field.of("count", Kind.INT), Field.of("label", Kind.STRING),
				Field.of("icon", Kind.RL)));
		// After this last put the replaceAll appends title and icon: break_block becomes block,
		// tool, count, title, icon, while custom keeps its four fields.
		TASKS.put("xp", List.of(
				Field.of("levels", Kind.INT), Field.of("points", Kind.INT),
				Field.choice("mode", ItemTask.Mode.values())));
		// every task but custom gets a title and icon
		TASKS.replaceAll((type, fields) -> type.equals("custom") ? fields
				: Stream.concat(fields.stream(),
						Stream.of(Field.of("title", Kind.STRING), Field.of("icon", Kind.ITEM))).toList());

		// Hand choices are a literal list, not an enum's names.
		CONDITIONS.put("holding", List.of(
				Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("filter", Kind.FILTER),
				new Field("hand", Kind.ENUM, List.of("any", "main", "off"))));
		CONDITIONS.put("inventory", List.of(
				Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("filter", Kind.FILTER),
				Field.of("count", Kind.INT)));
		CONDITIONS.put("equipped", List.of(
				Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("filter", Kind.FILTER),
				new Field("slot", Kind.ENUM, List.of("any", "head", "chest", "legs", "feet", "mainhand", "offhand"))));
		// The curios slot is free text, unlike the fixed slot list of the equipped condition.
		CONDITIONS.put("curios", List.of(
				Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("filter", Kind.FILTER),
				Field.of("slot", Kind.STRING)));
		CONDITIONS.put("biome", List.of(Field.of("biome", Kind.BIOME)));
		CONDITIONS.put("dimension", List.of(Field.of("dimension", Kind.DIMENSION)));
		CONDITIONS.put("time", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
		CONDITIONS.put("stat", List.of(
				Field.of("stat", Kind.STAT), Field.of("min", Kind.FLOAT),
				Field.choice("unit", StatTask.Unit.values())));
		CONDITIONS.put("player_data", List.of(Field.of("path", Kind.STRING), Field.of("value", Kind.STRING)));
		CONDITIONS.put("effect", List.of(Field.of("effect", Kind.EFFECT), Field.of("amplifier", Kind.INT)));
		CONDITIONS.put("stage", List.of(Field.of("stage", Kind.STRING)));
		CONDITIONS.put("kubejs", List.of(Field.of("id", Kind.STRING)));
		// Game modes are a FLAGS set built from GameType serialized names.
		CONDITIONS.put("gamemode", List.of(Field.flags("gamemode", GameType.values())));
		// Not, any and all take no fields here.
		CONDITIONS.put("not", List.of());
		CONDITIONS.put("any", List.of());
		CONDITIONS.put("all", List.of());
		CONDITIONS.put("weather", List.of(Field.choice("weather", WeatherCondition.Weather.values())));
		// Phases are the literal strings "0" to "7" offered as flags.
		CONDITIONS.put("moon_phase", List.of(
				new Field("phase", Kind.FLAGS, List.of("0", "1", "2", "3", "4", "5", "6", "7"))));
		// Runs after the replaceAll on TASKS, so the area condition gets the finished coordinates
		// list, including the appended title and icon fields.
		CONDITIONS.put("area", TASKS.get("coordinates"));
		CONDITIONS.put("height", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
		CONDITIONS.put("structure", List.of(Field.of("structure", Kind.STRUCTURE)));
		CONDITIONS.put("sky", List.of(Field.of("sky", Kind.BOOL)));
		CONDITIONS.put("light", List.of(
				Field.of("min", Kind.INT), Field.of("max", Kind.INT),
				Field.choice("source", LightCondition.Source.values())));
		CONDITIONS.put("state", List.of(Field.choice("state", StateCondition.State.values())));
		CONDITIONS.put("riding", List.of(Field.of("entity", Kind.ENTITY_REF)));
		CONDITIONS.put("health", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
		CONDITIONS.put("hunger", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
		CONDITIONS.put("xp_level", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
		CONDITIONS.put("advancement", List.of(
				Field.of("advancement", Kind.ADVANCEMENT), Field.of("criterion", Kind.STRING)));
		// The status options follow the order written here, not QuestState's declaration order.
		CONDITIONS.put("quest", List.of(
				Field.of("quest", Kind.QUEST),
				new Field("status", Kind.ENUM,
						Stream.of(QuestState.COMPLETED, QuestState.CLAIMED, QuestState.IN_PROGRESS,
								QuestState.AVAILABLE, QuestState.LOCKED, QuestState.FAILED)
								.map(QuestState::getSerializedName).toList())));
		CONDITIONS.put("score", List.of(
				Field.of("objective", Kind.STRING), Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
		CONDITIONS.put("tag", List.of(Field.of("tag", Kind.STRING)));
		CONDITIONS.put("team", List.of(Field.of("team", Kind.STRING)));
		// Difficulty is a FLAGS set of Difficulty serialized names.
		CONDITIONS.put("difficulty", List.of(Field.flags("difficulty", Difficulty.values())));
		CONDITIONS.put("day", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
		CONDITIONS.put("predicate", List.of(Field.of("predicate", Kind.RL)));
		CONDITIONS.put("near_entity", List.of(
				Field.of("entity", Kind.ENTITY_REF), Field.of("radius", Kind.INT), Field.of("count", Kind.INT)));
		CONDITIONS.put("standing_on", List.of(Field.of("block", Kind.BLOCK_OR_TAG)));
		CONDITIONS.put("mod_loaded", List.of(Field.of("mod", Kind.MOD)));

		// Death, leave, any and all take no fields.
		TRIGGERS.put("death", List.of());
		TRIGGERS.put("timer", List.of(Field.of("seconds", Kind.INT)));
		TRIGGERS.put("leave_dimension", List.of(Field.of("dimension", Kind.DIMENSION)));
		TRIGGERS.put("leave", List.of());
		// Leave_area uses a from/to box with no center or radius.
		TRIGGERS.put("leave_area", List.of(
				Field.of("dimension", Kind.DIMENSION), Field.of("from", Kind.POS), Field.of("to", Kind.POS)));
		TRIGGERS.put("damage", List.of(Field.of("min", Kind.FLOAT)));
		TRIGGERS.put("kubejs", List.of(Field.of("id", Kind.STRING)));
		TRIGGERS.put("any", List.of());
		TRIGGERS.put("all", List.of());

		// Item options carry components as a string and a bonus count.
		OPTIONS.put("item", List.of(
				Field.of("item", Kind.ITEM), Field.of("count", Kind.INT), Field.of("components", Kind.STRING),
				Field.of("bonus", Kind.INT)));
		OPTIONS.put("loot_table", List.of(Field.of("table", Kind.LOOT_TABLE)));
		// DEFAULTS gives permission "2" through its plain lang key.
		OPTIONS.put("command", List.of(
				Field.of("command", Kind.STRING), Field.of("permission", Kind.INT),
				Field.of("silent", Kind.BOOL)));
		OPTIONS.put("xp", List.of(Field.of("levels", Kind.INT), Field.of("points", Kind.INT)));
		OPTIONS.put("stage", List.of(
				Field.of("stage", Kind.STRING), Field.of("team", Kind.BOOL), Field.of("remove", Kind.BOOL)));
		OPTIONS.put("chapter", List.of(
				Field.of("chapter", Kind.CHAPTER), Field.choice("action", ChapterReward.Action.values())));
		OPTIONS.put("effect", List.of(
				Field.of("effect", Kind.EFFECT), Field.of("seconds", Kind.INT), Field.of("amplifier", Kind.INT)));
		// Same eleven locate fields as the locate block, without the gate fields the block
		// appends.
		OPTIONS.put("locate", List.of(
				Field.choice("kind", LocateContent.Kind.values()), Field.of("ref", Kind.LOCATE_REF),
				Field.of("radius", Kind.INT), Field.of("label", Kind.STRING), Field.of("coords", Kind.BOOL),
				Field.of("compass", Kind.BOOL), Field.of("waypoint", Kind.BOOL),
				Field.of("remove_on_complete", Kind.BOOL), Field.of("glow", Kind.BOOL),
				Field.of("glow_radius", Kind.INT), Field.of("glow_seconds", Kind.INT)));
		// Operation choices come from AttributeModifier.Operation.
		OPTIONS.put("attribute", List.of(
				Field.of("attribute", Kind.ATTRIBUTE), Field.of("amount", Kind.FLOAT),
				Field.choice("operation", AttributeModifier.Operation.values()),
				Field.of("seconds", Kind.INT)));
		// Fluid, energy and resource amounts each get their own lang key, matching the tasks of
		// the same names.
		OPTIONS.put("fluid", List.of(
				Field.of("fluid", Kind.FLUID_OR_TAG), new Field("amount", Kind.INT, List.of(), "fluid_amount")));
		OPTIONS.put("energy", List.of(new Field("amount", Kind.INT, List.of(), "energy_amount")));
		OPTIONS.put("resource", List.of(
				Field.of("resource", Kind.RESOURCE),
				new Field("amount", Kind.INT, List.of(), "resource_amount")));
		OPTIONS.put("recipe", List.of(new Field("recipes", Kind.TEXT, List.of(), "reward_recipes")));
		OPTIONS.put("advancement", List.of(new Field("advancement", Kind.ADVANCEMENT, List.of(), "reward_advancement")));
		// Custom carries its icon as an RL and, like the custom task, is skipped when rewards get
		// a title and icon.
		OPTIONS.put("custom", List.of(
				Field.of("id", Kind.STRING), Field.of("label", Kind.STRING), Field.of("icon", Kind.RL)));
		// Runs before REWARDS is filled, and REWARDS.replaceAll swaps values only in REWARDS, so
		// each random option has just its base fields plus a weight (default "1"), with no claim,
		// title or icon fields.
		OPTIONS.forEach((type, fields) -> RANDOM_OPTIONS.put(type,
				Stream.concat(fields.stream(), Stream.of(Field.of("weight", Kind.INT))).toList()));

		// Copying OPTIONS first puts every option type ahead of choice, random and table in
		// REWARDS iteration order.
		REWARDS.putAll(OPTIONS);
		REWARDS.put("choice", List.of());
		REWARDS.put("random", List.of(Field.of("rolls", Kind.INT), Field.of("empty", Kind.INT)));
		// The table reward picks a TABLE and a TableReward.Mode.
		REWARDS.put("table", List.of(Field.of("table", Kind.TABLE), Field.choice("mode", TableReward.Mode.values())));
		// every reward but choice gets the claim fields; all but choice and custom also get a title and icon
		REWARDS.replaceAll((type, fields) -> type.equals("choice") ? fields
				: Stream.concat(fields.stream(),
						Stream.of(Field.choice("auto", Reward.Auto.values()), Field.of("claim_all", Kind.BOOL),
								Field.of("team_reward", Kind.BOOL))).toList());
		// Second pass after the claim fields were added. Item ends as item, count, components,
		// bonus, auto, claim_all, team_reward, title, icon; custom ends with the claim fields but
		// no title; choice stays empty through both passes.
		REWARDS.replaceAll((type, fields) -> !type.equals("choice") && !type.equals("custom")
				? Stream.concat(fields.stream(),
						Stream.of(Field.of("title", Kind.STRING), Field.of("icon", Kind.ITEM))).toList()
				: fields);
	}

	/** A click action's gate fields; {@code run_command} also takes a permission level. */
	public static List<Field> gate(String action) {
		// Once comes first, then the five GATE fields in order.
		Stream<Field> fields = Stream.concat(java.util.stream.Stream.of(Field.of("once", Kind.BOOL)), GATE.stream());
		// action.equals throws NullPointerException on a null action. gate("open_quest") gives six
		// fields, gate("run_command") gives seven with permission last, whose DEFAULTS value is
		// "2".
		return action.equals("run_command")
				? Stream.concat(fields, Stream.of(Field.of("permission", Kind.INT))).toList()
				: fields.toList();
	}

	/** The lang key prefix for the type names in {@code types}. */
	public static String names(Map<String, List<Field>> types) {
		// Uses == on the map reference, not equals, so only these exact map instances get the
		// condition or trigger prefix; names(TASKS) or names(REWARDS) returns
		// "embersquesting.editor.type.".
		if (types == CONDITIONS) return "embersquesting.condition.";
		return types == TRIGGERS ? "embersquesting.trigger." : "embersquesting.editor.type.";
	}

	/** The icon shown for a task, reward, condition or trigger type. */
	public static ItemStack icon(String type) {
		Item item;
		// A switch on a String throws NullPointerException for a null type. One icon serves every
		// map that uses the same type name, so "stage" shows a name tag as task, condition and
		// reward alike.
		item = switch (type) {
			// The checkmark icon is looked up in the item registry by the CheckmarkTask.ICON id
			// rather than named as an Items constant.
			case "checkmark" -> BuiltInRegistries.ITEM.getValue(CheckmarkTask.ICON);
			case "item" -> Items.CHEST;
			case "fluid" -> Items.WATER_BUCKET;
			case "energy" -> Items.REDSTONE_BLOCK;
			case "resource" -> Items.AMETHYST_SHARD;
			case "craft" -> Items.CRAFTING_TABLE;
			case "use_item" -> Items.APPLE;
			case "criterion" -> Items.TARGET;
			case "kill", "damage" -> Items.IRON_SWORD;
			case "advancement" -> Items.KNOWLEDGE_BOOK;
			case "gamemode" -> Items.GRASS_BLOCK;
			case "not" -> Items.BARRIER;
			case "any" -> Items.REPEATER;
			case "all" -> Items.IRON_CHAIN;
			case "weather" -> Items.LIGHTNING_ROD.weathering().unaffected();
			case "moon_phase" -> Items.ENDER_EYE;
			case "height" -> Items.LADDER;
			case "structure" -> Items.STONE_BRICKS;
			case "sky" -> Items.GLASS;
			case "light" -> Items.GLOWSTONE;
			case "state" -> Items.LEATHER_BOOTS;
			case "riding" -> Items.SADDLE;
			case "health" -> Items.GLISTERING_MELON_SLICE;
			case "hunger" -> Items.COOKED_BEEF;
			case "quest" -> Items.BOOK;
			case "score" -> Items.OAK_SIGN;
			case "tag" -> Items.PAPER;
			case "team" -> Items.BANNER.white();
			case "difficulty" -> Items.ZOMBIE_HEAD;
			case "day" -> Items.SUNFLOWER;
			case "predicate" -> Items.CHAIN_COMMAND_BLOCK;
			case "near_entity" -> Items.SPYGLASS;
			case "standing_on" -> Items.STONE;
			// Mod_loaded shares the crafting table with craft.
			case "mod_loaded" -> Items.CRAFTING_TABLE;
			case "location", "locate" -> Items.COMPASS;
			case "coordinates", "area", "leave_area" -> Items.FILLED_MAP;
			case "use_on_block" -> Items.BONE_MEAL;
			case "use_on_entity" -> Items.SHEARS;
			// Observe shares the spyglass with near_entity.
			case "observe" -> Items.SPYGLASS;
			case "listen" -> Items.JUKEBOX;
			case "break_block" -> Items.IRON_PICKAXE;
			case "place_block" -> Items.BRICKS;
			case "build" -> Items.SCAFFOLDING;
			case "stat" -> Items.WRITABLE_BOOK;
			case "effect" -> Items.POTION;
			case "attribute" -> Items.GOLDEN_APPLE;
			case "holding" -> Items.TORCH;
			case "inventory" -> Items.BARREL;
			case "equipped" -> Items.IRON_CHESTPLATE;
			case "curios" -> Items.GOLD_NUGGET;
			case "biome" -> Items.OAK_SAPLING;
			case "dimension", "leave_dimension" -> Items.OBSIDIAN;
			case "time", "timer" -> Items.CLOCK;
			case "death" -> Items.SKELETON_SKULL;
			case "stage" -> Items.NAME_TAG;
			case "loot_table" -> Items.BUNDLE;
			case "xp", "xp_level" -> Items.EXPERIENCE_BOTTLE;
			case "choice" -> Items.COMPARATOR;
			case "random" -> Items.FEATHER;
			case "table" -> Items.ENDER_CHEST;
			case "chapter" -> Items.BOOKSHELF;
			// Any name not listed, such as custom, kubejs, command or player_data, falls back to
			// the command block.
			default -> Items.COMMAND_BLOCK;
		};
		// A new stack is built on each call, so callers can change it without affecting others.
		return new ItemStack(item);
	}

	/** The template with {@code content} laid over it; an item-backed content sheds the texture-only keys. */
	static JsonObject filled(JsonObject template, JsonObject content) {
		// Removes texture, frames and frametime from the template before copying, so an
		// item-backed image keeps no texture keys from the template. If the content itself carries
		// texture as well as item, the loop below adds texture back.
		if (content.has("item")) TEXTURE_ONLY.forEach(template::remove);
		// JsonObject.add replaces an existing key, so content values win over template values. An
		// image template laid under {"item":..., "width":32} ends with type, item, width 32,
		// height 0 and align center.
		for (Map.Entry<String, JsonElement> entry : content.entrySet()) {
			// Each value is deep-copied, so later edits to content do not reach the result. The
			// template object itself is changed in place and returned, so each call needs its own
			// freshly parsed template.
			template.add(entry.getKey(), entry.getValue().deepCopy());
		}
		return template;
	}

	/**
	 * Only static members exist, so the class is never instantiated.
	 */
	private EditorSchema() {}
}

package dev.pellatec.embersquesting.client.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Stored build-preview pins: saved to and loaded from a JSON file, and rebuilt into previews
 * through a caller-supplied step.
 */
public final class GuidePins {

	private GuidePins() {}

	/**
	 * One pin, exactly as stored: the quest and scene it belongs to, the content hash of that scene,
	 * and where and how the preview was placed.
	 */
	public record Pin(String quest, int scene, String hash, Identifier dimension, BlockPos anchor, Rotation rotation,
					  int layer, GuidePlan.Mode mode) {
		static final Codec<Pin> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("quest").forGetter(Pin::quest),
				Codec.INT.fieldOf("scene").forGetter(Pin::scene),
				Codec.STRING.fieldOf("hash").forGetter(Pin::hash),
				Identifier.CODEC.fieldOf("dimension").forGetter(Pin::dimension),
				BlockPos.CODEC.fieldOf("anchor").forGetter(Pin::anchor),
				Rotation.CODEC.optionalFieldOf("rotation", Rotation.NONE).forGetter(Pin::rotation),
				ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("layer", 0).forGetter(Pin::layer),
				GuidePlan.Mode.CODEC.optionalFieldOf("mode", GuidePlan.Mode.LAYER).forGetter(Pin::mode)
		).apply(i, Pin::new));
	}

	/** Writes the pins to the JSON file. */
	static void save(Path file, List<Pin> pins) {
		var array = new JsonArray();
		// getOrThrow will throw if a pin fails to encode; only IO errors are caught below, after
		// encoding.
		pins.forEach(pin -> array.add(Pin.CODEC.encodeStart(JsonOps.INSTANCE, pin).getOrThrow()));
		try {
			// Assumes the file has a parent directory.
			Files.createDirectories(file.getParent());
			Files.writeString(file, array.toString());
		} catch (IOException e) {
			Constants.LOGGER.warn("Could not save build previews to {}", file, e);
		}
	}

	/** Reads the pins; a missing file is no pins, entries that fail to parse are skipped, and an
	 *  unreadable file is reported. */
	static List<Pin> load(Path file) {
		var pins = new ArrayList<Pin>();
		if (!Files.exists(file)) return pins;
		try {
			// A file whose root is not an array throws here and is reported, with no pins loaded
			// from it.
			for (var element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
				// Entries that fail to decode are dropped quietly, so one bad entry does not lose
				// the rest.
				Pin.CODEC.parse(JsonOps.INSTANCE, element).result().ifPresent(pins::add);
			}
		} catch (IOException | RuntimeException e) {
			Constants.LOGGER.warn("Could not read build previews from {}", file, e);
		}
		return pins;
	}

	/**
	 * The rebuild step: pins → values. Pins that rebuild to null land in [unresolved] in pin order.
	 */
	static <T> List<T> resolve(List<Pin> pins, Function<Pin, @Nullable T> rebuild, List<Pin> unresolved) {
		var pieces = new ArrayList<T>();
		for (var pin : pins) {
			var piece = rebuild.apply(pin);
			if (piece != null) pieces.add(piece);
			else unresolved.add(pin);
		}
		return pieces;
	}

	/**
	 * [index] when the hash there still matches, else the first index carrying the hash (-1 when none does).
	 */
	static int match(List<String> hashes, int index, String hash) {
		// The stored index wins if its hash still matches, so duplicate hashes stay on their own
		// scene; otherwise the first match is used.
		return index >= 0 && index < hashes.size() && hashes.get(index).equals(hash)
				? index : hashes.indexOf(hash);
	}

	/**
	 * Stable hash of a JSON value. Object keys are sorted recursively and arrays keep their order, so
	 * the hash does not depend on the order the keys were written in.
	 */
	static String hash(JsonElement spec) {
		// A 32-bit String hashCode shown as hex, e.g. "1a2b3c"; different specs can collide.
		return Integer.toHexString(sorted(spec).toString().hashCode());
	}

	private static JsonElement sorted(JsonElement json) {
		if (json instanceof JsonObject object) {
			var out = new JsonObject();
			object.keySet().stream().sorted().forEach(key -> out.add(key, sorted(object.get(key))));
			return out;
		}
		if (json instanceof JsonArray array) {
			var out = new JsonArray();
			array.forEach(element -> out.add(sorted(element)));
			return out;
		}
		return json;
	}

	/** Items whose bounds are within [range] of [player], nearest first. */
	static <T> List<T> near(Collection<T> items, Function<T, AABB> bounds, Vec3 player, double range) {
		// The squared distance is compared with range², which avoids taking a square root; a
		// player inside the bounds is at distance 0.
		return items.stream()
				.filter(item -> bounds.apply(item).distanceToSqr(player) <= range * range)
				.sorted(Comparator.comparingDouble(item -> bounds.apply(item).distanceToSqr(player)))
				.toList();
	}
}

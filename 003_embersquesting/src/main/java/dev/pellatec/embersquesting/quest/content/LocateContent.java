/*
 * Describes a search for a structure, biome, point of interest or entity, with a radius, a label,
 * the outputs to give the player and a gate. Target and output fields sit flat in the same object
 * as radius and label. The constructor clamps the radius by kind before anything else sees it, and
 * key() hashes the encoded form into a short identifier.
 */
package dev.pellatec.embersquesting.quest.content;

import com.google.common.hash.Hashing;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Gate;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.StringRepresentable;

public record LocateContent(Target target, int radius, String label, Outputs outputs, Gate gate) implements Content {
    public static final MapCodec<LocateContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Target.CODEC.forGetter(LocateContent::target),
            Codec.INT.optionalFieldOf("radius", 0).forGetter(LocateContent::radius),
            Codec.STRING.optionalFieldOf("label", "").forGetter(LocateContent::label),
            Outputs.CODEC.forGetter(LocateContent::outputs),
            Gate.LOCATE_CODEC.forGetter(LocateContent::gate)
    ).apply(instance, LocateContent::new));

    /**
     * Every path goes through this clamp, the codec included, so a BIOME target given 0 stores
     * 1024 and one given 9000 stores 6400.
     */
    public LocateContent {
        radius = target.kind().clamp(radius);
    }

    /**
     * Uses the default locate gate.
     */
    public LocateContent(Target target, int radius, String label, Outputs outputs) {
        this(target, radius, label, outputs, Gate.LOCATE);
    }

    public LocateContent(Target target) {
        this(target, 0, "", Outputs.DEFAULT);
    }

    @Override
    public ContentType<?> type() {
        return Contents.LOCATE;
    }

    public String key() {
        // Encodes this record to JSON with its own codec and keeps the first 16 hex digits of the
        // SHA-256, so two contents that encode alike share a key. Encoding errors throw.
        String json = CODEC.codec().encodeStart(JsonOps.INSTANCE, this).getOrThrow().toString();
        return Hashing.sha256().hashString(json, StandardCharsets.UTF_8).toString().substring(0, 16);
    }

    public enum Kind implements StringRepresentable {
        STRUCTURE(32, 100),
        BIOME(1024, 6400),
        POI(256, 256),
        ENTITY(64, 64);

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        /**
         * Radius used when none is given or the given one is not positive.
         */
        public final int fallback;
        /**
         * Upper bound for any given radius.
         */
        public final int max;

        Kind(int fallback, int max) {
            this.fallback = fallback;
            this.max = max;
        }

        public int clamp(int radius) {
            return radius <= 0 ? fallback : Math.min(radius, max);
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public record Target(Kind kind, String ref) {
        /**
         * Validates the name after one optional leading '#', but stores the text with the '#'
         * kept.
         */
        private static final Codec<String> REF = Codec.STRING.validate(s -> Identifier.read(s.startsWith("#") ? s.substring(1) : s).map(id -> s));
        public static final MapCodec<Target> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Kind.CODEC.fieldOf("kind").forGetter(Target::kind),
                REF.fieldOf("ref").forGetter(Target::ref)
        ).apply(instance, Target::new));

        public boolean tag() {
            return ref.startsWith("#");
        }

        /**
         * Strips the '#' of a tag reference before parsing.
         */
        public Identifier id() {
            return Identifier.parse(tag() ? ref.substring(1) : ref);
        }
    }

    public record Outputs(boolean coords, boolean compass, boolean waypoint, boolean removeOnComplete, Optional<Glow> glow) {
        public static final Outputs DEFAULT = new Outputs(true, false, false, true, Optional.empty());

        /**
         * Glow is stored as three flat fields. When glow is false, the radius and seconds are read
         * and dropped, and encoding a missing glow still writes the defaults 32 and 15.
         */
        public static final MapCodec<Outputs> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("coords", true).forGetter(Outputs::coords),
                Codec.BOOL.optionalFieldOf("compass", false).forGetter(Outputs::compass),
                Codec.BOOL.optionalFieldOf("waypoint", false).forGetter(Outputs::waypoint),
                Codec.BOOL.optionalFieldOf("remove_on_complete", true).forGetter(Outputs::removeOnComplete),
                Codec.BOOL.optionalFieldOf("glow", false).forGetter(o -> o.glow.isPresent()),
                ExtraCodecs.POSITIVE_INT.optionalFieldOf("glow_radius", Glow.DEFAULT.radius()).forGetter(o -> o.glow.orElse(Glow.DEFAULT).radius()),
                ExtraCodecs.POSITIVE_INT.optionalFieldOf("glow_seconds", Glow.DEFAULT.seconds()).forGetter(o -> o.glow.orElse(Glow.DEFAULT).seconds())
        ).apply(instance, (coords, compass, waypoint, removeOnComplete, glow, radius, seconds) -> new Outputs(coords, compass, waypoint, removeOnComplete, glow ? Optional.of(new Glow(radius, seconds)) : Optional.empty())));
    }

    public record Glow(int radius, int seconds) {
        public static final Glow DEFAULT = new Glow(32, 15);

        /**
         * Caps radius at 128 and seconds at 600, so glow_radius 500 becomes 128. The codec already
         * requires both to be positive.
         */
        public Glow {
            radius = Math.min(radius, 128);
            seconds = Math.min(seconds, 600);
        }
    }
}

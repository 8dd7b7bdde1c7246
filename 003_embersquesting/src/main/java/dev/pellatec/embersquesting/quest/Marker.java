package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * How a quest is marked in the world: a {@link Type}, plus an optional block,
 * particle, color and progress flag.
 */
public record Marker(Marker.Type type, String block, String particle, Optional<Integer> color, boolean progress) {

    /**
     * The default marker, with no block, particle or color and no progress flag.
     */
    public static final Marker BANNER = new Marker(Type.BANNER, "", "", Optional.empty(), false);

    public enum Type implements StringRepresentable {
        BANNER,
        BLOCK,
        PARTICLES,
        BEAM,
        GLOW,
        NONE;

        public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The type is required here; every other field has a default that the short form restores.
     */
    public static final Codec<Marker> FULL = RecordCodecBuilder.create(instance -> instance.group(
            Type.CODEC.fieldOf("type").forGetter(Marker::type),
            Codec.STRING.optionalFieldOf("block", "").forGetter(Marker::block),
            Codec.STRING.optionalFieldOf("particle", "").forGetter(Marker::particle),
            Book.COLOR.optionalFieldOf("color").forGetter(Marker::color),
            Codec.BOOL.optionalFieldOf("progress", false).forGetter(Marker::progress)
    ).apply(instance, Marker::new));

    /**
     * A marker with nothing but a type writes as the type string; the full form
     * is for the markers that have something more to say.
     */
    public static final Codec<Marker> CODEC = Codec.either(Type.CODEC, FULL).xmap(
            either -> either.map(type -> new Marker(type, "", "", Optional.empty(), false), marker -> marker),
            marker -> marker.block.isEmpty() && marker.particle.isEmpty() && marker.color.isEmpty() && !marker.progress
                    ? Either.left(marker.type)
                    : Either.right(marker)
    );
}

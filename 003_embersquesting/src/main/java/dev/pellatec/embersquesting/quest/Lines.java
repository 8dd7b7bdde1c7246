package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * When a quest's connecting lines are drawn.
 *
 * <p>{@code in} governs the receiving end, {@code out} the sending end; between
 * two quests the later mode in {@link Mode}'s order wins.
 */
public record Lines(Lines.Mode in, Lines.Mode out) {

    public static final Lines ALWAYS = new Lines(Mode.ALWAYS, Mode.ALWAYS);

    public enum Mode implements StringRepresentable {
        ALWAYS,
        HOVER,
        NEVER;

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final MapCodec<Lines> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Mode.CODEC.optionalFieldOf("lines_in", Mode.ALWAYS).forGetter(Lines::in),
            Mode.CODEC.optionalFieldOf("lines_out", Mode.ALWAYS).forGetter(Lines::out)
    ).apply(instance, Lines::new));

    /** The mode of the line between two quests, given each quest's own settings. */
    public static Mode between(Lines from, Lines to) {
        // Ties go to the receiving end; e.g. out HOVER against in NEVER gives NEVER, since NEVER
        // comes later.
        return from.out.ordinal() > to.in.ordinal() ? from.out : to.in;
    }
}

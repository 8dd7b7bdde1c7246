/*
 * Holds one announcement Mode for each of a node's unlock, complete and fail transitions, decoded
 * from a map whose keys may each be omitted. Mode values travel as their lower-case names, and
 * popup() groups POPUP and PAUSE for callers that only need to know whether a popup appears.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** How a node's transitions are announced. */
public record Notify(Mode unlock, Mode complete, Mode fail)
{

    public static final Notify DEFAULT = new Notify(Mode.TOAST, Mode.TOAST, Mode.TOAST);

    /**
     * An omitted key decodes as TOAST, so an empty map yields a value equal to DEFAULT.
     */
    public static final Codec<Notify> CODEC = RecordCodecBuilder.create(i -> i.group(
            Mode.CODEC.optionalFieldOf("unlock", Mode.TOAST).forGetter(Notify::unlock),
            Mode.CODEC.optionalFieldOf("complete", Mode.TOAST).forGetter(Notify::complete),
            Mode.CODEC.optionalFieldOf("fail", Mode.TOAST).forGetter(Notify::fail)
    ).apply(i, Notify::new));

    public enum Mode implements StringRepresentable
    {
        TOAST,
        POPUP,
        PAUSE,
        NONE;

        /**
         * Decoding matches the strings produced by getSerializedName, such as "pause" for PAUSE.
         */
        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        /** Whether this mode shows a popup; PAUSE counts as one. */
        public boolean popup()
        {
            return this == POPUP || this == PAUSE;
        }

        @Override
        public String getSerializedName()
        {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

}

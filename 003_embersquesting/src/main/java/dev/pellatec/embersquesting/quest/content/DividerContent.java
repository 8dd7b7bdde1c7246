/*
 * A divider between contents. The codec decodes a style, which defaults to LINE, and an optional
 * text colour in whatever form TextColor.CODEC accepts.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.TextColor;
import net.minecraft.util.StringRepresentable;

/** A break between contents, in one of several styles and an optional colour. */
public record DividerContent(Style style, Optional<TextColor> color) implements Content {

    /**
     * Both fields are optional, so a divider with no fields is a plain LINE with no colour. A
     * colour string that TextColor.CODEC rejects fails the decode.
     */
    public static final MapCodec<DividerContent> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Style.CODEC.optionalFieldOf("style", Style.LINE).forGetter(DividerContent::style),
            TextColor.CODEC.optionalFieldOf("color").forGetter(DividerContent::color)
    ).apply(i, DividerContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.DIVIDER;
    }

    /**
     * Style names are written in data as lower-case constant names, for example "reveal" for
     * REVEAL.
     */
    public enum Style implements StringRepresentable {
        LINE,
        DOTS,
        SPACE,
        PAGE,
        REVEAL;

        public static final Codec<Style> CODEC = StringRepresentable.fromEnum(Style::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}

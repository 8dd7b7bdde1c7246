/*
 * Holds one line of text with a scale, an alignment and a shadow flag, read by a codec.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record LabelContent(String text, float scale, Align align, boolean shadow) implements Content {
    /**
     * Only text is required. Scale defaults to 1 and must not be negative, alignment defaults to
     * left and shadow to on.
     */
    public static final MapCodec<LabelContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("text").forGetter(LabelContent::text),
            Codec.floatRange(0f, Float.MAX_VALUE).optionalFieldOf("scale", 1f).forGetter(LabelContent::scale),
            Align.CODEC.optionalFieldOf("align", Align.LEFT).forGetter(LabelContent::align),
            Codec.BOOL.optionalFieldOf("shadow", true).forGetter(LabelContent::shadow)
    ).apply(instance, LabelContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.LABEL;
    }
}

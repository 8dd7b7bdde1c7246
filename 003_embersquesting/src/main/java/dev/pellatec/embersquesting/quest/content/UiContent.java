package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Quest content given as UI markup in {@link #xml}.
 *
 * <p>{@link #height} is the viewport's pixel height, 0 when not authored.
 */
public record UiContent(String xml, int height) implements Content {

    /**
     * Height defaults to 0 when absent, unlike script content's 80; negative values are rejected
     * by the codec.
     */
    public static final MapCodec<UiContent> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    Codec.STRING.fieldOf("xml").forGetter(UiContent::xml),
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 0).forGetter(UiContent::height)
            ).apply(instance, UiContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.UI;
    }
}

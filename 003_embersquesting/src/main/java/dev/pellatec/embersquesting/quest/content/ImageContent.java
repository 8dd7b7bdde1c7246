/*
 * Holds a drawn image, taken either from a texture path or from an item, with size, alignment,
 * frame animation and a tint. The codec fills defaults for every field but the source and rejects
 * data that gives both sources or neither. The shorter constructors fill the same defaults.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.chat.TextColor;

public record ImageContent(Optional<String> texture, Optional<String> item, int width, int height, Align align, int frames, int frametime, Optional<TextColor> color, float opacity, boolean glint) implements Content {
    /**
     * Width and height default to 0 and may not be negative. Frames and frametime must be at least
     * 1, defaulting to 1 and 2, and opacity stays within 0 to 1. The final check fails when
     * texture and item are both present or both absent.
     */
    public static final MapCodec<ImageContent> CODEC = RecordCodecBuilder.<ImageContent>mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("texture").forGetter(ImageContent::texture),
            Codec.STRING.optionalFieldOf("item").forGetter(ImageContent::item),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("width", 0).forGetter(ImageContent::width),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 0).forGetter(ImageContent::height),
            Align.CODEC.optionalFieldOf("align", Align.CENTER).forGetter(ImageContent::align),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("frames", 1).forGetter(ImageContent::frames),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("frametime", 2).forGetter(ImageContent::frametime),
            TextColor.CODEC.optionalFieldOf("color").forGetter(ImageContent::color),
            Codec.floatRange(0f, 1f).optionalFieldOf("opacity", 1f).forGetter(ImageContent::opacity),
            Codec.BOOL.optionalFieldOf("glint", false).forGetter(ImageContent::glint)
    ).apply(instance, ImageContent::new)).validate(image -> image.texture.isPresent() == image.item.isPresent()
            ? DataResult.error(() -> "An image needs exactly one of texture or item")
            : DataResult.success(image));

    public ImageContent(Optional<String> texture, Optional<String> item, int width, int height, Align align, int frames, int frametime, Optional<TextColor> color, float opacity) {
        this(texture, item, width, height, align, frames, frametime, color, opacity, false);
    }

    public ImageContent(Optional<String> texture, Optional<String> item, int width, int height, Align align, int frames, int frametime) {
        this(texture, item, width, height, align, frames, frametime, Optional.empty(), 1f);
    }

    /**
     * Builds a texture image with no color, full opacity and no glint.
     */
    public ImageContent(String texture, int width, int height, Align align, int frames, int frametime) {
        this(Optional.of(texture), Optional.empty(), width, height, align, frames, frametime);
    }

    /**
     * Packs opacity into the alpha byte over the color, which is white when unset: opacity 0.5
     * rounds to 128, giving 0x80FFFFFF with no color.
     */
    public int tint() {
        return Math.round(opacity * 255) << 24 | color.map(TextColor::getValue).orElse(0xFFFFFF);
    }

    @Override
    public ContentType<?> type() {
        return Contents.IMAGE;
    }
}

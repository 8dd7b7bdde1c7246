/*
 * Describes one item drawn on a chapter canvas, plus the codec that reads it from data; only
 * content, x and y are required.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.Contents;

import java.util.List;
import java.util.Optional;

// A visual placed on a chapter's canvas, optionally with a tooltip and a click action.
public record Decoration(
        Content content,
        float x,
        float y,
        float width,
        float height,
        boolean front,
        // tooltip lines
        List<String> tooltip,
        Optional<ClickAction> click,
        boolean locked,
        float rotation
) {
    /**
     * Width and height default to 1 and reject negative values. Front and locked default to false
     * and rotation to 0. The tooltip defaults to no lines and the click to absent. Content is
     * decoded through Contents.CODEC, so its accepted forms are set there.
     */
    public static final Codec<Decoration> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    Contents.CODEC.fieldOf("content").forGetter(Decoration::content),
                    Codec.FLOAT.fieldOf("x").forGetter(Decoration::x),
                    Codec.FLOAT.fieldOf("y").forGetter(Decoration::y),
                    Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("width", 1f).forGetter(Decoration::width),
                    Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("height", 1f).forGetter(Decoration::height),
                    Codec.BOOL.optionalFieldOf("front", false).forGetter(Decoration::front),
                    Codec.STRING.listOf().optionalFieldOf("tooltip", List.of()).forGetter(Decoration::tooltip),
                    ClickAction.CODEC.optionalFieldOf("click").forGetter(Decoration::click),
                    Codec.BOOL.optionalFieldOf("locked", false).forGetter(Decoration::locked),
                    Codec.FLOAT.optionalFieldOf("rotation", 0f).forGetter(Decoration::rotation)
            )
            .apply(instance, Decoration::new));

    /**
     * Builds a decoration without a rotation and gives it 0, the same value the codec uses when
     * rotation is missing.
     */
    public Decoration(Content content, float x, float y, float width, float height, boolean front, List<String> tooltip,
            Optional<ClickAction> click, boolean locked) {
        this(content, x, y, width, height, front, tooltip, click, locked, 0);
    }
}

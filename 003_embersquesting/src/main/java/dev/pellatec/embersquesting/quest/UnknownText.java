/*
 * Holds a title and a description made of text lines or content blocks. Both fields are optional,
 * so missing ones default to an empty string and an empty list.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.Contents;

import java.util.List;

public record UnknownText(String title, List<Either<String, Content>> description) {

    public static final Codec<UnknownText> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("title", "").forGetter(UnknownText::title),
            Contents.LINE.listOf().optionalFieldOf("description", List.of()).forGetter(UnknownText::description))
            .apply(instance, UnknownText::new));

    /**
     * True exactly when at least one description line was given.
     */
    public boolean sealed() {
        return !this.description.isEmpty();
    }
}

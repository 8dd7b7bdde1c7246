/*
 * Holds a row of item stacks shown at a size between 16 and 64 with an alignment. Each stack names
 * an item or a tag and a count.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

public record ItemContent(List<Stack> items, int size, Align align) implements Content {
    public static final MapCodec<ItemContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Stack.CODEC.listOf().fieldOf("items").forGetter(ItemContent::items),
            Codec.intRange(16, 64).optionalFieldOf("size", 16).forGetter(ItemContent::size),
            Align.CODEC.optionalFieldOf("align", Align.CENTER).forGetter(ItemContent::align)
    ).apply(instance, ItemContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.ITEM;
    }

    public record Stack(String item, int count) {
        private static final Codec<Stack> FULL = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("item").forGetter(Stack::item),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(Stack::count)
        ).apply(instance, Stack::new));
        /**
         * Decoding accepts a bare string as a count of 1, or an object with item and count.
         * Encoding writes the bare string whenever count is 1, so "#minecraft:logs" and {"item":
         * "#minecraft:logs"} read back the same.
         */
        public static final Codec<Stack> CODEC = Codec.either(Codec.STRING, FULL).xmap(either -> either.map(item -> new Stack(item, 1), stack -> stack), stack -> stack.count == 1 ? Either.left(stack.item) : Either.right(stack));

        /**
         * A leading '#' marks the name as a tag.
         */
        public boolean tag() {
            return item.startsWith("#");
        }
    }
}

package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

/**
 * Group (of recipes) view. {@code recipe} is a single recipe ref or a list; {@code align}
 * defaults to centered.
 */
public record RecipeContent(List<Ref> recipes, Align align) implements Content {

    /** One recipe ref: a bare id string, or object form with a category label. */
    public record Ref(String id, Optional<String> category) {
        /**
         * Object form; tried after the bare string, so a plain id never reaches this codec.
         */
        private static final Codec<Ref> OBJECT = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Ref::id),
                Codec.STRING.optionalFieldOf("category").forGetter(Ref::category)
        ).apply(i, Ref::new));

        /** Shorthand: a bare id string widens to an uncategorized ref. */
        public static final Codec<Ref> CODEC = Codec.either(Codec.STRING, OBJECT)
                .xmap(e -> e.map(Ref::of, r -> r), r -> r.category().isEmpty() ? Either.left(r.id()) : Either.right(r));

        public static Ref of(String id) {
            return new Ref(id, Optional.empty());
        }
    }

    /**
     * A single ref decodes to a one-item list; a one-item list encodes back to the single form, so
     * both spellings of one recipe encode the same. An empty list takes the list branch.
     */
    private static final Codec<List<Ref>> REFS = Codec.either(Ref.CODEC, Ref.CODEC.listOf())
            .xmap(e -> e.map(List::of, l -> l), l -> l.size() == 1 ? Either.left(l.get(0)) : Either.right(l));

    public static final MapCodec<RecipeContent> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            REFS.fieldOf("recipe").forGetter(RecipeContent::recipes),
            Align.CODEC.optionalFieldOf("align", Align.CENTER).forGetter(RecipeContent::align)
    ).apply(i, RecipeContent::new));

    /** The recipe ids, in order. */
    public List<String> ids() {
        // Drops categories; the order and any duplicate ids are kept.
        return recipes.stream().map(Ref::id).toList();
    }

    @Override
    public ContentType<?> type() {
        return Contents.RECIPE;
    }
}

/*
 * Defines a quest chapter as an immutable record, plus the codec that loads it from data files.
 * Decoding runs FIELDS for sixteen keys and EXTRA for center_on side by side on the same JSON
 * object, then merges them through withCenterOn; encoding splits the chapter back into the same
 * two parts. The telescoping constructors let code build a chapter without naming every component,
 * and each default they fill in matches the codec's default for an absent key. worldToggle(Book)
 * and centerQuest turn the two optional settings into concrete values.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

public record Chapter(
        String id,
        String title,
        String icon,
        int order,
        Scope scope,
        List<Decoration> decorations,
        String style,
        String book,
        String group,
        Defaults defaults,
        String world,
        List<BlockClick> blocks,
        Marker marker,
        ChapterVisibility visibility,
        Optional<Celebration> celebration,
        // Per-chapter override of the book's world_toggle; see worldToggle.
        Optional<Boolean> worldToggle,
        // Which quest or point the camera opens over; see centerQuest.
        Optional<Center> centerOn
) {
    /**
     * Covers every component except centerOn, which makes sixteen fields, the most a
     * RecordCodecBuilder group takes. Chapter::new here resolves to the sixteen-argument
     * constructor, so each decoded chapter starts with an empty centerOn. Only id and title are
     * required; an absent key takes the default shown, so a chapter without "book" lands in
     * "main".
     */
    private static final MapCodec<Chapter> FIELDS = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(Chapter::id),
            Codec.STRING.fieldOf("title").forGetter(Chapter::title),
            Codec.STRING.optionalFieldOf("icon", "").forGetter(Chapter::icon),
            Codec.INT.optionalFieldOf("order", 0).forGetter(Chapter::order),
            Scope.CODEC.optionalFieldOf("scope", Scope.SOLO).forGetter(Chapter::scope),
            Decoration.CODEC.listOf().optionalFieldOf("decorations", List.of()).forGetter(Chapter::decorations),
            Codec.STRING.optionalFieldOf("style", "").forGetter(Chapter::style),
            Codec.STRING.optionalFieldOf("book", "main").forGetter(Chapter::book),
            Codec.STRING.optionalFieldOf("group", "").forGetter(Chapter::group),
            Defaults.CODEC.optionalFieldOf("defaults", Defaults.NONE).forGetter(Chapter::defaults),
            Codec.STRING.optionalFieldOf("world", "").forGetter(Chapter::world),
            BlockClick.CODEC.listOf().optionalFieldOf("blocks", List.of()).forGetter(Chapter::blocks),
            Marker.CODEC.optionalFieldOf("marker", Marker.BANNER).forGetter(Chapter::marker),
            ChapterVisibility.CODEC.optionalFieldOf("visibility", ChapterVisibility.AUTO).forGetter(Chapter::visibility),
            Celebration.CODEC.optionalFieldOf("celebration").forGetter(Chapter::celebration),
            Codec.BOOL.optionalFieldOf("world_toggle").forGetter(Chapter::worldToggle)
    ).apply(instance, Chapter::new));

    /**
     * Reads center_on from the same object as FIELDS; when the key is absent the result is
     * Optional.empty().
     */
    private static final MapCodec<Optional<Center>> EXTRA = Center.CODEC.optionalFieldOf("center_on");

    /**
     * mapPair decodes both map codecs from one object and pairs the results. The decode side
     * copies the center into the FIELDS result. The encode side pairs the chapter with its
     * centerOn, so FIELDS writes its keys and EXTRA adds center_on only when a center is present.
     */
    public static final Codec<Chapter> CODEC = Codec.mapPair(FIELDS, EXTRA)
            .xmap(pair -> pair.getFirst().withCenterOn(pair.getSecond()), chapter -> Pair.of(chapter, chapter.centerOn()))
            .codec();

    /**
     * Each shorter constructor adds the next components' codec defaults and delegates to a longer
     * one, ending at the canonical constructor. This one jumps to the nine-argument form with
     * empty decorations, no style, book "main" and no group.
     */
    public Chapter(String id, String title, String icon, int order, Scope scope) {
        this(id, title, icon, order, scope, List.of(), "", "main", "");
    }

    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations) {
        this(id, title, icon, order, scope, decorations, "", "main", "");
    }

    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
            String style, String book) {
        this(id, title, icon, order, scope, decorations, style, book, "");
    }

    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
            String style, String book, String group) {
        this(id, title, icon, order, scope, decorations, style, book, group, Defaults.NONE);
    }

    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
            String style, String book, String group, Defaults defaults) {
        this(id, title, icon, order, scope, decorations, style, book, group, defaults, "");
    }

    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
            String style, String book, String group, Defaults defaults, String world) {
        this(id, title, icon, order, scope, decorations, style, book, group, defaults, world, List.of(), Marker.BANNER);
    }

    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
            String style, String book, String group, Defaults defaults, String world, List<BlockClick> blocks,
            Marker marker) {
        this(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks, marker, ChapterVisibility.AUTO);
    }

    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
            String style, String book, String group, Defaults defaults, String world, List<BlockClick> blocks,
            Marker marker, ChapterVisibility visibility) {
        this(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks, marker, visibility, Optional.empty());
    }

    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
            String style, String book, String group, Defaults defaults, String world, List<BlockClick> blocks,
            Marker marker, ChapterVisibility visibility, Optional<Celebration> celebration) {
        this(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks, marker, visibility, celebration, Optional.empty());
    }

    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
            String style, String book, String group, Defaults defaults, String world, List<BlockClick> blocks,
            Marker marker, ChapterVisibility visibility, Optional<Celebration> celebration, Optional<Boolean> worldToggle) {
        this(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks, marker, visibility, celebration, worldToggle, Optional.empty());
    }

    // On/off for this chapter: its own toggle when set, else what its book defaults to.
    public boolean worldToggle(Book book) {
        // The book's value is read even when the chapter sets its own, so book must not be null.
        // Example: worldToggle Optional.of(false) in a book whose toggle is true gives false; an
        // empty worldToggle in the same book gives true.
        return worldToggle.orElse(book.worldToggle());
    }

    // The explicit quest the camera opens over, prefixed with this chapter when a bare name; empty when not set.
    public String centerQuest() {
        // A point center and a missing center both give "", because the quest is empty or absent.
        // Example: in chapter "intro", center_on "start" becomes "intro/start" while "forest/boss"
        // stays as is; only the presence of a slash is checked.
        return centerOn.map(Center::quest).filter(quest -> !quest.isEmpty())
                .map(quest -> quest.contains("/") ? quest : id + "/" + quest).orElse("");
    }

    /**
     * CODEC uses this to attach the separately decoded center_on. It copies every other component
     * unchanged, and the with* methods below likewise replace only their one component.
     */
    public Chapter withCenterOn(Optional<Center> centerOn) {
        return new Chapter(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks,
                marker, visibility, celebration, worldToggle, centerOn);
    }

    public Chapter withGroup(String group) {
        return new Chapter(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks, marker, visibility, celebration, worldToggle, centerOn);
    }

    public Chapter withOrder(int order) {
        return new Chapter(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks, marker, visibility, celebration, worldToggle, centerOn);
    }

    public Chapter withVisibility(ChapterVisibility visibility) {
        return new Chapter(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks, marker, visibility, celebration, worldToggle, centerOn);
    }

    public Chapter withBook(String book) {
        return new Chapter(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks, marker, visibility, celebration, worldToggle, centerOn);
    }

    public Chapter withWorld(String world) {
        return new Chapter(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks, marker, visibility, celebration, worldToggle, centerOn);
    }

    // Where the camera opens: a quest named by id or "chapter/quest", or [x, y] canvas coordinates.
    public record Center(String quest, float x, float y) {
        /**
         * Rejects blank text, including text of only spaces, so a decoded quest center always has
         * non-blank text.
         */
        private static final Codec<String> QUEST = Codec.STRING.comapFlatMap(
                quest -> quest.isBlank() ? DataResult.error(() -> "center_on needs a quest or an [x, y] point") : DataResult.success(quest),
                quest -> quest);
        /**
         * Accepts exactly two floats: [12.5, -4] becomes Center("", 12.5, -4), while [5] or [1, 2,
         * 3] is an error. The empty quest is what marks a point center.
         */
        private static final Codec<Center> POINT = Codec.FLOAT.listOf().comapFlatMap(
                point -> point.size() == 2 ? DataResult.success(new Center("", point.get(0), point.get(1)))
                        : DataResult.error(() -> "center_on point needs two numbers, [x, y]"),
                center -> List.of(center.x, center.y));
        /**
         * Decoding tries the string form first and the point list second; a quest decodes with x
         * and y at 0. Encoding picks the form from the quest: an empty quest writes [x, y], and
         * any other writes the bare string and drops x and y.
         */
        public static final Codec<Center> CODEC = Codec.either(QUEST, POINT).xmap(
                either -> either.map(quest -> new Center(quest, 0, 0), point -> point),
                center -> center.quest.isEmpty() ? Either.right(center) : Either.left(center.quest));
    }
}

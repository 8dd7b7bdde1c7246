package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.reward.ItemReward;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.TextColor;
import net.minecraft.util.StringRepresentable;

/**
 * A book of quests.
 *
 * {@code item} describes the copy of the book a player can hold; {@code opens} lists
 * the rules that open it (an entity or a block). {@code inventory} places a button for
 * it on the inventory screen.
 */
public record Book(String id, String title, String icon, String style, int order, String key,
                   boolean tab, List<Rule> opens, BookItem item, Inventory inventory,
                   Map<String, Group> groups, Defaults defaults, Emergency emergency,
                   Map<String, String> macros, Optional<Celebration> celebration,
                   boolean worldToggle) {

    /**
     * The id of the main book.
     */
    public static final String MAIN = "main";

    // the key an unbound bind reads as
    public static final String UNBOUND = "key.keyboard.unknown";

    // a key may be written as a boolean: true reads as unbound, false as no key
    private static final Codec<String> KEY = Codec
            .either(Codec.BOOL, Codec.STRING)
            .xmap(
                    e -> e.map(on -> on ? UNBOUND : "", code -> code),
                    key -> key.equals(UNBOUND) ? Either.left(true) : Either.right(key));

    // 24-bit RGB, written as a number or as a text color (name or #hex)
    public static final Codec<Integer> COLOR = Codec
            .either(Codec.INT, TextColor.CODEC)
            .xmap(
                    e -> e.map(rgb -> rgb & 0xFFFFFF, TextColor::getValue),
                    rgb -> Either.right(TextColor.fromRgb(rgb)));

    /**
     * Every field but id is optional; a file holding only an id decodes to the same values as
     * Book.of with that id.
     */
    public static final Codec<Book> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(Book::id),
            Codec.STRING.optionalFieldOf("title", "").forGetter(Book::title),
            Codec.STRING.optionalFieldOf("icon", "").forGetter(Book::icon),
            Codec.STRING.optionalFieldOf("style", "").forGetter(Book::style),
            Codec.INT.optionalFieldOf("order", 0).forGetter(Book::order),
            KEY.optionalFieldOf("key", "").forGetter(Book::key),
            Codec.BOOL.optionalFieldOf("tab", false).forGetter(Book::tab),
            Rule.CODEC.listOf().optionalFieldOf("opens", List.of()).forGetter(Book::opens),
            BookItem.CODEC.optionalFieldOf("item", BookItem.DEFAULT).forGetter(Book::item),
            Inventory.CODEC.optionalFieldOf("inventory", Inventory.NONE).forGetter(Book::inventory),
            Codec.unboundedMap(Codec.STRING, Group.CODEC).optionalFieldOf("groups", Map.of()).forGetter(Book::groups),
            Defaults.CODEC.optionalFieldOf("defaults", Defaults.NONE).forGetter(Book::defaults),
            Emergency.CODEC.optionalFieldOf("emergency", Emergency.NONE).forGetter(Book::emergency),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("macros", Map.of()).forGetter(Book::macros),
            Celebration.CODEC.optionalFieldOf("celebration").forGetter(Book::celebration),
            Codec.BOOL.optionalFieldOf("world_toggle", true).forGetter(Book::worldToggle)
    ).apply(instance, Book::new));

    /**
     * The button a book keeps on the player's inventory screen: a {@code mode}
     * ({@code none}, {@code icon}, {@code tab} or {@code ribbon}), an {@code anchor}
     * and an {@code offset}, plus whether it shows a {@code badge}.
     */
    public record Inventory(Mode mode, Anchor anchor, int x, int y, boolean badge) {

        /**
         * Names read and write in lower case, so "ribbon" decodes to RIBBON.
         */
        public enum Mode implements StringRepresentable {
            NONE, ICON, TAB, RIBBON;

            public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }

        public enum Anchor implements StringRepresentable {
            TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;

            public static final Codec<Anchor> CODEC = StringRepresentable.fromEnum(Anchor::values);

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }

        /**
         * Used when a book has no inventory field: mode none, top left, offset [0, 0], badge on.
         */
        public static final Inventory NONE = new Inventory(Mode.NONE, Anchor.TOP_LEFT, 0, 0, true);

        // offset reads and writes as an [x, y] pair
        private static final Codec<List<Integer>> OFFSET = Codec.INT.listOf().validate(offset ->
                offset.size() == 2
                        ? DataResult.success(offset)
                        : DataResult.error(() -> "offset needs exactly two numbers, [x, y]"));

        /**
         * The [x, y] list is split into x and y on decode and rebuilt on encode; OFFSET has
         * already checked that it holds exactly two numbers, so get(0) and get(1) cannot fail.
         */
        public static final Codec<Inventory> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Mode.CODEC.optionalFieldOf("mode", Mode.NONE).forGetter(Inventory::mode),
                Anchor.CODEC.optionalFieldOf("anchor", Anchor.TOP_LEFT).forGetter(Inventory::anchor),
                OFFSET.optionalFieldOf("offset", List.of(0, 0))
                        .forGetter(i -> List.of(i.x, i.y)),
                Codec.BOOL.optionalFieldOf("badge", true).forGetter(Inventory::badge)
        ).apply(instance, (mode, anchor, offset, badge) ->
                new Inventory(mode, anchor, offset.get(0), offset.get(1), badge)));
    }

    /**
     * The items a book pays out as an emergency, and the cooldown between uses.
     */
    public record Emergency(List<ItemReward> items, int cooldown) {

        /**
         * Used when a book has no emergency field: no items and a cooldown of 300, which is also
         * the cooldown any emergency without one gets.
         */
        public static final Emergency NONE = new Emergency(List.of(), 300);

        /**
         * A negative cooldown fails to decode; zero is allowed.
         */
        public static final Codec<Emergency> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ItemReward.CODEC.codec().listOf().optionalFieldOf("items", List.of()).forGetter(Emergency::items),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("cooldown", NONE.cooldown()).forGetter(Emergency::cooldown)
        ).apply(instance, Emergency::new));
    }

    /**
     * A labelled group of quests. {@code title} and {@code icon} default to empty,
     * {@code order} is optional and {@code hidden} defaults to false.
     */
    public record Group(String title, String icon, Optional<Integer> order, boolean hidden) {

        /**
         * A missing order stays empty rather than reading as zero, so an unset order can be told
         * apart from order 0.
         */
        public static final Codec<Group> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("title", "").forGetter(Group::title),
                Codec.STRING.optionalFieldOf("icon", "").forGetter(Group::icon),
                Codec.INT.optionalFieldOf("order").forGetter(Group::order),
                Codec.BOOL.optionalFieldOf("hidden", false).forGetter(Group::hidden)
        ).apply(instance, Group::new));

        /**
         * For callers that do not set hidden; it reads as false, matching the codec default.
         */
        public Group(String title, String icon, Optional<Integer> order) {
            this(title, icon, order, false);
        }
    }

    /**
     * Which entity or block opens the book, with an optional profession and whether the player
     * must sneak.
     */
    public record Rule(String entity, String profession, String block, boolean sneak) {

        /**
         * The check runs after all fields are read, so a rule with both entity and block set, or
         * neither set, fails as a whole.
         */
        public static final Codec<Rule> CODEC = RecordCodecBuilder.<Rule>mapCodec(instance -> instance.group(
                Codec.STRING.optionalFieldOf("entity", "").forGetter(Rule::entity),
                Codec.STRING.optionalFieldOf("profession", "").forGetter(Rule::profession),
                Codec.STRING.optionalFieldOf("block", "").forGetter(Rule::block),
                Codec.BOOL.optionalFieldOf("sneak", false).forGetter(Rule::sneak)
        ).apply(instance, Rule::new))
                // exactly one of entity or block has to be set
                .validate(rule -> rule.entity().isEmpty() == rule.block().isEmpty()
                        ? DataResult.error(() -> "An opens rule needs exactly one of entity or block")
                        : DataResult.success(rule))
                .codec();
    }

    /**
     * What a copy of the book looks like: its {@code color}, an optional {@code emblem},
     * a {@code tint}, an optional {@code name}, {@code lore} lines, the enchantment
     * {@code glint} and its optional {@code glint_color}, when it is handed out
     * ({@code spawn}) and whether it is {@code soulbound}.
     */
    public record BookItem(int color, Optional<Emblem> emblem, int tint, Optional<String> name,
                           List<String> lore, boolean glint, Optional<Integer> glintColor,
                           Spawn spawn, boolean soulbound) {

        /**
         * Used when a book has no item field; a tint of 0xFFFFFF is white, and the copy is never
         * handed out and is not soulbound.
         */
        public static final BookItem DEFAULT = new BookItem(
                // brown
                0x8B5A2B, Optional.empty(), 0xFFFFFF,
                Optional.empty(), List.of(), false, Optional.empty(),
                Spawn.NEVER, false);

        /**
         * Colors go through COLOR, so 0x1FF0000 written as a number keeps only its low 24 bits and
         * reads as 0xFF0000.
         */
        public static final Codec<BookItem> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                COLOR.optionalFieldOf("color", DEFAULT.color()).forGetter(BookItem::color),
                Emblem.CODEC.optionalFieldOf("emblem").forGetter(BookItem::emblem),
                COLOR.optionalFieldOf("tint", DEFAULT.tint()).forGetter(BookItem::tint),
                Codec.STRING.optionalFieldOf("name").forGetter(BookItem::name),
                Codec.STRING.listOf().optionalFieldOf("lore", List.of()).forGetter(BookItem::lore),
                Codec.BOOL.optionalFieldOf("glint", false).forGetter(BookItem::glint),
                COLOR.optionalFieldOf("glint_color").forGetter(BookItem::glintColor),
                Spawn.CODEC.optionalFieldOf("spawn", Spawn.NEVER).forGetter(BookItem::spawn),
                Codec.BOOL.optionalFieldOf("soulbound", false).forGetter(BookItem::soulbound)
        ).apply(instance, BookItem::new));
    }

    /**
     * When a copy is handed out: {@code give} and {@code respawn}, both off by default.
     */
    public record Spawn(boolean give, boolean respawn) {

        /**
         * Used when an item has no spawn field.
         */
        public static final Spawn NEVER = new Spawn(false, false);

        public static final Codec<Spawn> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("give", false).forGetter(Spawn::give),
                Codec.BOOL.optionalFieldOf("respawn", false).forGetter(Spawn::respawn)
        ).apply(instance, Spawn::new));
    }

    /**
     * What is drawn on the cover: a named shape from SHAPES, an item, or a texture.
     */
    public record Emblem(String shape, String item, String texture) {

        public static final List<String> SHAPES = List.of(
                "star", "sword", "compass", "leaf", "gear", "skull", "gem", "crown");

        public static final Codec<Emblem> CODEC = RecordCodecBuilder.<Emblem>mapCodec(instance -> instance.group(
                Codec.STRING.optionalFieldOf("shape", "").forGetter(Emblem::shape),
                Codec.STRING.optionalFieldOf("item", "").forGetter(Emblem::item),
                Codec.STRING.optionalFieldOf("texture", "").forGetter(Emblem::texture)
        ).apply(instance, Emblem::new))
        // exactly one of shape, item or texture has to be set
        .validate(emblem -> {
            // Counts how many of the three are non-empty; an empty string counts as unset.
            int set = (emblem.shape().isEmpty() ? 0 : 1)
                    + (emblem.item().isEmpty() ? 0 : 1)
                    + (emblem.texture().isEmpty() ? 0 : 1);
            // Both none and more than one are rejected.
            if (set != 1) {
                return DataResult.error(() -> "An emblem needs exactly one of shape, item or texture");
            }
            // Only a shape is checked against a fixed list; item and texture strings pass as
            // written.
            if (!emblem.shape().isEmpty() && !SHAPES.contains(emblem.shape())) {
                return DataResult.error(() -> "Unknown emblem shape " + emblem.shape() + ", expected one of " + SHAPES);
            }
            return DataResult.success(emblem);
        }).codec();
    }

    /**
     * The shorter constructors fill the later fields with the same defaults the codec uses, and
     * the world toggle with true.
     */
    public Book(String id, String title, String icon, String style, int order, String key, boolean tab, List<Rule> opens, BookItem item, Inventory inventory) {
        this(id, title, icon, style, order, key, tab, opens, item, inventory, Map.of());
    }

    public Book(String id, String title, String icon, String style, int order, String key, boolean tab, List<Rule> opens, BookItem item, Inventory inventory, Map<String, Group> groups) {
        this(id, title, icon, style, order, key, tab, opens, item, inventory, groups, Defaults.NONE, Emergency.NONE);
    }

    public Book(String id, String title, String icon, String style, int order, String key, boolean tab, List<Rule> opens, BookItem item, Inventory inventory, Map<String, Group> groups, Defaults defaults, Emergency emergency) {
        this(id, title, icon, style, order, key, tab, opens, item, inventory, groups, defaults, emergency, Map.of());
    }

    public Book(String id, String title, String icon, String style, int order, String key, boolean tab, List<Rule> opens, BookItem item, Inventory inventory, Map<String, Group> groups, Defaults defaults, Emergency emergency, Map<String, String> macros) {
        this(id, title, icon, style, order, key, tab, opens, item, inventory, groups, defaults, emergency, macros, Optional.empty());
    }

    public Book(String id, String title, String icon, String style, int order, String key, boolean tab, List<Rule> opens, BookItem item, Inventory inventory, Map<String, Group> groups, Defaults defaults, Emergency emergency, Map<String, String> macros, Optional<Celebration> celebration) {
        this(id, title, icon, style, order, key, tab, opens, item, inventory, groups, defaults, emergency, macros, celebration, true);
    }

    /** A bare book with only its id set. */
    public static Book of(String id) {
        // The same values the codec gives a file holding only an id.
        return new Book(id, "", "", "", 0, "", false, List.of(), BookItem.DEFAULT, Inventory.NONE, Map.of());
    }

    /** The same book with its groups replaced. */
    public Book withGroups(Map<String, Group> groups) {
        return new Book(id, title, icon, style, order, key, tab, opens, item, inventory, groups, defaults, emergency, macros, celebration, worldToggle);
    }

    /**
     * The same book with its opens rules replaced.
     */
    public Book withOpens(List<Rule> opens) {
        return new Book(id, title, icon, style, order, key, tab, opens, item, inventory, groups, defaults, emergency, macros, celebration, worldToggle);
    }
}

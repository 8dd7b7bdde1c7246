/*
 * Builds quest book stacks for three books: one with a name, lore and glint, one with no item
 * settings, and one with a cover colour, a tint and a star emblem. The hover name, tooltip and
 * foil are checked, then the book is used in hand to see whether the quest screen opens. The cover
 * colour and the emblem are checked by decoding the tint source and special model named in the
 * shipped item definition. Frame records the render types and vertex colours that the emblem
 * renderer submits.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.item.QuestBookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quest book item: its name, lore and glint from the book's item settings, and its use opening the book. */
class QuestBookItemTest extends GameTest {
    /**
     * The registered quest book item, set once in up() and shared by every test.
     */
    static QuestBookItem item;

    @BeforeAll
    static void up() throws Exception {
        // The journal's name carries <b> markup; the atlas sets a cover colour, an emblem tint and
        // a star emblem.
        start(EXAMPLE, "config/embersquesting/books/journal/book.json",
                "{\"title\": \"Journal\", \"item\": {\"name\": \"<b>Field Journal</b>\", \"lore\": [\"Kept by rangers\"], \"glint\": true}}",
                "config/embersquesting/books/diary/book.json", "{\"title\": \"Diary\"}",
                "config/embersquesting/books/atlas/book.json",
                "{\"title\": \"Atlas\", \"item\": {\"color\": \"#3366CC\", \"tint\": \"#FFAA00\", \"emblem\": {\"shape\": \"star\"}}}");
        // Looked up from the item registry by the item's ID and cast to its class.
        item = (QuestBookItem) BuiltInRegistries.ITEM.getValue(QuestBookItem.ID);
    }

    /** The tooltip lines the item adds, as the client asks for them. */
    static List<String> lore(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        // The lambda collects each added line as plain text; an empty context, default display and
        // normal flag are enough here.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                line -> lines.add(line.getString()), TooltipFlag.NORMAL);
        return lines;
    }

    @Test
    void bookItemShowsItsBooksNameLoreAndGlint() {
        // item.stack binds a stack to the named book; a plain ItemStack of the item is the main
        // book.
        ItemStack journal = item.stack("journal"), diary = item.stack("diary"), main = new ItemStack(item);
        // The markup becomes styling, so getString gives only "Field Journal".
        assertEquals("Field Journal", journal.getHoverName().getString());
        assertEquals(List.of("Kept by rangers"), lore(journal));
        // glint true gives the stack the enchantment foil.
        assertTrue(journal.hasFoil());
        // Without item settings: the book's title, or the item's own name for the main book.
        assertEquals("Diary", diary.getHoverName().getString());
        assertEquals("Quest Book", main.getHoverName().getString());
        assertEquals(List.of(), lore(main));
        assertFalse(diary.hasFoil() || main.hasFoil());
    }

    /** The player uses the book in hand; the server's side runs on the next tick, so ticks() returns what it printed. */
    static List<String> use(ItemStack book) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // Scheduled on the client's thread so use runs as a real right-click would.
        game.mc.schedule(() -> item.use(game.player.level(), game.player, InteractionHand.MAIN_HAND));
        return ticks(1);
    }

    @Test
    void usingTheBookOpensItOnTheClient() {
        // An unknown book id reports an error and opens no screen.
        assertEquals(List.of("Unknown quest book: gone"), use(item.stack("gone")));
        assertNull(QuestScreen.current());
        use(item.stack("journal"));
        assertNotNull(QuestScreen.current());
        assertEquals("journal", QuestScreen.book());
    }

    /** What a renderer hands the frame: the render type of each piece of custom geometry and the colour of each vertex. */
    static final class Frame implements SubmitNodeCollector, VertexConsumer {
        /**
         * One entry for each piece of custom geometry submitted, in order.
         */
        final List<RenderType> types = new ArrayList<>();
        /**
         * One ARGB entry for each vertex colour set.
         */
        final List<Integer> colors = new ArrayList<>();

        /**
         * Records the type, then draws the piece with this object as the vertex consumer, so its
         * colours reach colors.
         */
        @Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
            types.add(type);
            renderer.render(pose.last(), this);
        }
        /**
         * Text is ignored; only geometry matters to these asserts.
         */
        @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {}
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        /**
         * Packs the channels into one ARGB int and defers to the single-int overload, so both
         * overloads are recorded.
         */
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return setColor(ARGB.color(alpha, red, green, blue)); }
        @Override public VertexConsumer setColor(int argb) { colors.add(argb); return this; }
        /**
         * Positions, UVs, normals and line width are dropped; they return this so chained vertex
         * calls keep going.
         */
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }

    @Test
    @SuppressWarnings("unchecked")
    void coverColourAndEmblemComeFromTheBooksItemSettings() throws Exception {
        // The game finds the book's tint source and special model by the types its shipped item definition names.
        JsonArray models;
        // Reads the mod's own item definition, so the test follows whatever tint and special model
        // types it names.
        try (var reader = game.mc.getResourceManager().getResource(Identifier.parse("embersquesting:items/quest_book.json"))
                .orElseThrow().openAsReader()) {
            models = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("model").getAsJsonArray("models");
        }
        // The first model's first tint entry is the cover tint source.
        JsonObject tint = models.get(0).getAsJsonObject().getAsJsonArray("tints").get(0).getAsJsonObject();
        // The second model holds the special model that draws the emblem.
        JsonObject special = models.get(1).getAsJsonObject().getAsJsonObject("model");
        // Decodes the tint JSON with the codec registered under its type id.
        ItemTintSource cover = game.tintSources.get(Identifier.parse(tint.get("type").getAsString())).codec()
                .parse(JsonOps.INSTANCE, tint).getOrThrow();
        ItemStack atlas = item.stack("atlas");
        // "#3366CC" becomes opaque 0xFF3366CC.
        assertEquals(0xFF3366CC, cover.calculate(atlas, game.mc.level, null));
        assertEquals(0xFF8B5A2B, cover.calculate(item.stack("diary"), game.mc.level, null), "the default brown");
        // -1 is 0xFFFFFFFF, i.e. no colour change.
        assertEquals(-1, cover.calculate(new ItemStack(Items.STICK), game.mc.level, null), "no tint for other items");

        // Decoded the same way as the tint, then baked with an empty context; the cast is
        // unchecked because the argument type is not known here.
        var renderer = (SpecialModelRenderer<Object>) game.specialModels.get(Identifier.parse(special.get("type").getAsString())).codec()
                .parse(JsonOps.INSTANCE, special).getOrThrow().bake(new SpecialModelRenderer.BakingContext() {});
        Frame frame = new Frame();
        // Frame is reused for both submits, so the lists below hold only what the atlas adds.
        renderer.submit(renderer.extractArgument(item.stack("diary")), new PoseStack(), frame, 0, 0, false, 0);
        assertEquals(List.of(), frame.types, "no emblem, nothing drawn");
        renderer.submit(renderer.extractArgument(atlas), new PoseStack(), frame, 0, 0, false, 0);
        // The emblem shape "star" selects textures/item/emblem/star.png.
        assertEquals(List.of(RenderTypes.entityCutout(Identifier.parse("embersquesting:textures/item/emblem/star.png"))), frame.types);
        // Eight vertices are two quads of four, each coloured 0xFFFFAA00 from the tint "#FFAA00".
        assertEquals(Collections.nCopies(8, 0xFFFFAA00), frame.colors, "front and back, in the tint");
    }
}

/*
 * Checks how the client parses and lays out rich-text markup in a quest description, including
 * tags, ampersand codes, markdown, escapes and book macros. The setup writes a book with a macro
 * and a chapter holding one quest. Each non-empty entry of that quest's description exercises one
 * group of markup. The test reads the client's copy of the quest, lays it out with
 * Description.rich and turns each block into "KIND level: spans", where show renders every span. A
 * second pass draws the description with Description.blocks and checks the colours of the prefixes
 * on the last three blocks.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.quest.text.Span;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rich text markup in a quest's description, with the books' macros, as the client gets the quest and lays out its text. */
class RichTextTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // The $hero macro is defined in book side, yet the expected output shows it expanding
        // inside chapter lore. Empty strings separate paragraphs, and "- one\n  - two" becomes two
        // list items at levels 0 and 1.
        start(EXAMPLE, "config/embersquesting/books/side/book.json", "{\"title\": \"Side\", \"macros\": {\"$hero\": \"<b>Ann</b>\"}}",
                "config/embersquesting/chapters/lore/chapter.json", "{\"title\": \"Lore\"}",
                "config/embersquesting/chapters/lore/scroll.json", """
                        {"title": "Scroll", "tasks": [{"type": "checkmark"}], "description": [
                          "<b>Bold</b> &cred &lboth&r plain", "",
                          "<c value=\\"gold\\">gold <i>it</i></c> <color value=\\"#00ff00\\">green</color> <c value=\\"nope\\">kept</c>", "",
                          "<click action=\\"open_url\\" value=\\"https://example.com\\">site</click> [next](lore/other) <hover text=\\"tip\\">over</hover> <click action=\\"bogus\\" value=\\"x\\">dead</click>", "",
                          "**strong** _em_ ~~gone~~ `code &c` snake_case_word", "",
                          "<item value=\\"minecraft:apple\\" count=\\"2\\"/> <lang key=\\"embersquesting.refused\\"/> <key value=\\"key.embersquesting.open\\"/>", "",
                          "<b>open &x and \\\\&l escaped", "",
                          "$hero waits", "",
                          "<u>under</u> \u00a7agreen <hover item=\\"minecraft:apple\\" count=\\"3\\">fruit</hover> <hover image=\\"eq:map\\" width=\\"16\\">map</hover>", "",
                          "## Heading *here*", "- one\\n  - two", "> quoted"]}""");
    }

    /** A span as text{styles}: b, i, u, s, code, colour, click, hover (text, item or image) and item. */
    static String show(Span span) {
        // Styles are added in a fixed order so the expected strings stay stable.
        List<String> styles = new ArrayList<>();
        if (span.bold()) styles.add("b");
        if (span.italic()) styles.add("i");
        if (span.underline()) styles.add("u");
        if (span.strike()) styles.add("s");
        if (span.code()) styles.add("code");
        // Six uppercase hex digits, so a colour value 0x55FF55 shows as "#55FF55".
        if (span.color() != null) styles.add(String.format("#%06X", span.color()));
        if (span.click() != null) styles.add(span.click().action() + " " + span.click().value());
        // A hover shows its item and count first if present, otherwise its image and width,
        // otherwise its text.
        if (span.hover() != null) styles.add("hover " + (span.hover().item() != null ? span.hover().item().item() + " x" + span.hover().item().count()
                : span.hover().image() != null ? span.hover().image() + " " + span.hover().width() : span.hover().text()));
        if (span.item() != null) styles.add(span.item().item() + " x" + span.item().count());
        return span.text() + (styles.isEmpty() ? "" : "{" + String.join(",", styles) + "}");
    }

    @Test
    void theClientLaysOutTheDescriptionsMarkup() {
        var quest = ClientQuests.book().quest("lore/scroll");
        // Each block is expected on its left side, so orElseThrow fails the test if any block
        // comes out as the other alternative.
        List<String> blocks = Description.rich(quest.description(), game.mc.level.registryAccess()).stream()
                .map(block -> block.left().orElseThrow())
                .map(text -> text.block().kind() + " " + text.block().level() + ": "
                        + text.spans().stream().map(RichTextTest::show).collect(Collectors.joining("|")))
                .toList();
        // Unknown markup is ignored: the unknown colour "nope" and the click action "bogus" leave
        // their text plain, the unclosed <b> stays as literal text, underscores inside
        // snake_case_word are not italic, and the escaped &l prints as text.
        assertEquals(List.of(
                "PARAGRAPH 0: Bold{b}| |red {#FF5555}|both{b,#FF5555}| plain",
                "PARAGRAPH 0: gold {#FFAA00}|it{i,#FFAA00}| |green{#00FF00}| |kept",
                "PARAGRAPH 0: site{open_url https://example.com}| |next{open_quest lore/other}| |over{hover tip}| |dead",
                "PARAGRAPH 0: strong{b}| |em{i}| |gone{s}| |code &c{code}| snake_case_word",
                "PARAGRAPH 0: {minecraft:apple x2}| Refused |K{hover [Open quests]}",
                "PARAGRAPH 0: <b>|open &x and &l escaped",
                "PARAGRAPH 0: Ann{b}| waits",
                "PARAGRAPH 0: under{u}| |green {#55FF55}|fruit{#55FF55,hover minecraft:apple x3}| {#55FF55}|map{#55FF55,hover eq:map 16}",
                "HEADING 2: Heading {b}|here{b,i}",
                "ITEM 0: one",
                "ITEM 1: two",
                "QUOTE 0: quoted"), blocks);

        // As drawn, a list item's or quote's prefix is dark grey and its text keeps its own colour.
        List<String> runs = new ArrayList<>();
        // Each block's left side is its list of drawn lines. The last three blocks are the two
        // list items and the quote.
        var paragraphs = Description.blocks(quest.description(), game.mc.level.registryAccess()).stream()
                .flatMap(block -> block.left().stream()).toList();
        // Only the first drawn line of each block is visited. Returning Optional.empty lets the
        // visit continue over every styled run, and empty runs are skipped.
        paragraphs.subList(paragraphs.size() - 3, paragraphs.size()).forEach(lines -> lines.getFirst().visit((style, text) -> {
            if (!text.isEmpty()) runs.add(text + "{" + (style.getColor() == null ? "" : style.getColor().serialize()) + "}");
            return Optional.empty();
        }, Style.EMPTY));
        // The prefixes are a bullet, an indented hollow bullet for the nested item, and a bar for
        // the quote.
        assertEquals(List.of("• {dark_gray}", "one{}", "  ◦ {dark_gray}", "two{}", "| {dark_gray}", "quoted{}"), runs);
    }
}

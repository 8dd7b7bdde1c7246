package dev.pellatec.embersquesting.client.ui;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.UnknownText;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.text.Hover;
import dev.pellatec.embersquesting.quest.text.Markdown;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.quest.text.Span;
import dev.pellatec.embersquesting.quest.text.TextBlock;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Unit;

import org.jetbrains.annotations.Nullable;

/** Rich text rendering: {@link dev.pellatec.embersquesting.quest.text.Markup} span model,
 *  LDLib {@link TextElement}s, stackable labels and overflow ellipsizing. */
public final class Description {

    private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);
    public static final String ETA = "emberstextapi";
    /**
     * Indexed by ChatFormatting ordinal in tone(int, int). The WHITE entry is never read, because
     * white maps to the theme's own text colour.
     */
    private static final int[] ON_LIGHT = {0, 0x00006E, 0x145214, 0x0A5050, 0x7A0000, 0x6A106A,
        0x8A5A00, 0x555555, 0x2A2A2A, 0x2A2AA8, 0x1E7A1E, 0x126E6E, 0xB02020, 0x9A2A9A, 0x7A6A00};
    // weak: bounded by the widgets that exist, cleaned up with them; tracking is idempotent per widget
    private static final Map<TextElement, Fit> FITTED = new WeakHashMap<>();
    /**
     * Stays false until detectEta() runs, so earlier calls parse in non-ETA mode.
     */
    private static boolean eta;
    @Nullable
    private static QuestBook macroBook;
    /**
     * Merged macros for macroBook. The cache is rebuilt only when ClientQuests.book() returns a
     * different instance.
     */
    private static Map<String, String> macros = Map.of();

    /**
     * The editor reveals every quest. Otherwise a quest needs progress that is completed or has at
     * least one completion; having no progress entry means hidden.
     */
    static boolean revealed(Quest quest) {
        QuestProgress progress = ClientQuests.progress().get(quest.id());
        return ClientEditor.active() || progress != null && (progress.completed || progress.completions > 0);
    }

    private Description() {
    }

    /** The document as styled paragraphs: headings bold, quotes framed, code verbatim; rules are
     *  dropped and content blocks pass through for the caller to draw. */
    public static List<Either<List<Component>, Content>> blocks(List<Either<String, Content>> lines, HolderLookup.Provider registries) {
        return blocks(lines, registries, eta());
    }

    public static List<Either<List<Component>, Content>> blocks(List<Either<String, Content>> lines, HolderLookup.Provider registries,
                                                                boolean eta) {
        List<Either<List<Component>, Content>> out = new ArrayList<>();
        for (Either<TextBlock, Content> block : Markdown.blocks(lines)) {
            if (block.right().isPresent()) {
                out.add(Either.right(block.right().get()));
                continue;
            }
            TextBlock text = block.left().orElseThrow();
            if (text.kind() == TextBlock.Kind.RULE) {
                continue;
            }
            List<Component> paragraph = new ArrayList<>();
            // The -1 limit keeps trailing empty strings, so "a\n" yields ["a", ""] and a blank
            // last line stays in the paragraph.
            String[] split = text.text().split("\n", -1);
            for (int i = 0; i < split.length; i++) {
                String seg = split[i];
                Component line =
                    text.kind() == TextBlock.Kind.CODE ? component(List.of(Span.plain(seg).withCode(true)))
                    : text.kind() == TextBlock.Kind.HEADING
                    ? component(spans(seg, registries, eta).stream().map(span -> span.withBold(true)).toList())
                    : line(seg, registries, eta);
                String prefix = switch (text.kind()) {
                    // A first line at level 1 with no own marker gets "  ◦ ". Continuation lines
                    // get the same indent plus two spaces, which lines them up under the text when
                    // the marker is one character.
                    case ITEM -> "  ".repeat(text.level()) + (i > 0 ? "  " : marker(text) + " ");
                    case QUOTE -> "| ";
                    default -> "";
                };
                // Only the prefix is greyed; the line, its sibling and no child of it, keeps its own styling.
                paragraph.add(prefix.isEmpty() ? line :
                    Component.empty().append(Component.literal(prefix).withStyle(ChatFormatting.DARK_GRAY)).append(line));
            }
            out.add(Either.left(paragraph));
        }
        return out;
    }

    /** An item's marker: its own if it has one, else bullets alternating by depth. */
    public static String marker(TextBlock item) {
        if (!item.marker().isEmpty()) {
            return item.marker();
        }
        // Level 0 gives "•", level 1 "◦", level 2 "•" again.
        return item.level() % 2 == 0 ? "•" : "◦";
    }

    public static List<List<Component>> paragraphs(List<String> lines, HolderLookup.Provider registries) {
        return paragraphs(lines, registries, eta());
    }

    /** The text paragraphs alone, rules and content dropped: what a stackable label can hold. */
    public static List<List<Component>> paragraphs(List<String> lines, HolderLookup.Provider registries, boolean eta) {
        return blocks(lines.stream().map(Either::<String, Content>left).toList(), registries, eta).stream()
            .flatMap(block -> block.left().stream()).toList();
    }

    /** A parsed markdown block carrying its spans. */
    public record Text(TextBlock block, List<Span> spans) {
    }

    /** The parsed document with line structure intact: one {@link Text} per text block, content
     *  blocks passed through. */
    public static List<Either<Text, Content>> rich(List<Either<String, Content>> lines,
                                                   HolderLookup.Provider registries) {
        // Read once, so every block of one document parses in the same mode even if detectEta()
        // runs meanwhile.
        boolean eta = eta();
        List<Either<Text, Content>> out = new ArrayList<>();
        for (Either<TextBlock, Content> block : Markdown.blocks(lines)) {
            out.add(block.mapLeft(text -> new Text(text, spans(text, registries, eta))));
        }
        return out;
    }

    private static List<Span> spans(TextBlock block, HolderLookup.Provider registries, boolean eta) {
        List<Span> out = new ArrayList<>();
        String[] lines = block.text().split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // A newline span goes between lines, never before the first, so the line breaks
            // survive in the flat span list.
            if (i > 0) {
                out.add(Span.plain("\n"));
            }
            if (block.kind() == TextBlock.Kind.CODE) {
                out.add(Span.plain(lines[i]).withCode(true));
            } else if (block.kind() == TextBlock.Kind.HEADING) {
                spans(lines[i], registries, eta).forEach(span -> out.add(span.withBold(true)));
            } else {
                out.addAll(spans(lines[i], registries, eta));
            }
        }
        return out;
    }

    /** Decides the mode from whether the text API mod is loaded. */
    public static void detectEta() {
        eta = PlatformHelper.getInstance().isModLoaded(ETA);
    }

    public static boolean eta() {
        return eta;
    }

    public static Component line(String line, HolderLookup.Provider registries) {
        return line(line, registries, eta());
    }

    public static Component line(String line, HolderLookup.Provider registries, boolean eta) {
        // Expansion comes before the JSON check, so a macro can expand to component JSON.
        String expanded = expand(line);
        Component json = json(expanded, registries);
        // Anything that is not valid component JSON, including text that only starts with "{", is
        // parsed as markup.
        return json != null ? json : component(Markup.parse(expanded, eta));
    }

    /** JSON first, markup otherwise. */
    public static List<Span> spans(String line, HolderLookup.Provider registries, boolean eta) {
        String expanded = expand(line);
        Component json = json(expanded, registries);
        return json != null ? spans(json) : resolve(Markup.parse(expanded, eta));
    }

    /** A json component as spans: the parser's model. */
    public static List<Span> spans(Component component) {
        List<Span> out = new ArrayList<>();
        component.visit((style, text) -> {
            // Empty runs are skipped. Only colour and the four decorations are carried over; hover
            // and lookups are left null.
            if (!text.isEmpty()) {
                var color = style.getColor();
                out.add(new Span(text, style.isBold(), style.isItalic(), style.isUnderlined(),
                    style.isStrikethrough(), color == null ? null : color.getValue(), null, null, null));
            }
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    public static Component component(List<Span> spans) {
        MutableComponent out = Component.empty();
        // Keybind and lang spans are resolved before styling, so their display text is what gets
        // appended.
        for (Span span : resolve(spans)) {
            out.append(Component.literal(span.text()).withStyle(Markup.style(span)));
        }
        return out;
    }

    /** Expands lang references and the loaded books' macros; the merged macros are cached per book. */
    public static String expand(String raw) {
        QuestBook book = ClientQuests.book();
        // This is an identity check. A reloaded book rebuilds the merged map even if its macros
        // are unchanged.
        if (book != macroBook) {
            // main's macros win, then the other books by order and id; the first definition of a name sticks
            Map<String, String> merged = new LinkedHashMap<>();
            book.books().values().stream()
                .sorted(Comparator.comparing((Book b) -> !b.id().equals("main"))
                    .thenComparingInt(Book::order).thenComparing(Book::id))
                .forEach(b -> b.macros().forEach(merged::putIfAbsent));
            macros = merged;
            macroBook = book;
        }
        // Lang references are replaced before macros are substituted.
        return Markup.expand(Markup.lang(raw), macros);
    }

    // keybind and lang spans resolve against the running game
    private static List<Span> resolve(List<Span> spans) {
        // Fast path: the same list is returned when nothing needs the running game.
        if (spans.stream().noneMatch(span -> span.key() != null || span.lang() != null)) {
            return spans;
        }
        List<Span> out = new ArrayList<>(spans.size());
        for (Span span : spans) {
            if (span.key() != null) {
                // This matches on the mapping's name, and the first match wins.
                KeyMapping mapping = Arrays
                    .stream(Minecraft.getInstance().options.keyMappings)
                    .filter(m -> m.getName().equals(span.key()))
                    .findFirst().orElse(null);
                Component tip = mapping == null
                    ? Component.translatable("embersquesting.text.no_keybind")
                    : Component.translatable("embersquesting.text.keybind",
                    Component.translatable(mapping.getName()));
                // An author-set hover is kept in preference to the generated keybind tip.
                Hover hover = span.hover() != null ? span.hover()
                    : new Hover(tip.getString(), null, null, 0, 0);
                out.add(span.withText(mapping == null
                        ? Component.translatable("embersquesting.text.no_key").getString()
                        : mapping.getTranslatedKeyMessage().getString())
                    .withLookup(null, null).withHover(hover));
            } else if (span.lang() != null) {
                String text = span.text();
                // Only the last occurrence is replaced. For example, text "Press a.b" with lang
                // "a.b" becomes "Press " + value. If the key is absent from the text, the whole
                // text becomes the value.
                int at = text.lastIndexOf(span.lang());
                // A missing translation falls back to the key itself.
                String value = Component.translatableWithFallback(span.lang(), span.lang()).getString();
                out.add(span.withText(at < 0 ? value
                    : text.substring(0, at) + value + text.substring(at + span.lang().length()))
                    .withLookup(null, null));
            } else {
                out.add(span);
            }
        }
        return out;
    }

    @Nullable
    private static Component json(String line, HolderLookup.Provider registries) {
        String trimmed = line.trim();
        // A cheap prefix check, so plain lines never reach the JSON parser.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            return null;
        }
        JsonElement json = strict(trimmed);
        // Only shapes that can be components reach the codec. A codec error yields null, and the
        // line falls back to markup.
        if (json != null && text(json)) {
            return ComponentSerialization.CODEC
                .parse(registries.createSerializationContext(JsonOps.INSTANCE), json)
                .result().orElse(null);
        }
        return null;
    }

    /** Single document, no trailing content, no tolerant re-delimiting ("}{" or "{} ..."). */
    @Nullable
    private static JsonElement strict(String raw) {
        try (JsonReader reader = new JsonReader(new StringReader(raw))) {
            reader.setLenient(false);
            JsonElement json = JSON.read(reader);
            // Trailing content such as "{} x" leaves the reader short of END_DOCUMENT and is
            // rejected.
            return reader.peek() == JsonToken.END_DOCUMENT ? json : null;
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    // objects, strings and non-empty arrays of those can be components
    private static boolean text(JsonElement json) {
        if (json.isJsonObject()) {
            return true;
        }
        if (json.isJsonPrimitive()) {
            return json.getAsJsonPrimitive().isString();
        }
        // Empty arrays are rejected, as are arrays containing any number, boolean or null.
        if (json.isJsonArray() && !json.getAsJsonArray().isEmpty()) {
            for (JsonElement part : json.getAsJsonArray()) {
                if (!text(part)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** Cuts the text to the width with a trailing ellipsis when it does not fit. */
    public static Component ellipsize(Component text, int width) {
        Font font = Minecraft.getInstance().font;
        if (font.width(text) <= width) {
            return text;
        }
        // rebuilt run by run so the final run can lose its trailing space
        List<Component> runs = new ArrayList<>();
        // Room is reserved for the ellipsis; for example, width 50 with "..." measuring 9 clips to
        // 41. Widths narrower than the ellipsis clip the text to nothing.
        font.substrByWidth(text, Math.max(0, width - font.width("..."))).visit((style, run) -> {
            runs.add(Component.literal(run).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        MutableComponent out = Component.empty();
        for (int i = 0; i < runs.size(); i++) {
            Component run = runs.get(i);
            // a clip ending on a space would render "word ...", strip only the final cut
            out.append(i == runs.size() - 1
                ? Component.literal(run.getString().stripTrailing()).withStyle(run.getStyle())
                : run);
        }
        return out.append("...");
    }

    /** Width in laid-out pixels at the given font size, scaled to the font's line height. */
    public static Component ellipsize(Component text, float width, float fontSize) {
        Font font = Minecraft.getInstance().font;
        // Converts laid-out pixels to font pixels. For example, fontSize 18 on lineHeight 9 is a
        // scale of 2, so 100 laid-out pixels allow 50.
        return ellipsize(text, (int) (width / (fontSize / (float) font.lineHeight)));
    }

    /** Sizes the label to its text's natural width. */
    public static void natural(TextElement label, Component text) {
        natural(label, text, label);
    }

    /** Sizes the label to its text's natural width, with the tooltip on the given owner. */
    public static void natural(TextElement label, Component text, UIElement owner) {
        Fit fit = track(label, owner);
        fit.text = text;
        fit.natural = true;
        // A size of 0 never equals a real font size, so shrink() always re-measures the width
        // after new text.
        fit.size = 0;
        // reset forces both the text and the tooltip to be set, even when the visible string is
        // unchanged.
        shrink(label, fit, owner, true);
    }

    /** Sets the text, ellipsized to the label's width, with the full text as the owner's tooltip
     *  when it is cut. */
    public static void fit(TextElement label, Component text, UIElement owner) {
        Fit fit = track(label, owner);
        fit.text = text;
        shrink(label, fit, owner, true);
    }

    // one tick + layoutChanged listener pair per label, however the label is re-declared
    private static Fit track(TextElement label, UIElement owner) {
        // Listeners are registered only on the first call for a label. They keep the owner from
        // that call, so a later owner passed for the same label is not used by them.
        return FITTED.computeIfAbsent(label, key -> {
            Fit made = new Fit();
            // Layout changes refit without reset: the label is touched only when the visible
            // string changes.
            label.addEventListener("layoutChanged", e -> shrink(label, made, owner, false));
            label.addEventListener("tick", e -> {
                // re-fit when the theme colour or, for natural labels, the font size changed
                if (made.base != label.getTextStyle().textColor() ||
                    (made.natural && made.size != label.getTextStyle().fontSize())) {
                    shrink(label, made, owner, true);
                }
            });
            return made;
        });
    }

    private static void shrink(TextElement label, Fit fit, UIElement owner, boolean reset) {
        float size = label.getTextStyle().fontSize();
        // horizontal space around the content
        float pad = label.getSizeWidth() - label.getContentWidth();
        // natural labels resize only when the font size or padding changed
        if (fit.natural && (fit.size != size || fit.pad != pad)) {
            fit.size = size;
            fit.pad = pad;
            Font font = Minecraft.getInstance().font;
            label.layout(l -> l.width(naturalWidth(font.width(fit.text), size, font.lineHeight) + pad));
        }
        fit.base = label.getTextStyle().textColor();
        // contrast is emitted and measured together so the width this computes fits the final text
        Component full = tone(fit.text, fit.base);
        // Before layout the content width is 0, and the full text is shown uncut.
        Component shown = label.getContentWidth() > 0
            ? ellipsize(full, label.getContentWidth(), size) : full;
        if (reset || !shown.getString().equals(label.getText().getString())) {
            label.setText(shown);
            Component text = fit.text;
            // Identity works here because ellipsize returns its argument unchanged when the text
            // fits. The tooltip appears only when the text was cut.
            owner.style(st -> st.tooltips(shown == full ? new Component[0] : new Component[] {text}));
        }
    }

    static float naturalWidth(int width, float size, int lineHeight) {
        // The half pixel guards against rounding. For example, width 40 at size 18 on lineHeight 9
        // gives ceil(40.5 * 2) = 81.
        return (float) Math.ceil((width + 0.5f) * size / lineHeight);
    }

    /** On light themes, legacy palette colours get darker shades so they stay legible; other
     *  colours pass through, and dark themes pass through whole. */
    public static Component tone(Component text, int base) {
        if (!darkText(base)) {
            return text;
        }
        MutableComponent out = Component.empty();
        text.visit((style, run) -> {
            var color = style.getColor();
            out.append(Component.literal(run).withStyle(color == null ? style
                : style.withColor(tone(color.getValue(), base))));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    public static int tone(int rgb, int base) {
        if (!darkText(base)) {
            return rgb;
        }
        for (ChatFormatting format : ChatFormatting.values()) {
            TextColor color = TextColor.fromLegacyFormat(format);
            // Alpha is masked off so ARGB inputs match the 24-bit palette.
            if (color != null && color.getValue() == (rgb & 0xFFFFFF)) {
                // White becomes the theme's text colour, keeping it legible on a light background.
                return format == ChatFormatting.WHITE ? base & 0xFFFFFF : ON_LIGHT[format.ordinal()];
            }
        }
        return rgb;
    }

    /** Whether the text colour is dark (BT.709 luma under 128), meaning a light theme. */
    static boolean darkText(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // For example, text colour 0xFF202020 has luma 32, which counts as dark text and so a
        // light theme.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b < 128;
    }

    /** Literal clip to {@code max} characters, ending in an ellipsis. */
    public static Component clip(Component text, int max) {
        // This counts characters, not pixels. Passing max 5 over "Hello world" gives "Hell...",
        // with the ellipsis outside the count.
        if (text.getString().length() <= max) {
            return text;
        }
        MutableComponent out = Component.empty();
        int[] left = {max};
        text.visit((style, run) -> {
            if (run.length() >= left[0]) {
                out.append(Component.literal(run.substring(0, Math.max(0, left[0] - 1)).stripTrailing() + "...")
                    .withStyle(style));
                // A present result stops the visit, so later runs are dropped.
                return Optional.of(Unit.INSTANCE);
            }
            out.append(Component.literal(run).withStyle(style));
            left[0] -= run.length();
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    public static Component title(Quest quest) {
        if (!quest.title().isBlank()) {
            return legacy(quest.title());
        }
        // a titleless quest is named by its first task
        return quest.tasks().isEmpty()
            ? Component.translatable("embersquesting.ui.untitled_quest")
            : quest.tasks().getFirst().describe(Minecraft.getInstance().level.registryAccess());
    }

    /** The unknown quest's placeholder heading: its author-set label, or the generic one. */
    public static Component unknownTitle(Quest quest) {
        return quest.unknown().map(UnknownText::title).filter(t -> !t.isBlank())
            .map(Description::legacy).orElseGet(() -> Component.translatable("embersquesting.ui.unknown"));
    }

    /** What a quest may show: the placeholder while locked and still {@code UNKNOWN},
     *  the real title otherwise. */
    static Component title(Quest quest, QuestState state) {
        return unknown(quest, state) ? unknownTitle(quest) : title(quest);
    }

    /** Whether the placeholder applies: an unknown, still-locked quest outside the editor. */
    static boolean unknown(Quest quest, QuestState state) {
        return quest.visibility() == Visibility.UNKNOWN
            && state == QuestState.LOCKED
            && !ClientEditor.active();
    }

    /** Whether the placeholder applies and the quest's unknown text is sealed. */
    static boolean sealed(Quest quest, QuestState state) {
        return unknown(quest, state) && quest.unknown().filter(UnknownText::sealed).isPresent();
    }

    /** Whether the quest can be opened: anything but an unknown quest that is not sealed. */
    static boolean openable(Quest quest, QuestState state) {
        // Sealed unknown quests can be opened; unsealed ones show only the placeholder.
        return !unknown(quest, state) || sealed(quest, state);
    }

    /** Legacy {@code &}-code title or objective text; expanded against the running game's book. */
    public static Component legacy(String raw) {
        return component(Markup.parse(expand(raw), eta()));
    }

    private static final class Fit {

        private Component text = Component.empty();
        private int base;
        private boolean natural;
        private float size;
        private float pad;
    }
}

package dev.pellatec.embersquesting.quest.text;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Gate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.Nullable;

/**
 * Parses and renders the rich text used in book pages and elsewhere.
 *
 * <p>Plain text can be mixed with tags written in angle brackets, a subset of
 * Markdown and legacy {@code &}/{@code §} formatting codes. The parser turns
 * the source string into a flat list of {@link Span} records, each carrying
 * the active formatting at that point.
 *
 * <h2>Tag set</h2>
 *
 * <pre>
 * &lt;b&gt;, &lt;bold&gt;                Bold
 * &lt;i&gt;, &lt;italic&gt;              Italic
 * &lt;u&gt;, &lt;underline&gt;           Underline
 * &lt;s&gt;, &lt;strikethrough&gt;       Strikethrough
 * &lt;c value="..."&gt;, &lt;color&gt;  Colour, a colour name or "#RRGGBB"
 * &lt;code&gt;                       Code text, grey unless coloured
 * &lt;item value="..."/&gt;           Item icon, with optional count="..."
 *                                      and nbt="..."
 * &lt;key value="..."/&gt;            Key lookup span
 * &lt;lang key="..."/&gt;             Translatable string
 * &lt;click action="..." value="..."&gt;…&lt;/click&gt;
 *                                      Clickable text; inline clicks may
 *                                      add once="true", permission="0..2"
 * &lt;hover text="..."&gt;…&lt;/hover&gt;  Text tooltip
 * &lt;hover item="..." count="2" nbt="..."&gt;…&lt;/hover&gt; Item tooltip
 * &lt;hover image="..." width="240" height="128"&gt;…&lt;/hover&gt; Image tooltip
 * </pre>
 *
 * <p>Tags nest; where colours conflict the innermost colour tag wins. Tags
 * that cannot be paired, and text that is not a well-formed tag, are kept as
 * literal text.
 */
public final class Markup {

    private Markup() {}

    /**
     * Tag names the parser knows, mapped to their canonical name; formatting
     * tags name the style they turn on.
     */
    private static final java.util.Map<String, String> ALIASES = java.util.Map.ofEntries(
            java.util.Map.entry("b", "bold"), java.util.Map.entry("bold", "bold"),
            java.util.Map.entry("i", "italic"), java.util.Map.entry("italic", "italic"),
            java.util.Map.entry("u", "underline"), java.util.Map.entry("underline", "underline"),
            java.util.Map.entry("s", "strike"), java.util.Map.entry("strikethrough", "strike"),
            java.util.Map.entry("c", "color"), java.util.Map.entry("color", "color"),
            java.util.Map.entry("code", "code"),
            java.util.Map.entry("item", "item"),
            java.util.Map.entry("click", "click"), java.util.Map.entry("hover", "hover"));

    private static final Set<String> SINGLES = Set.of("item", "key", "lang");
    private static final String MARKDOWN = "*_~`[\\";
    private static final String ESCAPABLE = "\\`*_~[]()#<>-+.!";
    private static final char TAG = '\0';
    private static final int MACRO_PASSES = 10;
    private static boolean capWarned;

    /**
     * Token groups. Open, {@link Kind#CLOSE} and {@link Kind#SINGLE}
     * carry a name and attributes, text carries the raw characters.
     */
    private enum Kind { TEXT, OPEN, CLOSE, SINGLE }

    /**
     * One scanned chunk. {@code raw} is the source text for a tag or
     * for a run of plain characters, and lets unmatched tags render
     * as literal text.
     *
     * <p>{@code partner} links the open and close tokens the Markdown pass
     * generates; {@code matched} is set by {@link #parse} for tags that
     * pair up, and tags left unmatched are drawn as their raw text.
     */
    private static final class Token {
        final Kind kind;
        final String raw;
        final String name;
        final Map<String, String> attrs;
        boolean matched;
        @Nullable Token partner;

        Token(Kind kind, String raw, String name, Map<String, String> attrs) {
            this.kind = kind;
            this.raw = raw;
            this.name = name;
            this.attrs = attrs;
        }
    }

    /**
     * Legacy &amp;/§ colours and decorations. {@code color} is the legacy
     * colour value, or null when no legacy colour is in effect.
     */
    private record Format(boolean bold, boolean italic, boolean underline, boolean strike, @Nullable Integer color) {
        @Nullable
        public Integer color() {
            return color;
        }

        /**
         * Every style and colour off, the starting point of a render.
         */
        static final Format NONE = new Format(false, false, false, false, null);
    }

    /**
     * One chunk from {@link #pieces}. {@code tag} is empty for text, otherwise
     * the tag name.
     */
    public record Piece(String raw, String tag) {
        public boolean text() {
            return tag.isEmpty();
        }
    }

    /**
     * The source as the tokenizer splits it, so callers such as editors agree
     * with the parser about what counts as text versus a tag.
     */
    // @param raw the source text
    // @return every chunk, in order
    public static List<Piece> pieces(String raw) {
        // Tokens here are taken before Markdown and lang processing, so Markdown symbols appear as
        // text pieces.
        return tokenize(raw).stream()
                .map(token -> switch (token.kind) {
                    case TEXT -> new Piece(token.raw, "");
                    case OPEN, CLOSE, SINGLE -> new Piece(token.raw, token.name);
                })
                .toList();
    }

    /**
     * Parses a source string into the {@link Span} list the renderer
     * walks. Nesting is rebuilt here, colour {@code &}/{@code §} codes
     * apply over what they follow and reset on {@code r}, and tags that
     * do not pair up fall back to literal text.
     */
    // @param raw       the source string, plain text and markup tags
    // @param etaLoaded whether unknown tags are kept in the span text
    // @return spans across the source, in order
    public static List<Span> parse(String raw, boolean etaLoaded) {
        // Lang tags are resolved before tokenizing, so translated strings may themselves contain
        // markup.
        List<Token> tokens = markdown(tokenize(lang(raw)));
        List<Token> open = new ArrayList<>();
        for (Token token : tokens) {
            if (token.kind == Kind.OPEN) {
                open.add(token);
            } else if (token.kind == Kind.CLOSE && token.partner != null) {
                // Markdown-generated closes pair only with their own partner, and only when it is
                // the innermost open tag. Otherwise both are left unmatched and render as text.
                if (!open.isEmpty() && open.get(open.size() - 1) == token.partner) {
                    token.partner.matched = true;
                    token.matched = true;
                    open.remove(open.size() - 1);
                }
            } else if (token.kind == Kind.CLOSE) {
                for (int i = open.size() - 1; i >= 0; i--) {
                    // Named closes skip Markdown opens and match the nearest open tag of the same
                    // name.
                    if (open.get(i).partner == null && open.get(i).name.equals(token.name)) {
                        open.get(i).matched = true;
                        token.matched = true;
                        // Opens inside the matched one are dropped from the search. They stay
                        // unmatched and are later drawn as literal text.
                        open.subList(i, open.size()).clear();
                        break;
                    }
                }
            } else if (token.kind == Kind.SINGLE) {
                token.matched = true;
            }
        }
        List<Span> out = new ArrayList<>();
        List<Token> stack = new ArrayList<>();
        // The one-element array lets text() carry legacy formatting from one text run to the next
        // across tags.
        Format[] legacy = {Format.NONE};
        for (Token token : tokens) {
            // Unmatched tags fall back to their raw source, styled by whatever encloses them.
            if (token.kind == Kind.TEXT || !token.matched) {
                text(out, stack, legacy, token.raw, etaLoaded);
            } else if (token.kind == Kind.OPEN) {
                stack.add(token);
            } else if (token.kind == Kind.CLOSE) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    // This uses the same matching rule as the first pass, so the stack pops
                    // exactly the tag that pass paired.
                    if (token.partner != null ? stack.get(i) == token.partner : stack.get(i).partner == null && stack.get(i).name.equals(token.name)) {
                        stack.subList(i, stack.size()).clear();
                        break;
                    }
                }
            } else if (token.name.equals("item")) {
                ItemRef item = item(token.attrs, "value");
                if (item != null) {
                    // An item span has empty text and still takes the enclosing click and hover.
                    out.add(new Span("", false, false, false, false, null, item, click(stack), hover(stack)));
                }
            } else if (token.name.equals("key") || token.name.equals("lang")) {
                boolean key = token.name.equals("key");
                String value = token.attrs.getOrDefault(key ? "value" : "key", "");
                if (!value.isBlank()) {
                    int from = out.size();
                    text(out, stack, legacy, value, etaLoaded);
                    for (int i = from; i < out.size(); i++) {
                        // Every span produced for the value is tagged with its key or lang lookup,
                        // so callers can resolve it later.
                        out.set(i, out.get(i).withLookup(key ? value : null, key ? null : value));
                    }
                }
            } else if (etaLoaded && !ALIASES.containsKey(token.name)) {
                text(out, stack, legacy, token.raw, true);
            }
        }
        return out;
    }

    /**
     * Replaces every {@code <lang key="…"/>} tag with the locale text it names,
     * for the places that deal in strings rather than {@link Span}s. Keys the
     * locale does not define are left as their tag, so a typo is visible, not
     * swallowed.
     */
    // @param raw the source text, possibly carrying {@code <lang>} tags
    // @return the text with every recognised lang tag replaced by its string
    public static String lang(String raw) {
        // Text without "<" cannot hold a lang tag and is returned unchanged.
        if (raw.indexOf('<') < 0) return raw;
        StringBuilder out = new StringBuilder();
        for (Token token : tokenize(raw)) {
            String key = token.kind == Kind.SINGLE && token.name.equals("lang") ? token.attrs.get("key") : null;
            // Keys the loaded language does not have keep their original tag text.
            out.append(key != null && Language.getInstance().has(key) ? Component.translatable(key).getString() : token.raw);
        }
        return out.toString();
    }

    /**
     * Replaces author-defined terms before markup so the replacement text can
     * itself contain tags, while cyclic replacements stop after a fixed number
     * of passes or once the text grows too long.
     */
    // @param raw the source text
    // @param macros term to replacement pairs
    // @return the expanded source
    public static String expand(String raw, Map<String, String> macros) {
        if (macros.isEmpty()) return raw;
        String text = raw;
        for (int pass = 0; pass < MACRO_PASSES; pass++) {
            String before = text;
            for (Map.Entry<String, String> macro : macros.entrySet()) {
                // Empty terms are skipped because replacing an empty string would insert the value
                // between every character.
                if (!macro.getKey().isEmpty()) text = text.replace(macro.getKey(), macro.getValue());
            }
            if (text.equals(before)) return text;
            // The growth cap is 16 times the original length plus 1024. A 100-character source may
            // grow to 2624 characters, and past that the previous pass is kept.
            if (text.length() > raw.length() * 16 + 1024) {
                text = before;
                break;
            }
        }
        // This warns only once for the life of the process. It is reached both through the length
        // cap and after MACRO_PASSES passes that still changed the text.
        if (!capWarned) {
            capWarned = true;
            Constants.LOGGER.warn("Book macros kept changing the text, a macro probably expands into itself");
        }
        return text;
    }

    /**
     * The rendered text of a source with every tag applied: colour codes
     * stripped, items dropped, lang tags resolved through the loaded locale.
     */
    // @param raw the source text, possibly carrying markup tags
    // @return the visible text with every recognised tag applied
    public static String plain(String raw) {
        StringBuilder out = new StringBuilder();
        parse(raw, false).forEach(span -> out.append(
                span.lang() != null
                        ? Component.translatableWithFallback(span.lang(), span.lang()).getString()
                        : span.text()));
        return out.toString();
    }

    /**
     * Converts one string into a component tree using the markup parser, while
     * returning an ordinary literal component for text that has no marker that
     * could change the rendering.
     */
    // @param raw the source text, possibly plain
    // @return the styled component, or a literal passthrough for plain text
    public static MutableComponent component(String raw) {
        // Text containing none of "<", "&", "§" or a Markdown character cannot be restyled, so it
        // becomes a plain literal.
        if (raw.indexOf('<') < 0 && raw.indexOf('&') < 0
                && raw.indexOf(net.minecraft.ChatFormatting.PREFIX_CODE) < 0
                && raw.chars().noneMatch(c -> MARKDOWN.indexOf(c) >= 0)) {
            return Component.literal(raw);
        }
        MutableComponent out = Component.empty();
        for (Span span : parse(raw, false)) {
            MutableComponent part = span.lang() != null
                    ? Component.translatableWithFallback(span.lang(), span.lang())
                    : Component.literal(span.text());
            out.append(part.withStyle(style(span)));
        }
        return out;
    }

    /**
     * Builds the Minecraft style for one formatted span; code spans without
     * an explicit colour are drawn grey.
     */
    // @param span the rendered span
    // @return the style with only the active attributes set
    public static Style style(Span span) {
        Style style = Style.EMPTY;
        if (span.bold()) style = style.withBold(true);
        if (span.italic()) style = style.withItalic(true);
        if (span.underline()) style = style.withUnderlined(true);
        if (span.strike()) style = style.withStrikethrough(true);
        // An explicit colour always wins over the grey used for code.
        if (span.color() != null) return style.withColor(span.color());
        return span.code() ? style.withColor(ChatFormatting.GRAY) : style;
    }

    /**
     * Splits plain text into runs at {@code &}/{@code §} codes, each styled by the open tags and the legacy format,
     * which carries over from one call to the next. Code text is emitted whole, without reading codes.
     */
    private static void text(List<Span> out, List<Token> stack, Format[] legacy, String text, boolean etaLoaded) {
        if (text.isEmpty()) return;
        boolean bold = false, italic = false, underline = false, strike = false, code = false;
        Integer color = null;
        StringBuilder prefix = new StringBuilder(), suffix = new StringBuilder();
        for (Token tag : stack) switch (ALIASES.getOrDefault(tag.name, "")) {
            case "bold" -> bold = true;
            case "italic" -> italic = true;
            case "underline" -> underline = true;
            case "strike" -> strike = true;
            case "code" -> code = true;
            case "color" -> { Integer parsed = color(tag.attrs.getOrDefault("value", "")); if (parsed != null) color = parsed; }
            // With eta loaded, unknown tags wrap the text in their raw open tag and a matching close tag.
            case "" -> { if (etaLoaded) { prefix.append(tag.raw); suffix.insert(0, "</" + tag.name + ">"); } }
            default -> { /* item, click and hover do not style text */ }
        }
        ClickAction click = click(stack);
        Hover hover = hover(stack);
        if (code) {
            // Code text is emitted as one span, so "&" inside code never changes formatting.
            out.add(new Span(text, bold, italic, underline, strike, color, null, click, hover, null, null, true));
            return;
        }
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The following character is lower-cased so "&L" works like "&l". TAG stands in when
            // there is no following character, and getByCode gives null for it.
            char next = i + 1 < text.length() ? Character.toLowerCase(text.charAt(i + 1)) : TAG;
            // The backslash is dropped and the "&" kept, so "\&l" shows as "&l".
            if (c == '\\' && next == '&') {
                // An escaped ampersand stays literal and never starts a code.
                run.append('&');
                i++;
                continue;
            }
            // An "&" or "§" followed by anything that is not a formatting code stays as text.
            ChatFormatting format = c == '&' || c == '§' ? ChatFormatting.getByCode(next) : null;
            if (format == null) {
                run.append(c);
                continue;
            }
            // The run before the code is emitted with the old format before the new one applies.
            emit(out, run, legacy[0], bold, italic, underline, strike, color, click, hover, prefix, suffix);
            legacy[0] = apply(legacy[0], format);
            i++;
        }
        emit(out, run, legacy[0], bold, italic, underline, strike, color, click, hover, prefix, suffix);
    }

    /**
     * Emits one continuous text run, OR-ing explicit markup flags with active
     * legacy flags; a legacy colour takes precedence over the tag colour.
     */
    private static void emit(List<Span> out, StringBuilder run, Format legacy,
                             boolean bold, boolean italic, boolean underline, boolean strike, @Nullable Integer color,
                             @Nullable ClickAction click, @Nullable Hover hover, CharSequence prefix, CharSequence suffix) {
        if (run.isEmpty()) return;
        out.add(new Span(prefix + run.toString() + suffix,
                bold || legacy.bold, italic || legacy.italic, underline || legacy.underline,
                strike || legacy.strike, legacy.color != null ? legacy.color : color, null, click, hover));
        run.setLength(0);
    }

    /**
     * Applies one legacy formatting code. {@code r} clears everything, a colour
     * code sets the colour and clears the decorations, and a decoration code
     * sets only its own flag.
     */
    private static Format apply(Format format, ChatFormatting code) {
        if (code == ChatFormatting.RESET) return Format.NONE;
        TextColor color = TextColor.fromLegacyFormat(code);
        // A colour code clears bold, italic, underline and strike, as in vanilla legacy
        // formatting.
        if (color != null) return new Format(false, false, false, false, color.getValue());
        return switch (code) {
            case BOLD -> new Format(true, format.italic, format.underline, format.strike, format.color);
            case ITALIC -> new Format(format.bold, true, format.underline, format.strike, format.color);
            case UNDERLINE -> new Format(format.bold, format.italic, true, format.strike, format.color);
            case STRIKETHROUGH -> new Format(format.bold, format.italic, format.underline, true, format.color);
            default -> format;
        };
    }

    /**
     * The innermost enclosing click tag's action, read off the open stack.
     */
    @Nullable
    private static ClickAction click(List<Token> stack) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Token tag = stack.get(i);
            if (tag.name.equals("click")) {
                String action = tag.attrs.getOrDefault("action", "");
                // An action outside ClickAction.ACTIONS gives no click at all. The enclosing click
                // tags are not consulted.
                return ClickAction.ACTIONS.contains(action) ? new ClickAction(action, tag.attrs.getOrDefault("value", ""),
                        Boolean.parseBoolean(tag.attrs.get("once")), Gate.NONE,
                        Math.max(0, Math.min(number(tag.attrs.get("permission"), 2), 2))) : null;
            }
        }
        return null;
    }

    /**
     * The innermost enclosing hover tag, read off the open stack.
     */
    @Nullable
    private static Hover hover(List<Token> stack) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Token tag = stack.get(i);
            if (tag.name.equals("hover")) {
                Map<String, String> attrs = tag.attrs;
                // Width and height are 0 when they are missing or not numbers.
                return new Hover(attrs.get("text"), item(attrs, "item"), attrs.get("image"),
                        number(attrs.get("width"), 0), number(attrs.get("height"), 0));
            }
        }
        return null;
    }

    @Nullable
    private static ItemRef item(Map<String, String> attrs, String key) {
        String id = attrs.get(key);
        return id == null || id.isBlank() ? null
                : new ItemRef(id, Math.max(1, number(attrs.get("count"), 1)), attrs.getOrDefault("nbt", ""));
    }

    private static int number(@Nullable String value, int fallback) {
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Nullable
    private static Integer color(String value) {
        // The value is lower-cased so colour names are case-insensitive. An unparseable value
        // gives null, which leaves the outer colour in place.
        return TextColor.parseColor(value.toLowerCase(java.util.Locale.ROOT)).result().map(TextColor::getValue).orElse(null);
    }

    /**
     * One mutable slot of the delimiter pass, either a tag token, a run
     * of flat text, or a delimiter run it may resolve.
     */
    private static final class Node {
        @Nullable Token tag;
        final StringBuilder text = new StringBuilder();
        char delim;
        int count, length;
        boolean opens, closes, done;
        boolean bracket;
        /**
         * Close tokens placed before this delimiter's leftover characters,
         * and open tokens placed after them.
         */
        final List<Token> before = new ArrayList<>();
        final List<Token> after = new ArrayList<>();
    }

    /**
     * Interprets the symbol subset of Markdown, code spans, emphasis,
     * strikethrough, escapes and inline links, without taking block markers
     * such as headings or lists from the text. A leading {@code \} keeps an
     * escapable character literal.
     */
    private static List<Token> markdown(List<Token> tokens) {
        if (tokens.stream().noneMatch(t -> t.kind == Kind.TEXT && t.raw.chars().anyMatch(c -> MARKDOWN.indexOf(c) >= 0)))
            return tokens;
        StringBuilder flat = new StringBuilder();
        List<Token> tags = new ArrayList<>();
        // Each tag becomes one TAG placeholder in the flat string, so any TAG character already in
        // the text is turned into a space. Otherwise it would be mistaken for a tag.
        for (Token token : tokens) if (token.kind == Kind.TEXT) flat.append(token.raw.replace(TAG, ' ')); else { flat.append(TAG); tags.add(token); }
        String s = flat.toString();
        int[] tagIndex = new int[s.length()];
        // This maps each placeholder position to its index in tags, and every other position to
        // -1. With text "a<b>c</b>", positions 1 and 3 map to 0 and 1.
        for (int i = 0, t = 0; i < s.length(); i++) tagIndex[i] = s.charAt(i) == TAG ? t++ : -1;
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < s.length();) {
            char c = s.charAt(i);
            if (c == TAG) {
                Node node = new Node();
                node.tag = tags.get(tagIndex[i++]);
                nodes.add(node);
            } else if (c == '\\' && i + 1 < s.length() && ESCAPABLE.indexOf(s.charAt(i + 1)) >= 0) {
                literal(nodes, String.valueOf(s.charAt(i + 1)));
                i += 2;
            } else if (c == '`') {
                int run = run(s, i), end = closingTicks(s, i + run, run);
                // With no matching closing run, the backticks are kept as literal text.
                if (end < 0) { literal(nodes, s.substring(i, i + run)); i += run; continue; }
                StringBuilder body = new StringBuilder();
                // Tags inside a code span go back to their raw source text.
                for (int j = i + run; j < end; j++) body.append(s.charAt(j) == TAG ? tags.get(tagIndex[j]).raw : s.charAt(j));
                String ticks = s.substring(i, i + run);
                Node node = new Node();
                node.tag = new Token(Kind.OPEN, ticks, "code", Map.of());
                nodes.add(node);
                literal(nodes, body.toString());
                Node close = new Node();
                close.tag = pair(node.tag, new Token(Kind.CLOSE, ticks, "code", Map.of()));
                nodes.add(close);
                i = end + run;
            } else if (c == '*' || c == '_' || c == '~') {
                int run = run(s, i);
                char before = around(s, i - 1, -1), after = around(s, i + run, 1);
                // These are the left and right flanking tests. Whitespace never flanks.
                // Punctuation flanks only next to whitespace or other punctuation. The edges of
                // the string and tag placeholders count as whitespace, through around().
                boolean left = !Character.isWhitespace(after) && (!punct(after) || Character.isWhitespace(before) || punct(before));
                boolean right = !Character.isWhitespace(before) && (!punct(before) || Character.isWhitespace(after) || punct(after));
                Node node = new Node();
                node.delim = c;
                node.count = node.length = run;
                // Underscore may only open or close at a word boundary, so snake_case words are
                // left alone.
                node.opens = c == '_' ? left && (!right || punct(before)) : left;
                node.closes = c == '_' ? right && (!left || punct(after)) : right;
                nodes.add(node);
                i += run;
            } else if (c == '[') {
                Node node = new Node();
                node.bracket = true;
                node.text.append(c);
                nodes.add(node);
                i++;
            } else if (c == ']' && i + 1 < s.length() && s.charAt(i + 1) == '(') {
                int end = i + 2;
                while (end < s.length() && s.charAt(end) != ')' && s.charAt(end) != TAG && s.charAt(end) != '\n') end++;
                int opener = -1;
                // The nearest unresolved "[" is the one that pairs with this "](".
                for (int node = nodes.size() - 1; node >= 0 && opener < 0; node--) if (nodes.get(node).bracket) opener = node;
                // The link is rejected, and "]" kept literal, when the target is blank, when it
                // reaches the end of the source or stops at a tag or newline, or when there is no
                // "[" before it.
                if (s.substring(i + 2, Math.min(end, s.length())).isBlank() || end >= s.length() || s.charAt(end) != ')' || opener < 0) { literal(nodes, String.valueOf(c)); i++; continue; }
                // Resolve emphasis inside the label first, so it cannot pair
                // with delimiters outside the link.
                emphasis(nodes, opener + 1);
                // Clearing every bracket flag means a later "](" cannot reuse this opener or any
                // earlier "[". Unpaired brackets stay plain text.
                nodes.forEach(node -> node.bracket = false);
                Node open = nodes.get(opener);
                open.text.setLength(0);
                open.tag = link(s.substring(i + 2, end).strip());
                Node close = new Node();
                // The close token's raw text is "](target)", so an unmatched link still shows its
                // full source.
                close.tag = pair(open.tag, new Token(Kind.CLOSE, s.substring(i, end + 1), "click", Map.of()));
                nodes.add(close);
                i = end + 1;
            } else {
                literal(nodes, String.valueOf(c));
                i++;
            }
        }
        emphasis(nodes, 0);
        List<Token> out = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (Node node : nodes) {
            if (node.tag != null) { flush(out, text); out.add(node.tag); }
            else if (node.delim != TAG) {
                if (!node.before.isEmpty()) { flush(out, text); out.addAll(node.before); }
                text.append(String.valueOf(node.delim).repeat(node.count));
                if (!node.after.isEmpty()) { flush(out, text); out.addAll(node.after); }
            } else text.append(node.text);
        }
        flush(out, text);
        return out;
    }

    /**
     * Resolves emphasis and strikethrough runs into complete tag pairs, closing the most recent valid opener first,
     * leaving unmatched delimiters as text and preferring strong emphasis where both runs allow it.
     */
    private static void emphasis(List<Node> nodes, int from) {
        for (int c = from; c < nodes.size(); c++) {
            Node closer = nodes.get(c);
            if (closer.delim == TAG || closer.done || !closer.closes) continue;
            while (closer.count > 0) {
                int o = c - 1;
                for (; o >= from; o--) {
                    Node opener = nodes.get(o);
                    if (opener.delim != closer.delim || opener.done || !opener.opens || opener.count <= 0) continue;
                    // Strikethrough needs at least two tildes on both sides, so a single "~"
                    // always stays literal.
                    if (closer.delim == '~' && (opener.count < 2 || closer.count < 2)) continue;
                    // This is the multiple-of-three rule. When either run could both open and
                    // close, two runs whose lengths add up to a multiple of 3 do not pair, unless
                    // both lengths are multiples of 3. So "*a**" leaves its delimiters as text.
                    if ((opener.closes || closer.opens) && (opener.length + closer.length) % 3 == 0 && (opener.length % 3 != 0 || closer.length % 3 != 0)) continue;
                    break;
                }
                if (o < from) break;
                Node opener = nodes.get(o);
                // Strong emphasis is taken first whenever both runs have two or more characters
                // left. "***a***" becomes bold inside italic, and the leftover single characters
                // pair on the next loop.
                int use = opener.count >= 2 && closer.count >= 2 ? 2 : 1;
                String name = closer.delim == '~' ? "s" : use == 2 ? "bold" : "italic";
                String raw = String.valueOf(closer.delim).repeat(use);
                Token open = new Token(Kind.OPEN, raw, name, Map.of());
                // The open token is put at the front because a later match with the same opener
                // encloses the earlier one. The outer open token must therefore come first in the
                // output.
                opener.after.add(0, open);
                closer.before.add(pair(open, new Token(Kind.CLOSE, raw, name, Map.of())));
                opener.count -= use;
                closer.count -= use;
                // Intervening delimiters can no longer span across either side of this emphasis.
                for (int k = o + 1; k < c; k++) nodes.get(k).done = true;
            }
        }
        // Every node from here on is marked done once resolved. When this runs for a link label,
        // the outer pass then cannot pair label delimiters with ones outside the link.
        for (int n = from; n < nodes.size(); n++) nodes.get(n).done = true;
    }

    /**
     * Links an open and a close token to each other and returns the close token.
     */
    private static Token pair(Token open, Token close) {
        open.partner = close;
        close.partner = open;
        return close;
    }

    /**
     * Converts an inline link target into a click action. URLs open
     * externally, a known action prefix picks that action, and every other
     * target opens the quest id it names.
     */
    private static Token link(String target) {
        String action = "open_quest";
        String value = target;
        int colon = target.indexOf(':');
        if (target.contains("://")) action = "open_url";
        else if (colon > 0 && ClickAction.ACTIONS.contains(target.substring(0, colon))) {
            action = target.substring(0, colon);
            value = target.substring(colon + 1);
        }
        return new Token(Kind.OPEN, "[", "click", Map.of("action", action, "value", value));
    }

    private static void literal(List<Node> nodes, String text) {
        Node last = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
        // Text starts a new node after a tag, a delimiter or a "[". This keeps bracket nodes
        // separate so the link scan can find them.
        if (last == null || last.tag != null || last.delim != TAG || last.bracket) {
            last = new Node();
            nodes.add(last);
        }
        last.text.append(text);
    }

    private static void flush(List<Token> out, StringBuilder text) {
        if (!text.isEmpty()) { out.add(new Token(Kind.TEXT, text.toString(), "", Map.of())); text.setLength(0); }
    }

    private static int run(String s, int start) {
        int end = start;
        while (end < s.length() && s.charAt(end) == s.charAt(start)) end++;
        return end - start;
    }

    private static int closingTicks(String s, int from, int length) {
        for (int i = from; i < s.length(); i++) {
            if (s.charAt(i) != '`') continue;
            int run = run(s, i);
            if (run == length) return i;
            // The whole backtick run is skipped, so only a run of exactly the opening length
            // closes the span. "``" does not close a single "`".
            i += run - 1;
        }
        return -1;
    }

    private static char around(String s, int at, int step) {
        while (at >= 0 && at < s.length() && s.charAt(at) == TAG) at += step;
        // Neighbouring tags are looked through. Past either end of the string, a space is
        // returned, so the edges behave like whitespace.
        return at >= 0 && at < s.length() ? s.charAt(at) : ' ';
    }

    private static boolean punct(char c) { return !Character.isLetterOrDigit(c) && !Character.isWhitespace(c); }

    /**
     * Scans the source string into {@link Token}s. Plain text
     * accumulates into a single TEXT token until the scanner sees a
     * well-formed tag, then it flushes the buffer and emits the tag token.
     * Malformed tags are kept as text.
     */
    private static List<Token> tokenize(String raw) {
        List<Token> tokens = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < raw.length()) {
            // An escaped backslash or '<' is kept as typed and never starts a tag.
            if (raw.charAt(i) == '\\' && i + 1 < raw.length() && (raw.charAt(i + 1) == '\\' || raw.charAt(i + 1) == '<')) {
                text.append(raw, i, i + 2);
                i += 2;
                continue;
            }
            int end = raw.charAt(i) != '<' ? -1 : tag(raw, i, tokens, text);
            if (end < 0) text.append(raw.charAt(i++));
            else i = end;
        }
        if (!text.isEmpty()) tokens.add(new Token(Kind.TEXT, text.toString(), "", Map.of()));
        return tokens;
    }

    /**
     * Scans the tag that opens at {@code start} and, when it is well formed,
     * flushes the pending text and emits the tag's token.
     *
     * @return the index just past the tag, or {@code -1} when the text is not a tag
     */
    private static int tag(String raw, int start, List<Token> tokens, StringBuilder text) {
        int i = start + 1;
        boolean close = i < raw.length() && raw.charAt(i) == '/';
        if (close) i++;
        int nameStart = i;
        while (i < raw.length() && (Character.isLetterOrDigit(raw.charAt(i)) || "_-:".indexOf(raw.charAt(i)) >= 0)) i++;
        // A tag name must start with a letter, so "<3" or "< b>" stay text.
        if (i == nameStart || !Character.isLetter(raw.charAt(nameStart))) return -1;
        String name = raw.substring(nameStart, i).toLowerCase(Locale.ROOT);
        Map<String, String> attrs = new HashMap<>();
        char c;
        for (; ; ) {
            while (i < raw.length() && Character.isWhitespace(raw.charAt(i))) i++;
            // A tag still open at the end of the source is not a tag.
            if (i >= raw.length()) return -1;
            c = raw.charAt(i);
            if (c == '>' || (c == '/' && i + 1 < raw.length() && raw.charAt(i + 1) == '>')) break;
            // Close tags take no attributes. "</b x=1>" is text.
            if (close) return -1;
            int keyStart = i;
            while (i < raw.length() && (Character.isLetterOrDigit(raw.charAt(i)) || "_-".indexOf(raw.charAt(i)) >= 0)) i++;
            if (i == keyStart || i >= raw.length() || raw.charAt(i) != '=') return -1;
            String key = raw.substring(keyStart, i).toLowerCase(Locale.ROOT);
            i++;
            if (i >= raw.length()) return -1;
            String value;
            char quote = raw.charAt(i);
            if (quote == '"' || quote == '\'') {
                int endQuote = raw.indexOf(quote, i + 1);
                // An unclosed quote makes the whole thing text.
                if (endQuote < 0) return -1;
                value = raw.substring(i + 1, endQuote);
                i = endQuote + 1;
            } else {
                int valueStart = i;
                while (i < raw.length() && !Character.isWhitespace(raw.charAt(i)) && raw.charAt(i) != '>' && !(raw.charAt(i) == '/' && i + 1 < raw.length() && raw.charAt(i + 1) == '>')) i++;
                value = raw.substring(valueStart, i);
            }
            attrs.put(key, value);
        }
        // Item, key and lang are single tags even without a trailing "/".
        boolean single = c == '/' || SINGLES.contains(name);
        // "</b/>" and closes of single-only names are text.
        if (close && (single || !attrs.isEmpty())) return -1;
        int end = c == '/' ? i + 2 : i + 1;
        if (!text.isEmpty()) { tokens.add(new Token(Kind.TEXT, text.toString(), "", Map.of())); text.setLength(0); }
        tokens.add(new Token(close ? Kind.CLOSE : single ? Kind.SINGLE : Kind.OPEN, raw.substring(start, end), name, attrs));
        return end;
    }
}

package dev.pellatec.embersquesting.quest.text;

import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.quest.content.Align;
import dev.pellatec.embersquesting.quest.content.Content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits quest text into markdown-style blocks (paragraphs, headings, list items, quotes, code and
 * rules), passing any non-text content through in order.
 */
public final class Markdown {
    /**
     * Matches an opening alignment tag at the start of a line, after any leading whitespace; the
     * tag name becomes the alignment.
     */
    public static final Pattern ALIGN_OPEN = Pattern.compile("^\\s*<(left|center|right)>");
    /**
     * Matches a closing alignment tag at the end of a line; any closing tag ends the alignment,
     * whatever tag opened it.
     */
    public static final Pattern ALIGN_CLOSE = Pattern.compile("</(?:left|center|right)>\\s*$");

    /**
     * The optional trailing run of '#' is dropped, so "## Title ##" yields the heading text
     * "Title".
     */
    private static final Pattern HEADING = Pattern.compile("(#{1,6})[ \\t]+(.*?)(?:[ \\t]+#+)?[ \\t]*");
    private static final Pattern BULLET = Pattern.compile("[-*+][ \\t]+(.*)");
    private static final Pattern NUMBERED = Pattern.compile("(\\d{1,9}[.)])[ \\t]+(.*)");
    private static final Pattern QUOTE = Pattern.compile(">[ \\t]?(.*)");
    /**
     * Three or more of one marker, spaces allowed between them: "- - -" and "***" match, but "-*-"
     * does not.
     */
    private static final Pattern RULE = Pattern.compile("(?:-[ \\t]*){3,}|(?:\\*[ \\t]*){3,}|(?:_[ \\t]*){3,}");
    private static final int MAX_DEPTH = 3;

    private final List<Either<TextBlock, Content>> out = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private TextBlock.Kind kind;
    private int level;
    private String marker = "";
    private Align align = Align.LEFT;
    /** Alignment the open block's lines were tokenized under. */
    private Align blockAlign = Align.LEFT;
    private Markdown() {
    }

    /**
     * Content entries end any open text block and pass through in place, so output order matches
     * input order. Text is split on "\n" with a limit of -1 so trailing empty lines still count as
     * blank lines.
     */
    public static List<Either<TextBlock, Content>> blocks(List<Either<String, Content>> entries) {
        Markdown md = new Markdown();
        for (Either<String, Content> entry : entries) {
            if (entry.right().isPresent()) {
                md.flush();
                md.out.add(Either.right(entry.right().get()));
            } else {
                // An entry with neither side present would throw here.
                for (String line : entry.left().orElseThrow().split("\n", -1)) {
                    md.line(line);
                }
            }
        }
        // Closes the last block; without this, trailing text would be dropped.
        md.flush();
        return md.out;
    }

    private void line(String line) {
        // Inside a fence every line is kept raw until a line starting with the closing fence;
        // alignment tags and markdown are not read there.
        if (kind == TextBlock.Kind.CODE) {
            if (line.strip().startsWith("```")) flush(); else lines.add(line);
            return;
        }

        Matcher open = ALIGN_OPEN.matcher(line);
        boolean opens = open.find();
        if (opens) {
            align = Align.valueOf(open.group(1).toUpperCase(Locale.ROOT));
            line = line.substring(open.end());
        }
        Matcher close = ALIGN_CLOSE.matcher(line);
        boolean closes = close.find();
        if (closes) line = line.substring(0, close.start());
        // A block already open keeps the alignment it began under; let the alignment change
        // tokenize this line as a new block rather than join the open one.
        if (kind != null && (opens || blockAlign != align)) flush();
        // A standalone tag line only retunes the alignment; its whitespace must not start a block.
        if (!(opens || closes) || !line.isBlank()) block(line);
        // The close is applied after this line is tokenized, so the line carrying the closing tag
        // still uses the alignment that was open.
        if (closes) align = Align.LEFT;
    }

    private void block(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) {
            flush();
            return;
        }
        // A tab counts as two columns, so one tab equals one level of list nesting.
        int indent = 0;
        while (indent < line.length() && (line.charAt(indent) == ' ' || line.charAt(indent) == '\t')) {
            indent += line.charAt(indent) == '\t' ? 2 : 1;
        }
        Matcher m;
        if (trimmed.startsWith("```")) {
            // Fenced code: lines until the closing fence are kept verbatim.
            start(TextBlock.Kind.CODE, 0, "");
        } else if (RULE.matcher(trimmed).matches()) {
            // A rule has no text, so it is emitted at once.
            start(TextBlock.Kind.RULE, 0, "");
            flush();
        } else if ((m = HEADING.matcher(trimmed)).matches()) {
            // Levels 4 to 6 are clamped to 3, the deepest heading level stored.
            start(TextBlock.Kind.HEADING, Math.min(m.group(1).length(), 3), "");
            lines.add(m.group(2));
            flush();
        } else if ((m = BULLET.matcher(trimmed)).matches()) {
            // Every two columns of indent is one nesting level, capped at MAX_DEPTH: six spaces
            // give level 3, and eight spaces also give level 3.
            start(TextBlock.Kind.ITEM, Math.min(indent / 2, MAX_DEPTH), "");
            lines.add(m.group(1));
        } else if ((m = NUMBERED.matcher(trimmed)).matches()) {
            start(TextBlock.Kind.ITEM, Math.min(indent / 2, MAX_DEPTH), m.group(1));
            lines.add(m.group(2));
        } else if ((m = QUOTE.matcher(trimmed)).matches()) {
            // Consecutive quote lines join a single quote block.
            if (kind != TextBlock.Kind.QUOTE) start(TextBlock.Kind.QUOTE, 0, "");
            lines.add(m.group(1));
        } else if (kind == TextBlock.Kind.ITEM && indent > 0) {
            // An indented line that is no list marker continues the open item.
            lines.add(trimmed);
        } else {
            // Plain text keeps its leading spaces.
            if (kind != TextBlock.Kind.PARAGRAPH) start(TextBlock.Kind.PARAGRAPH, 0, "");
            lines.add(line);
        }
    }

    /**
     * Closes any open block before this one begins; the current alignment is captured as the new
     * block's alignment.
     */
    private void start(TextBlock.Kind kind, int level, String marker) {
        flush();
        this.kind = kind;
        this.level = level;
        this.marker = marker;
        this.blockAlign = align;
    }

    /**
     * Safe to call with no block open; it adds nothing then. Lines are always cleared.
     */
    private void flush() {
        if (kind != null) {
            out.add(Either.left(new TextBlock(kind, level, marker, String.join("\n", lines), blockAlign)));
        }
        kind = null;
        lines.clear();
    }
}

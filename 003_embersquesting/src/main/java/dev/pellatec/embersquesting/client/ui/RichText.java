package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.Style;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRenderer;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRendererRegistry;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.utils.ModularUITooltipComponent;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.inventory.QuestItems;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.content.Align;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.quest.text.Span;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Body text laid out span by span into wrapped lines, with inline item icons, links, hover tooltips and
 * per-line alignment. Hit testing, code chips and item icons all use the same per-line coordinates.
 */
public class RichText extends TextElement {

    static {
        UIElementRendererRegistry.register(RichText.class, new UIElementRenderer<>() {});
    }

    /** Width of an inline item icon, in font pixels: one line of the vanilla font. */
    private static final int ICON = 9;

    /**
     * A slice of one span as it sits on a line. A wrapped word can be split across several runs of the same span,
     * each keeping its own text, offset and width.
     */
    private record Run(Span span, String text, float x, float width) {}

    /**
     * The three groups are any leading opening tags, the body, and any trailing closing tags; the
     * body is lazy so every trailing closing tag lands in the third group.
     */
    private static final Pattern WRAPPER = Pattern.compile("^((?:<[^<>/][^<>]*>)*)(.*?)((?:</[^<>]+>)*)$", Pattern.DOTALL);

    private final List<Span> spans;
    private final boolean chips;
    private final boolean eta;
    private final String chapter;
    private final String questId;
    /**
     * Keyed by identity, so each ItemRef object resolves its stack once, even if two refs are
     * equal.
     */
    private final Map<ItemRef, ItemStack> stacks = new IdentityHashMap<>();
    private List<List<Run>> lines = List.of();
    private float[] widths = new float[0];
    private Align align = Align.LEFT;
    @Nullable
    private Run hovered;

    public RichText(List<Span> spans, String questId, String chapter) {
        this(spans, questId, chapter, true);
    }

    /**
     * @param chips whether a code span gets a translucent backdrop.
     */
    public RichText(List<Span> spans, String questId, String chapter, boolean chips) {
        this.questId = questId;
        this.spans = spans;
        this.chips = chips;
        this.chapter = chapter;
        this.eta = Description.eta();
        setAllowHitTest(true);
        addEventListener("hoverTooltips", e -> e.hoverTooltips = tooltip());
        addEventListener("mouseDown", e -> {
            var hit = hovered;
            if (hit == null) return;
            var span = hit.span();
            // An item span wins over an item inside its hover, so both kinds of item are
            // clickable.
            var item = span.item() != null ? span.item() : span.hover() != null ? span.hover().item() : null;
            // A broken link swallows nothing; the click falls through to whatever lies under it.
            if (broken(span)) return;
            if (span.click() != null && e.button == 0) {
                QuestToasts.click();
                ClickActions.run(questId, chapter, span.click());
            } else if (item != null && e.button == 0 && Minecraft.getInstance().hasShiftDown()
                    && user(item) != null) {
                QuestScreen.select(user(item).id());
            } else if (item != null && RecipeLookup.present() && e.button == 0) {
                RecipeLookup.recipes(stack(item));
            } else if (item != null && RecipeLookup.present() && e.button == 1) {
                RecipeLookup.uses(stack(item));
            } else return;
            // Propagation stops only when one of the branches acted.
            e.stopPropagation();
        });
        recompute();
    }

    public RichText align(Align align) {
        this.align = align;
        return this;
    }

    /**
     * How far to slide a line right so it meets {@link #align}. A line wider than the content is a word longer than
     * the body, which cannot break, so it has nowhere to go but the left edge.
     */
    private float shift(int line) {
        // Free space is measured in font pixels, like the line widths. For example, a 100-pixel
        // content width at scale 1 with a 60-pixel line leaves 40, so CENTER shifts it by 20.
        var free = Math.max(0f, getContentWidth() / scale() - widths[line]);
        return switch (align) {
            case LEFT -> 0;
            case CENTER -> free / 2;
            case RIGHT -> free;
        };
    }

    private boolean broken(Span span) {
        return span.click() != null && ClickActions.broken(ClientQuests.book(), chapter, span.click());
    }

    /**
     * The first other quest this item belongs to, if any.
     */
    @Nullable
    private Quest user(ItemRef item) {
        // This quest is skipped, so an item never points back to the quest showing it.
        return QuestItems.quests(stack(item)).stream()
                .filter(quest -> !quest.id().equals(questId))
                .findFirst()
                .orElse(null);
    }

    @Override
    public String name() {
        return "label";
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /**
     * One scale for everything this text draws, so measurement agrees with what is drawn and wrapping lines up
     * with it.
     */
    private float scale() {
        // For example, a font size of 18 over the vanilla line height of 9 gives a scale of 2.
        return getTextStyle().fontSize() / (float) font().lineHeight;
    }

    private float lineHeight() {
        return getTextStyle().fontSize() + getTextStyle().lineSpacing();
    }

    /**
     * Lays the spans out into wrapped lines, at the current size. A span is broken word by word so the body reflows
     * with the width instead of being cut at an arbitrary column.
     */
    public void recompute() {
        // The super constructor can run before the fields are set, so spans may still be null
        // here.
        if (spans == null) return;
        var width = getContentWidth() / scale();
        var font = font();
        var result = new ArrayList<List<Run>>();
        var line = new ArrayList<Run>();
        var x = 0f;
        for (var span : spans) {
            if (span.item() != null) {
                // An icon wraps only if the line already holds something; an icon on an empty line
                // stays even when the body is narrower than it.
                if (x > 0 && x + ICON > width) {
                    result.add(line);
                    line = new ArrayList<>();
                    x = 0;
                }
                line.add(new Run(span, "", x, ICON));
                x += ICON + 1; // square, then a pixel of breathing room
                continue;
            }
            var text = span.text();
            var i = 0;
            while (i < text.length()) {
                var c = text.charAt(i);
                if (c == '\n') {
                    result.add(line);
                    line = new ArrayList<>();
                    x = 0;
                    i++;
                    continue;
                }
                // A space is its own token; a word runs up to the next space or newline.
                var end = i + 1;
                if (c != ' ') while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') end++;
                var piece = text.substring(i, end);
                i = end;
                // Leading spaces on a wrapped line are dropped so the line starts flush with the
                // margin.
                if (c == ' ' && x == 0) continue;
                var pieceWidth = font.width(sequence(span, piece, null));
                // Only a word triggers a wrap; a trailing space may overhang the edge and is
                // trimmed when the line width is measured below.
                if (c != ' ' && x > 0 && x + pieceWidth > width) {
                    result.add(line);
                    line = new ArrayList<>();
                    x = 0;
                }
                while (c != ' ' && pieceWidth > width && piece.length() > 1) {
                    // A word wider than the body can never fit, so break it at the largest width that does.
                    var part = font.plainSubstrByWidth(piece, Math.max(1, (int) width));
                    // If nothing fits or the whole word fits, force a split that keeps at least
                    // one character and removes at least one, so the loop always shrinks the
                    // piece.
                    if (part.isEmpty() || part.length() == piece.length())
                        part = piece.substring(0, Math.max(1, Math.min(part.length(), piece.length() - 1)));
                    line.add(new Run(span, part, x, font.width(sequence(span, part, null))));
                    result.add(line);
                    line = new ArrayList<>();
                    x = 0;
                    piece = piece.substring(part.length());
                    pieceWidth = font.width(sequence(span, piece, null));
                }
                // Consecutive pieces of one span on a line merge into a single run, so a link or
                // code chip is hit-tested and boxed as one block.
                if (!line.isEmpty() && line.getLast().span() == span) {
                    var last = line.removeLast();
                    line.add(new Run(span, last.text() + piece, last.x(), last.width() + pieceWidth));
                } else line.add(new Run(span, piece, x, pieceWidth));
                x += pieceWidth;
            }
        }
        // A trailing newline leaves an empty line that is not added, while newlines in mid-text
        // keep their empty lines.
        if (!line.isEmpty()) result.add(line);
        this.lines = result;
        this.widths = new float[result.size()];
        for (var i = 0; i < result.size(); i++) {
            var runs = result.get(i);
            if (runs.isEmpty()) continue;
            var last = runs.getLast();
            // Trailing spaces are left out of the width so that alignment ignores them.
            widths[i] = last.x() + (last.span().item() != null
                    ? last.width()
                    : font.width(sequence(last.span(), last.text().stripTrailing(), null)));
        }
        // Spacing is counted only between lines, not after the last one. For example, 3 lines at
        // font size 9 with spacing 2 give 3 * 11 - 2 = 31.
        var h = Math.max(0, lines.size() * lineHeight() - getTextStyle().lineSpacing());
        // Padding and border are added back, so the element is as tall as its text.
        Style.importantPipeline(getLayout(), layout -> layout.height(h + getSizeHeight() - getContentHeight()));
    }

    private FormattedCharSequence sequence(Span span, String text, @Nullable Integer tint) {
        var component = component(span, text, tint);
        // A code run is drawn where it stands, never through the BiDi engine.
        return span.code() ? FormattedCharSequence.forward(text, component.getStyle()) : component.getVisualOrderText();
    }

    private Component component(Span span, String text, @Nullable Integer tint) {
        // With ETA, a span wrapped in tags keeps its opening and closing tags around each slice of it.
        var shown = text;
        // Tags are restored only when the span is wrapped in opening tags; a slice that already
        // carries them is stripped first so they are not doubled.
        if (eta && !span.code() && span.text().indexOf('<') >= 0) {
            var matcher = WRAPPER.matcher(span.text());
            if (matcher.matches() && !matcher.group(1).isEmpty())
                shown = matcher.group(1) + strip(text, matcher.group(1), matcher.group(3)) + matcher.group(3);
        }

        // No colour means a code span is drawn in the body ink, just boxed.
        var style = Markup.style(span);
        if (span.color() != null) style = style.withColor(Description.tone(span.color(),
                getTextStyle().textColor()));
        else if (span.code()) style = style.withColor((TextColor) null);
        if (broken(span)) style = style.withColor(Description.tone(TextColor.RED.getValue(),
                getTextStyle().textColor()));
        else if (span.click() != null) style = style.withUnderlined(true);
        // The hover tint is applied last, so it overrides both the span colour and the red of a
        // broken link.
        if (tint != null) style = style.withColor(tint);
        return Component.literal(shown).withStyle(style);
    }

    private static String strip(String text, String prefix, String suffix) {
        var out = text.startsWith(prefix) ? text.substring(prefix.length()) : text;
        return !suffix.isEmpty() && out.endsWith(suffix) ? out.substring(0, out.length() - suffix.length()) : out;
    }

    private ItemStack stack(ItemRef ref) {
        // This expects a loaded level; stacks are cached per ref for the element's lifetime.
        return stacks.computeIfAbsent(ref, r -> r.stack(Minecraft.getInstance().level.registryAccess()));
    }

    @Nullable
    private HoverTooltips tooltip() {
        var hit = hovered;
        if (hit == null) return null;
        var span = hit.span();
        if (broken(span))
            return HoverTooltips.create(Component.translatable("embersquesting.ui.bad_link", span.click().value())
                    .withStyle(ChatFormatting.RED));
        if (span.item() != null) return itemTooltip(stack(span.item()));
        var hover = span.hover();
        if (hover == null) return null;
        if (hover.item() != null) return itemTooltip(stack(hover.item()));

        var text = hover.text() == null
                ? List.<Component>of()
                : List.of(Description.line(hover.text(), Minecraft.getInstance().level.registryAccess()));
        var id = hover.image() == null ? null : Identifier.tryParse(hover.image());
        var image = id == null ? null : Images.get(id);
        if (image != null) {
            var w = hover.width() > 0 ? hover.width() : image.width();
            var h = hover.height() > 0 ? hover.height()
                    : hover.width() > 0 ? w * image.height() / Math.max(1, image.width()) : image.height();
            var box = new UIElement().layout(layout -> layout.width(w).height(h))
                    .style(style -> style.backgroundTexture(image.asTexture()));
            return HoverTooltips.create(text.toArray()).append(new ModularUITooltipComponent(box));
        }
        return text.isEmpty() ? null : HoverTooltips.create(text.toArray());
    }

    /** The cursor on an item gives its tooltip - and the hint that it can be looked up. */
    @Nullable
    private static HoverTooltips itemTooltip(ItemStack stack) {
        if (stack.isEmpty()) return null;
        var lines = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
        if (RecipeLookup.present())
            lines.add(Component.translatable("embersquesting.ui.lookup_hint").withStyle(ChatFormatting.DARK_GRAY));
        return HoverTooltips.create(lines.toArray()).stack(stack);
    }

    public void drawBackgroundAdditional(IGUIContext context) {
        if (!(context instanceof GUIContext ctx)) return;
        var scale = scale();
        var lineHeight = lineHeight();
        var left = getContentX();
        var top = getContentY();
        // Hover is recomputed each frame, and the click and tooltip handlers read the value from
        // the last draw.
        this.hovered = null;

        if (isHover()) {
            var mouse = getLocalMouse(ctx.localMouseX, ctx.localMouseY);
            var line = (int) Math.floor((mouse.y - top) / lineHeight);
            if (line >= 0 && line < lines.size()) for (var run : lines.get(line)) {
                var x = left + (shift(line) + run.x()) * scale;
                // Only items, links and hover spans are hit; plain text never becomes hovered.
                if (mouse.x >= x && mouse.x < x + run.width() * scale && (run.span().item() != null
                        || run.span().click() != null || run.span().hover() != null))
                    hovered = run;
            }
        }

        // The base ink is the text colour, made opaque.
        var color = ARGB.opaque(getTextStyle().textColor());
        var shadow = getTextStyle().textShadow();
        var graphics = ctx.graphics;
        var pose = graphics.pose();
        var font = font();
        var hit = hovered;
        // The ink's RGB at alpha 0x30, a faint backdrop.
        var chip = (color & 0x00FFFFFF) | 0x30000000;
        for (var line = 0; line < lines.size(); line++) for (var run : lines.get(line)) {
            if (!chips || !run.span().code()) continue;
            // A faint backdrop in the ink colour marks a code run.
            pose.pushMatrix();
            pose.translate(left + (shift(line) + run.x()) * scale, top + line * lineHeight);
            pose.scale(scale, scale);
            // The box reaches one font pixel past the run on each side.
            graphics.fill(-1, -1, (int) Math.ceil(run.width()) + 1, font.lineHeight - 1, chip);
            pose.popMatrix();
        }
        // Snap the text origin to whole screen pixels.
        var guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        for (var line = 0; line < lines.size(); line++) for (var run : lines.get(line)) {
            if (run.span().item() != null) continue;
            // Every run of the hovered link is drawn brighter, unless the link is broken.
            var tint = hit == null || run.span().click() == null || broken(run.span())
                    || hit.span().click() != run.span().click()
                    ? null : brighten(run.span().color() != null ? run.span().color() : color);
            pose.pushMatrix();
            pose.translate(left + (shift(line) + run.x()) * scale, top + line * lineHeight);
            // Rounding in screen pixels rather than GUI units keeps text crisp at fractional GUI
            // scales.
            pose.m20 = Math.round(pose.m20 * guiScale) / guiScale;
            pose.m21 = Math.round(pose.m21 * guiScale) / guiScale;
            pose.scale(scale, scale);
            graphics.text(font, sequence(run.span(), run.text(), tint), 0, 0, color, shadow);
            pose.popMatrix();
        }
        // Items on a last pass, so they draw over the text.
        for (var line = 0; line < lines.size(); line++) for (var run : lines.get(line)) {
            if (run.span().item() == null) continue;

            pose.pushMatrix();
            // Raised by one GUI unit so the icon sits level with the text.
            pose.translate(left + (shift(line) + run.x()) * scale, top + line * lineHeight - scale);
            pose.scale(scale * ICON / 16, scale * ICON / 16); // an item is 16px; this span is one letter tall
            graphics.item(stack(run.span().item()), 0, 0);
            pose.popMatrix();
        }
    }

    /** Two fifths of the way to white. */
    private static int brighten(int rgb) {
        var r = rgb >> 16 & 0xFF;
        var g = rgb >> 8 & 0xFF;
        var b = rgb & 0xFF;
        // For example, a red channel of 100 becomes 100 + 155 * 2 / 5 = 162. Alpha is dropped.
        return (r + (255 - r) * 2 / 5) << 16 | (g + (255 - g) * 2 / 5) << 8 | (b + (255 - b) * 2 / 5);
    }
}

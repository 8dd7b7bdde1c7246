/*
 * Draws an inspection overlay on top of a ModularUI screen each frame. draw outlines the element
 * under the mouse (or the pinned one) and builds text rows about it. It lays those rows out with
 * box, and lists the screen's missing features in a second box. swatches finds the palette tokens
 * behind an element's colors: it collects texture and text colors from the element and its
 * ancestors, then matches them against the active palette, preferring tokens named by the
 * stylesheet rule that sets that property. Static fields carry state between frames: shown and its
 * position come from the last unpinned frame and are reused while pinned, and hits written by draw
 * are what click tests against.
 */
package dev.pellatec.embersquesting.client.tools;

import com.lowdragmc.lowdraglib2.gui.texture.ColorBorderTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.GuiTextureGroup;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.RectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.texture.UIResourceTexture;
import com.lowdragmc.lowdraglib2.gui.texture.VanillaSpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.Property;
import com.lowdragmc.lowdraglib2.gui.ui.style.PropertyRegistry;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleRule;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.ui.ThemeDock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/**
 * Hover HUD for a running quest-book screen: outlines the hovered element and lists its id, type,
 * size, classes and the palette tokens behind its colors. Shift pins the box so its token rows
 * can be clicked to open that token in the {@link ThemeDock}. Features the screen is missing are
 * listed in the bottom-left corner.
 */
public final class ScreenInspector {

    /**
     * ACCENT outlines the inspected element and borders each box, PANEL fills the box background,
     * and SWATCH outlines the token row under the mouse.
     */
    private static final int ACCENT = -49228;
    private static final int PANEL = -535818216;
    private static final int SWATCH = -10402;
    /** Most swatches shown per kind. */
    private static final int MAX = 2;

    /**
     * The UI that missing was computed for; it is compared by identity, so the missing-feature
     * list is rebuilt only when draw receives a different ModularUI.
     */
    @Nullable
    private static ModularUI cached;
    private static List<Component> missing = List.of();
    /**
     * The template text last parsed and its parsed stylesheet, so template() parses again only
     * when the text changes.
     */
    @Nullable
    private static String source;
    private static Stylesheet template = Stylesheet.EMPTY;
    /** Element described by the last unpinned box, and where that box was drawn. */
    @Nullable
    private static UIElement shown;
    private static int shownX;
    private static int shownY;
    /** Token rows clickable last frame: (token, anchor x, anchor y, width). */
    private static List<Hit> hits = List.of();
    /**
     * Whether the box is frozen on shown; cleared by click, unpin, or draw once shown no longer
     * belongs to the current UI.
     */
    private static boolean pin;
    /** Shift state of the previous frame, to toggle the pin only on press. */
    private static boolean shift;

    /**
     * kind is one of background, outline, overlay, text or tint and also completes the translation
     * key of its row; add forces color fully opaque.
     */
    public record Swatch(String kind, String token, int color) {
    }

    /** One line of the HUD, optionally led by a color swatch. */
    private record Row(Component text, @Nullable Swatch swatch) {
    }

    /**
     * y is the top of a row 10 pixels tall.
     */
    private record Hit(String token, int x, int y, int width) {
    }

    private ScreenInspector() {
    }

    public static void draw(GuiGraphicsExtractor graphics, ModularUI ui, QuestStyles.Screen screen,
                            @Nullable QuestStyles.Layout layout, int mouseX, int mouseY) {
        // Only the missing-feature check is cached per UI; everything else is recomputed every
        // frame.
        if (cached != ui) {
            cached = ui;
            missing = missing(screen, layout);
        }
        Font font = Minecraft.getInstance().font;
        // Draw above everything the screen has drawn so far.
        graphics.nextStratum();
        boolean held = KeyState.isShiftDown();
        // Toggles only on the frame Shift goes down, and not while a text field has focus, so
        // typing capitals never pins. Pressing while pinned unpins; pressing while unpinned pins
        // only if the element under the mouse has at least one swatch.
        if (held && !shift && !(ui.getFocusedElement() instanceof TextField)) {
            UIElement under = ui.getLastHoveredElement();
            pin = !pin && under != null && !swatches(under).isEmpty();
        }
        shift = held;
        // Drops the pin when nothing was recorded or the recorded element now belongs to another
        // UI, so a stale element is never described.
        pin &= shown != null && shown.getModularUI() == ui;
        boolean pinned = pin;
        UIElement hovered = pinned ? shown : ui.getLastHoveredElement();
        // Hits are rebuilt only when pinned, so while unpinned click always returns false.
        hits = List.of();
        if (hovered != null) {
            // Both corners go through getWorldMouse, and min/max handles transforms that swap
            // corners; the outline is at least 1 pixel wide and tall.
            Vector2f a = hovered.getWorldMouse(hovered.getPositionX(), hovered.getPositionY());
            Vector2f b = hovered.getWorldMouse(hovered.getPositionX() + hovered.getSizeWidth(),
                    hovered.getPositionY() + hovered.getSizeHeight());
            int x = Math.round(Math.min(a.x, b.x));
            int y = Math.round(Math.min(a.y, b.y));
            graphics.outline(x, y, Math.max(1, Math.round(Math.max(a.x, b.x)) - x),
                    Math.max(1, Math.round(Math.max(a.y, b.y)) - y), ACCENT);
            List<Row> lines = new ArrayList<>();
            lines.add(row(hovered.getId().isEmpty()
                    ? Component.translatable("embersquesting.screen.inspect.no_id")
                    : Component.literal("#" + hovered.getId())));
            lines.add(row(Component.literal("<" + hovered.getElementName() + "> "
                    + Math.round(hovered.getSizeWidth()) + " x " + Math.round(hovered.getSizeHeight()))));
            if (!hovered.getClasses().isEmpty()) {
                // Classes starting with "__" are left out of the listing.
                lines.add(row(Component.literal(hovered.getClasses().stream()
                        .filter(c -> !c.startsWith("__"))
                        .map(c -> "." + c).collect(Collectors.joining(" ")))));
            }
            List<Swatch> swatches = swatches(hovered);
            for (Swatch swatch : swatches) {
                Component name = Component.translatable("embersquesting.screen.inspect.token",
                        ThemeDock.name(swatch.token()), swatch.token());
                lines.add(new Row(Component.translatable(
                        "embersquesting.screen.inspect." + swatch.kind(), name), swatch));
            }
            if (!swatches.isEmpty()) {
                lines.add(row(Component.translatable(pinned
                                ? "embersquesting.screen.inspect.pinned"
                                : "embersquesting.screen.inspect.pin")
                        .withStyle(ChatFormatting.GRAY)));
            }

            // An unpinned box starts 12 pixels below and right of the mouse; a pinned one reuses
            // the stored corner. box clamps the spot and returns where it actually drew.
            int[] at = box(graphics, font, lines, pinned ? shownX : mouseX + 12, pinned ? shownY : mouseY + 12);
            if (pinned) {
                List<Hit> found = new ArrayList<>();
                for (int i = 0; i < lines.size(); i++) {
                    Swatch swatch = lines.get(i).swatch();
                    if (swatch != null) {
                        // Row i's text is drawn at y+3+i*10, so its hit area starts one pixel
                        // higher and spans 10 pixels; for a box at y=50, row 2 is hit from 72 to
                        // 81.
                        found.add(new Hit(swatch.token(), at[0], at[1] + 2 + i * 10, at[2]));
                    }
                }
                hits = found;
            } else {
                // The position is recorded only while unpinned, so pinning freezes the box where
                // it last appeared.
                shown = hovered;
                shownX = at[0];
                shownY = at[1];
            }
            for (Hit hit : hits) {
                // Same rectangle test as click, so the highlighted row is the one a click would
                // open.
                if (mouseX >= hit.x() && mouseX < hit.x() + hit.width()
                        && mouseY >= hit.y() && mouseY < hit.y() + 10) {
                    graphics.outline(hit.x() + 1, hit.y(), hit.width() - 2, 10, SWATCH);
                }
            }
        }

        if (!missing.isEmpty()) {
            // With three lines the box is 34 tall and starts at guiHeight-38, so its bottom sits 4
            // pixels above the screen edge.
            box(graphics, font, missing.stream().map(ScreenInspector::row).toList(),
                    4, graphics.guiHeight() - 4 - missing.size() * 10 - 4);
        }
    }

    /** Opens the clicked token row of a pinned box in the theme dock. Returns whether a row was hit. */
    public static boolean click(double x, double y) {
        // The first matching row wins, and the pin is released before the dock opens the token.
        for (Hit hit : hits) {
            if (x >= hit.x() && x < hit.x() + hit.width()
                    && y >= hit.y() && y < hit.y() + 10) {
                pin = false;
                ThemeDock.select(hit.token());
                return true;
            }
        }
        return false;
    }

    public static void unpin() {
        pin = false;
    }

    /**
     * The palette tokens behind the hovered element's colors (background, outline, overlay, text,
     * tint), at most two per kind. Empty when no palette is active or nothing matches.
     */
    public static List<Swatch> swatches(UIElement hovered) {
        // Without an active palette no colors can match, so nothing else is computed.
        Map<String, String> palette = ThemePalettes.current();
        List<Swatch> out = new ArrayList<>();
        if (palette.isEmpty()) {
            return out;
        }
        Stylesheet rules = template();
        // Nearest element, starting at the hovered one, that paints a background.
        UIElement owner = hovered;
        // Climbs parents until one has a non-empty fill; owner ends null when no ancestor paints a
        // background, and then no background or outline swatches are added.
        while (owner != null && empty(fill(owner))) {
            owner = owner.getParent();
        }
        if (owner != null) {
            List<Integer> fills = new ArrayList<>();
            List<Integer> edges = new ArrayList<>();
            colors(fill(owner), fills, edges);
            // The preferred tokens come from the rule setting the background property that matches
            // the owner's current button state, so hover and pressed colors resolve to their own
            // tokens.
            List<String> preferred = preferred(rules, owner, property(owner));
            add(out, "background", fills, palette, preferred);
            add(out, "outline", edges, palette, preferred);
        }
        // First overlay between the hovered element and the background owner.
        UIElement element = hovered;
        // Stops after the first overlay found, or after checking owner; with no owner it walks up
        // to the root.
        while (element != null) {
            if (!empty(element.getStyle().overlayTexture())) {
                List<Integer> fills = new ArrayList<>();
                List<Integer> edges = new ArrayList<>();
                colors(element.getStyle().overlayTexture(), fills, edges);
                List<String> preferred = preferred(rules, element, PropertyRegistry.OVERLAY);
                add(out, "overlay", fills, palette, preferred);
                add(out, "outline", edges, palette, preferred);
                break;
            }
            if (element == owner) {
                break;
            }
            element = element.getParent();
        }
        // A button's visible label, or the hovered element itself when it is text; otherwise the
        // first displayed TextElement child of the background owner.
        UIElement text = text(hovered);
        if (text == null && owner != null) {
            text = owner.getChildren().stream()
                    .filter(c -> c.isDisplayed() && c instanceof TextElement)
                    .findFirst().orElse(null);
        }
        if (text != null) {
            // Text fields keep their text color in the field style.
            int color = text instanceof TextField field
                    ? field.getTextFieldStyle().textColor()
                    : ((TextElement) text).getTextStyle().textColor();
            add(out, "text", List.of(color), palette,
                    preferred(rules, text, PropertyRegistry.TEXT_COLOR));
        }
        // The element's own tint, when one is set.
        if (hovered.getStyle().color() != -1) {
            add(out, "tint", List.of(hovered.getStyle().color()), palette,
                    preferred(rules, hovered, PropertyRegistry.COLOR));
        }
        return out;
    }

    private static void add(List<Swatch> out, String kind, List<Integer> colors,
                            Map<String, String> palette, List<String> preferred) {
        for (int color : colors) {
            // Fully transparent colors paint nothing.
            if (color >>> 24 == 0) {
                continue;
            }
            for (String token : ThemePalettes.match(color, palette, preferred)) {
                // At most MAX tokens per kind: with two fill colors each matching two tokens, only
                // the first two tokens found are kept, and a token already listed for that kind is
                // skipped.
                if (out.stream().filter(s -> s.kind().equals(kind)).count() >= MAX) {
                    continue;
                }
                if (out.stream().anyMatch(s -> s.kind().equals(kind) && s.token().equals(token))) {
                    continue;
                }
                // Swatches are drawn opaque.
                out.add(new Swatch(kind, token,
                        0xFF000000 | ThemePalettes.color(palette.get(token), 0)));
            }
        }
    }

    private static Stylesheet template() {
        String text = ThemePalettes.template(ClientSettings.get().theme());
        // With no template the empty stylesheet is used and the cached parse is kept for when a
        // template returns.
        if (text == null) return Stylesheet.EMPTY;
        if (!text.equals(source)) {
            source = text;
            template = Stylesheet.parse(text);
        }
        return template;
    }

    /**
     * The tokens named by the rule that wins the property for the element: highest specificity,
     * then latest source order.
     */
    private static List<String> preferred(Stylesheet rules, UIElement element,
                                          Property<?> property) {
        // Rules that do not set the property are ignored; among the rest, higher specificity wins
        // and equal specificity goes to the later rule. No match yields an empty list.
        StyleRule best = null;
        for (StyleRule rule : rules.calculateValues(element)) {
            if (rule.getProperty(property) == null) continue;
            if (best == null
                    || rule.getSpecificity() > best.getSpecificity()
                    || rule.getSpecificity() == best.getSpecificity()
                    && rule.sourceOrder > best.sourceOrder) {
                best = rule;
            }
        }
        return best == null ? List.of()
                : ThemePalettes.scan(best.getProperty(property).rawValue);
    }

    /**
     * The texture currently painting the element: buttons use one per state, and their base
     * texture while inactive.
     */
    @Nullable
    private static IGuiTexture fill(UIElement element) {
        // An inactive button always reports its base texture whatever its state; other elements
        // report their style background.
        if (element instanceof Button button) {
            if (!button.isActive()) {
                return button.getButtonStyle().baseTexture();
            }
            return switch (button.getState()) {
                case DEFAULT -> button.getButtonStyle().baseTexture();
                case HOVERED -> button.getButtonStyle().hoverTexture();
                case PRESSED -> button.getButtonStyle().pressedTexture();
            };
        }
        return element.getStyle().backgroundTexture();
    }

    /**
     * Must stay in step with fill: it names the property that supplied the texture fill returns,
     * so the preferred tokens are looked up on the right property.
     */
    private static Property<IGuiTexture> property(UIElement element) {
        if (element instanceof Button button && button.isActive()) {
            return switch (button.getState()) {
                case DEFAULT -> PropertyRegistry.BASE_BACKGROUND;
                case HOVERED -> PropertyRegistry.HOVER_BACKGROUND;
                case PRESSED -> PropertyRegistry.PRESSED_BACKGROUND;
            };
        }
        return element instanceof Button ? PropertyRegistry.BASE_BACKGROUND : PropertyRegistry.BACKGROUND;
    }

    private static boolean empty(@Nullable IGuiTexture texture) {
        return texture == null || texture == IGuiTexture.EMPTY;
    }

    /** Collects the fill and border colors of the texture and of any textures it wraps. */
    private static void colors(@Nullable IGuiTexture texture, List<Integer> fills,
                               List<Integer> edges) {
        // Zero-stroke rectangles add no edge color. Wrapper and group textures are searched
        // recursively, and any other texture type adds nothing.
        if (texture instanceof SDFRectTexture sdf) {
            fills.add(sdf.getColor());
            if (sdf.getStroke() > 0) edges.add(sdf.getBorderColor());
        } else if (texture instanceof RectTexture rect) {
            fills.add(rect.getColor());
            if (rect.getStroke() > 0) edges.add(rect.getBorderColor());
        } else if (texture instanceof ColorRectTexture colorRect) {
            fills.add(colorRect.color);
        } else if (texture instanceof ColorBorderTexture border) {
            edges.add(border.color);
        } else if (texture instanceof SpriteTexture sprite) {
            fills.add(sprite.color);
        } else if (texture instanceof VanillaSpriteTexture vanillaSprite) {
            fills.add(vanillaSprite.getColor());
        } else if (texture instanceof UIResourceTexture resource) {
            colors(resource.getInternalTexture(), fills, edges);
        } else if (texture instanceof GuiTextureGroup group) {
            for (IGuiTexture layer : group.getTextures()) {
                colors(layer, fills, edges);
            }
        }
    }

    @Nullable
    private static UIElement text(UIElement element) {
        // A button with a hidden label has no text to inspect, and the caller then falls back to
        // the owner's children.
        if (element instanceof Button button) {
            return button.text.isDisplayed() ? button.text : null;
        }
        return element instanceof TextElement || element instanceof TextField ? element : null;
    }

    /** The missing-feature lines for the screen, under a heading; empty when nothing is missing. */
    private static List<Component> missing(QuestStyles.Screen screen, @Nullable QuestStyles.Layout layout) {
        // The feature names are produced from the check result; the heading is added only when
        // there is something to list.
        List<Component> lines = new ArrayList<>(ScreenTools.features(ScreenCheck.missing(screen, layout,
                new ScreenTools.GameAssets(false))));
        if (!lines.isEmpty()) {
            lines.addFirst(Component.translatable("embersquesting.screen.missing"));
        }
        return lines;
    }

    private static Row row(Component text) {
        return new Row(text, null);
    }

    /** Draws the box at the given spot, clamped on screen; returns its x, y and width. */
    private static int[] box(GuiGraphicsExtractor graphics, Font font, List<Row> lines, int x, int y) {
        // Width is the widest row plus 10 for a swatch, plus 8 padding; rows of 60 and 40+10
        // pixels give 68. Height is 10 per row plus 4.
        int width = lines.stream().mapToInt(r ->
                        font.width(r.text()) + (r.swatch() == null ? 0 : 10))
                .max().orElse(0) + 8;
        int height = lines.size() * 10 + 4;
        // Keeps a 2-pixel margin on every side; a box larger than the screen is pinned at 2 and
        // overflows right or down.
        x = Math.max(2, Math.min(x, graphics.guiWidth() - width - 2));
        y = Math.max(2, Math.min(y, graphics.guiHeight() - height - 2));
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.outline(x, y, width, height, ACCENT);

        for (int i = 0; i < lines.size(); i++) {
            Row row = lines.get(i);
            int left = x + 4;
            if (row.swatch() != null) {
                // A 7x7 black square with the 5x5 swatch color inset one pixel, aligned with the
                // row's text baseline.
                graphics.fill(left, y + 3 + i * 10, left + 7, y + 10 + i * 10, 0xFF000000);
                graphics.fill(left + 1, y + 4 + i * 10, left + 6, y + 9 + i * 10,
                        row.swatch().color());
                left += 10;
            }
            graphics.text(font, row.text(), left, y + 3 + i * 10, -1, false);
        }
        return new int[]{x, y, width};
    }
}

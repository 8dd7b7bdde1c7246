package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.quest.content.SceneAnimation;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.RegistryAccess;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The two world-anchored overlays a scene can show: a caption box with a leader line to its anchor,
 * and an input prompt glyph over a point in the world. Positions come from projecting world points
 * through the supplied function.
 */
public final class SceneCallouts extends UIElement {
    private static final Component SNEAK = Component.translatable("key.sneak");

    private final Function<Vec3, Vector3f> project;
    private final RegistryAccess registries;
    private int panelColor;
    private int borderColor;
    private int textColor;
    private int accentColor;
    private @Nullable SceneAnimation.Caption caption;
    private @Nullable Component text;
    private List<FormattedText> lines = List.of();
    /** The content width {@link #lines} were split for; -1 forces a rewrap on the next draw. */
    private int wrapped = -1;
    private float fade;
    private @Nullable Cue cue;

    private record Cue(SceneAnimation.Prompt kind, ItemStack item, Vec3 at, float shown, boolean pressed) {}

    public SceneCallouts(Function<Vec3, Vector3f> project, RegistryAccess registries) {
        this.project = project;
        this.registries = registries;
        // Pass-through: world overlays draw here but must never swallow the pointer.
        setAllowHitTest(false);
        layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.left(0).top(0).widthPercent(100).heightPercent(100);
        });
    }

    /**
     * The caption to show, parsed to components only when the caption changes.
     * 
     * @param fade 0..1; below 1/16 the caption is not drawn but kept.
     */
    public void caption(@Nullable SceneAnimation.Caption caption, float fade) {
        this.fade = fade;
        // An unchanged caption keeps its parsed text and wrapped lines, so only the fade is
        // updated.
        if (Objects.equals(caption, this.caption)) {
            return;
        }
        this.caption = caption;
        // A caption without an anchor or without text leaves text null, which hides it. anchors()
        // and drawCaption rely on text being non-null only when the anchor is present.
        this.text = caption == null || caption.at().isEmpty() || caption.text().isEmpty()
                ? null
                : Description.line(caption.text(), registries);
        // Forces a rewrap because the text has changed.
        wrapped = -1;
        colors();
    }

    /** Shows or updates the prompt glyph over {@code at}. */
    public void prompt(SceneAnimation.Prompt kind, ItemStack item, Vec3 at, float shown, boolean pressed) {
        // Colours are otherwise only read on caption changes, so load them for a fresh prompt.
        if (cue == null) {
            colors();
        }
        cue = new Cue(kind, item, at, shown, pressed);
    }

    /** Clears the prompt. The caption is untouched. */
    public void hidePrompt() {
        cue = null;
    }

    private void colors() {
        // A missing panel token falls back to 0, and argb then gives a black panel at the chosen
        // alpha.
        panelColor = ThemePalettes.token("panel", 0);
        borderColor = ThemePalettes.token("border", 0x6F6F6F);
        textColor = ThemePalettes.token("text", 0xFFFFDD);
        accentColor = ThemePalettes.token("accent", 0x8CBA51);
    }

    /** World points the overlays currently point at. */
    public List<Vec3> anchors() {
        var anchors = new ArrayList<Vec3>(2);
        if (text != null) {
            anchors.add(caption.at().get());
        }
        if (cue != null) {
            anchors.add(cue.at());
        }
        return anchors;
    }

    /** Retracts everything shown. */
    public void clear() {
        caption = null;
        text = null;
        wrapped = -1;
        cue = null;
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        if (!(context instanceof GUIContext ctx)) {
            return;
        }
        var g = ctx.graphics;
        var font = Minecraft.getInstance().font;
        int x = (int) getPositionX();
        int y = (int) getPositionY();
        drawCaption(g, font, x, y, (int) getSizeWidth(), (int) getSizeHeight());
        drawPrompt(g, font, x, y);
    }

    private void drawCaption(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h) {
        // Below 1/16 the caption is invisible enough that drawing is skipped.
        if (text == null || fade < 0.0625F) {
            return;
        }
        var p = project.apply(caption.at().get());
        if (p == null) {
            return;
        }
        // The box sits at most 50px right of the anchor, capped at three quarters of the width when
        // the anchor is near the vertical middle and less toward the top and bottom.
        float yDiff = (h / 2F - p.y - 10) / 100;
        float target = Math.min(w * Mth.lerp(yDiff * yDiff, 3 / 4F, 5 / 8F), p.x + 50);
        // Keeps the box at least 13px from the left edge and leaves at least 64px for it on the
        // right.
        int boxX = (int) Mth.clamp(target, 13, w - 64);
        // Text width is capped at 180px and keeps a 4px margin from the right edge.
        int width = Math.min(w - boxX - 4, 180);
        // Rewraps only when the available width changes, because splitting is done on every frame.
        if (width != wrapped) {
            lines = font.getSplitter().splitLines(text, width, Style.EMPTY);
            wrapped = width;
        }
        int textWidth = 0;
        for (var line : lines) {
            textWidth = Math.max(textWidth, font.width(line));
        }

        int px = x + (int) p.x;
        int py = y + (int) p.y;
        int left = x + boxX - 6 - 4;
        int border = borderColor;
        // The bottom gap is 0 wide, so the box has a full border. The box top is aligned with the
        // anchor's screen y, so the leader line meets its top edge.
        box(g, left - 3, py, left + textWidth + 3, py + lines.size() * 9 + 5,
                argb(panelColor, fade * 221 / 255F), argb(border, fade), left - 3, 0);
        // Leader line from the anchor toward the box, growing with the fade, with a darker shade below.
        int end = px + Math.round((left - 3 - px) * fade);
        g.fill(Math.min(px, end), py, Math.max(px, end), py + 1, argb(border, fade));
        // Halving each channel and masking with 0x7F7F7F keeps bits from spilling between
        // channels, giving a half-brightness shade.
        g.fill(Math.min(px, end), py + 1, Math.max(px, end), py + 2, argb((border >> 1) & 0x7F7F7F, fade));
        int ink = argb(textColor, fade);
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, Language.getInstance().getVisualOrder(lines.get(i)),
                    left, py + 3 + 9 * i, ink, false);
        }
    }

    private void drawPrompt(GuiGraphicsExtractor g, Font font, int x, int y) {
        if (cue == null) {
            return;
        }
        float shown = cue.shown();
        if (shown < 0.0625F) {
            return;
        }
        var p = project.apply(cue.at());
        if (p == null) {
            return;
        }
        boolean word = cue.kind() == SceneAnimation.Prompt.SNEAK;
        boolean item = !cue.item().isEmpty();

        // An item takes 24px, and the glyph slot takes either the sneak word's width plus 4 or
        // 24px for a mouse.
        int w = (item ? 24 : 0) + (word ? font.width(SNEAK) + 4 : 24);
        int px = x + (int) p.x;
        // While shown rises from 0 to 1, the box slides up by 10px into place.
        int b = y + (int) (p.y + 10 * (1 - shown)) - 8; // bottom rests just above the point
        int cx = px - w / 2;
        int cy = b - 27; // 24 tall
        int panel = argb(panelColor, shown * 221 / 255F);
        int border = argb(borderColor, shown);

        box(g, cx - 3, cy - 3, cx + w + 3, b, panel, border, px, 4);
        // Tapered stem below the box, narrowing toward the anchor.
        for (int r = 0; r < 8; r++) {
            int half = 4 - r / 2;
            int row = b - 1 + r;
            g.fill(px - half, row, px - half + 1, row + 1, border);
            g.fill(px + half - 1, row, px + half, row + 1, border);
            g.fill(px - half + 1, row, px + half - 1, row + 1, panel);
        }

        int ink = argb(textColor, shown);
        int accent = argb(accentColor, shown);
        if (item) {
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            g.pose().scale(1.5F, 1.5F);
            g.item(cue.item(), 0, 0);
            g.pose().popMatrix();
        }
        int slot = cx + (item ? 24 : 0);
        if (word) {
            g.text(font, SNEAK, slot + 2, cy + 8, cue.pressed() ? accent : ink, false);
        } else {
            mouse(g, slot + 7, cy + 5, cue.kind(), cue.pressed(), ink, accent);
        }
    }

    /**
     * A bordered panel whose bottom edge leaves a gap of {@code half} on each side of {@code gap}
     * for a stem.
     */
    private static void box(GuiGraphicsExtractor g, int l, int t, int r, int b, int panel, int border, int gap, int half) {
        g.fill(l + 1, t + 1, r - 1, b - 1, panel);
        g.fill(l, t, r, t + 1, border);
        g.fill(l, t + 1, l + 1, b - 1, border);
        g.fill(r - 1, t + 1, r, b - 1, border);
        g.fill(l, b - 1, gap - half, b, border);
        g.fill(gap + half, b - 1, r, b, border);
    }

    private static void mouse(GuiGraphicsExtractor g, int x, int y, SceneAnimation.Prompt kind, boolean pressed, int ink, int accent) {
        // The pressed button fills in the accent colour.
        if (pressed) {
            switch (kind) {
                case LEFT -> g.fill(x + 1, y + 1, x + 4, y + 6, accent);
                case RIGHT -> g.fill(x + 5, y + 1, x + 8, y + 6, accent);
                case SCROLL -> g.fill(x + 4, y + 1, x + 6, y + 5, accent);
                default -> {
                }
            }
        }
        // Mouse outline, 9x13, with the line under the buttons.
        g.fill(x + 1, y, x + 8, y + 1, ink);
        g.fill(x + 1, y + 12, x + 8, y + 13, ink);
        g.fill(x, y + 1, x + 1, y + 12, ink);
        g.fill(x + 8, y + 1, x + 9, y + 12, ink);
        g.fill(x + 1, y + 6, x + 8, y + 7, ink);
        if (kind != SceneAnimation.Prompt.SCROLL) {
            g.fill(x + 4, y + 1, x + 5, y + 6, ink);
        }
    }

    private static int argb(int rgb, float alpha) {
        // alpha must be in 0..1 and rgb must have no alpha bits, or they OR into the top byte. For
        // example, 0.5 gives 127 << 24.
        return ((int) (alpha * 255)) << 24 | rgb;
    }
}

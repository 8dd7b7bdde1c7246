package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.GuiTextureGroup;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.editor.JsonForm;
import dev.pellatec.embersquesting.client.tools.ScreenTools;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/**
 * The live quest-screen theme editor: a right-hand dock over the open screen that re-applies the
 * palette as tokens are edited, with a colour picker per colour token and an opacity field.
 */
public final class ThemeDock {
    /** Tokens grouped by purpose — the order here is the order of the dock. */
    static final List<Map.Entry<String, List<String>>> GROUPS = List.of(
        Map.entry("surfaces", List.of(
            "panel", "bg", "panel_alt", "panel_soft", "field", "inset",
            "sidebar_bg", "sidebar_tint", "sidebar_hover", "sidebar_row", "folder_frame", "row_selected",
            "scroll_track", "scroll_bar", "scroll_bar_pressed", "border", "divider", "shade")),
        Map.entry("buttons", List.of(
            "raised", "raised_hover", "raised_pressed", "raised_disabled", "tab_hover", "edit_on",
            "accent", "accent_hover", "accent_pressed", "danger", "danger_hover", "danger_pressed",
            "highlight", "hover_tint")),
        Map.entry("text", List.of(
            "text", "text_soft", "text_note", "text_dim", "text_light", "text_disabled",
            "text_on_accent", "accent_text", "ink_success", "ink_danger")),
        Map.entry("status", List.of(
            "success", "success_bar", "warning", "progress_fill", "task_done", "task_done_text")),
        Map.entry("map", List.of("map_bg", "grid", "grid_accent", "dim")),
        Map.entry("nodes", List.of(
            "node_locked", "node_locked_outline", "node_locked_icon", "node_unknown",
            "node_unknown_outline", "node_available", "node_available_outline", "node_started",
            "node_started_outline", "node_claimable", "node_claimable_outline", "node_completed",
            "node_completed_outline", "node_check", "node_failed", "node_failed_outline", "node_failed_icon",
            "node_optional", "node_optional_outline", "node_optional_locked_ring", "node_optional_available_ring",
            "node_optional_started_ring", "node_optional_claimable_ring", "node_optional_completed_ring",
            "node_selected_outline")),
        Map.entry("lines", List.of(
            "line_locked", "line_done", "line_active", "line_exclusive", "line_requires",
            "line_required_for", "line_width", "line_speed", "line_outline", "line_outline_width")),
        Map.entry("other", List.of("radius")));

    private static final int WIDTH = 200;
    /** Width of the colour picker dialog. */
    private static final int PICKER = 170;
    private static final int GAP = 4;

    private static final String CHECKER = "embersquesting:textures/gui/checker.png";

    @Nullable
    private static ThemeDock current;

    private final ThemePalettes.Palette loaded;
    /** The base theme the reset buttons restore to, if any. */
    private final @Nullable ThemePalettes.Base base;
    /** The shown (logical) value of every token — what the fields display and compare against. */
    private final Map<String, String> shown;
    /** The edited palette that gets applied and saved. */
    private final Map<String, String> palette;
    private final Map<String, Runnable> refreshers = new HashMap<>();
    private final Map<String, UIElement> rows = new HashMap<>();
    private final Map<String, Runnable> pickers = new HashMap<>();
    private final Map<String, Button> resets = new HashMap<>();

    @Nullable private UIElement panel;
    @Nullable private ScrollerView scroller;
    /** The token to scroll to on the next tick; its picker opens the tick after. */
    @Nullable private String pending;
    /** The token whose picker opens on the next tick. */
    @Nullable private String opening;
    /** Whether edits still need to be applied. */
    private boolean dirty;
    /** Whether anything was edited since the theme was loaded or reverted. */
    private boolean unsaved;
    /** The dock's current top offset, below the screen header. */
    private float top;

    private ThemeDock(ThemePalettes.Palette loaded, Map<String, String> shown) {
        this.loaded = loaded;
        this.shown = new LinkedHashMap<>(shown);
        this.palette = new LinkedHashMap<>(loaded.palette());
        this.base = ThemePalettes.base(loaded.id());
    }

    // ----- the command surface ---------------------------------------------

    /** Opens the editor on a palette that has a file, docked over the quest screen. */
    public static void open(String themeId) {
        Minecraft mc = Minecraft.getInstance();
        ThemePalettes.Palette theme = ThemePalettes.get(themeId);
        if (theme == null || theme.file() == null) {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable(
                    "embersquesting.theme.edit.not_editable", themeId, "/eq theme new"));
            }
            return;
        }
        // Only one dock exists at a time. The old one is discarded first, which also re-applies
        // its loaded palette.
        if (current != null) current.discard();
        if (QuestScreen.current() == null) QuestScreen.open();
        QuestScreen screen = QuestScreen.current();
        if (screen != null) {
            // The dock is created only when a quest screen really exists after the open attempt,
            // so current never points at a dock without a screen.
            current = new ThemeDock(theme, ThemePalettes.palette(themeId));
            current.attach(screen.modularUI);
        }
    }

    /** The open dock, if any. */
    @Nullable
    public static ThemeDock current() {
        return current;
    }

    /** What a token is called; falls back to its id with underscores as spaces. */
    public static Component name(String token) {
        return Component.translatableWithFallback(
            "embersquesting.theme.token." + token + ".name", token.replace('_', ' '));
    }

    /**
     * Focuses {@code token}'s row, opening the editor on the configured theme first when no dock
     * is attached.
     */
    public static void select(String token) {
        if (!attached()) open(ClientSettings.get().theme());
        // open may have failed, for example with no editable file, so attached() is checked again
        // before focusing.
        if (current != null && attached()) current.focus(token);
    }

    /** True when the open quest screen wears this dock. */
    public static boolean attached() {
        QuestScreen screen = QuestScreen.current();
        return current != null && current.panel != null && screen != null
            && screen.modularUI == current.panel.getModularUI();
    }

    /** The screen rebuilt its UI: re-attach, re-applying any unsaved edits. */
    static void rebuilt(ModularUI ui) {
        if (current != null) {
            // A rebuild throws away the applied style, so unsaved edits must be applied again on
            // the next tick.
            current.dirty |= current.unsaved;
            current.attach(ui);
        }
    }

    /** The screen was removed: discard the dock later if no quest screen is open by then. */
    static void removed() {
        Minecraft mc = Minecraft.getInstance();
        mc.schedule(() -> {
            // The check is deferred with schedule, so a screen that is replaced straight away, as
            // in a rebuild, keeps its dock. It only discards once no quest screen is open by then.
            if (current != null && QuestScreen.current() == null) current.discard();
        });
    }

    // ----- focus ------------------------------------------------------------

    /** Scrolls to a token's row on the next tick, then opens its picker the tick after. */
    public void focus(String token) {
        pending = token;
    }

    // ----- edits ------------------------------------------------------------

    /** Sets a token and refreshes its row's fields. */
    public void set(String token, String value) {
        put(token, value);
        Runnable refresh = refreshers.get(token);
        if (refresh != null) refresh.run();
    }

    /** Saves the palette file and closes. */
    public void done() {
        flush();
        try {
            // The file is written before current is cleared, so a failed write returns early with
            // the dock and its edits still in place.
            Files.writeString(loaded.file(), ThemePalettes.json(edited()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The notice names the file, and the dock stays open so the edits are not lost.
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable(
                    "embersquesting.theme.dock.save_failed", loaded.file().toString(), String.valueOf(e.getMessage())));
            }
            return;
        }
        // current is cleared before detach, so anything reached during detach sees no open dock.
        current = null;
        detach();
    }

    /** Back to the loaded palette; keeps the dock. */
    public void revert() {
        palette.clear();
        palette.putAll(loaded.palette());
        dirty = false;
        unsaved = false;
        ThemePalettes.apply(loaded);
        shown.clear();
        // shown is reloaded from the registry through the resolved id, so the fields show logical
        // values rather than the raw palette map.
        shown.putAll(ThemePalettes.palette(ThemePalettes.id(loaded.id())));
        refreshers.values().forEach(Runnable::run);
        // Reset buttons are re-marked after the values change back, so their visibility matches
        // the reverted values.
        resets.keySet().forEach(this::mark);
    }

    /** Drops every change and closes. */
    public void discard() {
        // The loaded palette is applied directly and dirty is cleared, so a late tick cannot flush
        // the discarded edits.
        current = null;
        detach();
        dirty = false;
        ThemePalettes.apply(loaded);
    }

    private void put(String token, String value) {
        palette.put(token, value);
        // palette and shown are kept in step for edited tokens, and the fields compare against
        // shown to skip echoes.
        shown.put(token, value);
        dirty = true;
        unsaved = true;
        mark(token);
    }

    private ThemePalettes.Palette edited() {
        return new ThemePalettes.Palette(loaded.id(), loaded.name(), loaded.base(),
            Collections.unmodifiableMap(new LinkedHashMap<>(palette)),
            loaded.sheets(), loaded.sidebar(), loaded.file(), loaded.schema());
    }

    /** Applies pending edits once per tick rather than on every change. */
    private void flush() {
        if (dirty) {
            dirty = false;
            ThemePalettes.apply(edited());
        }
    }

    // ----- the dock ---------------------------------------------------------

    private void detach() {
        if (panel != null && panel.getParent() != null) {
            // Give the screen back the room it made for the dock.
            panel.getParent().lss("padding-right", null, StyleOrigin.INLINE);
            panel.getParent().removeChild(panel);
        }
        panel = null;
        scroller = null;
        refreshers.clear();
        rows.clear();
        pickers.clear();
        resets.clear();
    }

    private void attach(ModularUI ui) {
        // Keep the list's scroll position across rebuilds.
        float scroll = scroller == null ? 0f : scroller.verticalScroller.getNormalizedValue();
        // detach also clears refreshers, rows, pickers and resets, so the rebuilt rows register
        // fresh closures that target the new UI.
        detach();
        top = 0;

        UIElement dock = new UIElement().addClass("eq_layer").addClass("eq_theme_dock");
        dock.setId("eq_theme_dock");
        dock.layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.right(0);
            l.top(0);
            l.bottom(0);
            l.width(WIDTH);
        });
        dock.style(s -> s.zIndex(1));
        // Without this, clicks and scrolls in the dock would reach the quest screen underneath.
        dock.stopInteractionEventsPropagation();

        Button inspect = new Button();
        inspect.setText(Component.translatable(inspectKey()));
        inspect.setOnClick(e -> {
            ScreenTools.inspecting(!ScreenTools.inspecting());
            inspect.setText(Component.translatable(inspectKey()));
        });
        inspect.setId("eq_theme_dock_inspect");
        inspect.style(s -> s.tooltips(
            Component.translatable("embersquesting.theme.dock.inspect.tip")));
        Label title = new Label();
        title.addClass("eq_layer_title");
        Description.fit(title, ThemePalettes.displayName(ThemePalettes.id(loaded.id())), title);
        Label base = QuestHud.label("eq_hint", Component.empty());
        base.addClass("eq_theme_dock_base");
        Description.fit(base, Component.translatable("embersquesting.theme.dock.base", loaded.base()), base);
        UIElement inner = new UIElement().addClass("eq_head_inner");
        inner.addChildren(title, base);
        UIElement head = new UIElement().addClass("eq_layer_head");
        head.addChildren(inner, inspect);

        UIElement column = new UIElement().addClass("eq_settings_rows");
        for (var group : GROUPS) {
            // The group owns the order; tokens it does not list go last.
            List<String> tokens = shown.keySet().stream()
                .filter(t -> group(t).equals(group.getKey()))
                .sorted(Comparator.comparingInt(t -> {
                    int i = group.getValue().indexOf(t);
                    return i < 0 ? group.getValue().size() : i;
                })).toList();
            // Groups that have no tokens get no header.
            if (tokens.isEmpty()) continue;
            UIElement section = new UIElement().addClass("eq_section_head");
            section.addChildren(
                QuestHud.label("eq_section_title", Component.translatable("embersquesting.theme.group." + group.getKey())),
                new UIElement().addClass("eq_rule"));
            column.addChild(section);
            tokens.forEach(t -> column.addChild(row(ui, t)));
        }
        ScrollerView view = Scrollers.contain(new ScrollerView());
        view.addClass("eq_column");
        view.addClass("eq_theme_dock_list");
        view.addScrollViewChild(column);
        this.scroller = view;
        dock.addEventListener("tick", e -> {
            flush();
            // Only relayout when the header's bottom has moved.
            float below = top(ui.ui.rootElement, dock);
            // The layout is only changed when the value actually moves, avoiding a relayout on
            // every tick.
            if (below != top) {
                top = below;
                dock.layout(l -> l.top(below));
            }
            // A focused token's picker opens one tick after its row was scrolled into view.
            if (opening != null) {
                Runnable open = pickers.get(opening);
                opening = null;
                if (open != null) open.run();
            }
            // Wait until the list has been laid out before scrolling to the row.
            if (pending != null && view.viewPort.getContentHeight() > 0) {
                if (rows.containsKey(pending)) reveal(view, column, rows.get(pending));
                // opening is still set when the row is unknown. The pickers lookup then finds
                // nothing and the request is dropped.
                opening = pending;
                pending = null;
            }
        });

        UIElement body = new UIElement().addClass("__dialog_content-container__")
            .addClass("eq_theme_dock_body");
        body.addChild(view);

        Button revert = JsonForm.button("embersquesting.theme.dock.revert", this::revert);
        Button close = JsonForm.button("embersquesting.theme.dock.close", this::discard);
        Button done = JsonForm.button("embersquesting.theme.dock.done", this::done);
        done.addClass("__confirm-button__");
        done.setId("eq_theme_dock_done");
        UIElement foot = new UIElement().addClass("__dialog_button-container__").addClass("eq_theme_dock_foot");
        foot.addChildren(revert, close, done);

        dock.addChildren(head, body, foot);
        // Make room for the dock on the right of the screen.
        ui.ui.rootElement.lss("padding-right", WIDTH + GAP, StyleOrigin.INLINE);
        ui.ui.rootElement.addChild(dock);
        // Restore the scroll position once the list is in place.
        view.verticalScroller.setNormalizedValue(scroll);
        panel = dock;
    }

    /**
     * One token's row: label, a control fitting its value (number, colour or raw text), and a
     * reset to the base's value.
     */
    private UIElement row(ModularUI ui, String token) {
        Label label = QuestHud.label("eq_setting_label", Component.empty());
        Description.fit(label, name(token), new UIElement());
        Component about = Component.translatable("embersquesting.theme.token." + token);
        label.style(s -> s.tooltips(about, Component.literal(token)));

        UIElement slot = new UIElement().addClass("eq_setting_control");
        Label opacity = QuestHud.label("eq_theme_opacity", Component.empty());
        opacity.setDisplay(false);
        String value = shown.get(token);
        // The control is chosen once from the value when the row is built. An edit that changes
        // the value's kind keeps the old control until the next rebuild.
        if (ThemePalettes.NUMBER.matcher(value).matches()) {
            TextField number = new TextField();
            // A decimal point in the starting value picks a float field. Both field kinds accept 0
            // to 64.
            if (value.contains(".")) {
                number.setNumbersOnlyFloat(0, 64);
            } else {
                number.setNumbersOnlyInt(0, 64);
            }
            number.setText(value, false);
            number.addClass("eq_theme_number");
            number.setTextResponder(s -> {
                // Only complete numbers are stored.
                if (ThemePalettes.NUMBER.matcher(s).matches() && !s.equals(shown.get(token))) {
                    put(token, s);
                }
            });
            refreshers.put(token, () -> number.setText(shown.get(token), false));
            slot.addChild(number);
        } else if (ThemePalettes.COLOR.matcher(value).matches()) {
            // The swatch shows the colour through a child chip, over a checker when transparent.
            Button swatch = new Button().noText();
            swatch.addClass("eq_icon_btn");
            swatch.addClass("eq_theme_swatch");
            UIElement chip = new UIElement().addClass("eq_theme_chip");
            // Clicks go through the chip to the swatch.
            chip.setAllowHitTest(false);
            swatch.addChild(chip);
            swatch.setOnClick(e -> pick(ui, token, swatch));
            // Lets a focused token open the same picker the click does.
            pickers.put(token, () -> pick(ui, token, swatch));
            // The field pattern allows partial input while typing. Only values that COLOR accepts
            // after normalising are stored.
            TextField hex = JsonForm.text(shown.get(token), "#?[0-9a-fA-F]{0,8}");
            hex.addClass("eq_theme_hex");
            hex.setTextResponder(s -> {
                // Normalise to a leading '#' and skip values that did not change.
                String full = s.startsWith("#") ? s : "#" + s;
                if (ThemePalettes.COLOR.matcher(full).matches() && !full.equalsIgnoreCase(shown.get(token))) {
                    // Values are stored in lower case, and the comparison ignores case, so
                    // changing only the case is not an edit.
                    put(token, full.toLowerCase(Locale.ROOT));
                    paint(chip, opacity, token);
                }
            });
            refreshers.put(token, () -> {
                paint(chip, opacity, token);
                // The setText calls with false here are meant to refresh the fields without
                // feeding their responders back into put.
                hex.setText(shown.get(token), false);
            });
            paint(chip, opacity, token);
            slot.addChildren(swatch, hex);
        } else {
            TextField text = JsonForm.text(value, ".*");
            text.addClass("eq_theme_text");
            text.setTextResponder(s -> {
                if (!s.equals(shown.get(token))) put(token, s);
            });
            refreshers.put(token, () -> text.setText(shown.get(token), false));
            slot.addChild(text);
        }

        UIElement row = new UIElement().addClass("eq_setting").addClass("eq_theme_row");
        row.setId("eq_theme_" + token);
        row.style(s -> s.tooltips(about, Component.literal(token)));
        // The reset restores the base theme's value and names it in its tooltip.
        String stock = base == null ? null : base.palette().get(token);
        Button reset = new Button();
        reset.setText("\u21BA", false);
        reset.addClass("eq_icon_btn");
        reset.addClass("eq_icon_text");
        reset.addClass("eq_theme_reset");
        reset.setId("eq_theme_reset_" + token);
        if (stock != null) {
            reset.setOnClick(e -> set(token, stock));
            reset.style(s -> s.tooltips(Component.translatable(
                "embersquesting.theme.dock.reset", ThemePalettes.displayName(base.id()), stock)));
        }
        row.addChildren(label, opacity, slot, reset);
        rows.put(token, row);
        resets.put(token, reset);
        mark(token);
        return row;
    }

    /** Shows the reset only when the value differs from the base's. */
    private void mark(String token) {
        Button reset = resets.get(token);
        if (reset != null) reset.setVisible(differs(shown.get(token), base == null ? null : base.palette().get(token)));
    }

    /** Paints the chip; the opacity label appears only for transparent colours. */
    private void paint(UIElement chip, Label opacity, String token) {
        int color = argb(shown.get(token));
        SDFRectTexture fill = new SDFRectTexture();
        fill.setColor(color);
        fill.setRadius(new Vector4f(2));
        // A transparent colour is drawn over a checker.
        IGuiTexture background = color >>> 24 == 0xFF ? fill : new GuiTextureGroup(
            SpriteTexture.of(CHECKER), fill);
        // The tooltip carries the exact value.
        chip.style(s -> s.backgroundTexture(background).tooltips(Component.literal(shown.get(token))));
        int percent = percent(color);
        opacity.setText(Component.literal(percent + "%"));
        opacity.setDisplay(percent < 100);
    }

    /** Opens a colour picker dialog for a token, beside the dock at the swatch's height. */
    private void pick(ModularUI ui, String token, UIElement swatch) {
        // This is captured when the picker opens, so Cancel and Escape both restore the value from
        // before any picking.
        String before = shown.get(token);
        // Restores the value from before the picker opened.
        Runnable cancel = () -> {
            if (!before.equals(shown.get(token))) set(token, before);
        };

        Dialog dialog = new Dialog();
        dialog.addClass("eq_theme_picker");
        dialog.setTitle(Component.translatable("embersquesting.theme.dock.pick", name(token)).getString());
        // Escape cancels the edit.
        dialog.addEventListener("keyDown", e -> {
            // The listener is added with true, so Escape is seen by the dialog's capture phase.
            if (e.keyCode == GLFW.GLFW_KEY_ESCAPE) cancel.run();
        }, true);
        dialog.style(s -> s.backgroundTexture(IGuiTexture.EMPTY));
        // The dialog is placed PICKER + GAP to the left of the dock, so it needs panel to be
        // attached. Its height of 0 is then made auto by the overlay layout below.
        dialog.windowMode(panel.getPositionX() - PICKER - GAP, swatch.getPositionY(), PICKER, 0);
        dialog.overlay.layout(l -> {
            l.heightAuto();
            l.alignSelf(AlignItems.FLEX_START);
        });
        // Keep the dialog on screen once its size is known.
        dialog.overlay.addEventListener("layoutChanged", e -> dialog.overlay.adaptPositionToScreen());

        ColorSelector selector = new ColorSelector();
        selector.layout(l -> {
            l.widthPercent(100);
            l.paddingAll(4);
        });
        selector.setColor(argb(shown.get(token)), false);

        TextField opacity = new TextField();
        opacity.setNumbersOnlyInt(0, 100);
        opacity.setText(String.valueOf(percent(selector.getColor())), false);
        opacity.addClass("eq_theme_number");
        opacity.setId("eq_theme_opacity");
        opacity.setTextResponder(s -> {
            // Only one to three digits are applied. The value is clamped by alpha(), and an
            // unchanged colour is skipped so the listener does not loop.
            if (s.matches("\\d{1,3}")) {
                int c = alpha(selector.getColor(), Integer.parseInt(s));
                if (c != selector.getColor()) selector.setColor(c);
            }
        });
        selector.setOnColorChangeListener(c -> {
            // The hex keeps the alpha byte only when the colour is not opaque.
            set(token, hex(c));
            String text = String.valueOf(percent(c));
            // The field is only updated when the text differs, and with false, so its own
            // responder is not triggered again.
            if (!text.equals(opacity.getText())) opacity.setText(text, false);
        });
        Label name = QuestHud.label("eq_theme_opacity",
            Component.translatable("embersquesting.theme.dock.opacity"));
        name.style(s -> s.tooltips(Component.translatable("embersquesting.theme.dock.opacity.tip")));
        UIElement line = new UIElement().addClass("eq_theme_opacity_row");
        line.addChildren(name, opacity,
            QuestHud.label("eq_theme_opacity", Component.literal("%")));
        // Index 1 puts the opacity line directly after the selector's first child.
        selector.addChildAt(line, 1);
        dialog.addContent(selector);

        Button back = JsonForm.button("embersquesting.theme.dock.cancel", () -> { cancel.run(); dialog.close(); });
        back.setId("eq_theme_picker_cancel");
        Button done = JsonForm.button("embersquesting.theme.dock.done", dialog::close);
        done.addClass("__confirm-button__");
        dialog.addButton(back);
        dialog.addButton(done);

        dialog.show(ui);
    }

    // ----- values -----------------------------------------------------------

    /** Centres a row in the list window. */
    private static void reveal(ScrollerView view, UIElement column, UIElement row) {
        float port = view.viewPort.getContentHeight();
        float range = view.getContainerHeight() - port;
        // When the content fits in the viewport there is nothing to scroll, and the check also
        // avoids dividing by zero.
        if (range <= 0) return;
        // This is the row's offset inside the column, minus half the leftover viewport height, so
        // the row lands centred. It is clamped to the scroll range and normalised to 0..1.
        float offset = row.getPositionY() - column.getPositionY() - (port - row.getSizeHeight()) / 2;
        view.verticalScroller.setNormalizedValue(Mth.clamp(offset, 0, range) / range);
    }

    /** The dock's top: just under the header when the header reaches over the dock, else 0. */
    private static float top(UIElement root, UIElement dock) {
        return root.selectId("eq_header").findFirst()
            .filter(h -> h.isDisplayed() && h.getPositionX() + h.getSizeWidth() > dock.getPositionX())
            .map(h -> h.getPositionY() + h.getSizeHeight() + GAP - root.getPositionY()).orElse(0f);
    }

    /** The inspector toggle's label key for its current state. */
    private static String inspectKey() {
        return ScreenTools.inspecting()
            ? "embersquesting.theme.dock.inspecting"
            : "embersquesting.theme.dock.inspect";
    }

    // ----- helpers ----------------------------------------------------------

    /**
     * Whether a value differs from the base's. Colours compare as ARGB, numbers by value, and
     * anything else as text.
     */
    static boolean differs(String value, @Nullable String stock) {
        // With no base value there is nothing to restore, so the reset stays hidden.
        if (stock == null) return false;
        if (ThemePalettes.COLOR.matcher(value).matches() && ThemePalettes.COLOR.matcher(stock).matches()) {
            // Colours compare as ARGB, so "#336699" and "#ff336699", or values in different cases,
            // count as equal.
            return argb(value) != argb(stock);
        }
        if (ThemePalettes.NUMBER.matcher(value).matches() && ThemePalettes.NUMBER.matcher(stock).matches()) {
            // BigDecimal compares by value, so "2" and "2.0" count as the same, which equals()
            // would not.
            return new BigDecimal(value).compareTo(new BigDecimal(stock)) != 0;
        }
        return !value.equals(stock);
    }

    /** Which group a token reads under — or "other", visibly, rather than vanishing. */
    static String group(String token) {
        // When a token is listed in several groups, the first group in GROUPS wins.
        return GROUPS.stream().filter(g -> g.getValue().contains(token)).map(Map.Entry::getKey)
            .findFirst().orElse("other");
    }

    /** A hex colour as an ARGB int; six digits get an opaque alpha. */
    static int argb(String hex) {
        String digits = hex.substring(1);
        int value = Integer.parseUnsignedInt(digits, 16);
        // Eight digits already carry their alpha, so parseUnsignedInt is needed because values
        // like "ff000000" overflow a signed int. Six digits get 0xFF on top, so "#336699" becomes
        // 0xFF336699. The value must start with one prefix character, which is dropped unparsed.
        return digits.length() == 6 ? (0xFF << 24) | value : value;
    }

    /** The alpha byte as a percent; only a fully opaque byte reads 100. */
    static int percent(int argb) {
        int a = argb >>> 24;
        // A byte just below 0xFF would round to 100, so it is capped at 99 to keep 100% meaning
        // fully opaque. For example 0xFE gives 99, not 100, and 0x80 gives 50.
        return a == 0xFF ? 100 : Math.min(99, Math.round(a * 100f / 255f));
    }

    /** The colour with its alpha byte set from a percent. */
    static int alpha(int argb, int percent) {
        // Rounds to the nearest byte: (percent*255+50)/100, so 50 gives 128 and 100 gives 255. The
        // clamp keeps a typed "150" or "999" within 0..100, and the low 24 bits keep the colour
        // unchanged.
        return (Mth.clamp(percent, 0, 100) * 255 + 50) / 100 << 24 | (argb & 0xFFFFFF);
    }

    /** Back to hex: opaque colours use six digits, transparent ones keep their alpha byte. */
    static String hex(int argb) {
        // Opaque colours drop the alpha byte, so hex(argb("#336699")) round-trips to "#336699".
        // Any other alpha is written with all eight digits, lower case.
        return argb >>> 24 == 0xFF
            ? String.format(Locale.ROOT, "#%06x", argb & 0xFFFFFF)
            : String.format(Locale.ROOT, "#%08x", argb);
    }
}

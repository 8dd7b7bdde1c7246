/*
 * Runs an in-game lab for core shaders found in folder packs. It lists each
 * `assets/<namespace>/shaders/core` shader, previews the selected one in three boxes over a
 * switchable backdrop, and offers input fields for its uniforms and a define list. It then copies
 * the matching `.lss` line that `ShaderLss` builds. The constructor builds the UI and then runs
 * `scan()`, `rebuild()` and `load()`. `load()` reads the declared uniforms, makes a fresh
 * `ShaderTexture`, reports compile errors and rebuilds the fields. Every value or define edit goes
 * through `apply()`, which hands copies to the texture. The static `current` and `host` track the
 * one open lab and its optional standalone screen; `open()` creates both and
 * `close()`/`Host.removed()` clear them.
 */
package dev.pellatec.embersquesting.client.shader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ShaderTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.editor.EditorLayers;
import dev.pellatec.embersquesting.client.editor.JsonForm;
import dev.pellatec.embersquesting.client.editor.Layer;
import dev.pellatec.embersquesting.client.editor.RefPicker;
import dev.pellatec.embersquesting.client.tools.ScreenTemplates;
import dev.pellatec.embersquesting.client.tools.ScreenTools;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.FlexWrap;
import dev.vfyjxf.taffy.style.TaffyDimension;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Layer for previewing core shaders from the folder packs and copying their {@code .lss} line.
 *
 * @see ShaderLss
 * @see ShaderTexture
 */
public class ShaderLab extends Layer {

    /**
     * Used both as a folder below each namespace when scanning disk and as the path prefix of
     * resource ids in `declared()`, so it must keep its trailing slash.
     */
    private static final String CORE = "shaders/core/";
    /**
     * The first entry is the initial backdrop; each name also forms a translation key and must
     * match a case in `backdrop(String)`, unknown names falling back to dark.
     */
    private static final List<String> BACKGROUNDS = List.of("dark", "light", "checker");

    /** Uniforms bound by the engine; they get no input fields. */
    private static final Set<String> BUILTIN = Set.of(
            "ModelViewMat", "ProjMat", "TextureMat", "ScreenSize", "ColorModulator",
            "Light0_Direction", "Light1_Direction", "GlintAlpha", "FogStart", "FogEnd",
            "FogColor", "FogShape", "LineWidth", "GameTime", "ChunkOffset",
            "U_GuiRect", "U_GuiMouse"
    );

    /** Checkerboard backdrop, so transparent shader output stays visible. */
    private static final IGuiTexture CHECKER = new IGuiTexture() {
        // Tiles the box with 8-pixel squares from its top-left corner, clipping the last row and
        // column; for w = 20 the columns start at 0, 8 and 16, and the third is cut to 4 pixels
        // wide.
        @Override
        public void draw(GUIContext context, float x, float y, float w, float h) {
            int s = 8;
            for (int cy = 0; cy * s < h; cy++) {
                for (int cx = 0; cx * s < w; cx++) {
                    int left = (int) x + cx * s;
                    int top = (int) y + cy * s;
                    // The two greys alternate by the parity of cx + cy, so neighbouring cells
                    // always differ.
                    context.graphics.fill(left, top,
                            (int) Math.min(left + s, x + w),
                            (int) Math.min(top + s, y + h),
                            (cx + cy) % 2 == 0 ? 0xFF9A9AA2 : 0xFF5C5C64);
                }
            }
        }
    };

    /**
     * The single open lab; set only by `open()` and cleared in `close()` only when the closing
     * instance is still the current one.
     */
    @Nullable
    private static ShaderLab current;
    /**
     * Set only when `open()` finds no quest screen layers; cleared in `Host.removed()`.
     */
    @Nullable
    private static Host host;

    private final TextField search = new TextField();
    private final VirtualScrollerView<Identifier> list = new VirtualScrollerView<>();
    private final Label empty = new Label();

    /**
     * Restricted to lowercase letters, digits and underscores, but may be empty; it becomes the
     * path of the shader id made by `create()`.
     */
    private final TextField name = JsonForm.text("", "[a-z0-9_]*");
    private final Selector<String> preset = new Selector<>();
    private final Selector<String> pack = new Selector<>();
    private final Label note = new Label();
    /**
     * Every box built by `preview()`, so `backdrop()` and `load()` can restyle them all together.
     */
    private final List<UIElement> previews = new ArrayList<>();

    /**
     * Emptied and refilled wholesale by `fields()` whenever the declarations or a value change.
     */
    private final com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView fields =
            new com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView();
    /**
     * Accepts identifier characters plus spaces and commas; `defines(String)` splits the text and
     * drops invalid tokens.
     */
    private final TextField defineField = JsonForm.text("", "[A-Za-z0-9_ ,]*");
    private final Label error = new Label();
    private final Button copy;
    private final IGuiTexture icon = new ItemStackTexture(new ItemStack(Items.AMETHYST_SHARD));

    /**
     * Only uniforms the user has changed appear here; others show their declared defaults. Each
     * entry is replaced with a new array rather than changed in place, so copies handed to the
     * texture stay consistent.
     */
    private final Map<String, float[]> values = new LinkedHashMap<>();
    private final Set<String> defines = new LinkedHashSet<>();
    /**
     * A sorted map from `scan()`, so the first key is the smallest id.
     */
    private Map<Identifier, Path> files = Map.of();
    /**
     * Reset to empty at the start of each `load()`, so a failed read leaves no stale uniforms.
     */
    private Map<String, ShaderSource.Declared> declared = Map.of();
    @Nullable
    private Identifier selected;
    @Nullable
    private ShaderTexture texture;
    @Nullable
    private UIElement selectedRow;
    /** Drawn behind the shader in every preview. */
    private IGuiTexture backdrop = new ColorRectTexture(0xFF101018);

    public ShaderLab() {
        super("eq_layer_full", Component.translatable("embersquesting.shaderlab.title"));

        // Left: shader selection.
        UIElement left = column(190);
        // The bar gets `rebuild()` as its callback, so the list is refiltered from the search
        // text.
        UIElement searchRow = RefPicker.bar(search, this::rebuild);
        search.textFieldStyle(t -> t.placeholder(
                Component.translatable("embersquesting.shaderlab.search").withStyle(ChatFormatting.GRAY)));
        search.layout(l -> l.widthPercent(100));
        RefPicker.list(list, v -> row(v));
        list.layout(l -> l.widthPercent(100).flex(1));
        UIElement results = RefPicker.results(list, empty, "embersquesting.shaderlab.empty");
        results.layout(l -> l.widthPercent(100).flex(1).minHeight(40));

        preset.setCandidates(ScreenTemplates.SHADERS);
        preset.setCandidateUIProvider(UIElementProvider.text(v -> Component.literal(v == null ? "" : v)));
        // `getFirst()` throws if `ScreenTemplates.SHADERS` is empty, so the template list must
        // have at least one entry.
        preset.setSelected(ScreenTemplates.SHADERS.getFirst(), false);
        List<String> packs = ScreenTools.folderPacks();
        pack.setCandidates(packs);
        pack.setCandidateUIProvider(UIElementProvider.text(v -> Component.literal(v == null ? "" : v)));
        // With no folder packs nothing is preselected, `pack.getValue()` stays null and `create()`
        // reports the missing pack.
        if (!packs.isEmpty()) {
            pack.setSelected(packs.getFirst(), false);
        }
        name.textFieldStyle(t -> t.placeholder(
                Component.translatable("embersquesting.shaderlab.name").withStyle(ChatFormatting.GRAY)));
        note.textStyle(t -> t.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        note.layout(l -> l.widthPercent(100));
        note.setText(Component.empty());
        UIElement create = new UIElement();
        create.layout(l -> l.widthPercent(100).gapAll(2));
        create.addChildren(
                JsonForm.label(Component.translatable("embersquesting.shaderlab.new")),
                JsonForm.row(Component.translatable("embersquesting.shaderlab.name"), name),
                JsonForm.row(Component.translatable("embersquesting.shaderlab.preset"), preset),
                JsonForm.row(Component.translatable("embersquesting.shaderlab.pack"), pack),
                JsonForm.button("embersquesting.shaderlab.create", this::create),
                note);
        // Both selectors fill their row and may shrink below their content width.
        preset.layout(l -> l.flex(1).minWidth(0));
        pack.layout(l -> l.flex(1).minWidth(0));
        left.addChildren(searchRow, results, create);

        // Centre: background choice plus three preview sizes, recoloured as the background is switched.
        Selector<String> back = new Selector<>();
        back.setCandidates(BACKGROUNDS);
        back.setCandidateUIProvider(UIElementProvider.text(
                v -> v == null ? Component.empty()
                        : Component.translatable("embersquesting.shaderlab.background." + v)));
        back.setSelected(BACKGROUNDS.getFirst(), false);
        // Switching the background restyles every preview box already created.
        back.setOnValueChanged(this::backdrop);
        UIElement center = column(256);
        center.layout(l -> l.gapAll(6));
        UIElement small = new UIElement();
        small.layout(l -> l
                .flexDirection(FlexDirection.ROW)
                .gapAll(6)
                .flexShrink(0));
        // Together with the 240 by 120 box below, the previews cover wide, tall and square shapes.
        small.addChildren(preview(100, 160), preview(104, 104));
        center.addChildren(
                JsonForm.row(Component.translatable("embersquesting.shaderlab.background"), back),
                preview(240, 120),
                small);

        // Right: uniform fields, defines and reset.
        fields.layout(l -> l.widthPercent(100).flex(1));
        defineField.textFieldStyle(t -> t.placeholder(
                Component.translatable("embersquesting.shaderlab.defines_hint").withStyle(ChatFormatting.GRAY)));
        defineField.setTextResponder(this::defines);
        // Width 0 skips the fixed width in `column()`, so this column takes the remaining space.
        UIElement right = column(0);
        right.layout(l -> l.flex(1).minWidth(160));
        right.addChildren(fields,
                JsonForm.row(Component.translatable("embersquesting.shaderlab.defines"), defineField),
                JsonForm.button("embersquesting.shaderlab.reset", this::reset));

        UIElement columns = new UIElement().addClass("eq_columns");
        columns.layout(l -> l.height(room(330, 120)));
        columns.addChildren(left, center, right);

        // Compile result in a short scrolling box under the columns.
        error.textStyle(t -> t.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        error.layout(l -> l.widthPercent(100));
        // Holds compile output at a fixed 36-pixel height, so long errors scroll instead of
        // pushing the columns up.
        com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView diagnostics = new com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView();
        diagnostics.layout(l -> l.widthPercent(100).height(36));
        diagnostics.addScrollViewChild(error);
        body.addChildren(columns, diagnostics);

        // Must be assigned before `load()` runs below, because `load()` and `apply()` set its
        // text.
        copy = JsonForm.button("embersquesting.shaderlab.copy_lss", this::copyLss);
        footer.layout(l -> l.flexDirection(FlexDirection.ROW).flexWrap(FlexWrap.WRAP).gapAll(4));
        footer.addChildren(
                copy,
                JsonForm.button("embersquesting.shaderlab.open_file", this::openFile),
                JsonForm.button("embersquesting.shaderlab.reload", this::refresh),
                JsonForm.button("embersquesting.shaderlab.close", this::back));

        // `rebuild()` needs `files` to fill the list; `load()` then runs with no selection and
        // shows the empty or pick message.
        files = scan();
        rebuild();
        load();
    }

    /**
     * Opens the lab and selects {@code shader}. With null, the current selection stays, or the
     * first shader is picked if none is selected.
     */
    public static void open(@Nullable Identifier shader) {
        // Only the first call builds a lab. The local `host` shadows the static field, which is
        // why the standalone screen is reached through `ShaderLab.host`.
        if (current == null) {
            EditorLayers host = QuestScreen.layers();
            if (host == null) {
                ShaderLab.host = new Host();
                Minecraft.getInstance().gui.setScreen(ShaderLab.host);
                host = ShaderLab.host.layers;
            }
            current = new ShaderLab();
            host.push(current);
        }
        // An explicit id is passed to `select()`, which does nothing if it is already selected.
        if (shader != null) {
            current.select(shader);
        } else if (current.selected == null && !current.files.isEmpty()) {
            // Because `files` is sorted, this picks the smallest id.
            current.select(current.files.keySet().iterator().next());
        }
    }

    @Nullable
    public static ShaderLab current() {
        return current;
    }

    public static boolean showing() {
        return current != null;
    }

    /** Rescans the packs and reloads the selected shader, if the lab is open. */
    public static void reload() {
        if (current != null) {
            current.refresh();
        }
    }

    /** Ids of all shaders found in the folder packs. */
    public static List<String> ids() {
        // Rescans the packs on every call and does not read the open lab's `files`; the result is
        // in sorted id order.
        return scan().keySet().stream().map(Identifier::toString).toList();
    }

    // ---- selection ----

    public void select(Identifier id) {
        // Reselecting the same shader keeps its edited values and defines.
        if (id.equals(selected)) {
            return;
        }
        selected = id;
        // Overrides and defines belong to the previous shader, so they are dropped and the define
        // field is emptied to match.
        values.clear();
        defines.clear();
        defineField.setText("", false);
        // Cleared before `rebuild()`, because the recreated row for the new id is highlighted by
        // `row()`.
        selectedRow = null;
        rebuild();
        load();
    }

    /** Sets a uniform's value from outside the GUI, then repaints. */
    public void setUniform(String name, float... value) {
        // The array is cloned so the caller's later changes cannot alter the stored value.
        // `fields()` then redraws the inputs to show it, and the next `load()` drops it if the
        // shader does not declare that uniform with the same length.
        values.put(name, value.clone());
        apply();
        fields();
    }

    public String lss() {
        // Empty with nothing selected; otherwise `ShaderLss` builds the line from the id, current
        // overrides, declarations and defines.
        return selected == null ? "" : ShaderLss.line(selected, values, declared, defines);
    }

    /** Also closes the standalone {@link Host} screen once its last layer is gone. */
    @Override
    public void back() {
        // Inside a quest screen `host` is null and only the layer is popped. The standalone screen
        // is closed only once it has no layers left and is still the screen on display.
        pop();
        Minecraft mc = Minecraft.getInstance();
        if (host != null && host.layers.empty() && mc.gui.screen() == host) {
            mc.gui.setScreen(null);
        }
    }

    @Override
    public void close() {
        // Clears `current` only if this lab is it, then releases the preview texture.
        super.close();
        if (current == this) {
            current = null;
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }

    // ---- list ----

    private static UIElement column(float width) {
        UIElement column = new UIElement();
        column.layout(l -> {
            l.heightPercent(100).gapAll(4);
            if (width > 0) {
                l.width(width).flexShrink(0);
            }
        });
        return column;
    }

    /** A preview box that shows the shader over the current backdrop. */
    private UIElement preview(float width, float height) {
        UIElement element = new UIElement();
        element.layout(l -> l.width(width).height(height).flexShrink(0));
        // The backdrop at creation time is used here; later changes reach this box through
        // `previews`.
        element.style(s -> s.background(backdrop));
        previews.add(element);
        return element;
    }

    private void backdrop(String name) {
        // Any name other than light or checker, including dark, gives the dark fill.
        backdrop = switch (name) {
            case "light" -> new ColorRectTexture(0xFFE8E8EC);
            case "checker" -> CHECKER;
            default -> new ColorRectTexture(0xFF101018);
        };
        for (UIElement element : previews) {
            element.style(s -> s.background(backdrop));
        }
    }

    private void rebuild() {
        // Every whitespace-separated lowercase token must occur in the id string. "foo bar"
        // matches `ns:foo_bar`, and an empty search splits into one empty token, which every id
        // contains, so all ids show.
        String[] tokens = search.getText().trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Identifier> matches = files.keySet().stream()
                .filter(id -> Arrays.stream(tokens).allMatch(id.toString()::contains))
                .toList();
        // The list is about to recreate its rows, so the old row reference would be stale.
        selectedRow = null;
        list.setItems(matches);
        // Exactly one of the list and the empty label is displayed.
        list.setDisplay(!matches.isEmpty());
        empty.setDisplay(matches.isEmpty());
    }

    /** Icon, fitted path, then the namespace at its own width. */
    private UIElement row(Identifier id) {
        UIElement row = new UIElement().addClass("eq_picker_row");
        UIElement icon = new UIElement().addClass("eq_ref_icon");
        icon.style(s -> s.overlay(this.icon));
        Label name = new Label();
        name.addClass("eq_picker_name");
        Description.fit(name, Component.literal(id.getPath()), name);
        Label namespace = JsonForm.label(Component.literal(id.getNamespace()));
        namespace.addClass("eq_hint");
        // The namespace label is fixed to its text width plus 2 and never shrinks, so only the
        // path label gives way in a narrow row.
        int width = Minecraft.getInstance().font.width(id.getNamespace()) + 2;
        namespace.layout(l -> l.width(width).flexBasis(width).flexShrink(0));
        row.addChildren(icon, name, namespace);
        // Rows are recreated on each rebuild, so the selected id regains its highlight here.
        if (id.equals(selected)) {
            highlight(row);
        }
        // The row is highlighted at once. Then `select()` returns early for the same id, or
        // rebuilds the list, whose new row for this id is highlighted again.
        row.addEventListener("mouseClick", e -> {
            highlight(row);
            select(id);
        });
        return row;
    }

    private void highlight(UIElement row) {
        if (selectedRow != null) {
            selectedRow.removeClass("eq_selected");
        }
        selectedRow = row;
        row.addClass("eq_selected");
    }

    /**
     * Keeps `selected` as it is, even if its file vanished, and reloads it from the new scan.
     */
    private void refresh() {
        files = scan();
        rebuild();
        load();
    }

    // ---- preview ----

    private void load() {
        // The previous texture is closed before a new one replaces it.
        if (texture != null) {
            texture.close();
            texture = null;
        }
        declared = Map.of();
        // Any "copied" label from an earlier copy is reset.
        copy.setText(Component.translatable("embersquesting.shaderlab.copy_lss"));

        // With no selection the previews are blanked. The message depends on whether any shader
        // exists, and `fields()` with empty declarations clears the inputs.
        if (selected == null) {
            for (UIElement element : previews) {
                element.style(s -> s.overlay(IGuiTexture.EMPTY));
            }
            error.setText(Component.translatable(files.isEmpty()
                    ? "embersquesting.shaderlab.empty" : "embersquesting.shaderlab.pick"));
            fields();
            return;
        }

        String problem = null;
        // JSON parse failures in `declared()` surface as runtime exceptions; their message, or
        // "null" when absent, is shown instead of a compile check.
        try {
            declared = declared(selected);
        } catch (RuntimeException e) {
            problem = String.valueOf(e.getMessage());
        }
        // Drops overrides the shader no longer declares or whose length changed; a 3-value entry
        // is kept for a 3-component uniform but dropped once it declares 4.
        values.entrySet().removeIf(entry ->
                !declared.containsKey(entry.getKey())
                        || declared.get(entry.getKey()).count() != entry.getValue().length);

        // A preview texture is made even when the declarations could not be read.
        ShaderTexture made = new ShaderTexture(selected);
        texture = made;
        // The texture is configured before it is set as the previews' overlay.
        apply();
        for (UIElement element : previews) {
            element.style(s -> s.overlay(made));
        }

        // The compile check runs only when the declarations were read, so a read error is never
        // hidden by its result.
        if (problem == null) {
            problem = ShaderFiles.compileErrorFull(selected);
        }
        error.setText(problem == null
                ? Component.translatable("embersquesting.shaderlab.compiles").withStyle(ChatFormatting.GREEN)
                : Component.literal(problem).withStyle(ChatFormatting.RED));
        fields();
    }

    /** Hands the current values and defines to the preview texture. */
    private void apply() {
        // The map and set are copied, so later edits reach the texture only through another
        // `apply()`. The texture is cast to `EQShaderTexture`, so it must implement that type.
        if (texture != null) {
            ((EQShaderTexture) texture)
                    .eq$configure(new ShaderArgs(new LinkedHashMap<>(values), new LinkedHashSet<>(defines)));
        }
        // Any edit resets the copy button's label, since the copied line no longer matches.
        copy.setText(Component.translatable("embersquesting.shaderlab.copy_lss"));
    }

    private void fields() {
        fields.clearAllScrollViewChildren();
        for (ShaderSource.Declared pin : declared.values()) {
            // Engine-bound uniforms and any with more than four components get no inputs.
            if (BUILTIN.contains(pin.name()) || pin.count() > 4) {
                continue;
            }
            // Shows the override if one exists, otherwise the declared defaults.
            float[] value = values.getOrDefault(pin.name(), pin.defaults());
            // Float uniforms that ShaderLss treats as colours get a picker instead of number fields.
            if (pin.type().equals("float") && ShaderLss.color(pin.name(), pin.count())) {
                fields.addScrollViewChild(JsonForm.row(
                        Component.literal(pin.name()), colorField(pin.name(), value)));
                continue;
            }
            UIElement line = new UIElement();
            line.layout(l -> l.flexDirection(FlexDirection.ROW).gapAll(2).flex(1));
            // One number field per component, each writing only its own index.
            for (int i = 0; i < value.length; i++) {
                int index = i;
                // Fields may shrink to fit the row.
                TextField field = JsonForm.text(ShaderLss.number(value[i]), "-?[0-9]*\\.?[0-9]*");
                field.layout(l -> l.width(40).flexShrink(1).minWidth(24));
                field.setTextResponder(text -> {
                    // Partial or non-finite input is ignored; the last valid value stays.
                    float parsed;
                    try {
                        parsed = Float.parseFloat(text);
                    } catch (NumberFormatException ignored) {
                        return;
                    }
                    // A long run of digits parses to infinity and is ignored like unparsable text.
                    if (!Float.isFinite(parsed)) {
                        return;
                    }
                    // Clones the current override or the defaults, so the declared default array
                    // is never changed and the other components keep their values.
                    float[] next = values.getOrDefault(pin.name(), pin.defaults()).clone();
                    next[index] = parsed;
                    values.put(pin.name(), next);
                    apply();
                });
                line.addChild(field);
            }
            fields.addScrollViewChild(JsonForm.row(Component.literal(pin.name()), line));
        }
    }

    /**
     * A colour uniform as a swatch that opens a colour picker, beside an editable hex field.
     * The hex applies once a complete 6 or 8 digit value is typed.
     */
    private UIElement colorField(String uniform, float[] rgba) {
        Button swatch = new Button().noText();
        swatch.addClass("eq_icon_btn");
        swatch.addClass("eq_theme_swatch");
        UIElement well = new UIElement().addClass("eq_theme_chip");
        // The chip ignores hits, so clicks fall through to the swatch button.
        well.setAllowHitTest(false);
        swatch.addChild(well);

        // Allows an optional # and up to 8 hex digits while typing; only complete lengths take
        // effect.
        TextField hex = JsonForm.text(ShaderLss.hex(rgba), "#?[0-9a-fA-F]{0,8}");
        hex.addClass("eq_theme_hex");
        hex.layout(l -> l.flex(1).minWidth(0));
        paint(well, argb(rgba));
        hex.setTextResponder(text -> {
            String digits = text.startsWith("#") ? text.substring(1) : text;
            if (digits.length() != 6 && digits.length() != 8) {
                return;
            }
            // Parsed as a long because 8 digits can exceed the int range; "FF112233" is
            // 4279312947, and the int cast keeps its bits as AARRGGBB.
            long parsed = Long.parseLong(digits, 16);
            // 6 digits carry no alpha: assume opaque rather than transparent.
            int argb = (int) (digits.length() == 6 ? 0xFF000000L | parsed : parsed);
            float[] next = rgba(argb);
            values.put(uniform, next);
            paint(well, argb);
            apply();
        });
        // Each click builds a fresh dialog starting from the current override, or from the colour
        // the field was built with.
        swatch.setOnClick(event -> {
            Dialog dialog = new Dialog();
            dialog.addClass("eq_theme_picker");
            dialog.setTitle(uniform);
            dialog.setClickOutsideClose(true);
            dialog.width(TaffyDimension.length(170));
            ColorSelector selector = new ColorSelector();
            selector.layout(l -> l.widthPercent(100).paddingAll(4));
            selector.setColor(argb(values.getOrDefault(uniform, rgba)), false);
            // Each picker change stores new floats and updates the hex text and chip before
            // reconfiguring the texture.
            selector.setOnColorChangeListener(color -> {
                float[] next = rgba(color);
                values.put(uniform, next);
                hex.setText(ShaderLss.hex(next), false);
                paint(well, color);
                apply();
            });
            dialog.addContent(selector);
            Button done = JsonForm.button("embersquesting.theme.dock.done", dialog::close);
            done.addClass("__confirm-button__");
            dialog.addButton(done);
            dialog.show(getModularUI());
        });

        UIElement box = new UIElement();
        box.layout(l -> l.flexDirection(FlexDirection.ROW).gapAll(2).flex(1));
        box.addChildren(swatch, hex);
        return box;
    }

    /** Paints the chip with a rounded fill in the given ARGB colour. */
    private static void paint(UIElement well, int argb) {
        // A new rounded texture is made for each paint rather than recolouring the old one.
        com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture sdf = new com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture();
        sdf.setColor(argb);
        sdf.setRadius(new org.joml.Vector4f(2));
        well.style(s -> s.backgroundTexture(sdf));
    }

    /** ARGB int to RGBA floats in 0..1. */
    private static float[] rgba(int argb) {
        // Alpha uses an unsigned shift so a high byte of 0x80 or more does not turn negative;
        // 0x80FF0000 gives red 1, green 0, blue 0 and alpha about 0.502.
        return new float[] {
                ((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f,
        };
    }

    /**
     * Reads four components, clamps each to 0..1 and rounds; red 1, green 0.5, blue 0, alpha 1
     * gives 0xFFFF8000, since 0.5 times 255 rounds to 128.
     */
    private static int argb(float[] rgba) {
        int r = Math.round(Math.clamp(rgba[0], 0f, 1f) * 255);
        int g = Math.round(Math.clamp(rgba[1], 0f, 1f) * 255);
        int b = Math.round(Math.clamp(rgba[2], 0f, 1f) * 255);
        int a = Math.round(Math.clamp(rgba[3], 0f, 1f) * 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private void defines(String text) {
        defines.clear();
        // Splits on runs of whitespace and commas and keeps identifier-shaped tokens only; "FOO,
        // 2BAR baz" yields FOO and baz, and repeats collapse in the set.
        for (String token : text.split("[\\s,]+")) {
            if (token.matches("[A-Za-z_]\\w*")) {
                defines.add(token);
            }
        }
        apply();
    }

    /**
     * Clears every override and define, then reloads, which also builds a fresh texture.
     */
    private void reset() {
        values.clear();
        defines.clear();
        defineField.setText("", false);
        load();
    }

    // ---- output ----

    private void copyLss() {
        // Nothing is copied without a selection.
        if (selected == null) {
            return;
        }
        Minecraft.getInstance().keyboardHandler.setClipboard(lss());
        // The label stays "copied" until the next `apply()` or `load()` resets it.
        copy.setText(Component.translatable("embersquesting.shaderlab.copied"));
        flash(copy);
    }

    private void openFile() {
        // `files` only holds .json or .fsh paths, so the base name always has an extension to
        // strip below.
        Path file = selected == null ? null : files.get(selected);
        if (file == null) {
            return;
        }
        // Prefers the .fsh beside the listed file, if there is one.
        String base = file.getFileName().toString();
        // For a listed .json this finds the .fsh of the same name; for a listed .fsh it is the
        // file itself.
        Path fsh = file.resolveSibling(base.substring(0, base.lastIndexOf('.')) + ".fsh");
        Util.getPlatform().openFile((Files.exists(fsh) ? fsh : file).toFile());
    }

    private void create() {
        String chosen = pack.getValue();
        // Null when there are no folder packs to choose from.
        if (chosen == null) {
            note.setText(Component.translatable("embersquesting.shaderlab.no_pack").withStyle(ChatFormatting.RED));
            return;
        }
        String id = name.getText();
        // `writeShader()` returns null on success and a message otherwise; a missing preset falls
        // back to the first template.
        Component failure = ScreenTools.writeShader(chosen, id,
                preset.getValue() == null ? ScreenTemplates.SHADERS.getFirst() : preset.getValue());
        if (failure != null) {
            note.setText(failure.copy().withStyle(ChatFormatting.RED));
            return;
        }
        // The pack name becomes the namespace and the typed name the path of the new id.
        Identifier shader = Identifier.fromNamespaceAndPath(chosen, id);
        // The new file only loads if its pack is enabled; otherwise warn instead.
        note.setText(Minecraft.getInstance().getResourcePackRepository().getSelectedIds().contains("file/" + chosen)
                ? Component.translatable("embersquesting.shaderlab.created",
                        ScreenTools.shown(ScreenTools.shaderFile(chosen, id)))
                : Component.translatable("embersquesting.screen.shader.disabled", chosen)
                        .withStyle(ChatFormatting.GOLD));
        name.setText("", false);
        // Rescans first so the new shader is in `files` and shows in the list after `select()`
        // rebuilds it.
        files = scan();
        select(shader);
    }

    // ---- declarations ----

    /** Declared by the fragment the JSON names, so a shader that reuses another one lists its real inputs. */
    private static Map<String, ShaderSource.Declared> declared(Identifier id) {
        // By default the fragment is the id's own .fsh under the core folder.
        Identifier fsh = id.withPath(p -> CORE + p + ".fsh");
        // The JSON comes from the resource manager, while the fragment is read from
        // `ShaderFiles.provider()`.
        Optional<String> json = ShaderFiles.read(Minecraft.getInstance().getResourceManager(),
                id.withPath(p -> CORE + p + ".json"));
        if (json.isPresent()) {
            JsonObject object = JsonParser.parseString(json.get()).getAsJsonObject();
            // A missing or unparsable "fragment" entry leaves the default path.
            Identifier fragment = object.has("fragment")
                    ? Identifier.tryParse(object.get("fragment").getAsString()) : null;
            if (fragment != null) {
                fsh = fragment.withPath(p -> CORE + p + ".fsh");
            }
        }
        // A missing fragment gives no declarations, and so no fields.
        return ShaderFiles.read(ShaderFiles.provider(), fsh)
                .map(ShaderSource::uniforms).orElse(Map.of());
    }

    // ---- scan ----

    /** Core shaders in the folder packs, sorted by id. */
    private static Map<Identifier, Path> scan() {
        // Sorted by id, so the list, the first pick in `open()` and `ids()` all share one order.
        Map<Identifier, Path> found = new TreeMap<>();
        for (Path folder : ScreenTools.packs()) {
            // Walks `assets/<namespace>/shaders/core` in each pack folder; missing folders add
            // nothing.
            for (Path namespace : list(folder.resolve("assets"))) {
                for (Path file : list(namespace.resolve(CORE))) {
                    String base = file.getFileName().toString();
                    boolean json = base.endsWith(".json");
                    if (!json && !base.endsWith(".fsh")) {
                        continue;
                    }
                    // `tryBuild()` returns null for names that are not valid ids, and those files
                    // are skipped.
                    Identifier id = Identifier.tryBuild(
                            namespace.getFileName().toString(),
                            base.substring(0, base.lastIndexOf('.')));
                    // A .json wins over a .fsh of the same name.
                    if (id != null && (json || !found.containsKey(id))) {
                        found.put(id, file);
                    }
                }
            }
        }
        return found;
    }

    private static List<Path> list(Path dir) {
        // A missing path or a non-directory gives an empty list.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // The stream is read into a list before try-with-resources closes it; read errors give an
        // empty list.
        try (Stream<Path> children = Files.list(dir)) {
            return children.toList();
        } catch (IOException | UncheckedIOException e) {
            return List.of();
        }
    }

    /**
     * Standalone screen that owns its own {@link EditorLayers}, used when no {@link QuestScreen}
     * is open to push the lab onto.
     */
    private static final class Host extends ModularUIScreen {
        /**
         * Layer stack of this screen, pushed to by `open()` and closed in `removed()`.
         */
        private final EditorLayers layers;

        private Host() {
            // Builds a full-size root with the game, layout and default quest stylesheets. Escape
            // closing is off, so `keyPressed()` decides what Escape does.
            this(new ModularUI(UI.of(root(), List.of(
                    StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC),
                    StylesheetManager.INSTANCE.getStylesheetSafe(QuestStyles.LAYOUT),
                    StylesheetManager.INSTANCE.getStylesheetSafe(
                            QuestStyles.sheet(QuestStyles.style(QuestStyles.DEFAULT)))))).shouldCloseOnEsc(false));
        }

        private Host(ModularUI modular) {
            super(modular, Component.translatable("embersquesting.shaderlab.title"));
            layers = new EditorLayers(modular);
        }

        private static UIElement root() {
            UIElement root = new UIElement().setId("eq_root").addClass(QuestStyles.rootClass(QuestStyles.DEFAULT));
            root.layout(l -> l.widthPercent(100).heightPercent(100));
            return root;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Escape is handled here only while a layer is open; otherwise the key passes to the
            // default handling.
            Layer top = layers.top();
            if (event.key() == GLFW.GLFW_KEY_ESCAPE && top != null) {
                // Escape closes the topmost dialog that is not a layer first, otherwise the top layer.
                List<UIElement> children = modularUI.ui.rootElement.getChildren();
                // The last root child is the topmost element. A plain dialog there, such as the
                // colour picker, closes before any layer does.
                if (!children.isEmpty() && children.get(children.size() - 1) instanceof Dialog modal
                        && !(modal instanceof Layer)) {
                    modal.close();
                } else {
                    top.escape();
                }
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public void removed() {
            // Closes every layer with the screen and clears the static `host` only if it still
            // points here.
            super.removed();
            layers.closeAll();
            if (ShaderLab.host == this) {
                ShaderLab.host = null;
            }
        }
    }
}

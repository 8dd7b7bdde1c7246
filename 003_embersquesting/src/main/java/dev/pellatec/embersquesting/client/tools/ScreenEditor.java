package dev.pellatec.embersquesting.client.tools;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.UITemplate;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ProgressBar;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.editor.JsonForm;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/**
 * Edits a quest style's {@code .ui.nbt} screen in place: the screen is shown with its style baked
 * in (see {@link ScreenStarts#styled}), a click picks an element, and the dock on the right renames
 * it, sets its classes, adds, moves or removes elements, or adds the elements a missing screen
 * feature needs. Saving takes the style back out and writes the file; the styling itself stays in
 * the pack's sheets, which the auto reload picks up while the editor is open.
 */
public final class ScreenEditor extends ModularUIScreen {
    /**
     * Width of the dock. The dock is laid over the right side of the edited screen rather than
     * beside it, so this much of the screen sits under it.
     */
    private static final int WIDTH = 180;
    private static final int OUTLINE = -49228;

    /** What a new element can be, by its XML tag. */
    private static final Map<String, Supplier<UIElement>> KINDS = new LinkedHashMap<>();

    static {
        // Insertion order is kept, so the kind selector lists these in this order, with "element"
        // first.
        KINDS.put("element", UIElement::new);
        KINDS.put("label", Label::new);
        KINDS.put("button", Button::new);
        KINDS.put("text-field", TextField::new);
        KINDS.put("scroller-view", ScrollerView::new);
        KINDS.put("graph-view", GraphView::new);
        KINDS.put("selector", Selector::new);
        KINDS.put("progress-bar", ProgressBar::new);
    }

    /**
     * The open editor, if any. It is set by open() and cleared only when that same editor is
     * removed.
     */
    @Nullable
    private static ScreenEditor current;

    private final Path file;
    private final Identifier style;
    private final UITemplate before;
    private final List<Identifier> front;
    private final UITemplate styled;
    /** The edited screen, as it is drawn. */
    private final UIElement screen;
    private final Label picked = new Label();
    private final TextField id = JsonForm.text("", "[a-z0-9_]*");
    private final TextField classes = JsonForm.text("", "[a-z0-9_ -]*");
    private final Label note = new Label();
    private UIElement selected;
    private boolean unsaved;

    private ScreenEditor(UI ui, Path file, Identifier style, UITemplate before, List<Identifier> front, UITemplate styled) {
        super(new ModularUI(ui), Component.translatable("embersquesting.screen.editor.title"));
        modularUI.getTaffyTree().enableRounding();
        this.file = file;
        this.style = style;
        this.before = before;
        this.front = front;
        this.styled = styled;
        // The dock is only added below, so at this point the first child is the screen that open()
        // put in.
        screen = ui.rootElement.getChildren().getFirst();
        // selected is never null, because the outline is drawn from it every frame.
        selected = screen;
        // Picks in the capture phase, so the screen's own buttons and fields never act.
        screen.addEventListener("mouseDown", e -> {
            if (e.button == 0 && e.target != null) select(e.target);
            // Stopped for every button, not just the left one, so no click reaches the screen's
            // elements.
            e.stopPropagation();
        }, true);
        ui.rootElement.addChild(dock());
        // Fills the pick label and the id and class fields for the root, and locks its id field.
        select(screen);
    }

    /** Whether the editor is open, which keeps the auto reload scanning without a quest screen. */
    public static boolean showing() {
        return current != null;
    }

    /** Opens the template {@code file}, known to the game as {@code template}, for the style {@code style}. */
    public static void open(Path file, Identifier template, Identifier style) {
        var mc = Minecraft.getInstance();
        QuestStyles.Style found = QuestStyles.get(style);
        UITemplate before;
        try {
            before = ScreenFiles.read(file);
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not open screen template {}: {}", file, e.toString());
            if (mc.player != null) {
                // getMessage() may be null; String.valueOf turns that into text instead of
                // failing.
                mc.player.sendSystemMessage(Component.translatable("embersquesting.screen.editor.unreadable",
                        template.toString(), String.valueOf(e.getMessage())).withStyle(ChatFormatting.RED));
            }
            return;
        }
        // A style that went away in a reload is edited with the bare sheets.
        List<Identifier> front = found == null ? List.of(QuestStyles.LAYOUT) : ScreenStarts.front(found);
        UITemplate styled = ScreenStarts.styled(before, style, front);
        // The screen is built from the styled copy, so it shows with the style applied.
        UI shown = styled.createUI();
        UIElement root = new UIElement().setId("eq_screen_editor");
        root.layout(l -> l.widthPercent(100).heightPercent(100));
        root.addChild(shown.rootElement);
        current = new ScreenEditor(UI.of(root, shown.stylesheets), file, style, before, front, styled);
        mc.gui.setScreen(current);
    }

    @Override
    public void removed() {
        super.removed();
        // open() sets current before switching screens. So when the old editor is removed, current
        // is already the new one and must stay.
        if (current == this) current = null;
    }

    @Override
    public void onClose() {
        // The first close with edits pending only warns; the second lets them go.
        if (unsaved) {
            // Cleared so the next close goes through; any new edit sets it again and brings the
            // warning back.
            unsaved = false;
            note.setText(Component.translatable("embersquesting.screen.editor.discard").withStyle(ChatFormatting.GOLD));
            return;
        }
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The picked element is outlined where it is drawn, transforms included.
        Vector2f a = selected.getWorldMouse(selected.getPositionX(), selected.getPositionY());
        Vector2f b = selected.getWorldMouse(selected.getPositionX() + selected.getSizeWidth(),
                selected.getPositionY() + selected.getSizeHeight());
        // Rounded to whole pixels, with a size of at least 1 so a zero-width or zero-height
        // element still shows. E.g. corners (10.4, 20.6) and (50.5, 20.9) give x 10, y 21, width
        // 41 and height 1.
        int x = Math.round(Math.min(a.x, b.x)), y = Math.round(Math.min(a.y, b.y));
        graphics.outline(x, y, Math.max(1, Math.round(Math.max(a.x, b.x)) - x),
                Math.max(1, Math.round(Math.max(a.y, b.y)) - y), OUTLINE);
    }

    private UIElement dock() {
        UIElement dock = new UIElement().addClass("eq_layer").addClass("eq_screen_editor_dock");
        // Absolute, so the dock overlays the right edge at WIDTH wide and full height, without
        // changing the screen's layout.
        dock.layout(l -> l.positionType(TaffyPosition.ABSOLUTE).right(0).top(0).bottom(0).width(WIDTH).gapAll(3));
        // Drawn above the screen it overlaps.
        dock.style(s -> s.zIndex(1));
        // Clicks in the dock stay out of the screen underneath.
        dock.stopInteractionEventsPropagation();

        Label title = new Label();
        title.addClass("eq_layer_title");
        title.setText(Component.literal(file.getFileName().toString()));
        id.setTextResponder(text -> {
            // Nothing changes for the root, whose id stays fixed, or when the text already equals
            // the id; either way no edit is marked.
            if (selected == screen || text.equals(selected.getId())) return;
            selected.setId(text);
            changed();
        });
        classes.setTextResponder(text -> {
            // Classes starting with "__" belong to LDLib and are kept as they are.
            selected.removeClasses(selected.getClasses().stream().filter(c -> !c.startsWith("__")).toArray(String[]::new));
            // Trimmed first, so leading blanks give no empty first piece. An empty field leaves
            // only the "__" classes.
            for (String cls : text.trim().split("\\s+")) if (!cls.isEmpty()) selected.addClass(cls);
            changed();
        });

        Selector<String> kind = choice(List.copyOf(KINDS.keySet()), Component::literal);
        // A kind is always selected, because the add button looks it up in KINDS without a null
        // check.
        kind.setSelected("element", false);
        // Starts with nothing picked; feature() ignores a null value.
        Selector<String> feature = choice(List.copyOf(ScreenCheck.features().keySet()),
                name -> Component.translatable("embersquesting.screen.feature." + name));
        note.addClass("eq_hint");

        dock.addChildren(title, picked,
                JsonForm.row(Component.translatable("embersquesting.screen.editor.id"), id),
                JsonForm.row(Component.translatable("embersquesting.screen.editor.classes"), classes),
                JsonForm.button("embersquesting.screen.editor.parent", () -> {
                    // The root has no parent to go to. Any other pick's parent is the root or
                    // inside it, since select() only takes those.
                    if (selected != screen) select(selected.getParent());
                }),
                JsonForm.button("embersquesting.screen.editor.up", () -> move(-1)),
                JsonForm.button("embersquesting.screen.editor.down", () -> move(1)),
                JsonForm.button("embersquesting.screen.editor.remove", this::remove),
                JsonForm.row(Component.translatable("embersquesting.screen.editor.kind"), kind),
                JsonForm.button("embersquesting.screen.editor.add", () -> add(KINDS.get(kind.getValue()).get())),
                JsonForm.row(Component.translatable("embersquesting.screen.editor.feature"), feature),
                JsonForm.button("embersquesting.screen.editor.add_feature", () -> feature(feature.getValue())),
                note,
                JsonForm.button("embersquesting.screen.editor.save", this::save),
                JsonForm.button("embersquesting.screen.editor.close", this::onClose));
        return dock;
    }

    private static Selector<String> choice(List<String> values, Function<String, Component> text) {
        Selector<String> selector = new Selector<>();
        // A null value is drawn as empty text.
        selector.setCandidateUIProvider(UIElementProvider.text(v -> v == null ? Component.empty() : text.apply(v)));
        selector.setCandidates(values);
        return selector;
    }

    private void select(UIElement element) {
        // Picks inside the dock or outside the screen keep the last pick.
        if (element != screen && !screen.isAncestorOf(element)) return;
        selected = element;
        picked.setText(Component.literal("<" + element.getElementName() + ">"
                + (element.getId().isEmpty() ? "" : " #" + element.getId())));
        id.setText(element.getId(), false);
        // LDLib's "__" classes are left out here, just as the responder leaves them in place.
        classes.setText(String.join(" ", element.getClasses().stream().filter(c -> !c.startsWith("__")).toList()), false);
        // The screen's root keeps its place; its id is what the quest screen looks for.
        id.setActive(element != screen);
    }

    /** Moves the pick among its siblings, {@code by} places later. */
    private void move(int by) {
        UIElement parent = selected.getParent();
        // The root never moves.
        if (selected == screen || parent == null) return;
        // The pick is taken out first, and its new index counts the list without it. E.g. with [A,
        // B, C] and A moved by 1: at is 1, removing A gives [B, C], and inserting at 1 gives [B,
        // A, C].
        int at = parent.getChildren().indexOf(selected) + by;
        // A move past either end does nothing.
        if (at < 0 || at >= parent.getChildren().size()) return;
        parent.removeChild(selected);
        parent.addChildAt(selected, at);
        changed();
    }

    private void remove() {
        UIElement parent = selected.getParent();
        if (selected == screen || parent == null) return;
        parent.removeChild(selected);
        changed();
        // The parent, which is the root or inside it, becomes the pick because the removed element
        // is no longer in the screen.
        select(parent);
    }

    private void add(UIElement element) {
        // The new element goes inside the pick, even when the pick is a leaf such as a label, and
        // then becomes the pick.
        selected.addChild(element);
        changed();
        select(element);
    }

    /** Adds, under the pick, an element with the right tag for each id of the feature the screen lacks. */
    private void feature(@Nullable String name) {
        if (name == null) return;
        List<String> added = new ArrayList<>();
        for (String wanted : ScreenCheck.features().get(name)) {
            // An id found anywhere in the screen counts as present, not only one under the pick.
            if (screen.selectId(wanted).findAny().isPresent()) continue;
            String tag = ScreenCheck.tag(wanted);
            // A missing tag, or one not in KINDS, gives a plain element.
            UIElement element = KINDS.getOrDefault(tag == null ? "element" : tag, UIElement::new).get();
            selected.addChild(element.setId(wanted));
            added.add(wanted);
        }
        note.setText(Component.translatable("embersquesting.screen.editor.added", added.size()));
        // Only an actual addition marks the screen unsaved.
        if (!added.isEmpty()) changed();
    }

    private void changed() {
        unsaved = true;
        note.setText(Component.translatable("embersquesting.screen.editor.unsaved"));
    }

    /** Writes the screen without the baked-in style, then reloads what changed. */
    private void save() {
        // Works on a copy, so styled keeps its own data for later saves; only the element tree is
        // swapped for the edited one.
        UITemplate edited = styled.copy();
        edited.setData(ScreenStarts.nbt(screen));
        try {
            // Files.write creates or truncates the file, so the whole template is replaced.
            Files.write(file, ScreenFiles.bytes(ScreenStarts.unstyled(edited, before, style, front)));
        } catch (IOException e) {
            note.setText(Component.translatable("embersquesting.screen.editor.save_failed", String.valueOf(e.getMessage()))
                    .withStyle(ChatFormatting.RED));
            // On failure unsaved stays as it was, so closing still warns about pending edits.
            return;
        }
        unsaved = false;
        note.setText(Component.translatable("embersquesting.screen.editor.saved"));
        ScreenTools.saved();
    }
}

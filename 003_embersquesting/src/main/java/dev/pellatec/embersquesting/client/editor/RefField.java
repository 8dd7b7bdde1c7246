package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;

import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A clickable field holding an id of some {@link Kind}: left click opens the matching picker, right click
 *  clears it. In icon mode it is a slot-sized box showing the chosen item. Unknown ids are kept and shown
 *  in red rather than rejected. */
public class RefField extends UIElement {

    public enum Kind {
        ITEM, ITEM_OR_TAG, BLOCK, BLOCK_OR_TAG, ENTITY, ENTITY_OR_TAG,
        FLUID_OR_TAG, ADVANCEMENT, QUEST, DIMENSION, BIOME, STRUCTURE,
        LOOT_TABLE, TABLE, MOD, ENCHANTMENT, POTION, EFFECT, ATTRIBUTE, STAT,
        SOUND, PARTICLE, TRIGGER, PROFESSION
    }
    private final Kind kind;
    private final Consumer<String> onChange;
    /** The slot cell size: icon mode shows the item, or a plus until one is chosen, and names it on hover.
     *  No editable id, the cell is the thing itself. */
    private final boolean box;
    private final UIElement icon = new UIElement().addClass("eq_ref_icon");
    private final Label name = new Label();
    private final Label plus = new Label();
    /**
     * Never null; an empty string means nothing chosen, which refresh, tooltip and display all
     * test for.
     */
    private String value;
    @Nullable
    private Consumer<String> onData;
    /** Whether the item picker offers item data. */
    private boolean data = true;
    /** Accepts only tags; picking anything else flashes the field instead. */
    private boolean tagsOnly;

    public RefField(Kind kind, String value, Consumer<String> onChange) {
        this(kind, value, onChange, false);
    }

    private RefField(Kind kind, String value, Consumer<String> onChange, boolean box) {
        this.kind = kind;
        this.value = value;
        this.onChange = onChange;
        this.box = box;
        if (box) {
            addClass("eq_ref_box");
            plus.setText("+", false);
            plus.addClass("eq_ref_plus");
            icon.addChild(plus);
            addChild(icon);
        } else {
            addClass("eq_ref");
            name.addClass("eq_ref_name");
            addChildren(icon, name, new UIElement().addClass("eq_ref_arrow"));
        }
        // Hover shows the name, a missing-ref warning and the clear hint.
        addEventListener("hoverTooltips", e -> e.hoverTooltips =
                new HoverTooltips(List.copyOf(tooltip()), null, null, null, null));
        // Left opens a picker; right clears back to empty.
        addEventListener("mouseDown", e -> {
            // Button 0 is left and 1 is right; stopping propagation keeps a parent row from also
            // reacting.
            if (e.button == 0) { e.stopPropagation(); open(); }
            else if (e.button == 1) { e.stopPropagation(); pick(""); }
        });
        // Advancement ids come from a client-side snapshot.
        if (kind == Kind.ADVANCEMENT) Refs.snapshotAdvancements();
        // Dragging a stack straight onto the field fills it.
        if (kind == Kind.ITEM || kind == Kind.ITEM_OR_TAG)
            DropTargets.track(this, stack -> pick(ItemPicker.id(stack)));
        refresh();
    }

    /** An icon-mode item field: a slot-sized box. */
    public static RefField icon(String value, Consumer<String> onChange) {
        return new RefField(Kind.ITEM, value, onChange, true);
    }

    /** An item field whose picker offers no item data. */
    public RefField withoutData() {
        data = false;
        return this;
    }

    /** Opens a ref picker that also reports data edits to onData. */
    RefField withData(Consumer<String> onData) {
        this.onData = onData;
        return this;
    }

    RefField tagsOnly() {
        tagsOnly = true;
        return this;
    }

    public String value() {
        return value;
    }

    /** Opens the picker this field calls for. */
    public void open() {
        // Tags-only takes precedence over kind and icon mode and always opens a tag-only item
        // picker.
        if (tagsOnly) {
            QuestScreen.layers().push(new ItemPicker(true, false, value, this::pick).tagsOnly());
            return;
        }
        // Checked in order: icon box, item with data, data listener, then the per-kind default.
        Layer picker = kind == Kind.ITEM && box ? ItemPicker.icon(value, this::pick)
                : kind == Kind.ITEM && data ? new ItemPicker(false, true, value, this::pick)
                : onData != null ? new RefPicker(kind, value, this::pick).withData(onData)
                : picker(kind, value, this::pick);
        QuestScreen.layers().push(picker);
    }

    /** Builds the picker for a kind without needing a field to own it. */
    static Layer picker(Kind kind, String value, Consumer<String> onPick) {
        return switch (kind) {
            case ITEM -> new ItemPicker(false, true, value, onPick).withoutData();
            case ITEM_OR_TAG -> new ItemPicker(true, true, value, onPick);
            case BLOCK -> new BlockPicker(true, true, value, onPick);
            case BLOCK_OR_TAG -> new BlockPicker(true, false, value, onPick);
            // The quest picker returns a list; only its first id is used, and onPick is never
            // called with an empty list because add is disabled with nothing ticked.
            case QUEST -> new QuestPicker("", "", Set.of(), ids -> onPick.accept(ids.getFirst()), null);
            default -> new RefPicker(kind, value, onPick);
        };
    }

    void pick(String id) {
        // Re-picking the current id is a no-op, so onChange only fires on real changes, including
        // clearing an empty field.
        if (id.equals(value)) return;
        // Clearing to empty also fails this check, so a tags-only field flashes on right click
        // instead of clearing.
        if (tagsOnly && !id.startsWith("#")) { Layer.flash(this); return; }
        show(id);
        onChange.accept(id);
    }

    /** Adopts a new id without announcing it. */
    void show(String id) {
        // Skips onChange, for syncing from outside without echoing the value back.
        value = id;
        refresh();
    }

    private void refresh() {
        // The icon box shows a plus until an item is chosen.
        boolean add = box && value.isEmpty();
        plus.setDisplay(add);
        // The overlay is cleared while empty so only the plus shows.
        icon.style(s -> s.overlay(add ? IGuiTexture.EMPTY : Refs.texture(kind, value)));
        Description.fit(name, display(), name);
    }

    private List<Component> tooltip() {
        if (value.isEmpty()) return List.of(
                Component.translatable(box ? "embersquesting.editor.choose_icon" : "embersquesting.editor.choose"));
        List<Component> lines = new ArrayList<>();
        lines.add(box ? Component.translatable("embersquesting.editor.icon_tip", display()) : display());
        // Unknown ids are kept and flagged, not removed.
        if (!Refs.known(kind, value))
            lines.add(Component.translatable("embersquesting.editor.missing_ref").withStyle(ChatFormatting.RED));
        lines.add(Component.translatable("embersquesting.editor.clear_hint").withStyle(ChatFormatting.GRAY));
        return lines;
    }

    private Component display() {
        // Nothing chosen shows a grey prompt; unknown ids show in red.
        if (value.isEmpty()) return Component.translatable("embersquesting.editor.choose").withStyle(ChatFormatting.GRAY);
        return Refs.known(kind, value) ? Refs.name(kind, value)
                : Component.literal(value).withStyle(ChatFormatting.RED);
    }

}

/*
 * Edits one key of a shared JSON object in place. The selector's changes go through choose, which
 * writes the key and then calls fill; fill rebuilds the four number fields, and each field writes
 * its own slot straight into the stored curve array. The fields show only while the key holds a
 * four-element array.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.scene.Easing;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

/**
 * Easing picker: a {@link Selector} over the default, the {@link Easing} presets and
 * {@link #CUSTOM}. Picking {@link #CUSTOM} stores a four-number curve ({@code x1, y1, x2, y2})
 * started from the current preset; the default removes the key and anything else stores the name.
 */
public final class EaseField extends UIElement {

    /**
     * Never stored as text: picking it writes a JSON array instead.
     */
    static final String CUSTOM = "custom";

    private final JsonObject obj;
    private final String key;
    private final UIElement points = new UIElement().addClass("eq_ease_points");

    public EaseField(JsonObject obj, String key) {
        this.obj = obj;
        this.key = key;
        addClass("eq_ease");

        var value = obj.get(key);
        // An array counts as custom and a primitive gives its string; an absent key or any other
        // JSON value gives "", the default.
        String current = value instanceof JsonArray ? CUSTOM
                : value != null && value.isJsonPrimitive() ? value.getAsString() : "";

        // The current value stays on the list even when it is not a known preset, so the selector
        // can display and re-pick it
        var selector = new Selector<String>();
        // distinct keeps first occurrences, so the order is "", then the current value if it is
        // not a preset, then the presets, then custom.
        selector.setCandidates(Stream.of(
                        Stream.of("", current),
                        Arrays.stream(Easing.values()).map(Easing::getSerializedName),
                        Stream.of(CUSTOM))
                .flatMap(s -> s).distinct().toList());
        // A null or empty name gets the default label; other names use their translation key,
        // falling back to the raw name.
        selector.setCandidateUIProvider(UIElementProvider.text(name -> name == null || name.isEmpty()
                ? Component.translatable("embersquesting.editor.ease.default")
                : Component.translatableWithFallback("embersquesting.editor.ease." + name, name)));
        selector.setSelected(current);
        selector.layout(layout -> layout.widthPercent(100));
        selector.setOnValueChanged(this::choose);
        points.addEventListener("hoverTooltips", event ->
                event.hoverTooltips = new HoverTooltips(
                        List.of(Component.translatable("embersquesting.editor.ease.points")),
                        null, null, null, null));
        this.addChildren(selector, points);
        // Shows the fields at once when the stored value is already a curve.
        fill();
    }

    private void choose(String value) {
        if (value.equals(CUSTOM)) {
            // A stored preset name seeds the curve. An unknown name, an absent key or an existing
            // array falls back to EASE_IN_OUT, so re-picking custom resets the points.
            var base = obj.get(key) instanceof JsonElement element && element.isJsonPrimitive()
                    ? preset(element.getAsString()) : Easing.EASE_IN_OUT;
            var curve = new JsonArray();
            curve.add(SceneKeys.num(base.x1)); curve.add(SceneKeys.num(base.y1));
            curve.add(SceneKeys.num(base.x2)); curve.add(SceneKeys.num(base.y2));
            obj.add(key, curve);
        } else if (value.isEmpty()) {
            obj.remove(key);
        } else {
            obj.addProperty(key, value);
        }
        fill();
    }

    private void fill() {
        points.clearAllChildren();
        // An array of any other length hides the fields even though the selector reads custom.
        boolean custom = obj.get(key) instanceof JsonArray curve && curve.size() == 4;
        points.setDisplay(custom);
        if (!custom) return;

        // fields capture this array instance; because choose always calls fill again after
        // replacing the key, they never write into a detached array.
        var curve = obj.getAsJsonArray(key);
        for (int index = 0; index < 4; index++) {
            int slot = index;
            // Non-primitive entries show as "0". The input filter accepts partial text such as "-"
            // or "1." while typing.
            TextField field = JsonForm.text(curve.get(index).isJsonPrimitive()
                    ? curve.get(index).getAsString() : "0", "-?\\d{0,3}(\\.\\d{0,4})?");
            field.addClass("eq_num");
            field.setTextResponder(text -> {
                // Only complete numbers are stored: "1.5" is written, while "1." and "-" leave the
                // slot unchanged.
                if (text.matches("-?\\d{1,3}(\\.\\d{1,4})?")) {
                    curve.set(slot, SceneKeys.num(Double.parseDouble(text)));
                }
            });
            points.addChild(field);
        }
    }

    private static Easing preset(String name) {
        return Arrays.stream(Easing.values())
                .filter(easing -> easing.getSerializedName().equals(name))
                .findFirst().orElse(Easing.EASE_IN_OUT);
    }
}

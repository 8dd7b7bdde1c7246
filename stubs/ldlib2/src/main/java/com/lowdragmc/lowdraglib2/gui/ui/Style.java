// Stand-in for LDLib2's element Style: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.data.Transform2D;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/** Keeps the style values set on an element, by property name. */
public class Style {
    final Map<String, Object> values = new LinkedHashMap<>();

    /** How an element clips its children. */
    public enum Clip {
        NONE, SCISSOR;

        public boolean isScissor() {
            return this == SCISSOR;
        }
    }

    /** Applies a layout edit that inline and sheet values can't override; here simply applied. */
    public static void importantPipeline(Layout layout, Consumer<Layout> edit) {
        edit.accept(layout);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name, T fallback) {
        return (T) values.getOrDefault(name, fallback);
    }

    private Style set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public Style background(IGuiTexture texture) { return set("background", texture); }
    public Style backgroundTexture(IGuiTexture texture) { return set("background", texture); }
    public IGuiTexture backgroundTexture() { return get("background", IGuiTexture.EMPTY); }
    public Style overlay(IGuiTexture texture) { return set("overlay", texture); }
    public Style overlayTexture(IGuiTexture texture) { return set("overlay", texture); }
    public IGuiTexture overlayTexture() { return get("overlay", IGuiTexture.EMPTY); }
    public Style tooltips(Component... lines) { return set("tooltips", List.of(lines)); }
    public List<Component> tooltips() { return get("tooltips", List.of()); }
    public Style color(int color) { return set("color", color); }
    public int color() { return get("color", -1); }
    public Style zIndex(int z) { return set("zIndex", z); }
    public Style transform2D(Transform2D transform) { return set("transform", transform); }
    public Transform2D transform2D() { return (Transform2D) values.computeIfAbsent("transform", k -> new Transform2D()); }
    public Clip clip() { return get("clip", Clip.NONE); }
}

// Stand-in for LDLib2's PropertyRegistry: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public final class PropertyRegistry {
    private static final Map<String, Property<?>> ALL = new LinkedHashMap<>();

    public static final Property<Float> OPACITY = register("opacity", Float.class);
    public static final Property<Integer> COLOR = register("color", Integer.class);
    public static final Property<Integer> TEXT_COLOR = register("text-color", Integer.class);
    public static final Property<IGuiTexture> BACKGROUND = register("background", IGuiTexture.class);
    public static final Property<IGuiTexture> OVERLAY = register("overlay", IGuiTexture.class);
    public static final Property<IGuiTexture> BASE_BACKGROUND = register("base-background", IGuiTexture.class);
    public static final Property<IGuiTexture> HOVER_BACKGROUND = register("hover-background", IGuiTexture.class);
    public static final Property<IGuiTexture> PRESSED_BACKGROUND = register("pressed-background", IGuiTexture.class);

    private PropertyRegistry() {
    }

    private static <T> Property<T> register(String name, Class<T> type) {
        var property = new Property<>(name, type);
        ALL.put(name, property);
        return property;
    }

    public static Collection<Property<?>> all() {
        return ALL.values();
    }

    @Nullable
    public static Property<?> byName(String name) {
        return ALL.get(name);
    }
}

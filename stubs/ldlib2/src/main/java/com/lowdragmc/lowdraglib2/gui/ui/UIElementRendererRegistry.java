// Stand-in for LDLib2's UIElementRendererRegistry: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import java.util.HashMap;
import java.util.Map;

public final class UIElementRendererRegistry {
    private static final Map<Class<?>, UIElementRenderer<?>> RENDERERS = new HashMap<>();

    private UIElementRendererRegistry() {
    }

    public static <T extends UIElement> void register(Class<T> type, UIElementRenderer<? super T> renderer) {
        RENDERERS.put(type, renderer);
    }

    /** The renderer registered for the element's class or its nearest superclass. */
    @SuppressWarnings("unchecked")
    public static <T extends UIElement> UIElementRenderer<? super T> get(T element) {
        for (Class<?> c = element.getClass(); c != null; c = c.getSuperclass()) {
            var renderer = RENDERERS.get(c);
            if (renderer != null) return (UIElementRenderer<? super T>) renderer;
        }
        return new UIElementRenderer<>() {
        };
    }
}

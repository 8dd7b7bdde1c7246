// Stand-in for LDLib2's StyleRule: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

/** One selector of an LSS block with the declarations it sets, as written. */
public class StyleRule {
    /** A declared value as written in the sheet. */
    public static final class Value {
        public final String rawValue;

        Value(String rawValue) {
            this.rawValue = rawValue;
        }
    }

    public final String selector;
    public final int sourceOrder;
    final Map<String, Value> values = new LinkedHashMap<>();

    StyleRule(String selector, int sourceOrder) {
        this.selector = selector;
        this.sourceOrder = sourceOrder;
    }

    @Nullable
    public Value getProperty(Property<?> property) {
        return values.get(property.name);
    }

    /** CSS specificity: ids count 100, classes and pseudo-classes 10, element names 1. */
    public int getSpecificity() {
        int score = 0;
        for (String part : selector.split("[\\s>]+|(?=[.#:])")) {
            if (part.isEmpty() || part.equals("*")) continue;
            score += switch (part.charAt(0)) {
                case '#' -> 100;
                case '.', ':' -> 10;
                default -> 1;
            };
        }
        return score;
    }

    /** Whether the selector matches: its last compound on the element, earlier ones on ancestors in order. */
    public boolean matches(UIElement element) {
        String[] parts = selector.trim().split("\\s+");
        if (!element.matches(strip(parts[parts.length - 1]))) return false;
        UIElement at = element.getParent();
        for (int i = parts.length - 2; i >= 0; i--) {
            if (parts[i].equals(">")) continue;
            while (at != null && !at.matches(strip(parts[i]))) at = at.getParent();
            if (at == null) return false;
            at = at.getParent();
        }
        return true;
    }

    // Pseudo-classes (":hover") depend on live input state, which nothing here tracks.
    private static String strip(String compound) {
        int colon = compound.indexOf(':');
        return colon < 0 ? compound : compound.substring(0, colon);
    }
}

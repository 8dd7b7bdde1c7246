// Stand-in for LDLib2's Stylesheet: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.ArrayList;
import java.util.List;

/** The rules of an LSS sheet: {@code selector, selector { property: value; ... }} blocks. */
public class Stylesheet {
    public static final Stylesheet EMPTY = new Stylesheet();

    private final List<StyleRule> rules = new ArrayList<>();
    private String name = "";

    public static Stylesheet parse(String text) {
        var sheet = new Stylesheet();
        sheet.read(text);
        return sheet;
    }

    private void read(String text) {
        String source = text.replaceAll("(?s)/\\*.*?\\*/", "");
        int at = 0;
        while (true) {
            int open = source.indexOf('{', at);
            if (open < 0) return;
            int close = source.indexOf('}', open);
            if (close < 0) throw new IllegalArgumentException("unclosed block in stylesheet " + name);
            String body = source.substring(open + 1, close);
            for (String selector : source.substring(at, open).split(",")) {
                if (selector.isBlank()) continue;
                var rule = new StyleRule(selector.trim(), rules.size());
                for (String declaration : body.split(";")) {
                    int colon = declaration.indexOf(':');
                    if (colon > 0) rule.values.put(declaration.substring(0, colon).trim(),
                            new StyleRule.Value(declaration.substring(colon + 1).trim()));
                }
                rules.add(rule);
            }
            at = close + 1;
        }
    }

    public List<StyleRule> getRules() {
        return rules;
    }

    /** The rules whose selector matches the element, in source order. */
    public List<StyleRule> calculateValues(UIElement element) {
        return rules.stream().filter(rule -> rule.matches(element)).toList();
    }

    public void merge(Stylesheet other) {
        rules.addAll(other.rules);
    }

    public void clear() {
        rules.clear();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for LDLib2's UI: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ProgressBar;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TabView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A root element and the stylesheets that apply to it. */
public class UI {
    /** XML tag of each element kind; the first tag a class is listed under is the one it is written with. */
    private static final Map<String, Class<? extends UIElement>> TAGS = new LinkedHashMap<>();

    static {
        TAGS.put("element", UIElement.class);
        TAGS.put("root", UIElement.class);
        TAGS.put("label", Label.class);
        TAGS.put("text", TextElement.class);
        TAGS.put("button", Button.class);
        TAGS.put("text-field", TextField.class);
        TAGS.put("text-area", TextArea.class);
        TAGS.put("toggle", Toggle.class);
        TAGS.put("selector", Selector.class);
        TAGS.put("scroller-view", ScrollerView.class);
        TAGS.put("graph-view", GraphView.class);
        TAGS.put("item-slot", ItemSlot.class);
        TAGS.put("scene", Scene.class);
        TAGS.put("tab-view", TabView.class);
        TAGS.put("progress-bar", ProgressBar.class);
        TAGS.put("color-selector", ColorSelector.class);
    }

    public final UIElement rootElement;
    public final List<Stylesheet> stylesheets;

    protected UI(UIElement rootElement, List<Stylesheet> stylesheets) {
        this.rootElement = rootElement;
        this.stylesheets = stylesheets;
    }

    public static UI of(UIElement root) {
        return new UI(root, new ArrayList<>());
    }

    public static UI of(UIElement root, List<Stylesheet> stylesheets) {
        return new UI(root, new ArrayList<>(stylesheets));
    }

    /**
     * Reads an {@code <ldlib2-ui>} document: its {@code <root>} element tree, {@code <style>} text and
     * {@code <stylesheet location="ns:path"/>} references.
     */
    public static UI of(Document document) {
        UIElement root = new UIElement();
        List<Stylesheet> sheets = new ArrayList<>();
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element element)) continue;
            switch (element.getTagName()) {
                case "root" -> read(element, root);
                case "style" -> sheets.add(Stylesheet.parse(element.getTextContent()));
                case "stylesheet" -> {
                    Identifier location = Identifier.tryParse(element.getAttribute("location"));
                    if (location != null) sheets.add(StylesheetManager.INSTANCE.getStylesheetSafe(location));
                }
                default -> {
                }
            }
        }
        return new UI(root, sheets);
    }

    private static void read(Element xml, UIElement into) {
        if (xml.hasAttribute("id")) into.setId(xml.getAttribute("id"));
        for (String cls : xml.getAttribute("class").split("\\s+")) if (!cls.isEmpty()) into.addClass(cls);
        for (String declaration : xml.getAttribute("style").split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) into.lss(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim(), StyleOrigin.INLINE);
        }
        boolean nested = false;
        for (Node node = xml.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child) {
                nested = true;
                UIElement made = create(child.getTagName());
                read(child, made);
                into.addChild(made);
            }
        }
        String text = xml.hasAttribute("text") ? xml.getAttribute("text") : nested ? "" : xml.getTextContent().strip();
        if (!text.isEmpty()) {
            if (into instanceof TextElement label) label.setText(text);
            else if (into instanceof Button button) button.setText(text, false);
        }
    }

    /** A new element of the kind an XML tag names; unknown tags give plain elements. */
    public static UIElement create(String tag) {
        try {
            var ctor = TAGS.getOrDefault(tag, UIElement.class).getDeclaredConstructor();
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create <" + tag + ">", e);
        }
    }

    static String tagOf(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (var entry : TAGS.entrySet()) if (entry.getValue() == c) return entry.getKey();
        return "element";
    }

    public Stream<UIElement> selectId(String id) {
        return rootElement.selectId(id);
    }

    public <T extends UIElement> Stream<T> selectId(String id, Class<T> type) {
        return rootElement.selectId(id, type);
    }
}

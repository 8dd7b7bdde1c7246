// Stand-in for LDLib2's UIElement: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.data.Transform2D;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.Property;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/** A node of the UI tree: children, id, classes, layout and style values, listeners. Draws nothing. */
public class UIElement {
    private final List<UIElement> children = new ArrayList<>();
    @Nullable private UIElement parent;
    @Nullable ModularUI modularUI;
    private String id = "";
    private final Set<String> classes = new LinkedHashSet<>();
    private final Layout layout = new Layout();
    private final Style style = new Style();
    private final Map<String, List<UIEventListener>> listeners = new LinkedHashMap<>();
    private final Map<String, Object> lss = new LinkedHashMap<>();
    private final List<Stylesheet> localSheets = new ArrayList<>();
    private boolean display = true, visible = true, active = true, focusable;
    boolean hitTest = true;

    // --- tree ---
    public UIElement addChild(@Nullable UIElement child) {
        return child == null ? this : addChildAt(child, children.size());
    }

    public UIElement addChildAt(UIElement child, int index) {
        if (child.parent != null) child.parent.children.remove(child);
        children.add(Math.min(Math.max(index, 0), children.size()), child);
        child.parent = this;
        return this;
    }

    public UIElement addChildren(UIElement... add) {
        for (UIElement child : add) addChild(child);
        return this;
    }

    public boolean removeChild(UIElement child) {
        if (!children.remove(child)) return false;
        child.parent = null;
        child.onRemoved();
        return true;
    }

    /** Called once the element has left its parent; fires "removed". */
    protected void onRemoved() {
        fire("removed");
    }

    public void removeSelf() {
        if (parent != null) parent.removeChild(this);
    }

    public void clearAllChildren() {
        for (UIElement child : List.copyOf(children)) removeChild(child);
    }

    public List<UIElement> getChildren() {
        return children;
    }

    @Nullable
    public UIElement getParent() {
        return parent;
    }

    public boolean isAncestorOf(@Nullable UIElement other) {
        for (UIElement e = other; e != null; e = e.parent) if (e == this) return true;
        return false;
    }

    @Nullable
    public ModularUI getModularUI() {
        for (UIElement e = this; e != null; e = e.parent) if (e.modularUI != null) return e.modularUI;
        return null;
    }

    /** This element and its descendants, depth first. */
    public Stream<UIElement> stream() {
        return Stream.concat(Stream.of(this), children.stream().flatMap(UIElement::stream));
    }

    /** Elements matching a simple selector: {@code name}, {@code #id}, {@code .class} or a compound of them. */
    public Stream<UIElement> select(String selector) {
        return stream().filter(e -> e.matches(selector.trim()));
    }

    public <T extends UIElement> Stream<T> select(String selector, Class<T> type) {
        return select(selector).filter(type::isInstance).map(type::cast);
    }

    public Stream<UIElement> selectId(String id) {
        return stream().filter(e -> e.id.equals(id));
    }

    public <T extends UIElement> Stream<T> selectId(String id, Class<T> type) {
        return selectId(id).filter(type::isInstance).map(type::cast);
    }

    public boolean matches(String selector) {
        var parts = selector.split("(?=[.#])");
        for (String part : parts) {
            if (part.isEmpty() || part.equals("*")) continue;
            boolean ok = switch (part.charAt(0)) {
                case '.' -> classes.contains(part.substring(1));
                case '#' -> id.equals(part.substring(1));
                default -> getElementName().equals(part);
            };
            if (!ok) return false;
        }
        return true;
    }

    /** A detached copy of this element and its subtree. */
    public UIElement copy() {
        UIElement copy;
        try {
            var ctor = getClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            copy = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            copy = new UIElement();
        }
        copyInto(copy);
        return copy;
    }

    /** Copies this element's state into another of its kind; children go into its built-in parts where they match. */
    protected void copyInto(UIElement copy) {
        copy.id = id;
        copy.classes.addAll(classes);
        copy.layout.values.putAll(layout.values);
        copy.style.values.putAll(style.values);
        copy.lss.putAll(lss);
        copy.display = display;
        copy.visible = visible;
        for (int i = 0; i < children.size(); i++) {
            UIElement child = children.get(i);
            if (i < copy.children.size() && copy.children.get(i).getClass() == child.getClass()) child.copyInto(copy.children.get(i));
            else copy.addChild(child.copy());
        }
    }

    /** Writes the subtree: id, tag, classes and the children in order. */
    public void serialize(ValueOutput out) {
        out.putString("id", id);
        out.putString("element", getElementName());
        out.putString("classes", String.join(" ", classes));
        out.putInt("children", children.size());
        for (int i = 0; i < children.size(); i++) children.get(i).serialize(out.child("child" + i));
    }

    /**
     * Reads what {@link #serialize} wrote. Saved children are read into the existing child at the same
     * place when it has the same tag (an element's built-in parts), otherwise made from their tag.
     */
    public void deserialize(ValueInput in) {
        id = in.getStringOr("id", id);
        classes.clear();
        for (String c : in.getStringOr("classes", "").split(" ")) if (!c.isEmpty()) classes.add(c);
        int count = in.getIntOr("children", 0);
        for (int i = 0; i < count; i++) {
            int at = i;
            in.child("child" + i).ifPresent(data -> {
                String tag = data.getStringOr("element", "element");
                UIElement child = at < children.size() && children.get(at).getElementName().equals(tag) ? children.get(at) : null;
                if (child == null) addChild(child = UI.create(tag));
                child.deserialize(data);
            });
        }
    }

    // --- id, classes, local sheets ---
    public String getId() {
        return id;
    }

    public UIElement setId(String id) {
        this.id = id;
        return this;
    }

    /** The element's kind as named in XML and LSS selectors. */
    public String name() {
        return UI.tagOf(getClass());
    }

    public String getElementName() {
        return name();
    }

    public Set<String> getClasses() {
        return classes;
    }

    public boolean hasClass(String name) {
        return classes.contains(name);
    }

    public UIElement addClass(String name) {
        classes.add(name);
        return this;
    }

    public UIElement addClasses(String... names) {
        for (String name : names) addClass(name);
        return this;
    }

    public UIElement removeClass(String name) {
        classes.remove(name);
        return this;
    }

    public UIElement removeClasses(String... names) {
        for (String name : names) removeClass(name);
        return this;
    }

    public UIElement addLocalStylesheet(Stylesheet sheet) {
        localSheets.add(sheet);
        return this;
    }

    public UIElement removeLocalStylesheet(Stylesheet sheet) {
        localSheets.remove(sheet);
        return this;
    }

    /** Sets (or with null clears) one inline LSS property. */
    public UIElement lss(String property, @Nullable Object value, StyleOrigin origin) {
        if (value == null) lss.remove(property);
        else lss.put(property, value);
        return this;
    }

    // --- layout and style ---
    public Layout getLayout() {
        return layout;
    }

    public Layout getTaffyStyle() {
        return layout;
    }

    /**
     * This does nothing in the stub, which has no layout engine; in LDLib2 it marks the element's
     * layout to be computed again.
     */
    public void markTaffyStyleDirty() {
    }

    public UIElement layout(Consumer<Layout> edit) {
        edit.accept(layout);
        return this;
    }

    /** Takes the width, height and flex-grow that the sheets' matching rules declare (the most specific, then the last), where code set none. */
    void sheetLayout(List<Stylesheet> sheets) {
        for (String name : List.of("width", "height", "flex-grow")) {
            var property = new Property<>(name, String.class);
            sheets.stream().flatMap(sheet -> sheet.calculateValues(this).stream()).filter(rule -> rule.getProperty(property) != null)
                    .reduce((a, b) -> b.getSpecificity() >= a.getSpecificity() ? b : a)
                    .ifPresent(rule -> layout.values.putIfAbsent(name.equals("flex-grow") ? "flexGrow" : name, length(rule.getProperty(property).rawValue)));
        }
    }

    private static Object length(String raw) {
        try {
            return raw.endsWith("%") ? raw : Float.parseFloat(raw);
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    public Style getStyle() {
        return style;
    }

    public UIElement style(Consumer<Style> edit) {
        edit.accept(style);
        return this;
    }

    public UIElement transform(Consumer<Transform2D> edit) {
        edit.accept(style.transform2D());
        return this;
    }

    public UIElement animation(Consumer<Animation> edit) {
        edit.accept(new Animation(this));
        return this;
    }

    /**
     * Layout results: with no layout engine, the plain lengths that were set, percentages of the parent's size,
     * and the parent's whole size for an element that grows and has no length of its own.
     */
    public float getPositionX() {
        return (parent == null ? 0 : parent.getPositionX()) + layout.number("left");
    }

    public float getPositionY() {
        return (parent == null ? 0 : parent.getPositionY()) + layout.number("top");
    }

    public float getSizeWidth() {
        return size("width", true);
    }

    public float getSizeHeight() {
        return size("height", false);
    }

    private float size(String name, boolean wide) {
        if (layout.get(name) instanceof String length && length.endsWith("%") && parent != null) {
            float share = Float.parseFloat(length.substring(0, length.length() - 1)) / 100f;
            return share * (wide ? parent.getSizeWidth() : parent.getSizeHeight());
        }
        if (!(layout.get(name) instanceof Number) && layout.number("flexGrow") > 0 && parent != null)
            return wide ? parent.getSizeWidth() : parent.getSizeHeight();
        return layout.number(name);
    }

    public float getContentX() {
        return getPositionX() + layout.number("paddingLeft");
    }

    public float getContentY() {
        return getPositionY() + layout.number("paddingTop");
    }

    public float getContentWidth() {
        return Math.max(0, getSizeWidth() - layout.number("paddingLeft") - layout.number("paddingRight"));
    }

    public float getContentHeight() {
        return Math.max(0, getSizeHeight() - layout.number("paddingTop") - layout.number("paddingBottom"));
    }

    public float getPaddingHeight() {
        return layout.number("paddingTop") + layout.number("paddingBottom");
    }

    /** Positions are kept in screen space (no element transforms are applied), so these are identities. */
    public Vector2f localToWorld(Vector2f local) {
        return new Vector2f(local);
    }

    public Vector2f getLocalMouse(float x, float y) {
        return new Vector2f(x, y);
    }

    public Vector2f getWorldMouse(float x, float y) {
        return new Vector2f(x, y);
    }

    /** Moves the element back inside its UI's screen when it sticks out. */
    public void adaptPositionToScreen() {
        ModularUI ui = getModularUI();
        if (ui == null) return;
        float x = Math.clamp(getPositionX(), 0, Math.max(0, ui.getWidth() - getSizeWidth()));
        float y = Math.clamp(getPositionY(), 0, Math.max(0, ui.getHeight() - getSizeHeight()));
        float dx = x - getPositionX(), dy = y - getPositionY();
        if (dx != 0 || dy != 0) layout(l -> l.left(layout.number("left") + dx).top(layout.number("top") + dy));
    }

    // --- state ---
    public UIElement setDisplay(boolean display) {
        this.display = display;
        return this;
    }

    public boolean isDisplayed() {
        return display && (parent == null || parent.isDisplayed());
    }

    public UIElement setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public UIElement setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public UIElement setAllowHitTest(boolean allow) {
        hitTest = allow;
        return this;
    }

    public UIElement setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public boolean isFocused() {
        ModularUI ui = getModularUI();
        return ui != null && ui.getFocusedElement() == this;
    }

    public void focus() {
        ModularUI ui = getModularUI();
        if (ui != null) ui.requestFocus(this);
    }

    public void blur() {
        ModularUI ui = getModularUI();
        if (ui != null && ui.getFocusedElement() == this) ui.clearFocus();
    }

    public boolean isHover() {
        ModularUI ui = getModularUI();
        return ui != null && ui.getLastHoveredElement() == this;
    }

    public boolean isSelfOrChildHover() {
        ModularUI ui = getModularUI();
        return ui != null && isAncestorOf(ui.getLastHoveredElement());
    }

    /** Whether a point in this element's coordinates is inside it, for hit testing. */
    public boolean isIntersectWithPoint(double x, double y) {
        return x >= getPositionX() && y >= getPositionY() && x < getPositionX() + getSizeWidth() && y < getPositionY() + getSizeHeight();
    }

    public boolean isTextInput() {
        return false;
    }

    public boolean isCulled() {
        return false;
    }

    // --- events ---
    public UIElement addEventListener(String type, UIEventListener listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
        return this;
    }

    /**
     * The capture flag is ignored in this stub, so the listener joins the same list as any other;
     * LDLib2 keeps capture listeners apart and runs them on the way down to the target.
     */
    public UIElement addEventListener(String type, UIEventListener listener, boolean capture) {
        return addEventListener(type, listener);
    }

    public UIElement removeEventListener(String type, UIEventListener listener) {
        var list = listeners.get(type);
        if (list != null) list.remove(listener);
        return this;
    }

    /** Calls this element's listeners for the event, stopping when one stops propagation. */
    public void dispatch(UIEvent event) {
        event.currentElement = this;
        // Only this element's own listeners run here, with no capture or bubble pass through its
        // ancestors, unlike LDLib2, where an event travels the tree.
        for (UIEventListener listener : List.copyOf(listeners.getOrDefault(event.type, List.of()))) {
            listener.onUIEvent(event);
            if (event.isImmediatePropagationStopped()) return;
        }
    }

    /** Fires a plain event of the given type at this element. */
    public UIEvent fire(String type) {
        UIEvent event = UIEvent.create(type);
        event.target = this;
        dispatch(event);
        return event;
    }

    public void stopInteractionEventsPropagation() {
        for (String type : List.of("mouseDown", "mouseUp", "mouseClick", "doubleClick", "mouseWheel", "mouseMove"))
            addEventListener(type, UIEvent::stopPropagation);
    }

    public void startDrag(@Nullable Object dragging, @Nullable IGuiTexture texture) {
        ModularUI ui = getModularUI();
        if (ui != null) ui.dragHandler.startDrag(dragging, texture, this);
    }

    // --- drawing hooks: the hooks are called as a frame draws the tree; nothing is drawn ---
    /** Its background texture, then what its renderer draws: its own additions, then its children; a hidden element draws nothing. */
    public void drawInBackground(IGUIContext context) {
        if (!display || !visible) return;
        drawBackgroundTexture(context);
        UIElementRendererRegistry.get(this).drawContents(this, context);
    }

    public void drawBackgroundAdditional(IGUIContext context) {
    }

    public void drawBackgroundAdditional(GUIContext context) {
        drawBackgroundAdditional((IGUIContext) context);
    }

    public void drawBackgroundTexture(IGUIContext context) {
    }
}

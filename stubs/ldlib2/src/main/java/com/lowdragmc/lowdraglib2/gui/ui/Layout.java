// Stand-in for LDLib2's element layout (its flexbox style over Taffy): only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.FlexWrap;
import dev.vfyjxf.taffy.style.TaffyPosition;
import dev.vfyjxf.taffy.style.TaffyStyle;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps every layout value set on an element, or given it by its sheets, by property name; UIElement reads its size from them. */
public class Layout {
    public final TaffyStyle style = new TaffyStyle();
    final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Setters here only record the value by name and never change the TaffyStyle in style, whereas
     * LDLib2's layout sets these values on the Taffy style it lays out with.
     */
    private Layout set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public Object get(String name) {
        return values.get(name);
    }

    /** A plain length that was set, or 0. */
    public float number(String name) {
        return values.get(name) instanceof Number n ? n.floatValue() : 0;
    }

    public Layout width(float v) { return set("width", v); }
    public Layout height(float v) { return set("height", v); }
    public Layout widthPercent(float v) { return set("width", v + "%"); }
    public Layout heightPercent(float v) { return set("height", v + "%"); }
    public Layout heightAuto() { return set("height", "auto"); }
    public Layout minWidth(float v) { return set("minWidth", v); }
    public Layout minHeight(float v) { return set("minHeight", v); }
    public Layout maxWidth(float v) { return set("maxWidth", v); }
    public Layout maxHeight(float v) { return set("maxHeight", v); }
    public Layout maxWidthPercent(float v) { return set("maxWidth", v + "%"); }
    public Layout maxHeightPercent(float v) { return set("maxHeight", v + "%"); }
    public Layout aspectRatio(float v) { return set("aspectRatio", v); }
    public Layout setAspectRatio(float v) { return aspectRatio(v); }
    public Layout left(float v) { return set("left", v); }
    public Layout leftPercent(float v) { return set("left", v + "%"); }
    public Layout leftAuto() { return set("left", "auto"); }
    public Layout top(float v) { return set("top", v); }
    public Layout right(float v) { return set("right", v); }
    public Layout bottom(float v) { return set("bottom", v); }
    public Layout positionType(TaffyPosition v) { return set("position", v); }
    public Layout flex(float v) { return set("flex", v); }
    public Layout flexGrow(float v) { return set("flexGrow", v); }
    public Layout flexShrink(float v) { return set("flexShrink", v); }
    public Layout flexBasis(float v) { return set("flexBasis", v); }
    public Layout flexDirection(FlexDirection v) { return set("flexDirection", v); }
    public Layout flexWrap(FlexWrap v) { return set("flexWrap", v); }
    public Layout justifyContent(AlignContent v) { return set("justifyContent", v); }
    public Layout alignItems(AlignItems v) { return set("alignItems", v); }
    public Layout alignSelf(AlignItems v) { return set("alignSelf", v); }
    public Layout gapAll(float v) { return set("gap", v); }
    public Layout paddingAll(float v) {
        return paddingLeft(v).set("paddingRight", v).set("paddingTop", v).set("paddingBottom", v);
    }
    public Layout paddingLeft(float v) { return set("paddingLeft", v); }
    public Layout paddingHorizontal(float v) { return paddingLeft(v).set("paddingRight", v); }
    public Layout marginTop(float v) { return set("marginTop", v); }
    public Layout marginRight(float v) { return set("marginRight", v); }
    public Layout marginVertical(float v) { return set("marginTop", v).set("marginBottom", v); }
    public Layout marginHorizontalAuto() { return set("marginLeft", "auto").set("marginRight", "auto"); }
}

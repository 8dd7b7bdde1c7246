// Stand-in for LDLib2's UITemplate: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;

/** A saved element tree (as written by {@link UIElement#serialize}), its own LSS text and its sheets. */
public class UITemplate {
    private CompoundTag data;
    private final String lss;
    private final List<Identifier> stylesheets;

    private UITemplate(CompoundTag data, String lss, List<Identifier> stylesheets) {
        this.data = data;
        this.lss = lss;
        this.stylesheets = stylesheets;
    }

    public static UITemplate of(CompoundTag data, String lss, Identifier... stylesheets) {
        return new UITemplate(data, lss, new ArrayList<>(Arrays.asList(stylesheets)));
    }

    public UITemplate copy() {
        return new UITemplate(data.copy(), lss, new ArrayList<>(stylesheets));
    }

    public List<Identifier> getStylesheets() {
        return stylesheets;
    }

    public CompoundTag getData() {
        return data;
    }

    public void setData(CompoundTag data) {
        this.data = data;
    }

    public String getLss() {
        return lss;
    }

    /** Rebuilds the saved tree into the given root. */
    public void initUI(UIElement root) {
        root.deserialize(TagValueInput.create(ProblemReporter.DISCARDING, Platform.getFrozenRegistry(), data));
    }

    public UI createUI() {
        UIElement root = new UIElement();
        initUI(root);
        List<Stylesheet> sheets = new ArrayList<>();
        stylesheets.forEach(id -> sheets.add(StylesheetManager.INSTANCE.getStylesheetSafe(id)));
        if (!lss.isBlank()) sheets.add(Stylesheet.parse(lss));
        return UI.of(root, sheets);
    }
}

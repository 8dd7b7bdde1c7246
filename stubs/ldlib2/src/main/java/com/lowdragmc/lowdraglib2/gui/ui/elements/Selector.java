// Stand-in for LDLib2's Selector: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** A drop-down choice among candidates; the shown element is made by the candidate provider. */
public class Selector<T> extends UIElement {
    private List<T> candidates = new ArrayList<>();
    @Nullable private T value;
    private UIElementProvider<T> candidateUIProvider = UIElementProvider.text(v -> Component.literal(String.valueOf(v)));
    @Nullable private Consumer<T> onValueChanged;
    private final UIElement shown = new UIElement();

    public Selector() {
        addChild(shown);
    }

    public Selector<T> setCandidates(List<T> candidates) {
        this.candidates = new ArrayList<>(candidates);
        return this;
    }

    public List<T> getCandidates() {
        return candidates;
    }

    public Selector<T> setCandidateUIProvider(UIElementProvider<T> provider) {
        candidateUIProvider = provider;
        refresh();
        return this;
    }

    @Nullable
    public T getValue() {
        return value;
    }

    public Selector<T> setSelected(@Nullable T value) {
        return setSelected(value, true);
    }

    /** With notify unset the change listener isn't called. */
    public Selector<T> setSelected(@Nullable T value, boolean notify) {
        boolean changed = !Objects.equals(this.value, value);
        this.value = value;
        refresh();
        if (changed && notify && onValueChanged != null) onValueChanged.accept(value);
        return this;
    }

    public Selector<T> setValue(@Nullable T value, boolean notify) {
        return setSelected(value, notify);
    }

    public Selector<T> setOnValueChanged(Consumer<T> listener) {
        onValueChanged = listener;
        return this;
    }

    private void refresh() {
        shown.clearAllChildren();
        if (value != null) shown.addChild(candidateUIProvider.apply(value));
    }
}

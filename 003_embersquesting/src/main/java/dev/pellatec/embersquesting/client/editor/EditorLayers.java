/*
 * Keeps a stack of modal editor layers over one ModularUI. push attaches a layer, puts it on top
 * and then shows it. pop closes the given layer and every layer above it, then re-syncs a
 * QuestEditor if one is left on top.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.Nullable;

public final class EditorLayers {
    private final ModularUI ui;
    private final Deque<Layer> stack = new ArrayDeque<>();

    public EditorLayers(ModularUI ui) {
        this.ui = ui;
    }

    public void push(Layer layer) {
        layer.attach(this);
        stack.push(layer);
        layer.show(ui);
    }

    public void pop(Layer layer) {
        // Popping a layer that is not on the stack is ignored, so the loop below never empties the
        // stack looking for it.
        if (!stack.contains(layer)) return;
        while (true) {
            Layer top = stack.pop();
            top.close();
            if (top == layer) break;
        }
        if (stack.peek() instanceof QuestEditor editor) editor.sync();
    }

    public @Nullable Layer top() {
        return stack.peek();
    }

    public boolean empty() {
        return stack.isEmpty();
    }

    public void closeAll() {
        while (!stack.isEmpty()) stack.pop().close();
    }
}

// Stand-in for LDLib2's TextArea (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Cursor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** A multi-line text input: its lines, cursor and selection. */
public class TextArea extends UIElement {
    /** Placeholder shown while empty. */
    public static class TextAreaStyle {
        private Component placeholder = Component.empty();

        public TextAreaStyle placeholder(Component text) { placeholder = text; return this; }
        public Component placeholder() { return placeholder; }
    }

    protected final List<String> lines = new ArrayList<>(List.of(""));
    private int cursorLine, cursorCol;
    private int selStartLine, selStartCol, selEndLine, selEndCol;
    private final TextAreaStyle textAreaStyle = new TextAreaStyle();
    public final Scroller horizontalScroller = new Scroller(v -> { });
    @Nullable private Consumer<String[]> linesResponder;

    public TextArea() {
        setFocusable(true);
        addChild(horizontalScroller);
        // Typing goes in at the cursor; Enter (GLFW 257, keypad 335) breaks the line there.
        addEventListener("charTyped", e -> type(Character.toString(e.codePoint)));
        addEventListener("keyDown", e -> {
            if (e.keyCode == 257 || e.keyCode == 335) {
                e.stopPropagation();
                type("\n");
            }
        });
    }

    private void type(String typed) {
        String line = lines.get(cursorLine);
        List<String> next = new ArrayList<>(lines);
        String[] split = (line.substring(0, cursorCol) + typed).split("\n", -1);
        split[split.length - 1] += line.substring(cursorCol);
        next.remove(cursorLine);
        next.addAll(cursorLine, List.of(split));
        int at = cursorLine + split.length - 1, col = split[split.length - 1].length() - (line.length() - cursorCol);
        setLines(next);
        setCursor(at, col);
    }

    @Override
    public boolean isTextInput() {
        return true;
    }

    public List<String> getLines() {
        return lines;
    }

    public TextArea setLines(List<String> lines) {
        this.lines.clear();
        this.lines.addAll(lines.isEmpty() ? List.of("") : lines);
        setCursor(Math.min(cursorLine, this.lines.size() - 1), cursorCol);
        if (linesResponder != null) linesResponder.accept(this.lines.toArray(String[]::new));
        return this;
    }

    public TextArea setLinesResponder(Consumer<String[]> responder) {
        linesResponder = responder;
        return this;
    }

    public int getCursorLine() {
        return cursorLine;
    }

    public int getCursorCol() {
        return cursorCol;
    }

    /** Moves the cursor, clamped into the text, and clears the selection. */
    public void setCursor(int line, int col) {
        cursorLine = Math.clamp(line, 0, lines.size() - 1);
        cursorCol = Math.clamp(col, 0, lines.get(cursorLine).length());
        setSelection(new Cursor(cursorLine, cursorCol), new Cursor(cursorLine, cursorCol));
    }

    public void setSelection(Cursor start, Cursor end) {
        selStartLine = start.line();
        selStartCol = start.column();
        selEndLine = end.line();
        selEndCol = end.column();
    }

    public boolean hasSelection() {
        return selStartLine != selEndLine || selStartCol != selEndCol;
    }

    public int getSelStartLine() {
        return selStartLine;
    }

    public int getSelStartCol() {
        return selStartCol;
    }

    public int getSelEndLine() {
        return selEndLine;
    }

    public int getSelEndCol() {
        return selEndCol;
    }

    public TextArea textAreaStyle(Consumer<TextAreaStyle> edit) {
        edit.accept(textAreaStyle);
        return this;
    }
}

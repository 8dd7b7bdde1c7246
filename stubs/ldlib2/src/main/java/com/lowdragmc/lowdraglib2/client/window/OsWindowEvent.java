// Stand-in for LDLib2's OsWindowEvent: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.window;

import java.nio.file.Path;
import java.util.List;

/** Input and state events of an OS window, as GLFW reports them. */
public sealed interface OsWindowEvent {
    record FramebufferSize(int width, int height) implements OsWindowEvent {}
    record CursorPos(double x, double y) implements OsWindowEvent {}
    record CursorEnter(boolean entered) implements OsWindowEvent {}
    record MouseButton(int button, int action, int mods) implements OsWindowEvent {}
    record Scroll(double deltaX, double deltaY) implements OsWindowEvent {}
    record Key(int key, int scancode, int action, int mods) implements OsWindowEvent {}
    record Char(int codepoint) implements OsWindowEvent {}
    record Focus(boolean focused) implements OsWindowEvent {}
    record FileDrop(List<Path> files) implements OsWindowEvent {}
}

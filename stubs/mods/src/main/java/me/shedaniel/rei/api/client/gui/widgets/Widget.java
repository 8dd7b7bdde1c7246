// Stand-in for REI's Widget: a part of a display's layout; draws nothing here.
package me.shedaniel.rei.api.client.gui.widgets;

import java.util.ArrayDeque;
import java.util.Deque;

import me.shedaniel.math.Point;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class Widget implements GuiEventListener {
    private static final Deque<Point> MOUSE = new ArrayDeque<>();

    public static void pushMouse(Point mouse) {
        MOUSE.push(mouse);
    }

    public static void popMouse() {
        MOUSE.pop();
    }

    public abstract void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);
}

// Stand-in for REI's DraggableStackVisitor: takes entries dropped on a screen and shows where they may land.
package me.shedaniel.rei.api.client.gui.drag;

import java.util.stream.Stream;

import me.shedaniel.math.Rectangle;

import net.minecraft.client.gui.screens.Screen;

public interface DraggableStackVisitor<T extends Screen> {
    <R extends Screen> boolean isHandingScreen(R screen);

    default DraggedAcceptorResult acceptDraggedStack(DraggingContext<T> context, DraggableStack stack) {
        return DraggedAcceptorResult.PASS;
    }

    default Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<T> context, DraggableStack stack) {
        return Stream.empty();
    }

    /** One area a dragged entry may be dropped on. */
    @FunctionalInterface
    interface BoundsProvider {
        Rectangle bounds();

        static BoundsProvider ofRectangle(Rectangle rectangle) {
            return () -> rectangle;
        }
    }
}

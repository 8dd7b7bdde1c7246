// Stand-in for NeoForge's ScreenEvent: opening, init, render and key events of a screen.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** A screen is about to open; cancelling keeps the current one. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        public Opening(Screen screen) {
            super(screen);
        }
    }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) {
            super(screen);
        }

        /** After the screen laid out its widgets. */
        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }

            @SuppressWarnings("unchecked")
            public void addListener(GuiEventListener listener) {
                // The screen's children list is its live widget list.
                ((List<GuiEventListener>) getScreen().children()).add(listener);
            }
        }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphicsExtractor graphics;
        private final float partialTick;

        protected Render(Screen screen, GuiGraphicsExtractor graphics, float partialTick) {
            super(screen);
            this.graphics = graphics;
            this.partialTick = partialTick;
        }

        public GuiGraphicsExtractor getGuiGraphics() {
            return graphics;
        }

        public float getPartialTick() {
            return partialTick;
        }

        /** After the screen drew itself. */
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphicsExtractor graphics, float partialTick) {
                super(screen, graphics, partialTick);
            }
        }
    }

    public abstract static class KeyPressed extends ScreenEvent {
        private final KeyEvent keyEvent;

        protected KeyPressed(Screen screen, KeyEvent keyEvent) {
            super(screen);
            this.keyEvent = keyEvent;
        }

        public KeyEvent getKeyEvent() {
            return keyEvent;
        }

        /** Before the screen sees the key; cancelling keeps it from the screen. */
        public static class Pre extends KeyPressed implements ICancellableEvent {
            public Pre(Screen screen, KeyEvent keyEvent) {
                super(screen, keyEvent);
            }
        }
    }
}

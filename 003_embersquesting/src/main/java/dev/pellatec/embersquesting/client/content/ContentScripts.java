package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.pellatec.embersquesting.quest.content.ScriptContent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Script content handlers. */
public final class ContentScripts {

    /**
     * Builds a script block into {@code root} when this handler recognises it. Returning {@code false}
     * leaves the next handler a turn.
     */
    public interface Handler {
        /**
         * Returns true when this handler built the block; handlers are asked in registration
         * order.
         */
        boolean build(ScriptContent content, @Nullable String questId, UIElement root);
    }

    /**
     * Register order decides priority: the first handler that accepts a block wins.
     */
    private static final List<Handler> HANDLERS = new ArrayList<>();

    private ContentScripts() {
    }

    public static void register(Handler handler) {
        HANDLERS.add(handler);
    }

    /** Whether any registered handler recognised the content. */
    public static boolean build(ScriptContent content, @Nullable String questId, UIElement root) {
        // Stops at the first handler that accepts, so a later handler never builds the same block
        // too.
        for (var handler : HANDLERS) if (handler.build(content, questId, root)) return true;
        return false;
    }
}

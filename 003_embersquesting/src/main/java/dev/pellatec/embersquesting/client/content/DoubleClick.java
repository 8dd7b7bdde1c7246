package dev.pellatec.embersquesting.client.content;

import org.jetbrains.annotations.Nullable;

/** Remembers click targets so a second click counts as a double click on the same one. */
final class DoubleClick<T> {

    static final long WINDOW = 300;

    private @Nullable T last;
    private int button;
    private long at;

    /** Whether this click pairs with the one before it, replacing it so a third stands alone. */
    boolean click(@Nullable T target, int button, long now) {
        // A pair needs the same target, the same button and no more than WINDOW ms between clicks;
        // a null target never pairs.
        boolean twice = last != null && last.equals(target) && this.button == button && now - at <= WINDOW;
        // Clearing after a pair means a third quick click starts a new pair instead of counting as
        // another double.
        last = twice ? null : target;
        this.button = button;
        this.at = now;
        return twice;
    }

    void cancel() {
        last = null;
    }
}

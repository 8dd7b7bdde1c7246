// Stand-in for Architectury's CompoundEventResult: whether a listener interrupts, and with what value.
package dev.architectury.event;

import org.jetbrains.annotations.Nullable;

public final class CompoundEventResult<T> {
    private static final CompoundEventResult<?> PASS = new CompoundEventResult<>(false, null);

    // Read by the host that fires the event.
    private final boolean interrupted;
    @Nullable
    private final T object;

    private CompoundEventResult(boolean interrupted, @Nullable T object) {
        this.interrupted = interrupted;
        this.object = object;
    }

    @SuppressWarnings("unchecked")
    public static <T> CompoundEventResult<T> pass() {
        return (CompoundEventResult<T>) PASS;
    }

    public static <T> CompoundEventResult<T> interruptTrue(T object) {
        return new CompoundEventResult<>(true, object);
    }
}

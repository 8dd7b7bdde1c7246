// Stand-in for REI's EntryStack: one entry (an item stack, a fluid, ...) REI lists and shows.
package me.shedaniel.rei.api.common.entry;

public final class EntryStack<T> {
    private final T value;
    private final boolean empty;

    private EntryStack(T value, boolean empty) {
        this.value = value;
        this.empty = empty;
    }

    public static <T> EntryStack<T> of(T value, boolean empty) {
        return new EntryStack<>(value, empty);
    }

    public T getValue() {
        return value;
    }

    public boolean isEmpty() {
        return empty;
    }
}

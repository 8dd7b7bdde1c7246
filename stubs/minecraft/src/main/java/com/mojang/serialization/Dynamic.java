// Stand-in for DataFixerUpper's Dynamic: a value together with the DynamicOps that reads it.
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        // A null value is kept; DataFixerUpper's Dynamic stores ops.empty() instead.
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** The same value in another format; the same object when the format is already that one. */
    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        return ops.equals(outOps) ? (Dynamic<R>) this : new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", ops, value);
    }
}

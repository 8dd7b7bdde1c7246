// Stand-in for LDLib2's IResultHandler: only the members this mod calls.
package com.lowdragmc.lowdraglib2.utils.search;

/** Receives search results one by one. */
@FunctionalInterface
public interface IResultHandler<T> {
    void acceptResult(T result);
}

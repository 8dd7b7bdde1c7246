// Stand-in for LDLib2's Scope: only the members this mod calls.
package com.lowdragmc.lowdraglib2.utils;

/** A scope that restores some state when closed; closing throws nothing. */
@FunctionalInterface
public interface Scope extends AutoCloseable {
    @Override
    void close();
}

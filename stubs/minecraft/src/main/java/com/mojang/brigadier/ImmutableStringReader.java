// Stand-in for Brigadier's ImmutableStringReader: the read-only view exceptions take their context from.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}

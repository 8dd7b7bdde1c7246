// Stand-in for Brigadier's SuggestionContext: the node whose children suggest at a cursor, and where they start.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record SuggestionContext<S>(CommandNode<S> parent, int startPos) {
}

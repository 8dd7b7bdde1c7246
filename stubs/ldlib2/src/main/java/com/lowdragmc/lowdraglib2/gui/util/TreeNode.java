// Stand-in for LDLib2's TreeNode: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.util;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

/** A tree of keys; leaves carry content. */
public class TreeNode<K, V> {
    private final K key;
    @Nullable private V content;
    private final List<TreeNode<K, V>> children = new ArrayList<>();

    public TreeNode(K key) {
        this.key = key;
    }

    public TreeNode<K, V> createChild(K key) {
        var child = new TreeNode<K, V>(key);
        children.add(child);
        return child;
    }

    /** Adds a leaf holding the content. */
    public TreeNode<K, V> addContent(K key, V content) {
        var child = createChild(key);
        child.content = content;
        return child;
    }

    public K getKey() {
        return key;
    }

    @Nullable
    public V getContent() {
        return content;
    }

    public List<TreeNode<K, V>> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }
}

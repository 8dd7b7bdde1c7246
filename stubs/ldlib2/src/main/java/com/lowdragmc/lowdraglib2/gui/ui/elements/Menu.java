// Stand-in for LDLib2's Menu: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;
import java.util.function.Consumer;
import java.util.function.Function;
import org.jetbrains.annotations.Nullable;

/** A context menu over a tree of keys; a row's "mouseClick" reports its leaf, or opens its submenu beside it. */
public class Menu<K, T> extends UIElement {
    /** The row textures. */
    public static class MenuStyle {
        private IGuiTexture leafTexture = IGuiTexture.EMPTY, leafHoverTexture = IGuiTexture.EMPTY,
                nodeTexture = IGuiTexture.EMPTY, nodeHoverTexture = IGuiTexture.EMPTY;

        public IGuiTexture leafTexture() { return leafTexture; }
        public IGuiTexture leafHoverTexture() { return leafHoverTexture; }
        public IGuiTexture nodeTexture() { return nodeTexture; }
        public IGuiTexture nodeHoverTexture() { return nodeHoverTexture; }
    }

    private final TreeNode<K, T> root;
    private final UIElementProvider<K> provider;
    @Nullable private Menu<K, T> parent, open;
    private final MenuStyle menuStyle = new MenuStyle();
    @Nullable private Consumer<TreeNode<K, T>> onNodeClicked;
    @Nullable private Function<TreeNode<K, T>, IGuiTexture> hoverTextureProvider;
    private boolean closeOnClick;

    public Menu(TreeNode<K, T> root, UIElementProvider<K> provider) {
        this.root = root;
        this.provider = provider;
        for (TreeNode<K, T> node : root.getChildren()) {
            UIElement row = provider.apply(node.getKey());
            row.addEventListener("mouseClick", e -> click(node));
            addChild(row);
        }
    }

    private void click(TreeNode<K, T> node) {
        if (!node.isLeaf()) {
            if (open != null) open.removeSelf();
            open = new Menu<>(node, provider);
            open.parent = this;
            addChild(open);
            return;
        }
        // The whole menu answers for a leaf of any of its submenus.
        Menu<K, T> top = this;
        while (top.parent != null) top = top.parent;
        if (top.onNodeClicked != null) top.onNodeClicked.accept(node);
        if (top.closeOnClick) top.close();
    }

    public TreeNode<K, T> getRoot() {
        return root;
    }

    public Menu<K, T> setOnNodeClicked(Consumer<TreeNode<K, T>> listener) {
        onNodeClicked = listener;
        return this;
    }

    public Menu<K, T> setHoverTextureProvider(Function<TreeNode<K, T>, IGuiTexture> provider) {
        hoverTextureProvider = provider;
        return this;
    }

    public Menu<K, T> setCloseOnClick(boolean close) {
        closeOnClick = close;
        return this;
    }

    public MenuStyle getMenuStyle() {
        return menuStyle;
    }

    public void close() {
        removeSelf();
    }
}

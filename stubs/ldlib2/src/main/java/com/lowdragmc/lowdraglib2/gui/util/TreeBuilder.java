// Stand-in for LDLib2's TreeBuilder: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.util;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import it.unimi.dsi.fastutil.Pair;
import net.minecraft.network.chat.Component;

public class TreeBuilder {
    /** Builds a menu tree whose keys are an icon and a label, and whose leaves run an action. */
    public static class Menu {
        private final TreeNode<Pair<IGuiTexture, Component>, Runnable> root = new TreeNode<>(Pair.of(IGuiTexture.EMPTY, Component.empty()));

        public static Menu start() {
            return new Menu();
        }

        public Menu leaf(IGuiTexture icon, Component label, Runnable action) {
            root.addContent(Pair.of(icon, label), action);
            return this;
        }

        public TreeNode<Pair<IGuiTexture, Component>, Runnable> build() {
            return root;
        }

        public static UIElement uiProvider(Pair<IGuiTexture, Component> key) {
            return new UIElement().addChildren(new UIElement().style(s -> s.background(key.left())), new Label().setText(key.right()));
        }

        public static void handle(TreeNode<Pair<IGuiTexture, Component>, Runnable> node) {
            if (node.getContent() != null) node.getContent().run();
        }
    }
}

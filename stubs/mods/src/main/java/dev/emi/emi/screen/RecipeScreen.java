// Stand-in for EMI's RecipeScreen: EMI's recipe screen, drawn by nothing here.
package dev.emi.emi.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RecipeScreen extends Screen {
    public RecipeScreen() {
        super(Component.translatable("screen.emi.recipe"));
    }
}

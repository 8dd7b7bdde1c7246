// Stand-in for EMI's BoMScreen: EMI's bill of materials screen, drawn by nothing here.
package dev.emi.emi.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BoMScreen extends Screen {
    public BoMScreen() {
        super(Component.translatable("screen.emi.bom"));
    }
}

// Stand-in for LDLib2's ModularUIScreen: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A game screen showing a modular UI; opened with {@code Minecraft.getInstance().setScreen(...)}. Screen
 * input reaches the UI as events: presses and releases at the hovered element, keys at the focused one.
 */
public class ModularUIScreen extends Screen implements IModularUIHolder {
    public final ModularUI modularUI;

    public ModularUIScreen(ModularUI modularUI, Component title) {
        super(title);
        this.modularUI = modularUI;
    }

    @Override
    public ModularUI getModularUI() {
        return modularUI;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return modularUI.shouldCloseOnEsc();
    }

    @Override
    protected void init() {
        modularUI.init(width, height);
    }

    @Override
    public void tick() {
        modularUI.tick();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ModularUIClientAccess.getWidget(modularUI).extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void mouseMoved(double x, double y) {
        modularUI.refreshHoveredElementAtScreen((float) x, (float) y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        modularUI.refreshHoveredElementAtScreen((float) event.x(), (float) event.y());
        UIEvent down = mouse("mouseDown", event);
        if (doubleClick) mouse("doubleClick", event);
        if (modularUI.getLastHoveredElement() != null && modularUI.getLastHoveredElement().isFocusable())
            modularUI.requestFocus(modularUI.getLastHoveredElement());
        return down.target != null;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        mouse("mouseUp", event);
        UIEvent click = mouse("mouseClick", event);
        if (modularUI.dragHandler.isDragging()) {
            mouse("dragEnd", event);
            modularUI.dragHandler.stopDrag();
        }
        return click.target != null;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        UIEvent drag = mouse(modularUI.dragHandler.isDragging() ? "dragSourceUpdate" : "mouseMove", event);
        return drag.target != null;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        UIEvent wheel = UIEvent.create("mouseWheel");
        wheel.x = (float) x;
        wheel.y = (float) y;
        wheel.deltaX = (float) scrollX;
        wheel.deltaY = (float) scrollY;
        modularUI.dispatch(wheel);
        return wheel.target != null;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        UIEvent key = UIEvent.create("keyDown");
        key.keyCode = event.key();
        key.scanCode = event.scancode();
        key.modifiers = event.modifiers();
        modularUI.dispatch(key);
        return key.isPropagationStopped() || super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        UIEvent typed = UIEvent.create("charTyped");
        typed.codePoint = event.codepoint();
        modularUI.dispatch(typed);
        return typed.target != null;
    }

    @Override
    public void removed() {
        modularUI.ui.rootElement.stream().toList().forEach(e -> e.fire("removed"));
    }

    private UIEvent mouse(String type, MouseButtonEvent input) {
        UIEvent event = UIEvent.create(type);
        event.x = (float) input.x();
        event.y = (float) input.y();
        event.button = input.button();
        modularUI.dispatch(event);
        return event;
    }
}

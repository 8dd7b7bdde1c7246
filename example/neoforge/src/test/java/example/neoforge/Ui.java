package example.neoforge;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;

/** The player's hand on a screen's UI tree: find shown elements as the eye does, click them as the mouse does. */
final class Ui {
    private Ui() {}

    /** The open screen's root. */
    static UIElement root() {
        // Throws ClassCastException unless a ModularUIScreen is open.
        return ((ModularUIScreen) Minecraft.getInstance().gui.screen()).modularUI.ui.rootElement;
    }

    /** The shown elements matching a selector ({@code #id}, {@code .class}, tag), in tree order. */
    static List<UIElement> all(String selector) {
        // Unlike select alone, this drops elements that are not displayed.
        return root().select(selector).filter(UIElement::isDisplayed).toList();
    }

    static UIElement find(String selector) {
        // Throws if no shown element matches.
        return all(selector).getFirst();
    }

    /** The shown element of the selector whose text (or a descendant's) reads so. */
    static UIElement find(String selector, String text) {
        return find(root(), selector, text);
    }

    /** The same, within an element. */
    static UIElement find(UIElement scope, String selector, String text) {
        var all = scope.select(selector).filter(UIElement::isDisplayed).toList();
        // On failure, the error lists the texts of every candidate, to show what was there
        // instead.
        return all.stream().filter(e -> texts(e).contains(text)).findFirst().orElseThrow(() -> new AssertionError(
                "no " + selector + " reading " + text + " among " + all.stream().map(Ui::texts).toList()));
    }

    /** The dialog on top of the screen. */
    static Dialog dialog() {
        // Assumes the top dialog is the root's last child; anything else there throws
        // ClassCastException.
        return (Dialog) root().getChildren().getLast();
    }

    /** The map node whose hover tooltip is headed by the title. */
    static UIElement node(String title) {
        // A node with no tooltip lines throws on getFirst.
        return all(".eq_node").stream().filter(e -> tooltip(e).getFirst().equals(title)).findFirst().orElseThrow();
    }

    /** The tooltip lines the element shows under the mouse. */
    static List<String> tooltip(UIElement element) {
        UIEvent event = UIEvent.create("hoverTooltips");
        event.target = element;
        element.getModularUI().dispatch(event);
        // If no handler filled in tooltips, the result is empty. Lines that are not a Component go
        // through String.valueOf.
        return event.hoverTooltips == null ? List.of() : event.hoverTooltips.lines.stream()
                .map(line -> line instanceof Component text ? text.getString() : String.valueOf(line)).toList();
    }

    /** The shown texts in the element and below it. */
    static List<String> texts(UIElement element) {
        return element.stream().filter(e -> e instanceof TextElement && e.isDisplayed())
                .map(e -> ((TextElement) e).getText().getString()).filter(s -> !s.isEmpty()).toList();
    }

    /**
     * A left click: press, release and click events at the element, bubbling up its parents as the screen
     * sends them; the press focuses a focusable element.
     */
    static void click(UIElement element) {
        // Clicks at the element's own position.
        click(element, 0, element.getPositionX(), element.getPositionY());
    }

    /** A right click, which opens the editor's menus. */
    static void rightClick(UIElement element) {
        click(element, 1, element.getPositionX(), element.getPositionY());
    }

    /** A click of the button at a screen point over the element. */
    static void click(UIElement element, int button, float x, float y) {
        // The events are sent in the order the screen sends them: press, release, then click.
        for (String type : List.of("mouseDown", "mouseUp", "mouseClick")) {
            // A press that took the element off the screen (a row that closes its dialog) ends the click there.
            if (element.getModularUI() == null) return;
            UIEvent event = at(type, element, button, x, y);
            element.getModularUI().dispatch(event);
            // Focus follows the press, after its dispatch, as when a mouse presses.
            if (type.equals("mouseDown") && element.isFocusable()) element.focus();
        }
        // A press that started a drag ends it where it began, on release.
        var ui = element.getModularUI();
        if (ui != null && ui.dragHandler.isDragging()) {
            UIEvent end = at("dragEnd", element, button, x, y);
            // The drag starts and ends at the same point, so it moves nothing.
            end.dragStartX = x;
            end.dragStartY = y;
            ui.dispatch(end);
            ui.dragHandler.stopDrag();
        }
    }

    private static UIEvent at(String type, UIElement target, int button, float x, float y) {
        UIEvent event = UIEvent.create(type);
        event.button = button;
        event.target = target;
        event.x = x;
        event.y = y;
        return event;
    }

    /** Clicks down the open menu's rows by their text: a submenu's row opens it, the last row runs. */
    static void menu(String... rows) {
        // The last shown menu is the one opened most recently.
        UIElement menu = all(".eq_menu").getLast();
        for (String row : rows) {
            UIElement item = find(menu, ".eq_menu_item", row);
            click(item);
            // When a click opened a submenu as the menu's last child, the next row is looked for
            // in that submenu.
            if (!menu.getChildren().isEmpty() && menu.getChildren().getLast() instanceof com.lowdragmc.lowdraglib2.gui.ui.elements.Menu<?, ?> sub) menu = sub;
        }
    }

    /**
     * A left-button drag from a screen point over the element to another: the press, then the drag's
     * update and end at whatever the press started dragging, as the screen sends them.
     */
    static void drag(UIElement element, float x, float y, float toX, float toY) {
        var ui = element.getModularUI();
        ui.dispatch(at("mouseDown", element, 0, x, y));
        // When the press started no drag, the gesture ends with the press alone.
        var source = ui.dragHandler.dragSource;
        if (source == null) return;
        for (String type : List.of("dragSourceUpdate", "mouseUp", "dragEnd")) {
            // The update, release and end go to the drag source rather than to the element, each
            // carrying the press point as its start.
            UIEvent event = at(type, source, 0, toX, toY);
            event.dragStartX = x;
            event.dragStartY = y;
            ui.dispatch(event);
        }
        // Stopping leaves the handler idle for the next gesture.
        ui.dragHandler.stopDrag();
    }

    /** A key press with modifiers (GLFW's), as the game sends it to the open screen. */
    static void key(int key, int modifiers) {
        // The scancode is 0; only the key and the modifiers are given.
        Minecraft.getInstance().gui.screen().keyPressed(new net.minecraft.client.input.KeyEvent(key, 0, modifiers));
    }

    /** A left double click: the press, then the double click event, as the screen sends them. */
    static void doubleClick(UIElement element) {
        doubleClick(element, element.getPositionX(), element.getPositionY());
    }

    static void doubleClick(UIElement element, float x, float y) {
        // No release is sent between the press and the double click.
        for (String type : List.of("mouseDown", "doubleClick")) element.getModularUI().dispatch(at(type, element, 0, x, y));
    }

    /** Backspace until the focused field is empty. */
    static void erase() {
        // Assumes the focused element is a TextField; anything else throws ClassCastException.
        var field = (com.lowdragmc.lowdraglib2.gui.ui.elements.TextField) root().getModularUI().getFocusedElement();
        // One backspace per UTF-16 unit of the text as it reads before erasing.
        for (int n = field.getText().length(); n > 0; n--) key(org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE, 0);
    }

    /** Types the text on the keyboard, into whatever has focus. */
    static void type(String text) {
        // Each code point goes as one character event, so a surrogate pair is typed as one
        // character.
        text.codePoints().forEach(c -> ((ModularUIScreen) Minecraft.getInstance().gui.screen()).charTyped(new CharacterEvent(c)));
    }
}

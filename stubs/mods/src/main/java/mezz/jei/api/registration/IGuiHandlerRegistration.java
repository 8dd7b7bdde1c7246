// Stand-in for JEI's IGuiHandlerRegistration: keeps the handlers a plugin registers for JEI to ask later.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;

import net.minecraft.client.gui.screens.Screen;

/**
 * JEI defines this as an interface it implements itself, whereas here it is a class that only
 * records each handler, keyed by screen class where one is given.
 */
public class IGuiHandlerRegistration {
    private final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();
    private final List<IGlobalGuiHandler> globalHandlers = new ArrayList<>();
    private final Map<Class<?>, IGuiContainerHandler<?>> containerHandlers = new LinkedHashMap<>();

    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(guiClass, handler);
    }

    public void addGlobalGuiHandler(IGlobalGuiHandler handler) {
        globalHandlers.add(handler);
    }

    public void addGenericGuiContainerHandler(Class<?> guiClass, IGuiContainerHandler<?> handler) {
        containerHandlers.put(guiClass, handler);
    }
}

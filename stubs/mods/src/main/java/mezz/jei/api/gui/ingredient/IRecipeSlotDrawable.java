// Stand-in for JEI's IRecipeSlotDrawable: a drawn recipe slot with its tooltip.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface IRecipeSlotDrawable extends IRecipeSlotView {
    List<Component> getTooltip();
}

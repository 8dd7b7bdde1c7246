/*
 * Implements the recipe-viewer interface on top of REI. Lookups by output or by display id turn
 * REI displays into RecipeViews.Entry records that carry the display itself as their handle. view
 * wraps that handle in a View layout inside a RecipeElement. View builds REI's widgets once, then
 * passes drawing, tooltips and clicks to them. Clicks and open hand off to REI's own recipe
 * screens.
 */
package dev.pellatec.embersquesting.compat.rei;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.embersquesting.client.RecipeViews;
import dev.pellatec.embersquesting.client.content.RecipeElement;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.REIRuntime;
import me.shedaniel.rei.api.client.gui.widgets.Slot;
import me.shedaniel.rei.api.client.gui.widgets.Tooltip;
import me.shedaniel.rei.api.client.gui.widgets.TooltipContext;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.view.ViewSearchBuilder;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.util.EntryStacks;
import me.shedaniel.rei.impl.display.DisplaySpec;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * REI-backed recipe viewing: finds REI displays by output or id and renders them
 * with REI's own widgets inside the quest UI.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ReiRecipes implements RecipeViews.Viewer {
    @Override
    public String id() {
        return "rei";
    }

    @Override
    public List<RecipeViews.Entry> byOutput(ItemStack output) {
        // REI's search yields display specs; each is unwrapped to its display and kept only if
        // entry can build a record for it.
        return ViewSearchBuilder.builder().addRecipesFor(EntryStacks.of(output)).streamDisplays()
                .map(DisplaySpec::provideInternalDisplay).map(this::entry).flatMap(Optional::stream).toList();
    }

    @Override
    public Optional<RecipeViews.Entry> byId(Identifier id, @Nullable Identifier category) {
        DisplayRegistry registry = DisplayRegistry.getInstance();
        // Displays in the hinted category are streamed first, so a correct hint finds the match
        // without scanning the rest. All categories follow as a fallback, which may reach the same
        // display again, but findFirst stops at the first match.
        Stream<Display> hinted = category == null ? Stream.empty()
                : registry.get(CategoryIdentifier.of(category)).stream();
        return Stream.concat(hinted, registry.getAll().values().stream().flatMap(Collection::stream))
                .filter(display -> display.getDisplayLocation().filter(id::equals).isPresent())
                .map(this::entry).flatMap(Optional::stream).findFirst();
    }

    @Override
    public UIElement view(RecipeViews.Entry entry, @Nullable String questId) {
        // The cast holds for entries built by this class's entry method, which stores the Display
        // as the handle.
        return new RecipeElement(new View((Display) entry.handle()), entry.id().toString());
    }

    private Optional<RecipeViews.Entry> entry(Display display) {
        Optional<Identifier> id = display.getDisplayLocation();
        // A display without a location id could never be found again by byId, so it yields no
        // entry.
        if (id.isEmpty()) return Optional.empty();
        // Displays whose category REI has not registered produce no entry, since the title comes
        // from the category configuration.
        return CategoryRegistry.getInstance().tryGet(display.getCategoryIdentifier()).map(config ->
                new RecipeViews.Entry(id.get(), display.getCategoryIdentifier().getIdentifier(),
                        config.getCategory().getTitle(), output(display), this, display));
    }

    /** The first non-empty output item stack, or an empty stack. */
    private static ItemStack output(Display display) {
        return display.getOutputEntries().stream().flatMap(Collection::stream)
                .map(EqReiPlugin::item).filter(stack -> !stack.isEmpty())
                .findFirst().orElse(ItemStack.EMPTY);
    }

    /** REI's own display widgets, with click-through to REI's recipe and usage views. */
    private static final class View implements RecipeViews.Layout {
        private final Display display;
        private final int width;
        private final int height;
        private final List<Widget> widgets;

        View(Display display) {
            this.display = display;
            CategoryRegistry.CategoryConfiguration<Display> config = CategoryRegistry.getInstance()
                    .get(display.getCategoryIdentifier().cast());
            width = config.getCategory().getDisplayWidth(display);
            height = config.getCategory().getDisplayHeight();
            // Widgets are placed at origin 0,0 with the category's own width and height; they are
            // built once per View and reused every frame.
            widgets = config.getView(display).setupDisplay(display, new Rectangle(0, 0, width, height));
        }

        @Override
        public int width() {
            return width;
        }

        @Override
        public int height() {
            return height;
        }

        @Override
        public void draw(GUIContext ctx, float mouseX, float mouseY) {
            // REI widgets read the mouse from REI's static stack, so the position is pushed before
            // rendering and popped in finally even if a widget throws. Tooltips REI queued while
            // rendering are then cleared, which leaves tooltip display to the tooltip method.
            Widget.pushMouse(new Point(mouseX, mouseY));
            try {
                for (Widget widget : widgets)
                    widget.extractRenderState(ctx.graphics, (int) mouseX, (int) mouseY, ctx.partialTick);
            } finally {
                Widget.popMouse();
                REIRuntime.getInstance().clearTooltips();
            }
        }

        @Override
        @Nullable
        public HoverTooltips tooltip(float mouseX, float mouseY) {
            Slot slot = slot(this.widgets, mouseX, mouseY);
            // Only the slot under the cursor supplies a tooltip, asked with the current client
            // level; with no slot or no tooltip, null means nothing is shown.
            Tooltip tip = slot == null ? null : slot.getCurrentTooltip(TooltipContext.of(
                    new Point(mouseX, mouseY),
                    Item.TooltipContext.of(Minecraft.getInstance().level)));
            if (tip == null) return null;
            // Text entries stay components and the rest become tooltip components; a dark gray
            // lookup hint line is then added at the end.
            var lines = Stream.concat(tip.entries().stream()
                            .map(e -> e.isText() ? (Object) e.getAsText() : e.getAsTooltipComponent()),
                    Stream.of(Component.translatable("embersquesting.ui.lookup_hint")
                            .withStyle(ChatFormatting.DARK_GRAY))).toList();
            // The hovered entry goes in as the item stack, and is empty when the entry is not an
            // item.
            return new HoverTooltips(lines, null, null, null, EqReiPlugin.item(slot.getCurrentEntry()));
        }

        @Override
        public boolean click(float mouseX, float mouseY, int button) {
            Slot slot = slot(this.widgets, mouseX, mouseY);
            if (slot == null) return false;
            EntryStack<?> entry = slot.getCurrentEntry();
            // A left click opens recipes for the entry and a right click opens its usages; any
            // other button still returns true, so the click counts as handled without opening
            // anything.
            if (button == 0) ViewSearchBuilder.builder().addRecipesFor(entry).open();
            else if (button == 1) ViewSearchBuilder.builder().addUsagesFor(entry).open();
            return true;
        }

        @Override
        public void open() {
            CategoryIdentifier<?> category = display.getCategoryIdentifier();
            ViewSearchBuilder search = ViewSearchBuilder.builder()
                    .filterCategory(category).setPreferredOpenedCategory(category);
            // With an output, REI opens recipes for it, filtered to this category; a display with
            // no outputs opens the whole category instead.
            display.getOutputEntries().stream().flatMap(Collection::stream).findFirst()
                    .ifPresentOrElse(search::addRecipesFor, () -> search.addCategory(category));
            search.open();
        }

        @Nullable
        private static Slot slot(List<? extends GuiEventListener> widgets, double x, double y) {
            for (GuiEventListener widget : widgets) {
                // Only slots that show a non-empty entry count, and containers are searched
                // depth-first, so the first matching widget in list order wins.
                if (widget instanceof Slot slot && !slot.getCurrentEntry().isEmpty() && slot.containsMouse(x, y))
                    return slot;
                if (widget instanceof ContainerEventHandler container) {
                    Slot inner = slot(container.children(), x, y);
                    if (inner != null) return inner;
                }
            }
            return null;
        }
    }
}

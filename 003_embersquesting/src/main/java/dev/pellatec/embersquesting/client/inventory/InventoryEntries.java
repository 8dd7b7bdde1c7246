package dev.pellatec.embersquesting.client.inventory;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.mixin.AbstractContainerScreenAccessor;
import dev.pellatec.embersquesting.mixin.RecipeBookComponentAccessor;
import dev.pellatec.embersquesting.quest.Book;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Resolves, for one player-inventory screen, where each book's button belongs: the avoidance pass
 * against the vanilla slots and buttons, the recipe book, the configured sidebar, and the other book
 * entries.
 */
public final class InventoryEntries {
  private InventoryEntries() {
  }

  /** The area of the sidebar widget, where one is registered. */
  public static Supplier<Optional<Rect2i>> sidebar = Optional::empty;

  public record Entry(Book book, Rect2i bounds, Book.Inventory.Mode mode) {
  }

  /** Whether book buttons decorate this screen: the creative screen and menus holding the player's
   * own inventory slots past index 35. */
  public static boolean supports(final Screen screen) {
    return screen instanceof CreativeModeInventoryScreen
        || screen instanceof AbstractContainerScreen<?> container
        && container.getMenu().slots.stream().anyMatch(slot -> slot.container instanceof Inventory && slot.getContainerSlot() >= 36);
  }

  /** A button per book shown on this screen. */
  public static List<EntryWidget> widgets(final AbstractContainerScreen<?> screen) {
    return books().stream().map(book -> new EntryWidget(screen, book)).toList();
  }

  /**
   * Resolves placements for every book this screen shows. Books hidden by the settings are absent,
   * buttons clear the recipe book when it is open, and every book clears the areas registered before
   * it, in book order.
   */
  public static List<Entry> entries(final AbstractContainerScreen<?> screen) {
    // A creative screen on a non-inventory tab has no buttons at all.
    if (screen instanceof CreativeModeInventoryScreen creative && !creative.isInventoryOpen()) {
      return List.of();
    }
    final var bounds = (AbstractContainerScreenAccessor) screen;
    final int left = bounds.eq$leftPos();
    final int top = bounds.eq$topPos();
    final int width = bounds.eq$imageWidth();
    final int height = bounds.eq$imageHeight();
    final var frame = new Rect2i(left, top, width, height);
    final List<Rect2i> taken = new ArrayList<>();
    Rect2i recipes = null;
    for (final GuiEventListener child : screen.children()) {
      // Other book buttons are skipped here because they are added one by one below, in book
      // order, once each is placed.
      if (child instanceof final AbstractWidget widget && widget.visible && !(widget instanceof EntryWidget)) {
        taken.add(new Rect2i(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()));
      } else if (child instanceof final RecipeBookComponent<?> book && book.isVisible()) {
        // The recipe book is kept aside as well as blocked, so non-tab buttons can jump past it
        // before the general avoidance pass.
        recipes = Placement.recipeBook(screen.width, screen.height, ((RecipeBookComponentAccessor) book).eq$xOffset());
        taken.add(recipes);
      }
    }
    for (final Slot slot : screen.getMenu().slots) {
      final var rect = new Rect2i(left + slot.x - 1, top + slot.y - 1, 18, 18);
      // Only slots reaching outside the image frame, such as side armour or offhand slots, block
      // buttons; slots inside the frame cannot meet them.
      if (slot.isActive() && Placement.outside(rect, frame)) {
        // The 7-pixel pad keeps buttons well clear of slots that stick out.
        taken.add(Placement.pad(rect, 7));
      }
    }
    if (screen instanceof CreativeModeInventoryScreen) {
      // These two strips cover the creative tab rows above and below the inventory.
      taken.add(new Rect2i(left, top - 28, width, 28));
      taken.add(new Rect2i(left, top + height, width, 28));
    }
    sidebar.get().ifPresent(taken::add);
    final List<Entry> entries = new ArrayList<>();
    for (final var book : books()) {
      var inventory = inventory(book);
      if (screen instanceof CreativeModeInventoryScreen && inventory.mode() == Book.Inventory.Mode.TAB) {
        // Tabs would collide with the creative tabs, so there they become icons while keeping
        // anchor, offsets and badge.
        inventory = new Book.Inventory(Book.Inventory.Mode.ICON, inventory.anchor(), inventory.x(), inventory.y(), inventory.badge());
      }
      var rect = Placement.rect(inventory, left, top, width, height);
      if (recipes != null && inventory.mode() != Book.Inventory.Mode.TAB) {
        rect = Placement.leftOf(rect, recipes);
      }
      rect = Placement.avoid(rect, inventory, taken);
      // Each placed button becomes an obstacle for the books after it, so earlier books in order
      // keep their spot.
      taken.add(rect);
      entries.add(new Entry(book, rect, inventory.mode()));
    }
    return entries;
  }

  /** Where the buttons of this screen sit, or none when the screen is not supported. */
  public static List<Rect2i> areas(final Screen screen) {
    if (!supports(screen) || !(screen instanceof final AbstractContainerScreen<?> container)) {
      return List.of();
    }
    return entries(container).stream().map(Entry::bounds).toList();
  }

  /** The settings this book's button is drawn with: the book's own defaults under the player's
   * overrides. */
  public static Book.Inventory inventory(final Book book) {
    return ClientSettings.get().inventory().apply(book.inventory());
  }

  /** The books this screen may show: displayable buttons, in book order. */
  private static List<Book> books() {
    // Hiding all buttons from the settings empties every list, so no widgets are built and
    // entries() returns nothing.
    if (ClientSettings.get().inventory().hidden()) {
      return List.of();
    }
    return ClientQuests.book().books().values().stream()
        .filter(book -> book.inventory().mode() != Book.Inventory.Mode.NONE)
        .sorted(Comparator.comparingInt(Book::order))
        .toList();
  }
}

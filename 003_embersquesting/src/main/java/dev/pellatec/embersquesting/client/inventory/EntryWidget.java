/*
 * Draws one book's button on a player-inventory screen and opens that book's quest screen when
 * clicked. Every frame, extractWidgetRenderState re-resolves all placements through
 * InventoryEntries.entries, finds this book's entry by id and moves the widget onto its bounds, or
 * collapses it to zero size when the book is absent. It then blits a frame chosen by mode and
 * hover, draws the book icon inset inside it, and, when the book's settings enable badges,
 * repaints a cached count that Badges.count refreshes at most every half second.
 */
package dev.pellatec.embersquesting.client.inventory;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.ui.BookTabs;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.quest.Book;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;

/**
 * One book's button on a player-inventory screen: the book's icon drawn over a frame from the entry
 * sheet, opening the book on click. Rendering, placement and the badge follow the resolved settings.
 */
public class EntryWidget extends AbstractWidget {
  /**
   * Every blit below treats this sheet as a 64x64 texture.
   */
  private static final Identifier SHEET = Identifier.fromNamespaceAndPath("embersquesting", "textures/gui/inventory_entry.png");

  private final AbstractContainerScreen<?> screen;
  /**
   * Only the id is kept, and each frame's entry is found by comparing ids against freshly resolved
   * books.
   */
  private final String book;
  private boolean shown;
  private int badge;
  /**
   * Time in milliseconds of the last badge recount; starting at zero makes the first rendered
   * frame recount.
   */
  private long counted;

  EntryWidget(final AbstractContainerScreen<?> screen, final Book book) {
    // Size stays zero until the first render sets the rectangle; the title message is what the
    // button narration reads.
    super(0, 0, 0, 0, BookTabs.title(book));
    this.screen = screen;
    this.book = book.id();
    setTooltip(Tooltip.create(BookTabs.title(book)));
  }

  public String book() {
    return book;
  }

  /** Whether the enclosing screen drew the button this frame. */
  public boolean shown() {
    return shown;
  }

  /** The badge count the button is currently showing, or zero. */
  public int badge() {
    return badge;
  }

  @Override
  protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics,
                                          final int mouseX,
                                          final int mouseY,
                                          final float partialTicks) {
    // Placements for the whole screen are recomputed on every frame by every button, then filtered
    // to this book.
    final var entry = InventoryEntries.entries(screen).stream().filter(candidate -> candidate.book().id().equals(book)).findFirst().orElse(null);
    shown = entry != null;
    if (entry == null) {
      // A zero-sized rectangle gives the widget no area on screen.
      setRectangle(0, 0, 0, 0);
      return;
    }
    final var bounds = entry.bounds();
    // setRectangle takes width and height before x and y.
    setRectangle(bounds.getWidth(), bounds.getHeight(), bounds.getX(), bounds.getY());
    final var inventory = InventoryEntries.inventory(entry.book());
    final boolean hover = isHovered();
    switch (entry.mode()) {
      case TAB -> {
        final boolean top = Placement.top(inventory.anchor());
        // Tabs use a 28x32 region whose hovered version sits at u 28. Top tabs read rows 24 to 56;
        // bottom tabs start at v 56 with a height of -32, which samples the same rows upside down.
        graphics.blit(RenderPipelines.GUI_TEXTURED, SHEET, getX(), getY(), hover ? 28.0F : 0.0F, top ? 24.0F : 56.0F, 28, 32, 28, top ? 32 : -32, 64, 64);
      }
      case RIBBON -> graphics.blit(RenderPipelines.GUI_TEXTURED, SHEET, getX(), getY(), hover ? 52.0F : 40.0F, 0.0F, 12, 24, 64, 64);
      default -> graphics.blit(RenderPipelines.GUI_TEXTURED, SHEET, getX(), getY(), hover ? 20.0F : 0.0F, 0.0F, 20, 20, 64, 64);
    }
    final var icon = icon(entry.book());
    final var context = GUIContext.of(graphics, mouseX, mouseY, partialTicks);
    switch (entry.mode()) {
      // The icon sits 6 px in from the left, and 6 px down for top tabs or 10 px down for bottom
      // tabs.
      case TAB -> context.drawTexture(icon, getX() + 6, getY() + (Placement.top(inventory.anchor()) ? 6 : 10), 16.0F, 16.0F);
      case RIBBON -> context.drawTexture(icon, getX() + 1, getY() + 3, 10.0F, 10.0F);
      default -> context.drawTexture(icon, getX() + 2, getY() + 2, 16.0F, 16.0F);
    }
    if (inventory.badge()) {
      // Throttles recounting: at 60 frames a second, this recounts about twice a second rather
      // than every frame.
      if (Util.getMillis() - counted > 500L) {
        counted = Util.getMillis();
        badge = Badges.count(ClientQuests.book().bookQuests(book), ClientQuests::state, ClientSettings.seen());
      }
      // Ribbon badges are centred on the top edge 3 px above it; other modes put the badge 3 px in
      // from the right and 2 px down.
      if (badge > 0 && entry.mode() == Book.Inventory.Mode.RIBBON) {
        badge(graphics, getX() + getWidth() / 2, getY() - 3, badge);
      } else if (badge > 0) {
        badge(graphics, getX() + getWidth() - 3, getY() + 2, badge);
      }
    }
  }

  /**
   * Uses the book's configured texture if it resolves. Otherwise it uses the registered quest-book
   * item's stack for this book id, or a plain vanilla book when that item is not a QuestBookItem.
   */
  private static IGuiTexture icon(final Book book) {
    final var icon = QuestNode.texture(book.icon());
    if (icon != IGuiTexture.EMPTY) {
      return icon;
    }
    return new ItemStackTexture(BuiltInRegistries.ITEM.getValue(QuestBookItem.ID) instanceof final QuestBookItem item
        ? item.stack(book.id())
        : new ItemStack(Items.BOOK));
  }

  /** A red circular badge with the count drawn in it. */
  private static void badge(final GuiGraphicsExtractor graphics, final int cx, final int cy, final int count) {
    final var pose = graphics.pose();
    pose.pushMatrix();
    // Scanline circle: half-width is round(sqrt(4.5² − dy²)), so dy 0 gives 5 (11 px wide) and dy
    // ±4 gives 2. The red fill is 1 px narrower and skips dy ±4, leaving a black outline.
    for (int dy = -4; dy <= 4; dy++) {
      final int half = (int) Math.round(Math.sqrt(4.5D * 4.5D - dy * dy));
      graphics.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, 0xFF000000);
      if (Math.abs(dy) < 4) {
        final int inner = Math.max(half - 1, 0);
        graphics.fill(cx - inner, cy + dy, cx + inner + 1, cy + dy + 1, 0xFFD32F2F);
      }
    }
    // Counts above nine show as "9+".
    final String text = count > 9 ? "9+" : Integer.toString(count);
    final var font = Minecraft.getInstance().font;
    // Text is drawn at 0.75 scale around the circle's centre, and the -width/2 x offset centres it
    // in scaled space.
    pose.translate(cx + 0.5F, cy - 2.5F);
    pose.scale(0.75F, 0.75F);
    graphics.text(font, text, -(font.width(text) / 2), 0, 0xFFFFFFFF, false);
    pose.popMatrix();
  }

  @Override
  public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
    QuestScreen.open(book, "");
  }

  @Override
  protected void updateWidgetNarration(final NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }
}

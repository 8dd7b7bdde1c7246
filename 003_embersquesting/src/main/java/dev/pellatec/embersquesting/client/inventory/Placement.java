package dev.pellatec.embersquesting.client.inventory;

import dev.pellatec.embersquesting.quest.Book;

import java.util.List;

import net.minecraft.client.renderer.Rect2i;

/** Where book buttons go on a player-inventory screen, clear of the vanilla slots and buttons. */
public final class Placement {
  private static final int GAP = 2;
  private static final int TABS = 32;

  private Placement() {
  }

  public static int width(final Book.Inventory.Mode mode) {
    return switch (mode) {
      case TAB -> 28;
      case RIBBON -> 12;
      default -> 20;
    };
  }

  public static int height(final Book.Inventory.Mode mode) {
    return switch (mode) {
      case TAB -> 32;
      case RIBBON -> 24;
      default -> 20;
    };
  }

  public static boolean left(final Book.Inventory.Anchor anchor) {
    return anchor == Book.Inventory.Anchor.TOP_LEFT || anchor == Book.Inventory.Anchor.BOTTOM_LEFT;
  }

  public static boolean top(final Book.Inventory.Anchor anchor) {
    return anchor == Book.Inventory.Anchor.TOP_LEFT || anchor == Book.Inventory.Anchor.TOP_RIGHT;
  }

  /** The button's natural slot on the frame around the inventory: tabs ride the top or bottom edge,
   * ribbons the side edges, icons float on the sides, always leaning toward the anchor. */
  public static Rect2i rect(final Book.Inventory inventory, final int guiLeft, final int guiTop,
                            final int guiWidth, final int guiHeight) {
    final var mode = inventory.mode();
    final int w = width(mode);
    final int h = height(mode);
    final boolean left = left(inventory.anchor());
    final boolean top = top(inventory.anchor());
    int x;
    int y;
    switch (mode) {
      case TAB -> {
        x = left ? guiLeft : guiLeft + guiWidth - w;
        // Tabs overlap the frame by 4 pixels so they look attached to the edge.
        y = top ? guiTop - h + 4 : guiTop + guiHeight - 4;
      }
      case RIBBON -> {
        // Ribbons tuck 2 pixels under the side edge of the frame.
        x = left ? guiLeft - w + 2 : guiLeft + guiWidth - 2;
        y = top ? guiTop : guiTop + guiHeight - h;
      }
      default -> {
        x = left ? guiLeft - w - GAP : guiLeft + guiWidth + GAP;
        y = top ? guiTop : guiTop + guiHeight - h;
      }
    }
    // The configured x and y offsets are applied last, after the anchor position.
    return new Rect2i(x + inventory.x(), y + inventory.y(), w, h);
  }

  /**
   * Slides a button off the areas it overlaps, away from the anchor along the mode's axis (along the
   * row for tabs, along the column otherwise). Gives up after a bounded number of moves and returns
   * the last position.
   */
  public static Rect2i avoid(final Rect2i rect, final Book.Inventory inventory, final List<Rect2i> obstacles) {
    final boolean horizontal = inventory.mode() == Book.Inventory.Mode.TAB;
    // The button moves away from its anchor: right for left anchors, down for top anchors, the
    // opposite otherwise.
    final int step = horizontal
        ? (left(inventory.anchor()) ? 1 : -1)
        : (top(inventory.anchor()) ? 1 : -1);
    final var at = new Rect2i(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    // Up to twice the obstacle count plus one jumps are tried, so an unresolvable layout ends
    // instead of looping; the result may then still overlap.
    for (int i = 0; i <= obstacles.size() * 2; i++) {
      final var hit = obstacles.stream().filter(obstacle -> overlaps(at, obstacle)).findFirst().orElse(null);
      if (hit == null) {
        return at;
      }
      if (horizontal) {
        // Each jump lands just past the first obstacle hit, GAP pixels beyond it.
        at.setX(step > 0 ? hit.getX() + hit.getWidth() + GAP : hit.getX() - at.getWidth() - GAP);
      } else {
        at.setY(step > 0 ? hit.getY() + hit.getHeight() + GAP : hit.getY() - at.getHeight() - GAP);
      }
    }
    return at;
  }

  /** A button moved to the panel's left when it overlaps the panel. */
  public static Rect2i leftOf(final Rect2i rect, final Rect2i panel) {
    return overlaps(rect, panel)
        ? new Rect2i(panel.getX() - rect.getWidth() - GAP, rect.getY(), rect.getWidth(), rect.getHeight())
        : rect;
  }

  /** The open recipe book panel's region, widened to its left, which book buttons must clear. */
  public static Rect2i recipeBook(final int screenWidth, final int screenHeight, final int xOffset) {
    // A 147-wide panel centred on the screen and shifted by the recipe book offset; the region
    // starts 32 pixels further left, giving 179 in width.
    final int x = (screenWidth - 147) / 2 - xOffset;
    return new Rect2i(x - 32, (screenHeight - 166) / 2, 179, 166);
  }

  /** Grows a rectangle outward by a margin, for a clearance ring around its contents. */
  public static Rect2i pad(final Rect2i rect, final int by) {
    return new Rect2i(rect.getX() - by, rect.getY() - by, rect.getWidth() + by * 2, rect.getHeight() + by * 2);
  }

  /** Whether a rectangle reaches outside a frame, the test for which slots earn clearance from the
   * buttons. */
  public static boolean outside(final Rect2i rect, final Rect2i frame) {
    return rect.getX() < frame.getX()
        || rect.getY() < frame.getY()
        || rect.getX() + rect.getWidth() > frame.getX() + frame.getWidth()
        || rect.getY() + rect.getHeight() > frame.getY() + frame.getHeight();
  }

  static boolean overlaps(final Rect2i a, final Rect2i b) {
    // An obstacle with no width or height never overlaps, so hidden entries sized 0 by 0 block
    // nothing. Touching edges do not count as overlap.
    return b.getWidth() > 0 && b.getHeight() > 0
        && a.getX() < b.getX() + b.getWidth()
        && b.getX() < a.getX() + a.getWidth()
        && a.getY() < b.getY() + b.getHeight()
        && b.getY() < a.getY() + a.getHeight();
  }
}

/*
 * Turns a grip button beside a panel into a resize handle that reports the panel's width and
 * collapsed state through a callback. Mouse down starts a drag, and each drag sample runs snap()
 * to pick a new width or a collapse. apply() pushes width, visibility and style classes to the
 * panel. The callback fires when a drag ends or on a double-click toggle. In floating mode, set by
 * floating(), the panel is never collapsed by dragging: it is shown while hovered and hidden after
 * a few ticks away.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * The drag grip beside a panel. A drag resizes the panel, collapsing it once
 * dragged past a fixed threshold below the minimum width. Double-click
 * toggles collapse.
 */
final class SideEdge {

  /** Pixels below the minimum width at which a drag collapses the panel. */
  static final int SNAP = 25;
  /**
   * Consecutive ticks without hover before a floating panel hides.
   */
  private static final int HIDE_DELAY = 8;

  private final UIElement target;
  private final UIElement edge;
  private final Button grip;
  /**
   * Worked out on each mouse down from the sibling order of edge and target.
   */
  private int sign; // +1 when the grip sits right of its panel, -1 when left
  private final int min;
  private final int max;
  private final BiConsumer<Integer, Boolean> changed;
  private int width;
  private boolean collapsed;
  /**
   * The width a drag started from, or 0 when it started from a collapsed docked panel.
   */
  private int start;
  private boolean dragging;
  private boolean floating;
  private BooleanSupplier hold = () -> false;
  private boolean shown;
  /**
   * Ticks counted since the pointer left a shown floating panel.
   */
  private int away;

  SideEdge(UIElement target, UIElement edge, Button grip,
           int min, int max, int width, boolean collapsed,
           BiConsumer<Integer, Boolean> changed) {
    this.target = target;
    this.edge = edge;
    this.grip = grip;
    this.min = min;
    this.max = max;
    this.width = width;
    this.collapsed = collapsed;
    this.changed = changed;
    grip.setText("⋮", false);
    grip.addEventListener("mouseDown", this::down);
    grip.addEventListener("dragSourceUpdate", this::move);
    grip.addEventListener("dragEnd", this::end);
    grip.addEventListener("doubleClick", this::toggle);
    apply();
  }

  /** Convert this edge into the panel's hover reveal with a width-only handle. */
  SideEdge floating(BooleanSupplier hold) {
    this.floating = true;
    this.hold = hold;
    edge.addEventListener("tick", this::hover);
    apply();
    return this;
  }

  /** Width for one drag sample, or 0 once the hide threshold has been crossed. */
  static int snap(int start, float delta, int min, int max) {
    // With min 120, a raw width of 90 is below 95 and collapses to 0, while 100 clamps up to 120.
    float raw = start + delta;
    if (raw < min - SNAP) {
      return 0;
    }
    return Math.clamp(Math.round(raw), min, max);
  }

  private void apply() {
    target.layout(l -> l.width(width));
    if (floating) {
      // A floating panel's visibility follows hover alone. Its edge always keeps the collapsed
      // style and shows the grip text.
      target.setDisplay(shown);
      target.addClass("eq_floating");
      target.removeClass("eq_collapsed");
      edge.addClass("eq_collapsed");
      grip.text.setDisplay(true);
      return;
    }
    target.setDisplay(!collapsed);
    grip.text.setDisplay(collapsed);
    if (collapsed) {
      target.addClass("eq_collapsed");
      edge.addClass("eq_collapsed");
    } else {
      target.removeClass("eq_collapsed");
      edge.removeClass("eq_collapsed");
    }
  }

  private void hover(UIEvent e) {
    // The hold supplier can only keep a panel that is already shown; it cannot reveal it.
    boolean over = dragging || (shown && hold.getAsBoolean())
        || edge.isSelfOrChildHover() || target.isSelfOrChildHover();
    if (over) {
      away = 0;
      if (!shown) {
        shown = true;
        apply();
      }
    } else if (shown && ++away >= HIDE_DELAY) {
      shown = false;
      apply();
    }
  }

  private void down(UIEvent e) {
    if (e.button != 0) {
      return;
    }
    e.stopPropagation();
    // Dragging out of a collapsed docked panel grows it from zero, not from its remembered width.
    start = collapsed && !floating ? 0 : width;
    var parent = edge.getParent();
    // The edge counts as left of the panel only when both share a parent and the edge comes first;
    // then a leftward drag widens.
    sign = parent != null && parent == target.getParent()
        && parent.getChildren().indexOf(edge) < parent.getChildren().indexOf(target)
        ? -1 : 1;
    dragging = true;
    edge.addClass("eq_dragging");
    grip.startDrag(this, null);
  }

  private void move(UIEvent e) {
    if (e.dragHandler.draggingObject != this) {
      return;
    }
    int next = snap(start, sign * (e.x - e.dragStartX), min, max);
    if (floating) {
      // A floating panel never collapses; only its width changes.
      if (next != 0 && next != width) {
        width = next;
        apply();
      }
      return;
    }
    // Skips when the sample changes nothing: already collapsed at 0, or open at the same width.
    if (next == 0 ? collapsed : !collapsed && next == width) {
      return;
    }
    collapsed = next == 0;
    // Width is kept while collapsed, so reopening restores the last width.
    if (!collapsed) {
      width = next;
    }
    apply();
  }

  private void toggle(UIEvent e) {
    if (e.button != 0 || floating) {
      return;
    }
    e.stopPropagation();
    collapsed = !collapsed;
    apply();
    // A double-click reports at once, whereas drags report only on drag end.
    changed.accept(width, collapsed);
  }

  private void end(UIEvent e) {
    if (!dragging) {
      return;
    }
    dragging = false;
    edge.removeClass("eq_dragging");
    // One callback per drag with the final width and collapsed state.
    changed.accept(width, collapsed);
  }
}

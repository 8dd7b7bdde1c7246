/*
 * Builds a settings screen whose controls edit a draft ClientSettings and save it only when the
 * player presses done. The constructor builds six pages in the same order as PAGES, and each page
 * registers a loader that copies a ClientSettings into that page's controls. All loaders run once
 * on the current settings, and "reset page" runs just the visible page's loader on the defaults.
 * draft() rebuilds a ClientSettings from every control on demand. A tick listener compares that
 * draft with the saved settings to show the unsaved hint, and back() saves it, closes the screen
 * and reloads the quest screen.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Slider;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.editor.JsonForm;
import dev.pellatec.embersquesting.client.editor.Layer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Settings pages: edit a draft, save on done. */
public final class SettingsScreen extends Layer {

  /**
   * Tab keys in display order, used for tab ids and section translation keys. Index i must match
   * the i-th page() call in the constructor.
   */
  private static final List<String> PAGES = List.of(
      "display", "map", "tracker", "notifications", "debug", "advanced");
  /**
   * Preset percentages for the debug overlay scale. with() can add the saved value to these
   * presets.
   */
  private static final List<Integer> SCALES = List.of(50, 75, 100, 125, 150, 200);
  /**
   * Book scale choices, where 0 is labelled as automatic by the bookScale formatter.
   */
  private static final List<Integer> BOOK_SCALES = List.of(0, 1, 2, 3, 4);
  /**
   * Static, so the last tab viewed is reopened the next time a settings screen is built. It
   * indexes PAGES, tabs, pages and loaders alike.
   */
  private static int page;

  private final Selector<String> theme = choice(ClientSettings.themes(), ThemePalettes::displayName);
  private final Selector<String> sidebar = choice(sidebars(), SettingsScreen::sidebarName);
  private final Selector<String> details = choice(ClientSettings.DETAILS, "details");
  private final Toggle fullscreen = toggle();
  private final Toggle window = toggle();
  /**
   * A null or 0 value reads as the translated "auto" label, and any other value as e.g. "2x".
   */
  private final Selector<Integer> bookScale =
      number(v -> v == null || v == 0 ? Component.translatable("embersquesting.ui.book_scale.auto").getString() : v + "x");
  private final Toggle pinChapters = toggle();
  private final Selector<String> inventoryButton = choice(ClientSettings.INVENTORY_BUTTON, "inventory_button");
  private final Selector<String> inventoryAnchor = choice(ClientSettings.INVENTORY_ANCHORS, "inventory_anchor");
  private final Selector<String> lines = choice(ClientSettings.LINES, "lines");
  private final Selector<String> tooltips = choice(ClientSettings.TOOLTIPS, "tooltips");
  private final Toggle grid = toggle();
  private final Toggle dimClaimed = toggle();
  private final Selector<String> open = choice(ClientSettings.OPEN, "open");
  private final Selector<String> clicks = choice(ClientSettings.CLICKS, "mob_clicks");
  private final Toggle waitForFigure = toggle();
  private final Toggle mobs = toggle();
  private final Toggle pedestals = toggle();
  private final Toggle worlds = toggle();
  private final Toggle freezeBackdrop = toggle();
  private final Toggle pause = toggle();
  private final Toggle worldSounds = toggle();
  private final Toggle tracker = toggle();
  private final Selector<String> corner = choice(ClientSettings.CORNERS, "corner");
  /**
   * Snaps to multiples of 5 between 50 and 200, shown as e.g. "125%".
   */
  private final Range scale = new Range(50, 200, 5, s -> s + "%");
  private final Toggle background = toggle();
  private final Range max = new Range(1, 20, 1, String::valueOf);
  private final Toggle bars = toggle();
  private final Selector<String> autoPin = choice(ClientSettings.AUTO_PIN, "auto_pin");
  private final Toggle autoUnpin = toggle();
  private final Toggle sounds = toggle();
  private final Range volume = new Range(0, 100, 1, v -> v + "%");
  private final Selector<String> duration = choice(ClientSettings.DURATIONS, "duration");
  private final Toggle completed = toggle();
  private final Toggle unlocked = toggle();
  private final Toggle chapter = toggle();
  private final Toggle claimed = toggle();
  private final Toggle failed = toggle();
  private final Toggle popups = toggle();
  private final Toggle celebrations = toggle();
  private final Toggle debug = toggle();
  private final Selector<String> debugCorner = choice(ClientSettings.Debug.CORNERS, "corner");
  private final Selector<Integer> debugScale = number(s -> s + "%");
  /**
   * Filled in the constructor from Debug.SECTIONS. Insertion order keeps the toggles in the same
   * order as their rows.
   */
  private final Map<String, Toggle> debugParts = new LinkedHashMap<>();
  private final Toggle ids = toggle();
  private final List<Button> tabs = new ArrayList<>();
  private final List<UIElement> pages = new ArrayList<>();
  /**
   * One loader per page, in page order, so loaders.get(page) resets exactly the visible page.
   */
  private final List<Consumer<ClientSettings>> loaders = new ArrayList<>();
  private final ScrollerView scroller = Scrollers.contain(new ScrollerView());
  private final Label unsaved = new Label();
  /**
   * Kept whole so layout fields without a control here, such as chapter and panel sizes, carry
   * through draft() unchanged.
   */
  private ClientSettings.Layout layout;
  /**
   * The tracker offset has no control of its own. It is set by the tracker loader and zeroed
   * whenever the corner changes.
   */
  private int x;
  private int y;
  /**
   * Last seen saved debug flag, compared by followDebugKey() to spot outside changes.
   */
  private boolean debugOn = ClientSettings.get().debug().enabled();

  public SettingsScreen() {
    this(ClientSettings.get());
  }

  public SettingsScreen(ClientSettings current) {
    super("eq_layer_full", Component.translatable("embersquesting.ui.settings_title"));
    layout = current.layout();
    UIElement nav = new UIElement().addClass("eq_settings_nav");
    var styled = row("sidebar", sidebar);
    // The sidebar row is displayed only if at least one theme palette has a sidebar.
    styled.setDisplay(ThemePalettes.ids().stream().anyMatch(ThemePalettes::hasSidebar));
    page("display", s -> {
      theme.setSelected(s.theme());
      sidebar.setSelected(s.sidebar());
      details.setSelected(s.details());
      fullscreen.setOn(s.layout().fullscreen());
      window.setOn(s.layout().window());
      // Candidates are set before selecting, because number() creates the selector with none.
      bookScale.setCandidates(BOOK_SCALES);
      bookScale.setSelected(s.layout().scale());
      pinChapters.setOn(s.layout().chaptersPinned());
      freezeBackdrop.setOn(s.map().freezeBackdrop());
      inventoryButton.setSelected(s.inventory().button());
      inventoryAnchor.setSelected(s.inventory().anchor());
    }, row("theme", theme), styled, row("details", details), row("fullscreen", fullscreen),
        row("window", window), row("book_scale", bookScale), row("pin_chapters", pinChapters),
        row("freeze_backdrop", freezeBackdrop), row("inventory_button", inventoryButton),
        row("inventory_anchor", inventoryAnchor));
    page("map", s -> {
      var m = s.map();
      lines.setSelected(m.lines());
      tooltips.setSelected(m.tooltips());
      grid.setOn(m.grid());
      dimClaimed.setOn(m.dimClaimed());
      open.setSelected(m.open());
      waitForFigure.setOn(m.waitForFigure());
      mobs.setOn(m.mobs());
      pedestals.setOn(m.pedestals());
      worlds.setOn(m.worlds());
      clicks.setSelected(m.clicks());
      pause.setOn(m.pause());
      worldSounds.setOn(m.sounds());
    }, row("lines", lines), row("tooltips", tooltips), row("grid", grid),
        row("dim_claimed", dimClaimed), row("open", open),
        row("wait_for_figure", waitForFigure), row("worlds", worlds), row("mobs", mobs),
        row("pedestal_highlight", pedestals), row("mob_clicks", clicks),
        row("world_sounds", worldSounds), row("pause", pause));
    var move = JsonForm.button("embersquesting.ui.move", () -> TrackerPlacement.open(draft()));
    var tracked = new UIElement[] {
        row("tracker", tracker), row("corner", corner), row("move", move), row("scale", scale),
        row("background", background), row("max", max), row("bars", bars),
        row("auto_pin", autoPin), row("auto_unpin", autoUnpin)
    };
    // Every tracker row except the tracker toggle itself (index 0), greyed out while the tracker
    // is off.
    List<UIElement> dependent = List.of(tracked).subList(1, tracked.length);
    page("tracker", s -> {
      var t = s.tracker();
      tracker.setOn(t.enabled());
      corner.setSelected(t.corner());
      x = t.x();
      y = t.y();
      scale.set(t.scale());
      background.setOn(t.background());
      max.set(t.max());
      bars.setOn(t.bars());
      autoPin.setSelected(t.autoPin());
      autoUnpin.setOn(t.autoUnpin());
      // Loading also syncs the dependent rows' active state with the loaded enabled flag.
      dependent.forEach(r -> r.setActive(t.enabled()));
    }, tracked);
    page("notifications", s -> {
      sounds.setOn(s.sounds());
      volume.set(s.volume());
      var a = s.alerts();
      duration.setSelected(a.duration());
      completed.setOn(a.completed());
      unlocked.setOn(a.unlocked());
      chapter.setOn(a.chapter());
      claimed.setOn(a.claimed());
      failed.setOn(a.failed());
      popups.setOn(a.popups());
      celebrations.setOn(a.celebrations());
    }, row("sounds", sounds), row("volume", volume), row("duration", duration),
        row("toast_completed", completed), row("toast_unlocked", unlocked),
        row("toast_chapter", chapter), row("toast_claimed", claimed),
        row("toast_failed", failed), row("popups", popups),
        row("celebrations", celebrations));
    // A mutable list, because one row per debug section is appended below.
    List<UIElement> debugged = new ArrayList<>(List.of(row("debug", debug),
        row("debug_corner", debugCorner), row("debug_scale", debugScale)));
    for (String part : ClientSettings.Debug.SECTIONS) {
      var shown = toggle();
      debugParts.put(part, shown);
      debugged.add(row("debug_" + part, shown));
    }
    // All debug rows after the master debug toggle.
    List<UIElement> debugRows = debugged.subList(1, debugged.size());
    page("debug", s -> {
      var d = s.debug();
      debug.setOn(d.enabled());
      debugCorner.setSelected(d.corner());
      // Adds the saved scale if it is not a preset, so it stays selectable; a saved 110 gives 50,
      // 75, 100, 110, 125, 150, 200.
      debugScale.setCandidates(with(SCALES, d.scale()));
      debugScale.setSelected(d.scale());
      debugParts.forEach((part, toggle) -> toggle.setOn(d.shows(part)));
      debugRows.forEach(r -> r.setActive(d.enabled()));
    }, debugged.toArray(UIElement[]::new));
    // Puts only the chapter and panel sizes back to the defaults and keeps their collapsed flags.
    // It changes the draft layout, so nothing is stored until done.
    var panels = JsonForm.button("embersquesting.ui.reset", () -> layout =
        layout.withChapters(ClientSettings.Layout.DEFAULT.chapters(), layout.chaptersCollapsed())
            .withPanel(ClientSettings.Layout.DEFAULT.panel(), layout.panelCollapsed()));
    page("advanced", s -> ids.setOn(s.ids()), row("ids", ids), row("panels", panels));
    for (int i = 0; i < PAGES.size(); i++) {
      // Copied into an effectively final local, because the lambda cannot capture the loop
      // variable.
      int index = i;
      var tab = JsonForm.button("embersquesting.ui.section." + PAGES.get(i), () -> show(index));
      tab.addClass("eq_chapter");
      tab.addClass("eq_settings_tab");
      tab.setId("eq_settings_tab_" + PAGES.get(i));
      tabs.add(tab);
      nav.addChild(tab);
    }
    // Turning either master toggle enables or disables its dependent rows live.
    tracker.setOnToggleChanged(on -> dependent.forEach(r -> r.setActive(on)));
    debug.setOnToggleChanged(on -> debugRows.forEach(r -> r.setActive(on)));
    // A new corner drops the old offset, which was measured from the previous corner.
    corner.setOnValueChanged(c -> { x = 0; y = 0; });
    // Loaders run after the listeners above are attached and after every page exists.
    loaders.forEach(l -> l.accept(current));
    scroller.addClass("eq_column");
    UIElement columns = new UIElement().addClass("eq_columns");
    columns.addChildren(nav, scroller);
    body.addChild(columns);
    unsaved.setText(Component.translatable("embersquesting.ui.unsaved"));
    unsaved.addClass("eq_hint");
    unsaved.addClass("eq_settings_unsaved");
    unsaved.setVisible(false);
    var done = JsonForm.button("embersquesting.ui.done", this::back);
    done.addClass("__confirm-button__");
    done.addClass("eq_primary");
    var reset = JsonForm.button("embersquesting.ui.reset_page",
        () -> loaders.get(page).accept(ClientSettings.DEFAULT));
    // Cancel closes without writing the draft.
    var cancel = JsonForm.button("embersquesting.ui.cancel", this::pop);
    cancel.setId("eq_settings_cancel");
    footer.addChildren(reset, unsaved, cancel, done);
    // Each tick first picks up outside debug changes, so the unsaved hint does not flag them as
    // edits.
    addEventListener("tick", e -> {
      followDebugKey();
      unsaved.setVisible(!draft().equals(ClientSettings.get()));
    });
    // Reopens whichever tab was last shown, or the first one on first use.
    show(page);
  }

  @Override
  public void back() {
    // Syncs first so the draft does not overwrite a debug flag changed elsewhere with the stale
    // toggle value.
    followDebugKey();
    var next = draft();
    boolean changed = !next.equals(ClientSettings.get());
    if (changed) {
      ClientSettings.set(next);
    }
    pop();
    // The quest screen is reloaded only when something was saved, and only after this layer is
    // popped.
    if (changed) {
      QuestScreen.reload();
    }
  }

  /** Mirror changes to the saved debug setting made while this screen is open. */
  private void followDebugKey() {
    // Acts only when the saved flag differs from the last seen one, so the player's own unsaved
    // toggle edits survive every tick.
    boolean on = ClientSettings.get().debug().enabled();
    if (on != debugOn) {
      debugOn = on;
      debug.setOn(on);
    }
  }

  private void show(int index) {
    // Recorded statically for reset-page and for the next screen instance.
    page = index;
    for (int i = 0; i < tabs.size(); i++) {
      if (i == index) {
        tabs.get(i).addClass("eq_selected");
      } else {
        tabs.get(i).removeClass("eq_selected");
      }
    }
    // Only the chosen page is attached to the scroller, which is then scrolled to the top.
    scroller.clearAllScrollViewChildren();
    scroller.addScrollViewChild(pages.get(index));
    scroller.verticalScroller.setNormalizedValue(0.0F);
  }

  /**
   * Assembles a full ClientSettings from the controls plus the non-control state x, y and layout.
   * Each debug section reads its toggle through debugParts.
   */
  private ClientSettings draft() {
    return new ClientSettings(theme.getValue(), sidebar.getValue(), details.getValue(),
        sounds.getValue(), volume.get(),
        new ClientSettings.Alerts(completed.getValue(), unlocked.getValue(), chapter.getValue(),
            claimed.getValue(), duration.getValue(), popups.getValue(),
            celebrations.getValue(), failed.getValue()),
        new ClientSettings.Tracker(tracker.getValue(), corner.getValue(), x, y,
            scale.get(), background.getValue(), max.get(),
            bars.getValue(), autoPin.getValue(), autoUnpin.getValue()),
        new ClientSettings.MapView(lines.getValue(), grid.getValue(), dimClaimed.getValue(),
            open.getValue(), waitForFigure.getValue(), mobs.getValue(), clicks.getValue(), pause.getValue(), worldSounds.getValue(),
            tooltips.getValue(), pedestals.getValue(), worlds.getValue(), freezeBackdrop.getValue()),
        ClientSettings.Debug.of(debug.getValue(), debugCorner.getValue(), debugScale.getValue(),
            part -> debugParts.get(part).getValue()),
        ids.getValue(),
        layout.withFullscreen(fullscreen.getValue()).withWindow(window.getValue())
            .withScale(bookScale.getValue()).withChaptersPinned(pinChapters.getValue()),
        new ClientSettings.Inventory(inventoryButton.getValue(), inventoryAnchor.getValue()));
  }

  /**
   * Appends content and loader together, so their indices stay aligned with PAGES. Each page
   * starts with a translated heading and a rule.
   */
  private void page(String key, Consumer<ClientSettings> loader, UIElement... rows) {
    UIElement content = new UIElement().addClass("eq_settings_rows");
    var heading = QuestHud.label("eq_section_title", Component.translatable("embersquesting.ui.section." + key));
    var head = new UIElement().addClass("eq_section_head");
    head.addChildren(heading, new UIElement().addClass("eq_rule"));
    content.addChild(head);
    content.addChildren(rows);
    pages.add(content);
    loaders.add(loader);
  }

  /**
   * Derives the label key "embersquesting.ui.setting.<key>" and its ".hint" companion from key.
   */
  private static UIElement row(String key, UIElement control) {
    var text = new UIElement().addClass("eq_setting_text");
    text.addChildren(
        QuestHud.label("eq_setting_label", Component.translatable("embersquesting.ui.setting." + key)),
        QuestHud.label("eq_hint", Component.translatable("embersquesting.ui.setting." + key + ".hint")));
    var slot = new UIElement().addClass("eq_setting_control");
    slot.addChild(control);
    var row = new UIElement().addClass("eq_setting");
    row.addChildren(text, slot);
    return row;
  }

  /**
   * The empty id comes first and stands for the default sidebar, named by sidebarName().
   */
  private static List<String> sidebars() {
    List<String> ids = new ArrayList<>();
    ids.add("");
    ids.addAll(ThemePalettes.sidebarIds());
    return ids;
  }

  /**
   * A null id yields an empty text, and the empty id yields the translated default label.
   */
  private static Component sidebarName(@Nullable String id) {
    if (id == null) {
      return Component.empty();
    }
    return id.isEmpty()
        ? Component.translatable("embersquesting.ui.sidebar.default")
        : ThemePalettes.sidebarName(id);
  }

  private static Toggle toggle() {
    return new Toggle().noText();
  }

  /**
   * Each value's label is the translation key "embersquesting.ui.<prefix>.<value>".
   */
  private static Selector<String> choice(List<String> values, String prefix) {
    return choice(values, v -> Component.translatable("embersquesting.ui." + prefix + "." + v));
  }

  private static Selector<String> choice(List<String> values, Function<String, Component> text) {
    var selector = new Selector<String>();
    selector.setCandidateUIProvider(UIElementProvider.text(text::apply));
    selector.setCandidates(values);
    return selector;
  }

  /**
   * Created with no candidates; callers must set them before selecting a value.
   */
  private static Selector<Integer> number(Function<Integer, String> text) {
    var selector = new Selector<Integer>();
    selector.setCandidateUIProvider(UIElementProvider.text(v -> Component.literal(text.apply(v))));
    return selector;
  }

  /** A slider with a live numeric read-out. */
  private static final class Range extends UIElement {
    private final Slider.Horizontal slider = new Slider.Horizontal();
    private final Label shown = QuestHud.label("eq_setting_range_value", Component.empty());
    private final java.util.function.Function<Integer, String> text;

    Range(int min, int max, int step, java.util.function.Function<Integer, String> text) {
      this.text = text;
      slider.setRange(min, max);
      slider.setOnValueChanged(v -> {
        // Rounds to the nearest step and clamps; with step 5, a drag to 62.5 gives 12.5, rounded
        // to 13, so 65. The slider is moved to that value if it differs.
        int snapped = Math.clamp(Math.round(v / step) * step, min, max);
        if (snapped != v) {
          slider.setValue((float) snapped, false);
        }
        shown.setText(Component.literal(text.apply(snapped)));
      });
      addClass("eq_setting_range");
      addChildren(slider, shown);
    }

    int get() {
      // The slider holds a float, so the integer setting is its rounded value.
      return Math.round(slider.getValue());
    }

    void set(int value) {
      slider.setValue((float) value, false);
      // The read-out is updated here directly alongside the slider value.
      shown.setText(Component.literal(text.apply(value)));
    }
  }

  /**
   * Returns the presets list itself when it already contains value; otherwise returns a sorted
   * copy with value added.
   */
  private static List<Integer> with(List<Integer> presets, int value) {
    if (presets.contains(value)) {
      return presets;
    }
    var values = new ArrayList<>(presets);
    values.add(value);
    values.sort(null);
    return values;
  }
}

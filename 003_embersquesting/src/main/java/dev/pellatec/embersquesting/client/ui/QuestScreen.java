package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.SearchComponent;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventDispatcher;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;
import com.lowdragmc.lowdraglib2.utils.XmlUtils;

import dev.pellatec.embersquesting.client.BookKeys;
import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.Emergency;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.content.ContentViews;
import dev.pellatec.embersquesting.client.content.MediaControls;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.DecorationDrag;
import dev.pellatec.embersquesting.client.editor.Decorations;
import dev.pellatec.embersquesting.client.editor.EditorKeys;
import dev.pellatec.embersquesting.client.editor.EditorLayers;
import dev.pellatec.embersquesting.client.editor.EditorMenus;
import dev.pellatec.embersquesting.client.editor.Layer;
import dev.pellatec.embersquesting.client.editor.NodeDrag;
import dev.pellatec.embersquesting.client.editor.QuestEditor;
import dev.pellatec.embersquesting.client.editor.ResizeDrag;
import dev.pellatec.embersquesting.client.editor.SceneBuilder;
import dev.pellatec.embersquesting.client.editor.Selection;
import dev.pellatec.embersquesting.client.editor.TableEditor;
import dev.pellatec.embersquesting.client.inventory.Badges;
import dev.pellatec.embersquesting.client.media.MediaSession;
import dev.pellatec.embersquesting.client.tools.ScreenFiles;
import dev.pellatec.embersquesting.client.tools.ScreenInspector;
import dev.pellatec.embersquesting.client.tools.ScreenStarts;
import dev.pellatec.embersquesting.client.tools.ScreenTools;
import dev.pellatec.embersquesting.client.world.WorldView;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.TableReward;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class QuestScreen extends ModularUIScreen {
	private static final Map<String, float[]> VIEWS = new HashMap<>();
	// Per-chapter list scroll offsets, restored when the chapter's list is built again.
	private static final Map<String, Float> SCROLLS = new HashMap<>();
	private static final int RESULTS = 8;
	private static final int PULSE = 48;
	private static final long PAGE_GAP = 300;
	private static final NavHistory HISTORY = new NavHistory();
	// The last chapter shown in each book, where the next open of that book lands.
	private static final Map<String, String> lastChapters = new HashMap<>();
	private static final Map<String, String> lastQuests = new HashMap<>();
	private static String lastBook = "main";
	@Nullable
	private static QuestScreen parked;
	// The last quest opened on its own page screen.
	@Nullable
	private static String viewed;
	@Nullable
	private static Pick carried;
	private static long lastPage;
	private final ScreenParts parts;
	private final GraphView graph;
	private final WorldView worldView;
	private final UIElement rightColumn;
	private final UIElement controls;
	private final ScrollerView listView;
	private final UIElement listBox;
	private final QuestList list;
	private final UIElement roadElement;
	private final QuestRoad road;
	private final QuestStyles.Style style;
	private final QuestStyles.Screen screen;
	private final boolean swapped;
	private final boolean windowed;
	private final boolean detached;
	private final UIElement header;
	private final Button close;
	private final Identifier styleId;
	private final Identifier sheet;
	private final UIElement panelElement;
	@Nullable
	private Stylesheet panelSheet;
	private final ChapterList chapters;
	private final BookTabs tabs;
	private final QuestPanel panel;
	private final LogBar log;
	@Nullable
	private final QuestPopup popup;
	private final EditorLayers layers;

	public static void open() {
		open("main", "");
	}

	public static void open(String bookId, String chapterId) {
		var book = ClientQuests.book();
		// An unknown book id opens nothing, not even the live screen.
		if(!book.books().containsKey(bookId)) return;
		// One screen at a time: a second opener just moves the live screen over and raises it.
		var live = current();
		if(live != null) {
			live.showBook(bookId, chapterId);
			QuestWindow.focus();
			return;
		}
		lastBook = bookId;
		var named = book.chapters().get(chapterId);
		// A chapter named in another book is ignored, so a stale or wrong pair never puts a
		// foreign chapter into this book's memory.
		if(named != null && named.book().equals(bookId))
			lastChapters.put(bookId, chapterId);
		else if(ClientSettings.get().map().unfinished())
			ChapterList.ordered(book, bookId).stream()
					.filter(c -> ChapterList.quests(book, c.id()).stream()
							.anyMatch(q -> {
								var state = ClientQuests.state(q.id());
								return state != QuestState.CLAIMED && !QuestNode.unknown(q, state);
							})).findFirst()
					.ifPresent(c -> lastChapters.put(bookId, c.id()));
		show();
	}

	private static void show() {
		var mc = Minecraft.getInstance();
		var windowed = ClientSettings.get().layout().window() && QuestWindow.ready();
		var book = build(windowed);
		if(!windowed) {
			// The in-game path shuts any detached window first, so the book is never shown in both
			// places.
			QuestWindow.shut();
			mc.gui.setScreen(book);
			return;
		}
		// A detached window replaces the in-game quest screen.
		if(mc.gui.screen() instanceof QuestScreen)
			mc.gui.setScreen(null);
		// When the detached window cannot take the screen, the book falls back to a normal in-game
		// screen built without the detached flag.
		if(!QuestWindow.show(book)) mc.gui.setScreen(build(false));
	}

	// The live screen, whichever way it's being shown.
	@Nullable
	public static QuestScreen current() {
		return Minecraft.getInstance().gui.screen() instanceof QuestScreen screen ? screen : QuestWindow.screen();
	}

	private static QuestScreen build(boolean detached) {
		// The style is taken from the last book and its last chapter. The screen's template and
		// sheets therefore match what the first build will show.
		var lookId = styleOf(lastBook, lastChapters.get(lastBook));
		var look = styleFor(lastBook, lastChapters.get(lastBook));
		var screen = look.screen();
		var sheet = QuestStyles.sheet(look);
		// A log style on the default screen uses the log screen.
		var file = look.layout() == QuestStyles.Layout.LOG && screen.file().equals(QuestStyles.SCREEN)
				? QuestStyles.LOG : screen.file();
		var template = screen(file);
		// While editing, a screen without a graph falls back to the default screen.
		var swapped = template != null && ClientEditor.active()
				&& template.selectId("eq_graph", GraphView.class).findFirst().isEmpty();
		var used = screen;
		if(template == null || swapped) {
			// When the file already was the default screen there is no second file to try. The
			// bare root below is then used.
			template = file.equals(QuestStyles.SCREEN) ? null : screen(QuestStyles.SCREEN);
			used = QuestStyles.DEFAULT_SCREEN;
		}
		// With no usable screen file, a bare root is built out instead, so the book always opens.
		if(template == null) template = UI.of(new UIElement().setId("eq_root"));
		return new QuestScreen(load(template, sheet, used.sheets()), swapped, lookId, look, used, sheet, detached);
	}

	// The named chapter if it belongs to the book, otherwise the book's first chapter.
	@Nullable
	private static Chapter shownChapter(String bookId, @Nullable String wanted) {
		var book = ClientQuests.book();
		var named = wanted == null ? null : book.chapters().get(wanted);
		if(named == null || !named.book().equals(bookId)) {
			var chapters = ChapterList.ordered(book, bookId);
			named = chapters.isEmpty() ? null : chapters.getFirst();
		}
		return named;
	}

	// The style id of the chapter the screen will show.
	private static Identifier styleOf(String bookId, @Nullable String wanted) {
		var named = shownChapter(bookId, wanted);
		var book = ClientQuests.book().book(bookId);
		return QuestStyles.resolve("", named == null ? "" : named.style(), book.style());
	}

	// The full style of the same chapter.
	private static QuestStyles.Style styleFor(String bookId, @Nullable String wanted) {
		var named = shownChapter(bookId, wanted);
		return QuestStyles.style("", named, ClientQuests.book().book(bookId));
	}

	private static void saveLayout(ClientSettings.Layout layout) {
		ClientSettings.set(ClientSettings.get().withLayout(layout));
	}

	public static String book() {
		var live = current();
		return live != null ? live.bookId : lastBook;
	}

	// The style refs behind the shown chapter and its book, chapter first, empty ones left out.
	public static List<String> styleRefs() {
		var bookId = book();
		var live = current();
		var chapter = shownChapter(bookId, live != null ? live.chapter : lastChapters.get(bookId));
		var book = ClientQuests.book().books().get(bookId);
		return Stream.of(
				chapter == null ? "" : chapter.style(),
				book == null ? "" : book.style()
		).filter(ref -> !ref.isEmpty()).toList();
	}

	// Shows the book with the settings screen over it, editing the given draft.
	public static void settings(ClientSettings draft) {
		show();
		var screen = current();
		if(screen != null) screen.layers.push(new SettingsScreen(draft));
	}

	// Rebuilds the screen, keeping where it was.
	public static void reload() {
		QuestHud.reload();
		var screen = current();
		if(screen != null) screen.remember();
		show();
	}

	public static void forget() {
		VIEWS.clear();
		SCROLLS.clear();
		lastChapters.clear();
		lastQuests.clear();
		lastBook = "main";
		viewed = null;
		HISTORY.clear();
		LogBar.forget();
		QuestEditor.forget();
		WorldView.forget();
	}

	// Opens the quest, opening its book first if need be.
	public static void select(String questId) {
		var quest = ClientQuests.book().quest(questId);
		if(!openable(quest)) return;
		var mc = Minecraft.getInstance();
		// A page already on screen answers in place.
		if(mc.gui.screen() instanceof QuestViewScreen view) {
			view.show(questId);
			return;
		}
		if(current() == null) {
			var named = quest == null ? null : ClientQuests.book().chapters().get(quest.chapter());
			// Without an open book, a quest whose chapter is unknown cannot be placed, so nothing
			// opens.
			if(named == null) return;
			open(named.book(), named.id());
		}
		var live = current();
		if(live != null) live.showQuest(questId);
	}

	// Picks the quest in the world view, when the open screen shows one.
	public static void pickInWorld(String questId) {
		var live = current();
		if(live != null && live.worldShown()) live.worldView.pick(questId);
	}

	// Shows the chapter on the open screen.
	public static void selectChapter(String chapterId) {
		var live = current();
		if(live != null) live.showChapter(chapterId);
	}

	public static void selectAll() {
		var live = current();
		if(live != null) live.selectChapterNodes();
	}

	// The open screen's editor layer stack, or null with no screen open.
	@Nullable
	public static EditorLayers layers() {
		var live = current();
		return live != null ? live.layers : null;
	}

	// Opens a quest for editing on the open screen.
	public static void edit(String questId) {
		var live = current();
		if(live != null) live.editQuest(questId);
	}

	// Opens a table reward in the table editor when possible, otherwise the quest editor on that reward.
	public static void editReward(String questId, int reward) {
		var live = current();
		var quest = ClientQuests.book().quest(questId);
		if(live == null || quest == null) return;
		if(live.inbox != null) live.inbox.close();
		// The table editor is tried only for an in-range index whose reward wraps a table, with no
		// layer open. If it refuses, the quest editor opens on that reward instead.
		if(reward >= 0 && reward < quest.rewards().size()
				&& quest.rewards().get(reward).base() instanceof TableReward table
				&& live.layers.empty() && TableEditor.open(table.table(), id -> {}))
			return;
		live.editQuest(quest.id());
		var quests = QuestEditor.current();
		if(quests != null) quests.expand("rewards", reward);
	}

	public static void create(String chapterId, double x, double y) {
		var live = current();
		if(live != null) live.createQuest(chapterId, x, y);
	}

	// Refreshes the open screen after an editor change.
	public static void editorChanged() {
		var live = current();
		if(live != null) live.refresh();
	}

	// Forces the graph to be rebuilt on the next refresh.
	public static void rebuild() {
		var live = current();
		if(live != null) {
			live.shown = null;
			live.refresh();
		}
	}

	// Shows a dialog on the open quest page or book; false when neither is open.
	public static boolean showDialog(Dialog dialog) {
		var host = dialogHost();
		if(host == null) return false;
		dialog.show(host);
		return true;
	}

	// True while a dialog still sits on the open book, whichever screen that is at the moment.
	public static boolean showing(Dialog dialog) {
		// A dialog counts as showing only while its UI is the current host. A dialog left on a
		// page that has since closed returns false.
		return dialog.getModularUI() != null && dialog.getModularUI() == dialogHost();
	}

	@Nullable
	private static ModularUI dialogHost() {
		if(Minecraft.getInstance().gui.screen() instanceof QuestViewScreen view) return view.modularUI;
		var book = current();
		return book == null ? null : book.modularUI;
	}

	public static void claimEmergency() {
		var live = current();
		if(live != null) Emergency.claim(live.bookId);
	}

	public static void openInbox() {
		var live = current();
		if(live != null) live.showInbox();
	}

	// The open screen's root bounds after layout, or null with no screen open.
	public static int @Nullable [] rootBounds() {
		var live = current();
		if(live == null) return null;
		var root = live.modularUI.ui.rootElement;
		return new int[] {
				Math.round(root.getPositionX()), Math.round(root.getPositionY()),
				Math.round(root.getSizeWidth()), Math.round(root.getSizeHeight()),
		};
	}

	// The base sheets (Minecraft, layout, theme), then the extra sheets loaded locally, then the
	// template's own sheets that aren't already applied.
	static UI load(UI template, Identifier sheet, List<Identifier> extra) {
		var sheets = new ArrayList<Stylesheet>();
		sheets.add(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC));
		sheets.add(StylesheetManager.INSTANCE.getStylesheetSafe(QuestStyles.LAYOUT));
		sheets.add(StylesheetManager.INSTANCE.getStylesheetSafe(sheet));
		// applied holds only the base sheets plus the extras the manager knows. remaining() then
		// adds template sheets not already among them, so no sheet is added twice.
		var applied = new ArrayList<>(sheets);
		for(var ref : extra) {
			// A missing extra sheet is warned about and skipped. It never stops the screen from
			// loading.
			if(Minecraft.getInstance().getResourceManager().getResource(ref).isEmpty()) {
				QuestStyles.warn(ref.toString(), "Quest style sheet {} not found");
				continue;
			}
			sheets.add(QuestStyles.local(ref));
		}
		extra.stream().map(StylesheetManager.INSTANCE::getStylesheet).filter(Objects::nonNull).forEach(applied::add);
		sheets.addAll(QuestStyles.remaining(applied, template.stylesheets));
		return UI.of(template.rootElement, sheets);
	}

	@Nullable
	static UI screen(Identifier file) {
		var key = file.toString();
		// Template files load through ScreenFiles; anything else is read as screen XML.
		if(QuestStyles.template(file)) {
			try {
				var seed = ScreenFiles.template(Minecraft.getInstance().getResourceManager(), file);
				if(seed.isEmpty()) {
					QuestStyles.warn(key, "Quest screen {} not found, using the default screen");
					return null;
				}
				return ScreenStarts.unbaked(seed.get()).createUI();
			} catch(IOException | RuntimeException e) {
				QuestStyles.warn(key, "Quest screen {} could not be read, using the default screen: {}", e.toString());
				return null;
			}
		}
		var found = Minecraft.getInstance().getResourceManager().getResource(file);
		if(found.isEmpty()) {
			QuestStyles.warn(key, "Quest screen {} not found, using the default screen");
			return null;
		}
		Document document;
		try(var in = found.get().open()) {
			var builder = XmlUtils.documentBuilderFactory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			// External entities and DTDs resolve to nothing.
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			document = builder.parse(in);
		} catch(IOException | ParserConfigurationException | SAXException e) {
			QuestStyles.warn(key, "Quest screen {} could not be read, using the default screen: {}", e.toString());
			return null;
		}
		// Only a document with a <root> child builds a screen.
		for(var child = document.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling())
			if(child instanceof Element element && element.getTagName().equals("root")) {
				try {
					return UI.of(document);
				} catch(RuntimeException e) {
					QuestStyles.warn(key, "Quest screen {} could not be built, using the default screen", e);
					return null;
				}
			}
		QuestStyles.warn(key, "Quest screen {} has no <root>, using the default screen");
		return null;
	}

	// A named part of the screen, or a detached fallback when the screen file lacks it.
	private static <T extends UIElement> T find(UI ui, String id, Class<T> type, Supplier<T> fallback) {
		return ui.selectId(id, type).findFirst().orElseGet(fallback);
	}

	// A placeholder in the field's text colour blended halfway toward grey, ellipsized to the
	// field's width; redone whenever the colour or width changes.
	static void hint(TextField field, Component text) {
		var shown = new int[] { 0, -1 };
		field.addEventListener("tick", e -> {
			var hue = field.getTextFieldStyle().textColor();
			var width = (int) field.getContentWidth();
			// The placeholder is rebuilt only when the colour or width differs from the last tick.
			// The starting width of -1 forces the first pass.
			if(hue == shown[0] && width == shown[1]) return;
			shown[0] = hue;
			shown[1] = width;
			// Each channel is averaged with mid-grey 128 in integer maths. A white text colour
			// (255) gives (255 + 128) / 2 = 191 per channel, and black (0) gives 64.
			var r = (((hue >> 16) & 0xFF) + 128) / 2;
			var g = (((hue >> 8) & 0xFF) + 128) / 2;
			var b = ((hue & 0xFF) + 128) / 2;
			var line = text.copy().withColor(r << 16 | g << 8 | b);
			field.textFieldStyle(s -> s.placeholder(width > 0 ? Description.ellipsize(line, width, field.getTextFieldStyle().fontSize()) : line));
			// Setting the empty text again makes the field take up the new placeholder. A field
			// that holds typed text is left alone.
			if(field.getValue().isEmpty()) field.setText("", false);
		});
	}

	// A map control with its action and a tooltip.
	private static void mapButton(UI ui, String id, String tip, Runnable action) {
		var button = find(ui, id, Button.class, Button::new);
		button.setOnClick(e -> action.run());
		button.style(s -> s.tooltips(Component.translatable(tip)));
	}

	@Override
	public void tick() {
		super.tick();
		emergency.refresh();
		// A screen swapped to the default one for editing reloads its own once editing ends.
		if(swapped && !ClientEditor.active() && current() == this) reload();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partial) {
		// While inspecting, the inspector's overlay replaces the tooltips.
		modularUI.setDrawTooltips(!ScreenTools.inspecting());
		super.extractRenderState(gui, mouseX, mouseY, partial);
		if(ScreenTools.inspecting()) ScreenInspector.draw(gui, modularUI, screen, style.layout(), mouseX, mouseY);
	}

	// Draws the same UI into a window hosted elsewhere.
	void renderTo(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partial) {
		modularUI.setDrawTooltips(!ScreenTools.inspecting());
		ModularUIClientAccess.getWidget(modularUI).extractRenderState(gui, mouseX, mouseY, partial);
		if(ScreenTools.inspecting()) ScreenInspector.draw(gui, modularUI, screen, style.layout(), mouseX, mouseY);
	}

	UIElement header() {
		return header;
	}

	void windowControls(Button minimize, Button pop) {
		if(close.hasClass("eq_log_square")) {
			minimize.addClass("eq_log_square");
			pop.addClass("eq_log_square");
		}
		var row = close.getParent() != null ? close.getParent() : header;
		// Minimize and pop-out are placed just before the close button: pop first, then minimize
		// in front of it. With no close in the row they go to the end.
		var at = row.getChildren().indexOf(close);
		row.addChildAt(pop, at < 0 ? row.getChildren().size() : at);
		row.addChildAt(minimize, row.getChildren().indexOf(pop));
	}

	private void popOutButton(Button pop, Button anchor) {
		pop.setId("eq_popout");
		pop.noText().addPreIcon(Icons.icon("embersquesting", detached ? "dock" : "pop_out"));
		pop.addClass("eq_window_button");
		if(anchor.hasClass("eq_log_square")) pop.addClass("eq_log_square");
		pop.style(s -> s.tooltips(Component.translatable(detached ? "embersquesting.ui.dock" : "embersquesting.ui.pop_out")));
		// Like the world toggle, the pop-out rebuilds the screen, so it runs after the current
		// click finishes.
		pop.setOnClick(e -> Minecraft.getInstance().schedule(QuestScreen::togglePopOut));
		// The pop-out button is moved next to its anchor only when the template left it
		// unattached.
		if(pop.getParent() == null && anchor.getParent() != null)
			anchor.getParent().addChildAt(pop, anchor.getParent().getChildren().indexOf(anchor));
	}

	private static void toggleWorld() {
		var settings = ClientSettings.get();
		ClientSettings.set(settings.withMap(settings.map().withWorlds(!settings.map().worlds())));
		reload();
	}

	// Flips the detached-window setting and reopens the book.
	private static void togglePopOut() {
		var layout = ClientSettings.get().layout();
		saveLayout(layout.withWindow(!layout.window()));
		reload();
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return !detached;
	}

	// Whether the game pauses behind the book follows the map setting.
	public boolean isPauseScreen() {
		return ClientSettings.get().map().pause();
	}

	@Override
	public void onClose() {
		if(QuestWindow.hosts(this)) QuestWindow.shut();
		else super.onClose();
	}

	// Applies the book's GUI scale setting (or the game's own when leaving); true when it changed.
	private static boolean rescale(Minecraft mc, boolean book) {
		var window = mc.getWindow();
		// A scale setting of 0 means "use the game's own GUI scale". The same path restores the
		// game's scale when leaving.
		var wanted = book ? ClientSettings.get().layout().scale() : 0;
		var scale = window.calculateScale(wanted == 0
				? mc.options.guiScale().get() : wanted, mc.isEnforceUnicode());
		if(window.getGuiScale() == scale) return false;
		window.setGuiScale(scale);
		return true;
	}

	@Override
	public void init() {
		// A screen hosted in a detached window is not rescaled.
		if(!QuestWindow.hosts(this) && rescale(minecraft, true)) {
			width = minecraft.getWindow().getGuiScaledWidth();
			height = minecraft.getWindow().getGuiScaledHeight();
		}
		// The log window keeps 8 px either side and 20 px above and below, capped at 560 by 360.
		// On a 400 by 300 scaled screen that gives 384 by 260.
		if(windowed) modularUI.ui.rootElement.layout(l -> {
			l.width(Math.min(560, width - 16));
			l.height(Math.min(360, height - 40));
		});
		super.init();
		// init may find that the shown chapter now needs another style. In that case the screen is
		// replaced and registering listeners or resuming the editor here would be wasted.
		if(restyle(bookId, chapter, selection.primary())) return;
		// The listener is removed before it is added, so repeated init calls, such as on window
		// resize, never register it twice.
		ClientQuests.removeListener(listener);
		ClientQuests.addListener(listener);
		QuestEditor.resume(this);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		var key = event.key();
		var mods = event.modifiers();
		var focused = modularUI.getFocusedElement();
		// Focus left on an element that is no longer mounted is dropped.
		if(focused != null && focused.getModularUI() == null) {
			modularUI.clearFocus();
			focused = null;
		}
		// Media controls that listen for keys count as typing, so book shortcuts stay off while
		// they have focus.
		var typing = focused != null && (focused.isTextInput() || MediaControls.listening(focused));
		if(key == GLFW.GLFW_KEY_ESCAPE && escape(focused, event)) return true;
		// With the search results open, the arrows step the rows and Enter jumps.
		if(focused == search && results.isDisplayed() && searchKey(key)) return true;
		// In the editor, Enter opens the selected quest for editing.
		if(!typing && topDialog() == null && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
				&& ClientEditor.active() && picker == null && selection.primary() != null) {
			editQuest(selection.primary());
			return true;
		}
		if(!typing && topDialog() == null && ClientEditor.active() && key == GLFW.GLFW_KEY_DELETE
				&& DependencyLines.clearSelected()) return true;
		// Backspace walks back through the history, Shift+Backspace forward.
		if(!typing && topDialog() == null && layers.empty() && key == GLFW.GLFW_KEY_BACKSPACE
				&& (mods & ~0x31) == 0) {
			// Shift picks the forward direction. A plain Backspace, even with a lock key on,
			// always steps back.
			travel((mods & GLFW.GLFW_MOD_SHIFT) != 0);
			return true;
		}
		if(!typing && topDialog() == null && shortcut(key, mods)) return true;
		// The open key closes the book unless a field is being typed into or a layer is open.
		if((EqKeys.OPEN.matches(event) || BookKeys.matches(bookId, event)) && !typing && layers.empty()) {
			onClose();
			return true;
		}
		if(EqKeys.EDIT.matches(event) && !typing && topDialog() == null && layers.empty() && ClientEditor.allowed()) {
			ClientEditor.toggle();
			return true;
		}
		if(!ClientEditor.active()) return super.keyPressed(event);
		var escape = key == GLFW.GLFW_KEY_ESCAPE;
		// Editor shortcuts go first unless a field is typed into or a dialog other than the
		// top scene builder layer is open; otherwise the widgets get the key first.
		var top = topDialog();
		// The scene builder layer is the one dialog that still lets editor shortcuts go first, and
		// only while it is the top layer.
		var home = !typing && (top == null || top instanceof SceneBuilder && top == layers.top());
		if(home && EditorKeys.handle(this, key, mods)) return true;
		// Escape is sent only to the focused listener here, not through the whole screen. A
		// screen-level Escape would close the book before the editor had a chance.
		if(escape ? getFocused() != null && getFocused().keyPressed(event) : super.keyPressed(event)) return true;
		if(!home && EditorKeys.handle(this, key, mods)) return true;
		// Escape reaches the screen's default handling, which may close the book, only after both
		// the widgets and the editor passed on it.
		return escape && super.keyPressed(event);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if(ScreenTools.inspecting() && ScreenInspector.click(event.x(), event.y())) return true;
		var button = event.button();
		// The side mouse buttons walk the history, unless a text field has focus or a dialog is open.
		if((button == GLFW.GLFW_MOUSE_BUTTON_4 || button == GLFW.GLFW_MOUSE_BUTTON_5)
				&& topDialog() == null && layers.empty()) {
			var focused = modularUI.getFocusedElement();
			// A focus left on an unmounted element does not block the side buttons. Only a mounted
			// text input does.
			if(focused == null || focused.getModularUI() == null || !focused.isTextInput()) {
				// Button 5 goes forward and button 4 back.
				travel(button == GLFW.GLFW_MOUSE_BUTTON_5);
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	// Escape closes one thing at a time: a menu or dropdown, a dialog, the top editor layer, a
	// pick, the popup, the log search, a line or quest selection, and last the search.
	private boolean escape(@Nullable UIElement focused, KeyEvent event) {
		if(closePopup()) return true;
		// A dialog that isn't an editor layer gets the key itself.
		var top = topDialog();
		if(top != null && !(top instanceof Layer)) {
			// Focus is moved into the dialog only when it is not already inside it, so a focused
			// field in the dialog keeps its cursor.
			if(focused == null || !top.isAncestorOf(focused)) top.focus();
			if(getFocused() != null) getFocused().keyPressed(event);
			return true;
		}
		var layer = layers.top();
		if(layer != null) {
			layer.escape();
			return true;
		}
		if(picker != null) {
			pick(null);
			return true;
		}
		if(popup != null && popup.open()) {
			popup.close();
			if(focused == search) search.blur();
			return true;
		}
		// The search is cleared only when it holds focus, shows results, or has text. Otherwise
		// Escape falls through to the log search and the selections.
		if(focused != search && (!modularUI.ui.rootElement.isAncestorOf(results) || !results.isDisplayed())
				&& search.getValue().isEmpty()) {
			if(modularUI.ui.rootElement.isAncestorOf(logSearch) && (focused == logSearch || !logSearch.getValue().isEmpty())) {
				logSearch.setText("");
				logSearch.blur();
				return true;
			}
			// In the editor a selected dependency line is cleared before the quest selection, one
			// Escape each.
			if(ClientEditor.active() && DependencyLines.deselect()) return true;
			if(ClientEditor.active() && !selection.none()) {
				selection.clear();
				refreshSelection();
				return true;
			}
			// False lets Escape reach the screen's own handling, which may close the book.
			return false;
		}
		search.setText("");
		search.blur();
		results.setDisplay(false);
		return true;
	}

	// Closes the popup if it is open, otherwise clears the selection.
	private void closePanel() {
		if(popup != null && popup.open()) {
			popup.close();
			return;
		}
		selection.clear();
		refreshSelection();
	}

	// The topmost dialog on the root, other than the quest popup.
	@Nullable
	private Dialog topDialog() {
		var children = modularUI.ui.rootElement.getChildren();
		for(var i = children.size() - 1; i >= 0; i--) {
			if(children.get(i) instanceof Dialog dialog && dialog != popup) return dialog;
		}
		return null;
	}

	// Closes the topmost open menu, or else an open search dropdown.
	private boolean closePopup() {
		var root = modularUI.ui.rootElement;
		var children = root.getChildren();
		for(var i = children.size() - 1; i >= 0; i--) {
			if(children.get(i) instanceof Menu<?, ?> menu) {
				menu.close();
				return true;
			}
		}
		// search-component is a selector string handed to the library. A dropdown is closed only
		// after no menu was found on the root.
		var open = (SearchComponent<?>) root.select("search-component", SearchComponent.class)
				.filter(SearchComponent::isOpen).findFirst().orElse(null);
		if(open != null) {
			open.hide();
			return true;
		}
		return false;
	}

	// Book shortcuts. With the edit shortcut modifier: search and chapter stepping. Otherwise
	// only with no modifier or just Caps Lock or Num Lock.
	private boolean shortcut(int key, int mods) {
		if((mods & InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER) != 0) return switch(key) {
			case GLFW.GLFW_KEY_F -> {
				search.focus();
				showResults();
				yield true;
			}
			case GLFW.GLFW_KEY_UP -> stepChapter(-1);
			case GLFW.GLFW_KEY_DOWN -> stepChapter(1);
			default -> false;
		};
		// Caps Lock and Num Lock each count only when alone. Both together, or with Shift, disable
		// these shortcuts.
		if(mods != 0 && mods != GLFW.GLFW_MOD_NUM_LOCK && mods != GLFW.GLFW_MOD_CAPS_LOCK) return false;
		return switch(key) {
			case GLFW.GLFW_KEY_F -> {
				fitView();
				yield true;
			}
			case GLFW.GLFW_KEY_C -> {
				var selected = selection.primary();
				if(selected != null && nodes.containsKey(selected)) center(selected);
				yield true;
			}
			case GLFW.GLFW_KEY_P -> {
				pinSelected();
				yield true;
			}
			case GLFW.GLFW_KEY_I -> {
				showInbox();
				yield true;
			}
			case GLFW.GLFW_KEY_N -> {
				showTodo();
				yield true;
			}
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
				// Opens the quest selected in the world view.
				var quest = worldShown() ? worldView.selected() : null;
				// false lets Enter fall through to the rest of the key handling when no world
				// quest is selected.
				if(quest == null) yield false;
				worldView.pick(quest);
				yield true;
			}
			case GLFW.GLFW_KEY_PAGE_UP -> stepChapter(-1);
			case GLFW.GLFW_KEY_PAGE_DOWN -> stepChapter(1);
			case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> {
				// The arrows step the world view's selection.
				if(!worldShown()) yield false;
				var axisX = key == GLFW.GLFW_KEY_LEFT ? -1 : key == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
				var axisZ = key == GLFW.GLFW_KEY_UP ? -1 : key == GLFW.GLFW_KEY_DOWN ? 1 : 0;
				worldView.step(axisX, axisZ);
				yield true;
			}
			default -> false;
		};
	}

	// Steps to the chapter before or after the open one in the book's order, wrapping around.
	private boolean stepChapter(int delta) {
		var book = ClientQuests.book();
		var chapters = ChapterList.ordered(book, bookId);
		if(chapters.isEmpty()) return true;
		var index = 0;
		for(var i = 0; i < chapters.size(); i++)
			if(chapters.get(i).id().equals(chapter)) index = i;
		var size = chapters.size();
		// floorMod keeps the index in range for negative steps. Stepping back from index 0 of 5
		// chapters gives floorMod(-1, 5) = 4, the last chapter.
		showChapter(chapters.get(Math.floorMod(index + delta, size)).id());
		return true;
	}

	// Toggles the HUD pin on the selected quest when it may be pinned.
	private void pinSelected() {
		var selected = selection.primary();
		var quest = selected == null ? null : ClientQuests.book().quest(selected);
		var state = quest == null ? null : ClientQuests.state(quest.id());
		// Unknown quests are never pinned. ClientPins decides the rest from the quest, its state
		// and whether it is already pinned.
		if(quest == null || QuestNode.unknown(quest, state)
				|| !ClientPins.pinnable(quest, state, ClientPins.contains(quest.id()))) return;
		ClientPins.toggle(quest.id());
		panel.show(quest);
	}

	// Fits whichever canvas is up: the world view, or the whole chapter on the map.
	private void fitView() {
		if(worldShown()) worldView.fit();
		else if(!nodes.isEmpty()) fit = new Fit(bounds, true);
	}

	// Brings a quest to the middle of the view: focused in the world view, or centred on the map
	// at the current scale.
	private void center(String id) {
		if(worldShown()) {
			worldView.focus(id);
			return;
		}
		var node = nodes.get(id);
		if(node != null) center(QuestNode.left(node.quest) + QuestNode.extent(node.quest) / 2,
				QuestNode.top(node.quest) + QuestNode.extent(node.quest) / 2, graph.getScale());
	}

	// Pans so the point sits in the middle of the viewport at the given scale.
	private void center(float cx, float cy, float scale) {
		var width = graph.getContentWidth();
		var height = graph.getContentHeight();
		// A zero-size graph has no middle to centre on. It is skipped, not divided by.
		if(width <= 0 || height <= 0) return;
		// The box is the viewport divided by the scale, centred on the point. A 400 px wide graph
		// at scale 2 shows 200 content px, 100 each side of cx.
		graph.fit(cx - width / scale / 2, cy - height / scale / 2,
				cx + width / scale / 2, cy + height / scale / 2, 0);
		// Clearing placed stops a later resize from snapping the view back to an older fit.
		placed = null;
	}

	// Enter jumps to the highlighted result; the arrows move the highlight, wrapping around.
	private boolean searchKey(int key) {
		if(resultRows.isEmpty()) return false;
		switch(key) {
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> jump(resultIds.get(highlight));
			case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> {
				resultRows.get(highlight).light(false);
				// floorMod wraps the highlight both ways. Up from row 0 of 8 rows lands on row 7.
				highlight = Math.floorMod(highlight + (key == GLFW.GLFW_KEY_UP ? -1 : 1), resultRows.size());
				resultRows.get(highlight).light(true);
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	private void showResults() {
		results.clearAllChildren();
		resultRows.clear();
		resultIds.clear();
		var query = search.getValue();
		if(query.isBlank() || !search.isFocused()) {
			results.setDisplay(false);
			return;
		}
		var book = ClientQuests.book();
		var found = QuestSearch.find(book, query, q -> ClientQuests.state(q.id()));
		var multi = QuestSearch.manyBooks(book, ClientQuests::chapterHidden);
		// The list hangs under the field, and says so when nothing matches.
		var root = modularUI.ui.rootElement;
		results.layout(l -> {
			l.leftAuto();
			// Right-aligns the list with the search field's right edge, measured from the root's
			// right edge. It sits 2 px under the field.
			l.right(root.getPositionX() + root.getSizeWidth() - search.getPositionX() - search.getSizeWidth());
			l.top(search.getPositionY() - root.getPositionY() + search.getSizeHeight() + 2);
		});
		if(found.isEmpty())
			results.addChild(new Label()
					.setText(Component.translatable("embersquesting.ui.search.none"))
					.addClass("eq_search_note"));
		// At most RESULTS (8) rows are built. The rest are reported by the "more" note below as
		// found.size() - 8; 11 matches gives "3 more".
		for(var quest : found.subList(0, Math.min(RESULTS, found.size()))) {
			var row = new ResultRow();
			Description.fit(row.text, Component.literal(Description.title(quest, ClientQuests.state(quest.id())).getString()), row);
			row.addPreIcon(QuestNode.texture(quest));
			var owner = book.chapters().get(quest.chapter());
			// Where the quest is, inside the row.
			var where = new Label();
			where.addClass("eq_search_chapter");
			row.addChild(where);
			Description.natural(where, owner == null ? Component.empty() : QuestSearch.where(book, owner, multi));
			row.addClass("eq_search_row");
			if(ChapterList.done(ClientQuests.state(quest.id()))) row.addClass("eq_search_done");
			row.setOnClick(e -> jump(quest.id()));
			results.addChild(row);
			resultRows.add(row);
			resultIds.add(quest.id());
		}
		// The highlight is clamped into the new row count, so a query that returns fewer rows
		// never points past the end. With no rows it stays 0 and nothing is lit.
		highlight = Math.min(highlight, Math.max(0, resultRows.size() - 1));
		if(!resultRows.isEmpty()) resultRows.get(highlight).light(true);
		if(found.size() > RESULTS)
			results.addChild(new Label()
					.setText(Component.translatable("embersquesting.ui.search.more", found.size() - RESULTS))
					.addClass("eq_search_note"));
		results.setDisplay(true);
	}

	private void jump(String id) {
		results.setDisplay(false);
		search.blur();
		var quest = ClientQuests.book().quest(id);
		if(quest == null) return;
		// otherChapter is taken before showQuest switches chapters. Afterwards the quest's chapter
		// would always match.
		var otherChapter = !quest.chapter().equals(chapter);
		if(openable(quest)) {
			showQuest(id);
			// When the quest opened on its own page screen, or was not selected, nothing on the
			// map is centred or flashed.
			if(!id.equals(selection.primary())) return;
		} else if(otherChapter) showChapter(quest.chapter());
		// A cross-chapter jump centers only after its own page has laid out.
		if(otherChapter && !worldShown()) centering = quest.id();
		else center(quest.id());
		pulsing = quest.id();
		pulse = PULSE;
	}

	// Flashes the jumped-to node, switching every 8 ticks until the pulse runs out.
	private void pulseTick() {
		if(pulsing == null) return;
		var node = nodes.get(pulsing);
		pulse--;
		// The flash also ends early when the node is gone, for example after the graph is rebuilt
		// for another chapter, so no class is left on a stale element.
		if(node == null || pulse <= 0) {
			if(node != null) node.removeClass("eq_pulse");
			pulsing = null;
			return;
		}
		// With PULSE at 48 and one decrement per tick, pulse/8 runs 5, 4, 3, 2, 1, 0. Odd values
		// add the class, so the node flashes on for 8 ticks and off for 8, three times in all. It
		// is switched off for good when pulse reaches 0.
		if(pulse / 8 % 2 == 1) node.addClass("eq_pulse");
		else node.removeClass("eq_pulse");
	}

	private void updateHeader() {
		var book = ClientQuests.book();
		var current = chapter == null ? null : book.chapters().get(chapter);
		var bookName = BookTabs.title(book.book(bookId));
		var chapterName = current == null ? bookName : ChapterList.title(current);
		Description.natural(title, chapterName);
		// The book's name shows only with several books, and not when it matches the title.
		Description.natural(bookTitle, bookName);
		// The book name shows only with several books, a shown chapter, and a name different from
		// the title, compared as plain strings.
		bookTitle.setDisplay(current != null && book.books().size() > 1
				&& !bookName.getString().equals(chapterName.getString()));
		count.setDisplay(current != null);
		var mine = current == null ? ChapterList.Count.NONE : ChapterList.count(book, current.id());
		count.setText(Component.translatable("embersquesting.ui.header.chapter", mine.done(), mine.total()));
		progress.setDisplay(mine.total() > 0);
		progress.style(s -> s.tooltips(Component.translatable("embersquesting.ui.header.chapter", mine.done(), mine.total())));
		mark(progress, "eq_progress_done", mine.finished());
		// An empty chapter gets 0 percent instead of dividing by zero. 3 of 12 done gives 25
		// percent.
		progressFill.layout(l -> l.widthPercent(mine.total() == 0 ? 0 : 100f * mine.done() / mine.total()));
		var everything = ChapterList.ordered(book, bookId).stream()
				.map(c -> ChapterList.count(book, c.id()))
				.reduce(ChapterList.Count.NONE, ChapterList.Count::plus);
		// The book total is hidden when it equals the chapter's own total, for example in a
		// one-chapter book.
		total.setDisplay(everything.total() > 0 && everything.total() != mine.total());
		Description.natural(total, Component.translatable("embersquesting.ui.header.total", everything.done(), everything.total()));
	}

	// A wheel event over the graph's content is dispatched again with the graph as its target.
	private void wheelOverContent(UIEvent e) {
		for(var el = e.target; el != graph; el = el.getParent()) {
			if(el != graph.contentRoot) continue;
			var wheel = UIEvent.create("mouseWheel");
			wheel.x = e.x;
			wheel.y = e.y;
			wheel.deltaX = e.deltaX;
			wheel.deltaY = e.deltaY;
			wheel.target = graph;
			UIEventDispatcher.dispatchEvent(wheel, false, false, false);
			return;
		}
	}

	// True over the graph or its content, false over a quest node.
	private boolean onCanvas(UIElement target) {
		// The walk stops at graph or at the root (null). Any QuestNode on the way wins over the
		// content root.
		for(var e = target; e != null && e != graph; e = e.getParent()) {
			if(e instanceof QuestNode) return false;
			if(e == graph.contentRoot) return true;
		}
		return target == graph;
	}

	// Like onCanvas, but also false over an editable decoration.
	private boolean emptyCanvas(UIElement target) {
		for(var e = target; e != null && e != graph; e = e.getParent())
			if(e.hasClass("eq_decoration_edit")) return false;
		return onCanvas(target);
	}

	// Whether a menu is open on the root.
	private boolean menuOpen() {
		return modularUI.ui.rootElement.getChildren().stream().anyMatch(Menu.class::isInstance);
	}

	// A click that is not on a quest node, list row or road stop closes the open quest popup.
	private void dismiss(UIElement target) {
		if(popup == null || !popup.open()) return;
		// The walk stops at graph or listView, so a click inside a row or stop keeps the popup,
		// while one on the bare canvas closes it.
		for(var e = target; e != null && e != graph && e != listView; e = e.getParent())
			if(e instanceof QuestNode || e.hasClass("eq_list_row") || e.hasClass("eq_road_stop")) return;
		popup.close();
	}

	public Selection selection() {
		return selection;
	}

	@Nullable
	public String chapter() {
		return chapter;
	}

	public double[] mouseSpot() {
		// Before any mouse move over the graph, the spot falls back to the graph's centre.
		if(Float.isNaN(mouseX))
			return spot(graph.getPositionX() + graph.getSizeWidth() / 2,
					graph.getPositionY() + graph.getSizeHeight() / 2);
		return spot(mouseX, mouseY);
	}

	public void selectQuest(String id) {
		selection.select(id);
		refreshSelection();
	}

	// Puts the book in picker mode: clicked quests go to the callback until picking ends with null.
	public void pick(@Nullable Consumer<String> callback) {
		pick(callback, Set::of, null);
	}

	public void pick(@Nullable Consumer<String> callback, Supplier<Set<String>> exclude, @Nullable String mark) {
		picker = callback;
		picked = exclude;
		pickSelf = mark;
		pickBar.setDisplay(callback != null);
		markPicks();
		// Leaving picker mode resumes the quest editor, unless the screen restyles instead.
		if(callback == null && !restyle(bookId, chapter, selection.primary())) QuestEditor.resume(this);
	}

	// Opens the quest editor as a layer, when no layer is open and nothing is being picked.
	public void editQuest(String id) {
		var quest = ClientQuests.book().quest(id);
		// Only one editor layer at a time. A request while a layer is open or a pick runs is
		// dropped.
		if(quest != null && layers.empty() && picker == null) layers.push(new QuestEditor(this, quest));
	}

	// Opens the quest editor on a new quest at the given spot.
	public void createQuest(String chapterId, double x, double y) {
		if(layers.empty() && picker == null) layers.push(new QuestEditor(this, chapterId, x, y));
	}

	public boolean picking() {
		return picker != null;
	}

	// Whether the quest is among those marked as already picked.
	public boolean picked(String id) {
		return picker != null && picked.get().contains(id);
	}

	private void markPicks() {
		for(var node : nodes.values()) {
			var quest = node.quest.id();
			mark(node, "eq_picked", picked(quest));
			mark(node, "eq_pick_self", picker != null && quest.equals(pickSelf));
		}
	}

	static void mark(UIElement element, String style, boolean on) {
		if(on) element.addClass(style);
		else element.removeClass(style);
	}

	public void selectChapterNodes() {
		selection.addAll(nodes.keySet());
		refreshSelection();
	}

	public void selectionChanged() {
		refreshSelection();
	}

	private Vector2f content(float x, float y) {
		var at = graph.contentRoot.getLocalMouse(x, y);
		return at.sub(graph.contentRoot.getPositionX(), graph.contentRoot.getPositionY());
	}

	private double[] spot(float x, float y) {
		var at = content(x, y);
		var step = ClientSettings.snap();
		// Content pixels become grid cells of 32 with the node centred on the cursor. A click at
		// content x = 80 gives 80/32 - 0.5 = 2.0 before snapping.
		return new double[] { NodeDrag.snap(at.x / QuestNode.GRID - 0.5, step), NodeDrag.snap(at.y / QuestNode.GRID - 0.5, step) };
	}

	// The band's rectangle in content coordinates, from the drag start to the mouse.
	private float[] bandRect(UIEvent e) {
		var a = content(e.dragStartX, e.dragStartY);
		var b = content(e.x, e.y);
		return MapMath.rect(a.x, a.y, b.x, b.y);
	}

	// Selects the nodes and decorations the band covers; Ctrl adds to the selection.
	private void boxSelect(float[] rect) {
		// Without Ctrl the band replaces the selection. With Ctrl it only adds, so nothing already
		// selected is removed.
		if(!KeyState.isCtrlDown()) selection.clear();
		selection.addAll(nodes.values().stream()
				.filter(n -> MapMath.inside(rect, QuestNode.left(n.quest), QuestNode.top(n.quest),
						QuestNode.extent(n.quest), QuestNode.extent(n.quest)))
				.map(n -> n.quest.id()).toList());
		// Decorations are tested against the band with the 32 px cell size, since decoration boxes
		// are stored in cells.
		selection.addDecorations(MapMath.boxed(rect, boxes.keySet(), QuestNode.GRID));
		refreshSelection();
	}

	@Override
	public void removed() {
		DependencyLines.release(modularUI.ui.rootElement);
		// A parked screen keeps its editor session.
		if(parked != this) release();
		ClientQuests.removeListener(listener);
		remember();
		ThemeDock.removed();
		MediaSession.screenClosed();
		// Only a screen not hosted in a detached window rescales back, matching init, which skips
		// rescaling for such screens.
		if(!QuestWindow.hosts(this)) rescale(Minecraft.getInstance(), false);
		super.removed();
	}

	// Suspends the editor and closes every editor layer.
	private void release() {
		var editor = QuestEditor.on(this);
		if(editor != null) editor.suspend();
		layers.closeAll();
	}

	// A recipe viewer opened over a screen with editor layers parks it instead of releasing it;
	// the parked screen is released once something other than a viewer or itself replaces it.
	public static void screenChanging(@Nullable Screen next) {
		// While a screen is parked, a change back to it unparks it. A change to a further recipe
		// viewer keeps it parked. Anything else releases it and saves its place, because its own
		// removed() ran earlier without releasing.
		if(parked != null) {
			var old = parked;
			if(next == old) {
				parked = null;
			} else if(!RecipeLookup.viewing(next)) {
				parked = null;
				old.release();
				old.remember();
			}
			return;
		}
		var mc = Minecraft.getInstance();
		// A screen is parked only when it has open editor layers and is being replaced by a recipe
		// viewer. Without layers there is nothing to keep.
		if(mc.gui.screen() instanceof QuestScreen old && next != old && !old.layers.empty()
				&& RecipeLookup.viewing(next)) parked = old;
	}

	private void remember() {
		lastBook = bookId;
		lastChapters.put(bookId, chapter);
		lastQuests.put(bookId, selection.primary());
		saveView();
		// Only the list layouts save a scroll. For other layouts the value would belong to a
		// hidden scroller.
		if(chapter != null && listed()) SCROLLS.put(chapter, listView.verticalScroller.getValue());
	}

	// Switches the screen to another book in place, remembering where the old one was.
	private void move(String toBook, @Nullable String chapterId) {
		if(!toBook.equals(bookId)) {
			// The old book's chapter and selection are saved before bookId changes, under the old
			// key.
			lastChapters.put(bookId, chapter);
			lastQuests.put(bookId, selection.primary());
			modularUI.ui.rootElement.removeClass("eq_book_" + bookId);
			bookId = toBook;
			modularUI.ui.rootElement.addClass("eq_book_" + bookId);
		}
		chapter = chapterId;
	}

	private void saveView() {
		// No view is saved while a fit is pending, while restoring, or before the graph has a
		// size. Otherwise an unfinished or zero-size view would overwrite the good one in VIEWS.
		if(chapter != null && fit == null && !restoring && graph.isDisplayed() && graph.getContentWidth() > 0)
			VIEWS.put(chapter, MapMath.viewBox(graph.getOffsetX(), graph.getOffsetY(), graph.getScale(),
					graph.getContentWidth(), graph.getContentHeight(), 1));
		worldView.saveView();
	}

	// Zooms the view by a factor: the world view, or the map around its middle.
	private void zoomBy(float by) {
		if(worldShown()) {
			worldView.zoom(by);
			return;
		}
		if(fit != null || graph.getContentWidth() <= 0) return;
		var view = MapMath.viewBox(graph.getOffsetX(), graph.getOffsetY(), graph.getScale(),
				graph.getContentWidth(), graph.getContentHeight(), by);
		graph.fit(view[0], view[1], view[2], view[3], 0);
		placed = null;
	}

	private void refresh() {
		var book = ClientQuests.book();
		// A new book rebuilds the graph, falling back to the first chapter when the shown one is gone.
		if(book != shown) {
			shown = book;
			// A book id that disappeared falls back to "main". The shown chapter is then checked
			// against that book just below.
			if(!book.books().containsKey(bookId)) move("main", chapter);
			var again = chapter == null ? null : book.chapters().get(chapter);
			// The same chapter keeps its view unless a restore is pending. Only a missing chapter
			// forces a fresh fit.
			if(again != null && again.book().equals(bookId)) buildGraph(restoring);
			else {
				var chapters = ChapterList.ordered(book, bookId);
				chapter = chapters.isEmpty() ? null : chapters.getFirst().id();
				buildGraph(true);
			}
			selection.retain(nodes.keySet());
			// Only the live screen restyles on a book change. A parked or replaced instance that
			// still hears the listener must not call reload().
			if(current() == this && restyle(bookId, chapter, selection.primary())) return;
		}
		var selectedId = selection.primary();
		// Outside the editor only an openable quest stays selected.
		if(!ClientEditor.active() && selectedId != null) {
			// Re-selecting the same id keeps it primary. A quest that can no longer be opened is
			// dropped.
			if(openable(book.quest(selectedId))) selection.select(selectedId);
			else selection.clear();
		}
		updateNodes();
		updateEdit();
		applyLayout();
		chapters.refresh(book, bookId, chapter);
		tabs.refresh(book, bookId);
		// The inbox button shows how many rewards are unclaimed.
		headerInbox.setText(Component.translatable("embersquesting.ui.inbox",
				InboxDialog.unclaimed(book).size()));
		updateHeader();
		showPanel();
		if(inbox != null) inbox.refresh();
		if(todo != null) todo.refresh();
		if(results.isDisplayed()) showResults();
		var quests = QuestEditor.current();
		if(quests != null) quests.sync();
		// History is recorded after every refresh. NavHistory.visit decides what counts as a new
		// step.
		HISTORY.visit(new NavHistory.Visit(bookId, chapter, selection.primary()));
	}

	// The edit button's tooltip names what the click does.
	private void updateEdit() {
		edit.setDisplay(ClientEditor.allowed());
		edit.style(s -> s.tooltips(Component.translatable(ClientEditor.active()
				? "embersquesting.ui.edit_off" : "embersquesting.ui.edit_on")));
		if(ClientEditor.active()) edit.addClass("eq_selected");
		else edit.removeClass("eq_selected");
		// Undo and redo only show while editing.
		undo.setDisplay(ClientEditor.active());
		redo.setDisplay(ClientEditor.active());
	}

	private void applyLayout() {
		var list = listed();
		var road = roaded();
		// The layout classes hang on the root, where every style reaches them.
		var root = modularUI.ui.rootElement;
		mark(root, "eq_layout_list", list && !logged());
		mark(root, "eq_layout_log", logged());
		var worlds = worldShown();
		mark(root, "eq_layout_road", road);
		mark(root, "eq_layout_world", worlds);
		mark(root, "eq_layout_map", !list && !road && !worlds);
		mark(root, "eq_editing", ClientEditor.active());
		// A world chapter is edited as a map, and the notice says so.
		worldHint.setDisplay(style.layout() == QuestStyles.Layout.WORLD && ClientEditor.active());
		updateWorldButton();
		// Exactly one of graph, world view, list and road is shown. The map is the fallback when
		// no other layout applies.
		graph.setDisplay(!list && !road && !worlds);
		worldView.setDisplay(worlds);
		// The map controls follow whichever canvas is shown.
		var onto = worlds ? worldView : graph;
		// The controls are moved only when their parent differs, so a refresh does not detach and
		// re-add them each time.
		if(controls.getParent() != onto) {
			if(controls.getParent() != null) controls.getParent().removeChild(controls);
			onto.addChild(controls);
		}
		zoom.setDisplay(!worlds);
		listBox.setDisplay(list);
		roadElement.setDisplay(road);
		if(worlds) worldView.show(chapter);
	}

	// Tells the world view how far the left column, header or tab row, and right column overlap it.
	private void cover() {
		var root = modularUI.ui.rootElement;
		// Each cover is the overlap in pixels from the world view's edge. Negative overlaps are
		// clamped to 0 below.
		var offsetX = root.isAncestorOf(leftColumn) && leftColumn.isDisplayed()
				? leftColumn.getPositionX() + leftColumn.getSizeWidth() - worldView.getPositionX() : 0f;
		var offsetY = root.isAncestorOf(headerBar) && headerBar.isDisplayed()
				? headerBar.getPositionY() + headerBar.getSizeHeight() - worldView.getPositionY() : 0f;
		// The tab row counts only when the left column exists, and the larger of the header and
		// tab bottoms is used.
		if(root.isAncestorOf(leftColumn) && root.isAncestorOf(tabRow) && tabRow.isDisplayed())
			offsetY = Math.max(offsetY, tabRow.getPositionY() + tabRow.getSizeHeight() - worldView.getPositionY());
		var offsetE = root.isAncestorOf(rightColumn) && rightColumn.isDisplayed()
				&& rightColumn.getSizeWidth() > 0
				? worldView.getPositionX() + worldView.getSizeWidth() - rightColumn.getPositionX() : 0f;
		worldView.cover(Math.max(0, offsetX), Math.max(0, offsetY), Math.max(0, offsetE), 0);
	}

	// Which of the five layouts is shown.
	String layoutName() {
		return worldShown() ? "world" : logged() ? "log" : listed() ? "list" : roaded() ? "road" : "map";
	}

	String bookId() {
		return bookId;
	}

	@Nullable
	String chapterId() {
		return chapter;
	}

	Identifier styleId() {
		return styleId;
	}

	@Nullable
	String selected() {
		return selection.primary();
	}

	int nodeCount() {
		return nodes.size();
	}

	@Nullable
	DependencyLines mapLines() {
		return mapLines;
	}

	@Nullable
	NodeIcons mapIcons() {
		return mapIcons;
	}

	float zoom() {
		return graph.getScale();
	}

	WorldView worldView() {
		return worldView;
	}

	// Shows the map/world toggle when the chapter allows it, labelled with where the click leads.
	private void updateWorldButton() {
		var toggles = worldToggles();
		headerWorld.setDisplay(toggles);
		if(toggles) {
			var key = style.layout() == QuestStyles.Layout.WORLD
					? "embersquesting.ui.world_toggle.map" : "embersquesting.ui.world_toggle.world";
			headerWorld.setText(Component.translatable(key));
			headerWorld.style(s -> s.tooltips(Component.translatable(key + ".tooltip")));
		}
	}

	private boolean worldToggles() {
		var book = ClientQuests.book();
		var chapter = this.chapter == null ? null : book.chapters().get(this.chapter);
		if(ClientEditor.active() || chapter == null) return false;
		var owner = book.book(bookId);
		return chapter.worldToggle(owner)
				&& QuestStyles.style("", chapter.style(), owner.style(), true).layout() == QuestStyles.Layout.WORLD;
	}

	private boolean worldShown() {
		return style.layout() == QuestStyles.Layout.WORLD && !ClientEditor.active()
				&& worldView.getParent() != null;
	}

	private boolean listed() {
		return (style.layout() == QuestStyles.Layout.LIST || style.layout() == QuestStyles.Layout.LOG)
				&& !ClientEditor.active();
	}

	private boolean logged() {
		return style.layout() == QuestStyles.Layout.LOG && !ClientEditor.active();
	}

	private boolean roaded() {
		return style.layout() == QuestStyles.Layout.ROAD && !ClientEditor.active()
				&& modularUI.ui.rootElement.isAncestorOf(roadElement);
	}

	/**
	 * A true return means reload() has replaced this screen. Every caller must stop at once and
	 * not touch this instance further.
	 */
	private boolean restyle(String toBook, @Nullable String chapterId, @Nullable String selected) {
		// Both the resolved id and the full style must match for the current screen to be kept. A
		// change in either rebuilds it.
		if(styleOf(toBook, chapterId).equals(styleId) && styleFor(toBook, chapterId).equals(style)) return false;
		// A pick in progress carries over to the rebuilt screen.
		carried = picker == null ? null
				: new Pick(picker, picked, pickSelf);
		saveView();
		// Set before reload so the replacement's remember path and restore() bring back the
		// selection saved for this book.
		restoring = true;
		move(toBook, chapterId);
		if(selected == null) selection.clear();
		else selection.select(selected);
		reload();
		return true;
	}

	private void showChapter(String id) {
		var named = ClientQuests.book().chapters().get(id);
		if(named == null) return;
		// A page turn when the chapter or book changes.
		if(!id.equals(chapter) || !named.book().equals(bookId)) page();
		if(restyle(named.book(), id, null)) return;
		enter(named.book(), id);
	}

	// Plays the page-turn sound, at most once per PAGE_GAP milliseconds.
	private static void page() {
		var now = Util.getMillis();
		var settings = ClientSettings.get();
		// The gap check comes before the timestamp update. A muted or throttled call therefore
		// does not push the next allowed turn further away.
		if(now - lastPage < PAGE_GAP || !settings.sounds() || settings.volume() <= 0) return;
		lastPage = now;
		// Pitch varies between 0.7 and 1.0; the volume follows the setting.
		var pitch = 0.7f + 0.3f * (float) Math.random();
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
				SoundEvents.BOOK_PAGE_TURN, pitch, 0.6f * settings.volume() / 100));
	}

	// Steps back or forward through the navigation history.
	private void travel(boolean forward) {
		var visit = forward ? HISTORY.forward() : HISTORY.back();
		if(visit == null) return;
		var book = ClientQuests.book();
		var quest = visit.quest() == null ? null : book.quest(visit.quest());
		// A visit to a quest that opens on its own page falls back to the chapter, so going back
		// does not reopen that page.
		if(quest != null && questView(quest) != QuestStyles.QuestView.SCREEN)
			showQuest(quest.id());
		else if(visit.chapter() != null && book.chapters().containsKey(visit.chapter()))
			showChapter(visit.chapter());
		else showBook(visit.book(), "");
	}

	// Marks every unread quest in the chapter as seen.
	private void markRead(String id) {
		ClientSettings.markSeen(ChapterList.quests(ClientQuests.book(), id).stream()
				.filter(q -> Badges.unread(ClientQuests.state(q.id()), false))
				.map(Quest::id).toList());
		readChanged();
	}

	// Redraws what shows unread badges.
	private void readChanged() {
		updateNodes();
		chapters.refresh(ClientQuests.book(), bookId, chapter);
		tabs.refresh(ClientQuests.book(), bookId);
	}

	// Opens a book on the given chapter, else the last one shown in it, else its first.
	private void showBook(String id, String chapterId) {
		var book = ClientQuests.book();
		if(!book.books().containsKey(id)) return;
		var wanted = !chapterId.isEmpty() ? chapterId
				: id.equals(bookId) ? chapter : lastChapters.get(id);
		var goal = wanted == null ? null : book.chapters().get(wanted);
		if(goal == null || !goal.book().equals(id)) {
			var chapters = ChapterList.ordered(book, id);
			goal = chapters.isEmpty() ? null : chapters.getFirst();
		}
		if(goal != null) {
			showChapter(goal.id());
			return;
		}
		// A book without chapters still opens.
		if(!id.equals(bookId)) page();
		if(restyle(id, null, null)) return;
		enter(id, null);
	}

	private void enter(String toBook, @Nullable String id) {
		// moved is taken before move() changes chapter and bookId. The old view is then saved
		// under the old chapter.
		var moved = !Objects.equals(id, chapter) || !toBook.equals(bookId);
		if(moved) saveView();
		move(toBook, id);
		if(moved) {
			buildGraph(true);
			selection.retain(nodes.keySet());
			if(worldShown()) worldView.show(chapter);
		}
		refreshSelection();
		chapters.refresh(ClientQuests.book(), bookId, chapter);
		tabs.refresh(ClientQuests.book(), bookId);
		updateHeader();
		updateWorldButton();
		results.setDisplay(false);
	}

	// Whether the quest exists and may be opened in its current state.
	private static boolean openable(@Nullable Quest quest) {
		return quest != null && Description.openable(quest, ClientQuests.state(quest.id()));
	}

	private void showQuest(String ref) {
		var quest = ClientQuests.book().quest(ref);
		if(!openable(quest)) return;
		search.blur();
		// Page-style quests open their own screen only outside the editor and outside picking.
		// Otherwise they are selected on the map like any other.
		if(!ClientEditor.active() && picker == null && questView(quest) == QuestStyles.QuestView.SCREEN) {
			viewed = quest.id();
			selection.select(quest.id());
			// Quests styled to open on their own screen do so.
			QuestViewScreen.open(quest.id(), bookId, chapter);
			return;
		}
		if(!quest.chapter().equals(chapter)) {
			var named = ClientQuests.book().chapters().get(quest.chapter());
			// A quest in a chapter with another style rebuilds the screen with the quest
			// preselected, and stops here.
			if(named != null && restyle(named.book(), quest.chapter(), quest.id())) return;
			showChapter(quest.chapter());
		}
		selection.select(quest.id());
		refreshSelection();
	}

	// The quest the log's track button acts on: the selection, or else the last quest viewed on
	// its own screen when it is in this chapter.
	@Nullable
	private String trackTarget() {
		if(selection.primary() != null) return selection.primary();
		var last = viewed == null ? null : ClientQuests.book().quest(viewed);
		// The last page-viewed quest is a fallback only within this chapter.
		return last != null && last.chapter().equals(chapter) ? last.id() : null;
	}

	// The view a quest opens in, from its own style and its chapter's.
	private static QuestStyles.QuestView questView(Quest quest) {
		var book = ClientQuests.book();
		var named = book.chapters().get(quest.chapter());
		return named == null ? QuestStyles.style(quest.style(), "", "").questView()
				: QuestStyles.style(quest.style(), named, book.book(named.book())).questView();
	}

	private void click(String id) {
		// Outside the editor a click opens the quest.
		if(!ClientEditor.active()) {
			showQuest(id);
			return;
		}
		if(picker != null) {
			// The quest being edited can't pick itself.
			if(!id.equals(pickSelf)) {
				picker.accept(id);
				markPicks();
			}
			return;
		}
		var primary = selection.primary();
		// Alt-click adds the clicked quest as a requirement of the selected one.
		if(KeyState.isAltDown() && primary != null && !primary.equals(id)) {
			EditorMenus.addRequirement(primary, id);
			return;
		}
		// Ctrl toggles membership. A click on an already selected quest only makes it primary, so
		// a group stays selected for dragging.
		if(KeyState.isCtrlDown()) selection.toggle(id);
		else if(selection.contains(id)) selection.focus(id);
		else selection.select(id);
		refreshSelection();
	}

	private void refreshSelection() {
		var opened = selection.primary();
		// Showing an unread quest may mark it seen; the badges then update at once.
		var unread = opened != null && !ClientSettings.seen().test(opened);
		updateNodes();
		showPanel();
		if(unread && ClientSettings.seen().test(opened)) readChanged();
		HISTORY.visit(new NavHistory.Visit(bookId, chapter, opened));
	}

	private void showPanel() {
		var selected = selection.primary();
		var quest = selected == null ? null : ClientQuests.book().quest(selected);
		panel.show(quest);
		// A quest with its own theme styles the panel while it is selected.
		var own = quest == null ? null : ownSheet(quest);
		// Identity comparison. The panel's local sheet is swapped only when the quest's sheet
		// object differs from the one in place.
		if(own != panelSheet) {
			if(panelSheet != null) panelElement.removeLocalStylesheet(panelSheet);
			if(own != null) panelElement.addLocalStylesheet(own);
			panelSheet = own;
		}
		empty.setText(Component.translatable(chapter == null
				? "embersquesting.ui.no_chapters.hint" : "embersquesting.ui.empty_chapter"));
		empty.setDisplay(nodes.isEmpty());
		// Detail `side` has no quest popup at all.
		if(popup == null) return;
		if(quest == null) {
			if(popup.open()) popup.close();
			return;
		}
		// The popup hangs on whatever holds the current layout; it stays hidden while editing.
		if(!popup.open() && !ClientEditor.active())
			popup.show(modularUI.ui.rootElement.isAncestorOf(listed() ? listBox
					: roaded() ? modularUI.ui.rootElement : worldShown() ? worldView : graph)
					? (listed() ? listBox : roaded() ? modularUI.ui.rootElement : worldShown() ? worldView : graph) : modularUI.ui.rootElement);
	}

	// The quest's own stylesheet, when its style names a theme whose sheet differs from the screen's.
	@Nullable
	private Stylesheet ownSheet(Quest quest) {
		if(quest.style().isEmpty()) return null;
		var look = QuestStyles.style(QuestStyles.id(quest.style()));
		if(look.theme() == null) return null;
		var own = QuestStyles.sheet(look);
		// A theme equal to the screen's own sheet gives null, so it is not applied a second time.
		return own.equals(sheet) ? null : QuestStyles.local(own);
	}

	private void buildGraph(boolean refit) {
		graph.clearAllContentChildren();
		nodes.clear();
		boxes.clear();
		// Quests are filtered by chapter id only. Ordering follows the book's quest map.
		var quests = ClientQuests.book().quests().values().stream().filter(q -> q.chapter().equals(chapter)).toList();
		// The list and road are built alongside the graph; a saved list scroll is restored once.
		list.build(quests);
		// remove, not get: the saved scroll is restored once. A later rebuild of the same chapter
		// without a new save starts from the list's current scroll.
		var scroll = chapter == null ? null : SCROLLS.remove(chapter);
		if(scroll != null) listView.verticalScroller.setValue(scroll, true);
		road.build(quests);
		var named = chapter == null ? null : ClientQuests.book().chapters().get(chapter);
		var decorations = named == null ? List.<Decoration>of() : named.decorations();
		// Outside the editor every selected decoration is dropped.
		selection.retainDecorations(ClientEditor.active() ? decorations : List.of());
		mapLines = null;
		mapIcons = null;
		if(quests.isEmpty() && decorations.isEmpty()) return;
		// The bounds start inverted at the float extremes so the first quest or decoration sets
		// them. The early return above makes sure at least one of the two exists.
		var minX = Float.MAX_VALUE;
		var minY = Float.MAX_VALUE;
		var maxX = -Float.MAX_VALUE;
		var maxY = -Float.MAX_VALUE;
		var group = new NodeDrag.Group(graph, QuestNode.GRID, chapter, selection, nodes::get, boxes::get, this::refreshSelection);
		var template = parts.data(TemplatePart.NODE);
		for(var quest : quests) {
			var node = new QuestNode(quest, graph, style.map().landmark(), template, this::click);
			var own = ownSheet(quest);
			if(own != null) node.addLocalStylesheet(own);
			NodeDrag.attach(node, quest, group);
			// Locked quests get a lock glyph and never a resize handle.
			if(ClientEditor.active() && quest.locked()) node.addChild(new LockGlyph(graph));
			else if(ClientEditor.active()) ResizeDrag.attach(node, quest, group);
			node.addEventListener("mouseDown", e -> {
				// The right-click menu acts on the whole selection when the clicked node is part
				// of it, and on that node alone otherwise.
				if(e.button == GLFW.GLFW_MOUSE_BUTTON_2 && ClientEditor.active()) {
					e.stopPropagation();
					EditorMenus.node(node, e, quest, selection.primary(),
							selection.contains(quest.id()) ? List.copyOf(selection.ids()) : List.of(quest.id()));
				}
			});
			node.addEventListener("doubleClick", e -> {
				if(e.button == GLFW.GLFW_MOUSE_BUTTON_1 && ClientEditor.active()) {
					e.stopPropagation();
					editQuest(quest.id());
				}
			});
			nodes.put(quest.id(), node);
			var l = QuestNode.left(quest);
			var t = QuestNode.top(quest);
			var s = QuestNode.extent(quest);
			minX = Math.min(minX, l);
			minY = Math.min(minY, t);
			maxX = Math.max(maxX, l + s);
			maxY = Math.max(maxY, t + s);
			// Route points extend the bounds too.
			for(var route : quest.routes().values())
				for(var point : route.points()) {
					// Route points are in cells, so they are scaled by 32 into the same pixel
					// space as the node edges.
					minX = Math.min(minX, point.x() * QuestNode.GRID);
					minY = Math.min(minY, point.y() * QuestNode.GRID);
					maxX = Math.max(maxX, point.x() * QuestNode.GRID);
					maxY = Math.max(maxY, point.y() * QuestNode.GRID);
				}
		}
		// Back decorations first, then links, nodes and icons, then front decorations.
		for(var decoration : decorations)
			if(!decoration.front()) graph.addContentChild(decoration(decoration, group));
		// Lines, icons and fog are made only when there are quests. A chapter with only
		// decorations gets neither links nor nodes added.
		var lines = quests.isEmpty() ? null : new DependencyLines(nodes, graph,
				minX, minY, maxX - minX, maxY - minY, QuestStyles.smooth(sheet),
				style.map().dotted(), style);
		var icons = quests.isEmpty() ? null : new NodeIcons(nodes.values(), minX, minY, maxX - minX, maxY - minY);
		if(lines != null) {
			graph.addContentChild(lines);
			nodes.values().forEach(graph::addContentChild);
			markPicks();
			graph.addContentChild(icons);
		}
		// Decorations widen the fit bounds only after the line and icon layers were sized. Those
		// layers therefore cover quests and routes only.
		for(var d : decorations) {
			minX = Math.min(minX, d.x() * QuestNode.GRID);
			minY = Math.min(minY, d.y() * QuestNode.GRID);
			maxX = Math.max(maxX, (d.x() + d.width()) * QuestNode.GRID);
			maxY = Math.max(maxY, (d.y() + d.height()) * QuestNode.GRID);
		}
		// A 48 px margin, one and a half cells, on every side keeps edge nodes off the viewport
		// border when the chapter is fitted.
		bounds = new float[] { minX - 48, minY - 48, maxX + 48, maxY + 48 };
		// The fog sits just above the links, under the nodes.
		var fog = style.map().fog();
		if(fog != null && lines != null && !ClientEditor.active()) {
			// The fog is inserted right after the lines in the content children. It is drawn over
			// the links and under the nodes, which are added later.
			graph.contentRoot.addChildAt(new MapFog(nodes.values(), fog, minX, minY, maxX - minX, maxY - minY),
					graph.contentRoot.getChildren().indexOf(lines) + 1);
		}
		for(var d : decorations)
			if(d.front()) graph.addContentChild(decoration(d, group));
		mapLines = lines;
		mapIcons = icons;
		if(refit) {
			var saved = VIEWS.get(chapter);
			// A saved view is applied as-is (no clamp). A fresh chapter is fitted to its bounds
			// with clamping.
			fit = saved == null ? new Fit(bounds, true) : new Fit(saved, false);
			// The start point is only used when there was no saved view, so a remembered position
			// always wins.
			start = saved == null && named != null ? start(named) : null;
		}
	}

	// Where a chapter without a saved view starts: its centre point or centre quest.
	private float @Nullable [] start(Chapter chapter) {
		var center = chapter.centerOn().orElse(null);
		if(center == null) return null;
		if(center.quest().isEmpty())
			return new float[] { (center.x() + 0.5f) * QuestNode.GRID, (center.y() + 0.5f) * QuestNode.GRID };
		var quest = ClientQuests.book().quest(chapter.centerQuest());
		// A centre quest that is missing or not on this chapter's graph gives no start point.
		return quest == null || !nodes.containsKey(quest.id()) ? null
				: new float[] { QuestNode.left(quest) + QuestNode.extent(quest) / 2, QuestNode.top(quest) + QuestNode.extent(quest) / 2 };
	}

	// Builds a decoration's box: editable while editing, otherwise with its tooltip and click action.
	private UIElement decoration(Decoration decoration, NodeDrag.Group group) {
		var content = ContentViews.decoration(decoration.content(), chapter);
		content.layout(l -> {
			l.positionType(TaffyPosition.ABSOLUTE);
			l.left(decoration.x() * QuestNode.GRID);
			l.top(decoration.y() * QuestNode.GRID);
			l.width(decoration.width() * QuestNode.GRID);
			l.height(decoration.height() * QuestNode.GRID);
		});
		if(decoration.rotation() != 0f) content.transform(t -> t.rotation(decoration.rotation()));
		passThrough(content);
		if(ClientEditor.active() && chapter != null) {
			// In the editor only the box itself takes clicks and drags.
			var owner = chapter;
			content.setAllowHitTest(true);
			content.addClass("eq_decoration_edit");
			// putIfAbsent keeps the first box when the same decoration appears twice.
			boxes.putIfAbsent(decoration, content);
			DecorationDrag.attach(content, decoration, group);
			if(decoration.locked()) content.addChild(new LockGlyph(graph));
			else ResizeDrag.attach(content, decoration, group);
			content.addEventListener("mouseDown", e -> {
				if(e.button == GLFW.GLFW_MOUSE_BUTTON_2) {
					e.stopPropagation();
					EditorMenus.decoration(content, e, owner, decoration);
				}
			});
			content.addEventListener("doubleClick", e -> {
				if(e.button == GLFW.GLFW_MOUSE_BUTTON_1) {
					e.stopPropagation();
					Decorations.edit(owner, decoration);
				}
			});
			return content;
		}
		// Only a known action with a value makes the decoration clickable.
		var action = decoration.click().filter(a -> ClickAction.ACTIONS.contains(a.action())
				&& !a.value().isBlank()).orElse(null);
		if(action == null && decoration.tooltip().isEmpty()) return content;
		content.setAllowHitTest(true);
		if(!decoration.tooltip().isEmpty())
			content.style(s -> s.tooltips(decoration.tooltip().stream()
					.map(line -> Description.line(line, Minecraft.getInstance().level.registryAccess()))
					.toArray(Component[]::new)));
		if(action != null) {
			var owner = chapter;
			content.addClass("eq_decoration_link");
			content.addEventListener("mouseDown", e -> {
				if(e.button == GLFW.GLFW_MOUSE_BUTTON_1 && !ClientEditor.active()) {
					e.stopPropagation();
					QuestToasts.click();
					ClickActions.run(owner, owner, action);
				}
			});
		}
		return content;
	}

	// The nearest scroller around the road, or the road itself.
	private static UIElement roadArea(UIElement road) {
		for(var e = road; e != null; e = e.getParent())
			if(e instanceof ScrollerView) return e;
		return road;
	}

	// Template labels and buttons would otherwise swallow the pan drags on the canvas.
	private static void passThrough(UIElement element) {
		// Hit testing is turned off on the whole subtree. Editable and linked decorations turn it
		// back on for their own box only.
		element.setAllowHitTest(false);
		element.getChildren().forEach(QuestScreen::passThrough);
	}

	// Once the graph has a size: updates the zoom readout and applies pending fits and centring.
	private void fitPending() {
		var w = graph.getContentWidth();
		var h = graph.getContentHeight();
		// Nothing happens until the graph has a real size and is displayed. Pending fits, starts
		// and centrings stay queued until then.
		if(w <= 0 || h <= 0) return;
		if(!graph.isDisplayed()) return;
		// The label is only rewritten when the percentage changes.
		var percent = Math.round(graph.getScale() * 100);
		// shownZoom starts at -1, so the first sized pass always writes the label.
		if(percent != shownZoom) {
			shownZoom = percent;
			zoom.setText(Component.literal(percent + "%"));
		}
		// When the canvas was resized while the view still sits where the last fit put it, that
		// fit is applied again.
		if(fit == null && placed != null && (w != placedView[3] || h != placedView[4])
				&& graph.getOffsetX() == placedView[0] && graph.getOffsetY() == placedView[1]
				&& graph.getScale() == placedView[2])
			fit = placed;
		if(fit != null) {
			// A clamped fit goes through MapMath.fitBox with the live content size. An unclamped
			// box, a saved view, is used as stored.
			var view = fit.clamp ? MapMath.fitBox(fit.box[0], fit.box[1], fit.box[2], fit.box[3], w, h, 2) : fit.box;
			graph.fit(view[0], view[1], view[2], view[3], fit.clamp ? 0.5f : 0);
			placed = fit;
			placedView = new float[] { graph.getOffsetX(), graph.getOffsetY(), graph.getScale(), w, h };
			fit = null;
		}
		// The start and the centring wait until the fit is done. A fit applied in the same pass
		// would otherwise move the view away from them again.
		if(start != null && fit == null) {
			// A start point opens at no less than full scale.
			center(start[0], start[1], Math.max(graph.getScale(), 1));
			start = null;
		}
		if(centering != null && fit == null) {
			center(centering);
			centering = null;
		}
		restore();
	}

	// Once, reselects the quest last selected in this book.
	private void restore() {
		// restoring is cleared before anything else, so the reselection runs only once per build,
		// even though several tick listeners call restore().
		if(!restoring) return;
		restoring = false;
		var last = lastQuests.get(bookId);
		if(last != null && nodes.containsKey(last) && openable(ClientQuests.book().quest(last))) {
			selection.select(last);
			worldView.recall(last);
			// A quest already open on its own page only needs its node marks. refreshSelection
			// would also record history and redo the panel.
			if(last.equals(viewed)) updateNodes();
			else refreshSelection();
		}
	}

	private void updateNodes() {
		var seen = ClientSettings.seen();
		// Resize handles only show when a single item is selected.
		var solo = selection.ids().size() + selection.decorations().size() == 1;
		for(var node : nodes.values()) {
			var id = node.quest.id();
			var state = ClientQuests.state(id);
			node.update(state, selection.contains(id), Badges.unread(state, seen.test(id)));
			ResizeDrag.show(node, solo && selection.contains(id));
		}
		worldView.mark(selection.primary());
		list.update(id -> selection.contains(id) || logged() && id.equals(viewed),
				logged() ? LogBar.filter() : null);
		log.refresh(ClientQuests.book(), bookId, chapter);
		road.update(selection::contains);
		boxes.forEach((d, box) -> {
			var frame = box.getChildren().stream().filter(c -> c instanceof MapFrame).findFirst().orElse(null);
			// The frame goes in at index 1, right after the box's first child, and is removed
			// again when the decoration is deselected.
			if(selection.has(d) && frame == null) box.addChildAt(new MapFrame(graph, false), 1);
			else if(!selection.has(d) && frame != null) box.removeChild(frame);
			ResizeDrag.show(box, solo && selection.has(d));
		});
	}

	private void showInbox() {
		// Only one inbox at a time. The close handler clears the field so the next request can
		// open it again.
		if(inbox != null) return;
		// The quest popup closes before the dialog opens.
		if(popup != null && popup.open()) popup.close();
		inbox = new InboxDialog(this::showQuest);
		inbox.setOnClose(() -> inbox = null);
		inbox.show(modularUI);
	}

	private Button todoButton(String id) {
		var button = new Button();
		button.setId(id);
		button.setText(Component.translatable("embersquesting.ui.todo"));
		button.style(s -> s.tooltips(Component.translatable("embersquesting.ui.todo.tooltip")));
		button.setOnClick(e -> showTodo());
		return button;
	}

	private void showTodo() {
		if(todo != null) return;
		// The quest popup closes before the dialog opens.
		if(popup != null && popup.open()) popup.close();
		todo = new TodoDialog(this::jump);
		todo.setOnClose(() -> todo = null);
		todo.show(modularUI);
	}

	private record Fit(float[] box, boolean clamp) {}

	// A search result row; light() shows the keyboard highlight.
	private static final class ResultRow extends Button {
		void light(boolean on) {
			setButtonState(on ? State.HOVERED : State.DEFAULT);
		}
	}

	// A pick in progress, carried over when the screen is rebuilt for another style.
	private record Pick(Consumer<String> target, Supplier<Set<String>> marked, @Nullable String self) {
		@Nullable
		public String self() {
			return self;
		}
	}

	// The bar shown while picking a quest.
	private final UIElement pickBar = new UIElement().addClass("eq_pick_bar");
	@Nullable
	private Consumer<String> picker;
	private Supplier<Set<String>> picked = Set::of;
	@Nullable
	private String pickSelf;
	// The notice shown over an empty chapter.
	private final Label empty = new Label();
	// The notice shown while a world chapter is edited as a map.
	private final Label worldHint = new Label();
	private final List<ResultRow> resultRows = new ArrayList<>();
	private final List<String> resultIds = new ArrayList<>();
	private int highlight;
	private final Button edit;
	private final Button undo;
	private final Button redo;
	private final Selection selection = new Selection();
	private final Map<String, QuestNode> nodes = new HashMap<>();
	private final Map<Decoration, UIElement> boxes = new HashMap<>();
	private final MapFrame band;
	private final Runnable listener = this::refresh;
	@Nullable
	private QuestBook shown;
	private String bookId;
	@Nullable
	private String chapter;
	@Nullable
	private InboxDialog inbox;
	@Nullable
	private TodoDialog todo;
	private final Label zoom;
	private float[] bounds = new float[4];
	@Nullable
	private Fit fit;
	// The last fit applied, and the offset, scale and size it left the graph at.
	@Nullable
	private Fit placed;
	private float[] placedView = new float[5];
	private boolean restoring = true;
	// Last mouse position over the graph, for placing things from the keyboard.
	private float mouseX = Float.NaN;
	private float mouseY = Float.NaN;
	// Where the current press landed, to tell a click from a drag.
	private float pressX = Float.NaN;
	private float pressY = Float.NaN;
	private final Label title;
	private final Label bookTitle;
	private final UIElement progress;
	private final UIElement progressFill;
	private final Label count;
	private final Label total;
	private final TextField search;
	private final TextField logSearch;
	private final UIElement results;
	// Parts whose edges the world view keeps clear of.
	private final UIElement headerBar;
	private final UIElement leftColumn;
	private final UIElement tabRow;
	// The inbox and to-do buttons shown beside the settings button while the sidebar is collapsed.
	private final Button headerInbox = new Button();
	private final Button headerTodo = todoButton("eq_header_todo");
	// Toggles a world chapter between the world view and the map.
	private final Button headerWorld = new Button();
	private final EmergencyButton emergency;
	// A centring that waits for the graph's first size, like a fit.
	@Nullable
	private String centering;
	// The start view, waiting on the graph's first size like the rest of the screen.
	private float @Nullable [] start;
	// The flash a search jump leaves on its quest, and how long it has left.
	@Nullable
	private String pulsing;
	private int pulse;
	// The zoom percentage last shown.
	private int shownZoom = -1;
	@Nullable
	private DependencyLines mapLines;
	@Nullable
	private NodeIcons mapIcons;

	private QuestScreen(UI ui, boolean swapped, Identifier id, QuestStyles.Style style, QuestStyles.Screen choice, Identifier sheet, boolean detached) {
		super(new ModularUI(ui), Component.translatable("embersquesting.screen.quests"));
		// Rounding is enabled on the layout tree before any element is found or laid out.
		modularUI.getTaffyTree().enableRounding();
		this.styleId = id;
		this.style = style;
		this.sheet = sheet;
		this.screen = choice;
		this.swapped = swapped;
		this.detached = detached;
		// The style and book classes go on the root so the template's sheets can key on them.
		ui.rootElement.addClass(QuestStyles.rootClass(id));
		this.bookId = lastBook;
		ui.rootElement.addClass("eq_book_" + bookId);
		parts = ScreenParts.take(ui.rootElement);
		graph = find(ui, "eq_graph", GraphView.class, GraphView::new);
		band = new MapFrame(graph, true);
		// The plain list id wins over the log list id. Without either, a detached scroller stands
		// in.
		listView = ui.selectId("eq_list", ScrollerView.class).findFirst()
				.or(() -> ui.selectId("eq_log_list", ScrollerView.class).findFirst())
				.orElseGet(ScrollerView::new);
		listBox = find(ui, "eq_list_box", UIElement.class, UIElement::new);
		list = new QuestList(find(ui, "eq_list_items", UIElement.class, UIElement::new), parts, this::click);
		roadElement = find(ui, "eq_road", UIElement.class, UIElement::new);
		road = new QuestRoad(roadElement, this::click);
		roadElement.addEventListener("tick", e -> {
			if(roaded()) restore();
		});
		Scrollers.containAncestor(roadElement);
		// A click on empty road space dismisses the popup, like one on the bare graph.
		roadArea(roadElement).addEventListener("mouseClick", e -> {
			if(e.button == GLFW.GLFW_MOUSE_BUTTON_1 && !ClientEditor.active()) dismiss(e.target);
		});
		listView.addEventListener("tick", e -> {
			if(listed()) restore();
		});
		listView.addEventListener("mouseClick", e -> {
			if(e.button == GLFW.GLFW_MOUSE_BUTTON_1 && !ClientEditor.active()) dismiss(e.target);
		});
		// Fit once the canvas has a size.
		graph.addEventListener("tick", e -> fitPending());
		graph.addEventListener("layoutChanged", e -> fitPending());
		// Outside the editor a click dismisses the popup; in it, a plain click on empty canvas
		// clears the selection.
		graph.addEventListener("mouseClick", e -> {
			if(e.button != GLFW.GLFW_MOUSE_BUTTON_1) return;
			// In the editor, only a click that moved under 3 px from its press, with no modifier,
			// on empty canvas clears the selection. Drags and band sweeps keep it.
			if(!ClientEditor.active()) dismiss(e.target);
			else if(picker == null && !selection.none() && !KeyState.isShiftDown()
					&& !KeyState.isCtrlDown() && !KeyState.isAltDown()
					&& Math.abs(e.x - pressX) < 3 && Math.abs(e.y - pressY) < 3
					&& emptyCanvas(e.target)) {
				selection.clear();
				refreshSelection();
			}
		});
		// In the editor, the right button opens the canvas menu.
		graph.addEventListener("mouseDown", e -> {
			if(e.button == GLFW.GLFW_MOUSE_BUTTON_2 && ClientEditor.active() && chapter != null) {
				var spot = spot(e.x, e.y);
				var off = content(e.x, e.y);
				EditorMenus.canvas(graph, e, chapter, spot[0], spot[1],
						(float) Math.floor(off.x / QuestNode.GRID * 4) / 4, (float) Math.floor(off.y / QuestNode.GRID * 4) / 4);
			}
		});
		// Shift- or Ctrl-drag on the canvas sweeps a selection band.
		graph.addEventListener("mouseDown", e -> {
			if(e.button == GLFW.GLFW_MOUSE_BUTTON_1 && (KeyState.isShiftDown() || KeyState.isCtrlDown())
					&& ClientEditor.active() && chapter != null && picker == null && onCanvas(e.target)) {
				graph.startDrag(band, null);
				// Stopping immediate propagation keeps the other mouseDown listeners on the graph
				// from also starting a pan or a node drag.
				e.stopImmediatePropagation();
			}
		});
		graph.addEventListener("dragSourceUpdate", e -> {
			if(e.dragHandler.draggingObject == band) {
				band.span(bandRect(e));
				if(band.getParent() == null) graph.addContentChild(band);
			}
		});
		graph.addEventListener("dragEnd", e -> {
			if(e.dragHandler.draggingObject == band) {
				if(band.getParent() != null) band.getParent().removeChild(band);
				boxSelect(bandRect(e));
			}
		});
		graph.addEventListener("mouseMove", e -> {
			mouseX = e.x;
			mouseY = e.y;
		});
		graph.addEventListener("mouseWheel", this::wheelOverContent);
		// The map controls move into the graph.
		controls = find(ui, "eq_map_controls", UIElement.class, UIElement::new);
		if(controls.getParent() != null) controls.getParent().removeChild(controls);
		graph.addChild(controls);
		headerBar = find(ui, "eq_header", UIElement.class, UIElement::new);
		leftColumn = find(ui, "eq_world_side", UIElement.class, UIElement::new);
		// The left side lets clicks through to the world view.
		find(ui, "eq_world_left", UIElement.class, UIElement::new).setAllowHitTest(false);
		leftColumn.setAllowHitTest(false);
		rightColumn = find(ui, "eq_world_right", UIElement.class, UIElement::new);
		worldView = new WorldView(this::click);
		worldView.onLeave(() -> {
			if(!ClientEditor.active()) closePanel();
		});
		worldView.addEventListener("mouseClick", e -> {
			if(e.button == GLFW.GLFW_MOUSE_BUTTON_1 && !worldView.hovering()) dismiss(e.target);
		});
		worldView.addEventListener("tick", e -> {
			if(worldShown()) {
				restore();
				cover();
			}
		});
		// The world view is placed right after the graph in the graph's parent. When the graph is
		// detached, it is never mounted and worldShown() stays false.
		if(graph.getParent() != null) graph.getParent().addChildAt(worldView, graph.getParent().getChildren().indexOf(graph) + 1);
		// The debug element is taken out of the screen.
		var debugBox = find(ui, "eq_debug", UIElement.class, UIElement::new);
		if(debugBox.getParent() != null) debugBox.getParent().removeChild(debugBox);
		mapButton(ui, "eq_map_fit", "embersquesting.ui.map.fit_tip", this::fitView);
		mapButton(ui, "eq_map_out", "embersquesting.ui.map.zoom_out", () -> zoomBy(0.8f));
		mapButton(ui, "eq_map_in", "embersquesting.ui.map.zoom_in", () -> zoomBy(1.25f));
		zoom = find(ui, "eq_map_zoom", Label.class, Label::new);
		// The chapter is read before refresh() below, which builds the graph for it or falls back
		// to the first chapter.
		chapter = lastChapters.get(bookId);
		graph.graphViewStyle(s -> s.gridSize(QuestNode.GRID));
		// With the grid turned off, its lines are made transparent.
		if(!ClientSettings.get().map().grid())
			graph.graphViewStyle(s -> s.gridLineColor(0).gridAccentColor(0));
		title = find(ui, "eq_title", Label.class, Label::new);
		bookTitle = find(ui, "eq_book_title", Label.class, Label::new);
		progress = find(ui, "eq_progress", UIElement.class, UIElement::new);
		// The screen may provide the fill element; otherwise it is created.
		progressFill = progress.selectId("eq_progress_fill").findFirst().orElseGet(() -> {
			var fill = new UIElement().setId("eq_progress_fill");
			progress.addChild(fill);
			return fill;
		});
		count = find(ui, "eq_header_count", Label.class, Label::new);
		total = find(ui, "eq_header_total", Label.class, Label::new);
		results = find(ui, "eq_search_results", UIElement.class, UIElement::new);
		results.setDisplay(false);
		search = find(ui, "eq_search", TextField.class, TextField::new);
		search.setAnyString();
		hint(search, Component.translatable("embersquesting.ui.search"));
		search.setTextResponder(text -> {
			highlight = 0;
			showResults();
		});
		search.addEventListener("focus", e -> showResults());
		// The results hide once neither the field is focused nor the list hovered.
		results.addEventListener("tick", e -> {
			if(results.isDisplayed() && !search.isFocused() && !results.isSelfOrChildHover())
				results.setDisplay(false);
		});
		// A press on the graph hides the results; a left press also clears the line selection
		// and records where it landed.
		graph.addEventListener("mouseDown", e -> {
			results.setDisplay(false);
			if(e.button == GLFW.GLFW_MOUSE_BUTTON_1) {
				DependencyLines.deselect();
				pressX = e.x;
				pressY = e.y;
			}
		});
		graph.addEventListener("tick", e -> pulseTick());
		close = find(ui, "eq_close", Button.class, Button::new);
		close.setOnClick(e -> onClose());
		var settings = find(ui, "eq_settings", Button.class, Button::new);
		// The header row is wherever the settings button sits.
		header = settings.getParent() != null ? settings.getParent() : headerBar;
		popOutButton(find(ui, "eq_popout", Button.class, Button::new), settings);
		headerWorld.setId("eq_header_world");
		// The toggle rebuilds the screen, so it waits until the click has been handled.
		headerWorld.setOnClick(e -> Minecraft.getInstance().schedule(QuestScreen::toggleWorld));
		headerWorld.setDisplay(false);
		if(settings.getParent() != null)
			settings.getParent().addChildAt(headerWorld, settings.getParent().getChildren().indexOf(settings));
		settings.setOnClick(e -> {
			// Settings are blocked while picking, so a pick cannot be left running under the
			// settings layer.
			if(picker == null) layers().push(new SettingsScreen());
		});
		edit = find(ui, "eq_edit", Button.class, Button::new);
		edit.setOnClick(e -> ClientEditor.toggle());
		undo = find(ui, "eq_undo", Button.class, Button::new);
		undo.setOnClick(e -> ClientEditor.undo());
		redo = find(ui, "eq_redo", Button.class, Button::new);
		redo.setOnClick(e -> ClientEditor.redo());
		emergency = new EmergencyButton(find(ui, "eq_emergency", Button.class, Button::new), () -> bookId);
		var inboxButton = find(ui, "eq_inbox_button", Button.class, Button::new);
		this.chapters = new ChapterList(find(ui, "eq_chapters", ScrollerView.class, ScrollerView::new),
				inboxButton, find(ui, "eq_new_chapter", Button.class, Button::new),
				parts, this::showChapter, this::markRead, this::showInbox);
		// The to-do button stands right after the inbox button.
		var sidebarBox = inboxButton.getParent();
		// The to-do button is inserted only when the inbox button is mounted. A template without
		// one gets no sidebar to-do button.
		if(sidebarBox != null)
			sidebarBox.addChildAt(todoButton("eq_todo_button"), sidebarBox.getChildren().indexOf(inboxButton) + 1);
		tabRow = find(ui, "eq_book_tabs", UIElement.class, UIElement::new);
		tabs = new BookTabs(tabRow, parts, book -> showBook(book, ""));
		logSearch = find(ui, "eq_log_search", TextField.class, TextField::new);
		log = new LogBar(logSearch, find(ui, "eq_log_filter", Selector.class, Selector::new),
				find(ui, "eq_log_track", Button.class, Button::new),
				find(ui, "eq_log_tabs", UIElement.class, UIElement::new),
				this::showChapter, this::trackTarget, this::refreshSelection);
		panelElement = find(ui, "eq_panel", UIElement.class, UIElement::new);
		// The screen's detail mode, or else the player's setting.
		var mode = screen.panel() == null ? ClientSettings.get().details() : screen.panel();
		// `side` keeps the panel in the layout; any other mode shows it as a popup.
		var popped = !mode.equals("side");
		panel = new QuestPanel(panelElement, !popped,
				parts,
				find(ui, "eq_panel_title", Label.class, Label::new),
				find(ui, "eq_panel_desc", UIElement.class, UIElement::new),
				find(ui, "eq_panel_tasks_title", Label.class, Label::new),
				find(ui, "eq_panel_tasks", UIElement.class, UIElement::new),
				find(ui, "eq_panel_rewards_title", Label.class, Label::new),
				find(ui, "eq_panel_rewards", UIElement.class, UIElement::new),
				find(ui, "eq_pin", Button.class, Button::new),
				find(ui, "eq_claim", Button.class, Button::new),
				find(ui, "eq_accept", Button.class, Button::new),
				find(ui, "eq_decline", Button.class, Button::new),
				find(ui, "eq_abandon", Button.class, Button::new),
				this::closePanel);
		var popupClose = find(ui, "eq_popup_close", Button.class, Button::new);
		var layout = ClientSettings.get().layout();
		var logWindow = style.layout() == QuestStyles.Layout.LOG && !swapped;
		var fullscreen = detached
				|| (screen.fullscreen() == null ? layout.fullscreen() && !logWindow : screen.fullscreen());
		// Only a log screen that is not fullscreen gets the fixed-size window applied in init.
		windowed = logWindow && !fullscreen;
		if(fullscreen) {
			ui.rootElement.addClass("eq_fullscreen");
			ui.rootElement.layout(l -> {
				l.widthPercent(100);
				l.heightPercent(100);
			});
		}
		// With a sidebar edge, the inbox and to-do buttons show in the header while the sidebar
		// is collapsed.
		var expand = find(ui, "eq_sidebar_edge", UIElement.class, UIElement::new);
		headerInbox.setId("eq_header_inbox");
		headerInbox.setOnClick(e -> showInbox());
		headerInbox.setDisplay(false);
		headerTodo.setDisplay(false);
		if(ui.rootElement.isAncestorOf(expand)) {
			var gear = settings.getParent();
			if(gear != null) {
				// Both buttons are inserted at the settings button's index. The to-do button goes
				// in last, so it ends up between the inbox button and settings.
				gear.addChildAt(headerInbox, gear.getChildren().indexOf(settings));
				gear.addChildAt(headerTodo, gear.getChildren().indexOf(settings));
			}
			headerInbox.setDisplay(layout.chaptersCollapsed());
			headerTodo.setDisplay(layout.chaptersCollapsed());
			expand.addEventListener("tick", e -> {
				headerInbox.setDisplay(expand.hasClass("eq_collapsed"));
				headerTodo.setDisplay(expand.hasClass("eq_collapsed"));
			});
			var sidebar = new SideEdge(find(ui, "eq_sidebar", UIElement.class, UIElement::new), expand,
					find(ui, "eq_sidebar_grip", Button.class, Button::new), 110, 220,
					layout.chapters(), layout.chaptersCollapsed(),
					(width, collapsed) -> saveLayout(ClientSettings.get().layout()
							.withChapters(width, collapsed)));
			// Unpinned, the sidebar floats and is given menuOpen, so it can tell when a menu is
			// open on the root.
			if(!layout.chaptersPinned()) sidebar.floating(this::menuOpen);
		}
		var detailEdge = find(ui, "eq_panel_edge", UIElement.class, UIElement::new);
		// A popup mode takes the panel out of the layout.
		if(popped) {
			detailEdge.setDisplay(false);
			if(panelElement.getParent() != null) panelElement.getParent().removeChild(panelElement);
			// On a road the popup hangs off the selected stop; in anchored mode off the selected
			// node or world marker.
			popup = roaded()
					? new QuestPopup(panelElement, () -> selection.primary() == null ? null
					: QuestPopup.around(road.stop(selection.primary()), true), true)
					: new QuestPopup(panelElement, mode.equals("anchored") && !listed() && ui.rootElement.isAncestorOf(graph) ? () -> selection.primary() == null ? null
					: worldShown() ? worldView.rect(selection.primary())
					: QuestPopup.around(nodes.get(selection.primary()), false) : null, false);
			// Closing the popup clears the selection.
			popup.setOnClose(() -> {
				// Closing the popup also ends the selection, so the panel and the marks never
				// outlive it.
				selection.clear();
				refreshSelection();
			});
			popupClose.setOnClick(e -> popup.close());
		} else {
			popup = null;
			popupClose.setDisplay(false);
			if(ui.rootElement.isAncestorOf(detailEdge))
				new SideEdge(panelElement, detailEdge,
						find(ui, "eq_panel_grip", Button.class, Button::new), 140, 320,
						layout.panel(), layout.panelCollapsed(),
						(width, collapsed) -> saveLayout(ClientSettings.get().layout()
								.withPanel(width, collapsed)));
		}
		layers = new EditorLayers(modularUI);
		// Double-clicking empty canvas in the editor creates a quest there.
		graph.addEventListener("doubleClick", e -> {
			if(e.button == GLFW.GLFW_MOUSE_BUTTON_1 && ClientEditor.active() && picker == null
					&& chapter != null && onCanvas(e.target)) {
				var spot = spot(e.x, e.y);
				createQuest(chapter, spot[0], spot[1]);
			}
		});
		// The pick bar: a hint and a button that ends picking.
		var hint = new Label();
		hint.setText(Component.translatable("embersquesting.editor.pick_hint"));
		hint.addClass("eq_pick_hint");
		hint.textStyle(s -> s.adaptiveWidth(true));
		var dismiss = new Button();
		dismiss.setText(Component.translatable("embersquesting.editor.pick_done"));
		dismiss.setOnClick(e -> pick(null));
		pickBar.addChildren(hint, dismiss);
		pickBar.setDisplay(false);
		controls.addChildAt(pickBar, 0);
		empty.addClass("eq_graph_empty");
		worldHint.setText(Component.translatable("embersquesting.ui.world.editing"));
		worldHint.addClass("eq_graph_empty").addClass("eq_graph_notice");
		graph.addChildren(empty, worldHint);
		passThrough(worldHint);
		// The first refresh must come after every part is found. It builds the graph, the header
		// and the panel for the chapter.
		refresh();
		// A pick in progress carries over from the screen this one replaced.
		var picking = carried;
		// The carried pick is cleared before it is applied, so it passes to exactly one new
		// screen.
		carried = null;
		if(picking != null) pick(picking.target(), picking.marked(), picking.self());
		ThemeDock.rebuilt(modularUI);
	}
}

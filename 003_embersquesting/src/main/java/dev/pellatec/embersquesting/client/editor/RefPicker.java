/*
 * A modal layer for choosing one registry id of a given kind. Typing in the search only sets a
 * dirty flag, and a tick listener then rebuilds the virtual list from Refs.search. Clicking a row
 * sets the selection and its highlight, while a double click or Use pops the layer and passes the
 * id to onPick. For entity kinds, the id and NBT of the looked-at entity are captured, and the NBT
 * goes to onData only when the picked id is that same id. The static helpers build the search bar,
 * header, result area, rows and tag tooltips without touching instance state.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.SceneGrab;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.Scrollers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Pick one registry id of a given kind from a searchable list. Entities add "Use what you're looking at"; tables "Edit"; sounds a preview.
 */
public class RefPicker extends Layer {
	/**
	 * Tag members listed in a tooltip before the rest are summed up.
	 */
	private static final int TAG_LINES = 8;

	private final RefField.Kind kind;
	private final Consumer<String> onPick;
	private final TextField search = new TextField();
	private final VirtualScrollerView<String> list = new VirtualScrollerView<>();
	private final Button use;
	private @Nullable
	Button edit;
	private final Label total = new Label(), empty = new Label(), status = new Label();
	private @Nullable
	Consumer<String> onData;
	/**
	 * Id captured by the last successful fromWorld; use compares the picked id against it to
	 * decide whether worldNbt is forwarded.
	 */
	private String worldId = "";
	private String worldNbt = "";
	/**
	 * Starts as the caller's current id and is then replaced by row clicks, fromWorld, or by
	 * rebuild when a search drops it.
	 */
	private String selected;
	/**
	 * Last picked row, so selecting the next lifts this one's highlight.
	 */
	private @Nullable
	UIElement selectedRow;
	/**
	 * Set by typing, by search and by the table editor callback, and cleared by rebuild, so
	 * several changes within one tick cost a single rebuild.
	 */
	private boolean dirty;

	public RefPicker(RefField.Kind kind, String current, Consumer<String> onPick) {
		super("eq_layer_centered", Component.translatable("embersquesting.editor.select_ref." + kind.name().toLowerCase(Locale.ROOT)));
		this.kind = kind;
		this.onPick = onPick;
		selected = current;
		// Advancements are snapshotted before the list is searched.
		if (kind == RefField.Kind.ADVANCEMENT)
			Refs.snapshotAdvancements();

		// Typing never rebuilds directly; the tick listener picks up the flag.
		UIElement row = bar(search, () -> dirty = true);
		row.addChild(counter(total));
		body.addChildren(row,
				header(false, "embersquesting.editor.column.name", null, "embersquesting.editor.field.id"),
				results(list(list, id -> this.row(id)), empty, "embersquesting.editor.empty.refs"));

		use = primary("embersquesting.editor.use", () -> use(selected));
		use.setId("eq_ref_use");
		// Use can only confirm straight away when the caller already had an id.
		use.setActive(!current.isEmpty());
		if (kind == RefField.Kind.ENTITY || kind == RefField.Kind.ENTITY_OR_TAG) {
			Button world = JsonForm.button("embersquesting.editor.pick_from_world", this::fromWorld);
			world.setId("eq_ref_from_world");
			world.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(List.of(Component.translatable("embersquesting.editor.pick_entity_from_world.tip", 32)), null, null, null, null));
			status.addClass("eq_hint");
			status.setId("eq_ref_status");
			status.layout(l -> l.flexGrow(1).flexBasis(0).minWidth(0));
			status.textStyle(s -> s.textWrap(TextWrap.HIDE));
			footer.addChildren(world, status);
		}
		if (kind == RefField.Kind.TABLE) {
			// The editor's callback only marks the list dirty, so a table saved there shows up on
			// the next tick.
			edit = JsonForm.button("embersquesting.editor.edit", () -> TableEditor.open(selected, id -> dirty = true));
			edit.setId("eq_ref_edit");
			// Edit is enabled only while the book holds a table under the selected id, and the
			// tick listener re-checks this because both the selection and the tables can change.
			edit.setActive(ClientQuests.book().tables().containsKey(selected));
			footer.addChild(edit);
		}
		if (kind == RefField.Kind.SOUND) {
			Button play = JsonForm.button("embersquesting.editor.play_sound", () -> {
				// tryParse yields null for a malformed id, in which case the preview does nothing
				// rather than failing.
				Identifier rl = Identifier.tryParse(selected);
				if (selected.isEmpty() || rl == null)
					return;
				Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(rl), 1));
			});
			play.setId("eq_ref_play");
			footer.addChild(play);
		}
		// Cancel and Use are added after any kind-specific buttons, so they end the footer in that
		// order.
		footer.addChildren(JsonForm.button("embersquesting.editor.cancel", this::pop), use);

		size(480);
		list.layout(l -> l.height(room(200, 130)));

		// Fills the list before the first tick; with an empty search, rebuild leaves the caller's
		// id selected even when it is not among the results.
		rebuild();
		addEventListener("tick", e -> {
			if (dirty)
				rebuild();
			if (edit != null)
				edit.setActive(ClientQuests.book().tables().containsKey(selected));
		});
	}

	@Override
	public Dialog show(ModularUI ui) {
		Dialog shown = super.show(ui);
		// Focus is taken after showing, so keystrokes go straight to the search.
		search.focus();
		return shown;
	}

	@Override
	public void back() {
		// Leaving through back pops without calling onPick, just like Cancel.
		pop();
	}

	/**
	 * Pre-fills the search.
	 */
	public void search(String text) {
		search.setText(text, false);
		// The refresh happens on the next tick through the dirty flag.
		dirty = true;
	}

	/**
	 * Companion for kinds carrying data. {@code onPick} hands the id. {@code onData} also receives the NBT, but only when that id came from "use the entity I look at".
	 */
	public RefPicker withData(Consumer<String> onData) {
		this.onData = onData;
		return this;
	}

	/**
	 * Selects the entity the player is looking at, or reports that there is none.
	 */
	private void fromWorld() {
		// On success the selection, Use and the status line are updated before search narrows the
		// list to that id; the search text holds only the id string.
		SceneGrab.lookedEntity().ifPresentOrElse(entity -> {
			worldId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
			worldNbt = SceneGrab.look(entity);
			selected = worldId;
			use.setActive(true);
			Description.fit(status, entity.getName(), status);
			// Also selects the row, so the looked at creature is one click to confirm.
			search(worldId);
		}, () -> {
			// With nothing under the crosshair, the red message is flashed and the current
			// selection is left untouched.
			Description.fit(status, Component.translatable("embersquesting.editor.pick_entity_from_world.none").withStyle(ChatFormatting.RED), status);
			flash(status);
		});
	}

	/**
	 * For example, typing minecraft:pig while minecraft:cow is selected gives a valid id that goes
	 * first. Refs.search adds the remaining matches, skipping pig, and because cow is no longer
	 * among the results the selection falls to pig. If nothing matches, the selection becomes
	 * empty and Use is disabled.
	 */
	private void rebuild() {
		dirty = false;
		String typed = search.getText().trim();
		var ids = new ArrayList<String>();
		// A valid typed id is always offered first.
		if (!typed.isEmpty() && Refs.valid(kind, typed))
			ids.add(typed);
		Refs.search(kind, typed, id -> {
			// Skips the typed id so it is not listed twice.
			if (!id.equals(typed))
				ids.add(id);
		});
		// Narrowing the sets can drop the row. Fall back to the first so the default selection always has a row under it.
		if (!typed.isEmpty() && !ids.contains(selected)) {
			selected = ids.isEmpty() ? "" : ids.getFirst();
			use.setActive(!ids.isEmpty());
		}
		// The old row elements go away with the items; row re-highlights whichever new row matches
		// selected.
		selectedRow = null;
		list.setItems(ids);
		total.setText(count("embersquesting.editor.count.results", ids.size()));
		list.setDisplay(!ids.isEmpty());
		empty.setDisplay(ids.isEmpty());
	}

	private UIElement row(String id) {
		// An id Refs does not know is shown as its raw text in red; the empty hint keeps the hint
		// column out of the row.
		UIElement row = row(Refs.texture(kind, id), Refs.known(kind, id) ? Refs.name(kind, id) : Component.literal(id).withStyle(ChatFormatting.RED), Component.empty(), id);
		if (id.equals(selected))
			highlight(row);
		// A single click only selects, and a double click confirms at once.
		row.addEventListener("mouseClick", e -> { selected = id; use.setActive(true); highlight(row); });
		row.addEventListener("doubleClick", e -> use(id));
		return row;
	}

	/**
	 * Lifts only the old row's highlight, no scan.
	 */
	private void highlight(UIElement row) {
		if (selectedRow != null)
			selectedRow.removeClass("eq_selected");
		selectedRow = row;
		row.addClass("eq_selected");
	}

	private void use(String id) {
		// The layer pops before the callbacks run. After a world grab, picking any other row sends
		// only the id and no NBT.
		pop();
		onPick.accept(id);
		if (onData != null && id.equals(worldId))
			onData.accept(worldNbt);
	}

	public static UIElement bar(TextField search, Runnable onType) {
		search.textFieldStyle(s -> s.placeholder(Component.translatable("embersquesting.editor.search").withStyle(ChatFormatting.GRAY)));
		// Every text change runs onType, whatever its content.
		search.setTextResponder(value -> onType.run());
		// Shrinkable, but floored so the box stays usable.
		search.layout(l -> l.width(200).flexShrink(1).minWidth(80));
		UIElement bar = new UIElement().addClass("eq_picker_bar");
		bar.addChild(search);
		return bar;
	}

	/**
	 * Uses the {@code .one} key for a single result.
	 */
	static Component count(String key, int n) {
		// For example, n of 1 uses key.one, while 0 or 3 use the plain key; n is passed as the
		// format argument in both cases.
		return Component.translatable(n == 1 ? key + ".one" : key, n);
	}

	static Label counter(Label total) {
		total.addClass("eq_picker_count");
		total.addClass("eq_hint");
		return total;
	}

	/**
	 * The empty label and the list share one container, and rebuild shows exactly one of the two.
	 */
	public static UIElement results(UIElement list, Label empty, String key) {
		empty.setText(Component.translatable(key));
		empty.addClass("eq_empty");
		// Starts hidden until a rebuild shows it.
		empty.setDisplay(false);
		UIElement results = new UIElement().addClass("eq_results");
		results.addChildren(empty, list);
		return results;
	}

	/**
	 * The optional hint column lines up with rows built with a non-empty hint; checks only adds a
	 * class.
	 */
	static UIElement header(boolean checks, String name, @Nullable String hint, String id) {
		UIElement header = new UIElement().addClass("eq_picker_header");
		if (checks) header.addClass("eq_checks");
		header.addChild(label(Component.translatable(name), "eq_picker_name"));
		if (hint != null) header.addChild(label(Component.translatable(hint), "eq_picker_hint"));
		header.addChild(label(Component.translatable(id), "eq_picker_id"));
		return header;
	}

	/**
	 * Rows are made on demand by the provider, with a fixed item height of about 20.
	 */
	public static <T> VirtualScrollerView<T> list(VirtualScrollerView<T> list, UIElementProvider<T> rows) {
		list.addClass("eq_picker_grid");
		list.virtualScrollerViewStyle(s -> s.itemHeightMode(VirtualItemHeightMode.FIXED).estimatedItemHeight(20));
		list.setItemUIProvider(rows);
		Scrollers.contain(list);
		return list;
	}

	static UIElement row(IGuiTexture icon, Component name, Component hint, String id) {
		UIElement row = new UIElement().addClass("eq_picker_row");
		UIElement texture = new UIElement().addClass("eq_ref_icon");
		texture.style(s -> s.overlay(icon));
		row.addChildren(texture, fit(name, "eq_picker_name"));
		// An empty hint adds no element, so rows without hints have only name and id.
		if (!hint.getString().isEmpty())
			row.addChild(fit(hint, "eq_picker_hint"));
		row.addChild(fit(Component.literal(id), "eq_picker_id").addClass("eq_hint"));
		return row;
	}

	/**
	 * The name and count labels ignore hit tests, so clicks and hovers reach the row itself.
	 */
	static UIElement tagRow(IGuiTexture icon, String id, int size) {
		UIElement row = new UIElement().addClass("eq_picker_row");
		UIElement texture = new UIElement().addClass("eq_ref_icon");
		texture.style(s -> s.overlay(icon));
		Label name = fit(Component.literal(id), "eq_picker_name");
		Label count = label(Component.literal(String.valueOf(size)), "eq_picker_size");
		count.addClass("eq_hint");
		name.setAllowHitTest(false);
		count.setAllowHitTest(false);
		row.addChildren(texture, name, count);
		return row;
	}

	/**
	 * The tag id, then up to {@link #TAG_LINES} members, then a count of the rest.
	 */
	static <T> List<Component> tagTooltip(String id, List<T> members, Function<T, Component> name) {
		// For example, 12 members give the id, then 8 gray names, then a tag_more line with 4.
		List<Component> lines = new ArrayList<>();
		lines.add(Component.literal(id));
		// Each name is copied before styling, so the component returned by name is not restyled.
		members.stream().limit(TAG_LINES).forEach(member -> lines.add(name.apply(member).copy().withStyle(ChatFormatting.GRAY)));
		if (members.size() > TAG_LINES)
			lines.add(Component.translatable("embersquesting.editor.tag_more", members.size() - TAG_LINES).withStyle(ChatFormatting.DARK_GRAY));
		return lines;
	}

	/**
	 * Unlike label, the text is set through Description.fit instead of setText.
	 */
	private static Label fit(Component text, String cls) {
		Label label = new Label();
		label.addClass(cls);
		Description.fit(label, text, label);
		return label;
	}

	private static Label label(Component text, String cls) {
		Label label = new Label();
		label.setText(text);
		label.addClass(cls);
		return label;
	}
}

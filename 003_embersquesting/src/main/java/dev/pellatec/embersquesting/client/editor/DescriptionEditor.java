package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.SceneCaptures;
import dev.pellatec.embersquesting.client.content.ContentViews;
import dev.pellatec.embersquesting.client.media.MediaPlayer;
import dev.pellatec.embersquesting.client.ui.Confirm;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestPanel;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.content.Align;
import dev.pellatec.embersquesting.quest.content.AudioContent;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.quest.content.EntityContent;
import dev.pellatec.embersquesting.quest.content.ItemContent;
import dev.pellatec.embersquesting.quest.content.RecipeContent;
import dev.pellatec.embersquesting.quest.content.VideoContent;
import dev.pellatec.embersquesting.quest.text.Markdown;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/// Editor for a quest description: `&`-formatting, text effects and JSON content blocks on
/// lines of their own, with a live preview beside the source.
public final class DescriptionEditor extends Layer {

	// Effect tags offered by the effects menu.
	private static final List<String> EFFECTS = List.of("wave", "rainbow", "gradient", "pulse", "bounce", "swing", "glitch", "neon", "outline", "obfuscate", "type");

	private final TextArea area = Scrollers.sideways(new TextArea());
	private final ScrollerView view = Scrollers.contain(new ScrollerView());
	private final Consumer<List<String>> onDone;
	private final List<String> initial;
	private final Button editBlock;
	private String seen = "";

	public DescriptionEditor(Component questTitle, List<String> lines, Consumer<List<String>> onDone) {
		super("eq_layer_full", Component.translatable("embersquesting.editor.description_title", questTitle));
		addClass("eq_layer_split");

		this.onDone = onDone;
		area.addClass("eq_desc_edit");
		area.textAreaStyle(st -> st.placeholder(Component.empty()));
		area.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0).heightPercent(100));
		area.setLines(lines);

		view.addClass("eq_desc_view");
		view.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0).heightPercent(100));

		UIElement toolbar = new UIElement().addClass("eq_toolbar");
		toolbar.addChildren(
				tool("embersquesting.editor.fmt.bold", 'l'),
				tool("embersquesting.editor.fmt.italic", 'o'),
				tool("embersquesting.editor.fmt.underline", 'n'),
				tool("embersquesting.editor.fmt.strike", 'm'),
				new UIElement().addClass("eq_tool_gap")
		);
		Button color = new Button();
		color.setText(Component.translatable("embersquesting.editor.fmt.color"));
		color.setOnClick(this::colors);
		color.addClass("eq_tool_wide");
		tip(color, "embersquesting.editor.fmt.color.tip");
		Button align = new Button();
		align.setText(Component.translatable("embersquesting.editor.fmt.align"));
		align.setOnClick(this::aligns);
		align.addClass("eq_tool_wide");
		tip(align, "embersquesting.editor.fmt.align.tip");
		Button reset = JsonForm.button("embersquesting.editor.fmt.reset", () -> format('r'));
		reset.addClass("eq_tool_wide");
		tip(reset, "embersquesting.editor.fmt.reset.tip");
		Button insert = JsonForm.glyph("+", "embersquesting.editor.insert", this::palette);
		insert.addClass("eq_insert");
		// Grayed until the caret rests on a block line.
		editBlock = JsonForm.button("embersquesting.editor.edit_block", this::editBlock);
		editBlock.addClass("eq_tool_wide");
		editBlock.addClass("eq_edit_block");
		editBlock.setActive(false);
		Label hint = new Label();
		hint.setText(Component.translatable("embersquesting.editor.fmt_hint"));
		hint.addClass("eq_hint");

		toolbar.addChildren(color, align, reset);
		if (Description.eta()) {
			Button effects = new Button();
			effects.setText(Component.translatable("embersquesting.editor.effects"));
			effects.setOnClick(this::effects);
			effects.addClass("eq_tool_wide");
			effects.addClass("eq_effects");
			toolbar.addChild(effects);
		}
		toolbar.addChildren(new UIElement().addClass("eq_tool_gap"), insert, editBlock, hint);
		body.addChild(toolbar);

		// Without effects available, a one-time hint explains it until dismissed.
		if (!Description.eta() && !ClientSettings.etaHintSeen()) {
			UIElement eta = new UIElement().addClass("eq_eta_hint");
			Label text = new Label();
			text.addClass("eq_hint");
			text.textStyle(st -> st.adaptiveWidth(true));
			// Shrinkable so the hint wraps instead of widening the row.
			text.layout(l -> l.flexShrink(1).minWidth(0));
			Description.fit(text, Component.translatable("embersquesting.editor.eta_hint"), text);
			eta.addChildren(text, JsonForm.glyph("x", "embersquesting.editor.dismiss", () -> {
				ClientSettings.dismissEtaHint();
				eta.setDisplay(false);
			}));
			body.addChild(eta);
		}
		// A pending scene capture stays offered until it is inserted or dismissed.
		String scene = SceneCaptures.pending();
		if (scene != null) {
			UIElement pending = new UIElement().addClass("eq_eta_hint");
			pending.addClass("eq_scene_pending");
			Label text = new Label();
			text.addClass("eq_hint");
			text.textStyle(st -> st.adaptiveWidth(true));
			text.layout(l -> l.flexShrink(1).minWidth(0));
			Description.fit(text, Component.translatable("embersquesting.scene.pending", scene), text);
			Button insertScene = JsonForm.button("embersquesting.scene.pending.insert", () -> {
				SceneCaptures.clearPending();
				pending.setDisplay(false);
				insertLine(SceneCaptures.line(scene));
			});
			insertScene.addClass("eq_tool_wide");
			pending.addChildren(text, insertScene, JsonForm.glyph("x", "embersquesting.editor.dismiss", () -> {
				SceneCaptures.clearPending();
				pending.setDisplay(false);
			}));
			body.addChild(pending);
		}

		UIElement titles = new UIElement().addClass("eq_pane_titles");
		titles.addChildren(paneTitle("embersquesting.editor.pane.source"),
				paneTitle("embersquesting.editor.pane.preview"));
		UIElement split = new UIElement().addClass("eq_desc_split");
		split.addChildren(area, view);
		body.addChildren(titles, split);

		// Compared trimmed to trimmed, so trailing blank lines don't count as edits.
		this.initial = kept();
		footer.addChildren(
				cancel(() -> !kept().equals(initial)),
				primary("embersquesting.editor.done", this::back)
		);

		area.addEventListener("doubleClick", e -> {
			if (block() != null) editBlock();
		});
		// Typing `/` at the start of a line opens the block palette.
		area.addEventListener("charTyped", e -> {
			int line = area.getCursorLine();
			List<String> out = new ArrayList<>(area.getLines());
			// A column of 1 after typing means the slash is the first character of the line, so
			// only a leading slash triggers the palette.
			if (e.codePoint == '/'
					&& area.getCursorCol() == 1
					&& line < out.size()
					&& out.get(line).startsWith("/")) {
				// The slash triggers; it is not wanted in the text.
				out.set(line, out.get(line).substring(1));
				area.setLines(out);
				// With the slash removed, the caret goes back to the start of the line.
				area.setCursor(line, 0);
				palette();
				return;
			}
		});
		addEventListener("tick", e -> tick());

		preview();

		// Alt+B/I/R/S/U apply the matching formatting code.
		addEventListener("keyDown", e -> {
			if (!e.isAltDown()) {
				return;
			}
			char code = switch (e.keyCode) {
				case GLFW.GLFW_KEY_B -> 'l';
				case GLFW.GLFW_KEY_I -> 'o';
				case GLFW.GLFW_KEY_R -> 'r';
				case GLFW.GLFW_KEY_S -> 'm';
				case GLFW.GLFW_KEY_U -> 'n';
				default -> 0;
			};
			if (code != 0) {
				// A matched shortcut is consumed so the key press goes no further.
				e.stopPropagation();
				format(code);
			}
		});
	}

	/// Replaces the source lines and refreshes the preview.
	public void setLines(List<String> lines) {
		area.setLines(lines);
		preview();
	}

	/// Inserts a formatting code; a selection is closed with `&r` unless the code is the reset itself.
	public void format(char code) {
		// The reset code never gets a closing "&r", and with no selection nothing is closed, so a
		// plain code is inserted at the caret.
		wrap("&" + code, code == 'r' || !area.hasSelection() ? "" : "&r");
	}

	/// Surround the selection, or park the caret inside an empty pair.
	private void wrap(String open, String close) {
		List<String> out = new ArrayList<>(area.getLines());
		if (out.isEmpty()) {
			out.add("");
		}
		// The buffer is padded to one line and the cursor line is clamped, so formatting an empty
		// area still has a line to write into.
		int line = Math.min(area.getCursorLine(), out.size() - 1);
		int col = area.getCursorCol();
		if (!area.hasSelection()) {
			String s = out.get(line);
			col = Math.min(col, s.length());
			out.set(line, s.substring(0, col) + open + close + s.substring(col));
			// With no selection the caret sits between the open and close text. Example: inserting
			// "&l" at col 3 leaves the caret at col 5.
			col += open.length();
		} else {
			int sl = area.getSelStartLine();
			int sc = area.getSelStartCol();
			int el = area.getSelEndLine();
			int ec = area.getSelEndCol();
			// The selection can run backwards, with its end before its start, so the two ends are
			// swapped to make sl/sc always the earlier position.
			if (sl > el || sl == el && sc > ec) {
				int tl = sl;
				int tc = sc;
				sl = el;
				sc = ec;
				el = tl;
				ec = tc;
			}
			line = el;
			col = ec;
			// Each line of a multi-line selection is wrapped on its own, so every line opens and
			// closes its own code. Lines where the selected slice is empty are left untouched.
			for (int i = sl; i <= el; i++) {
				String s = out.get(i);
				int from = i == sl ? sc : 0;
				int to = i == el ? Math.min(ec, s.length()) : s.length();
				if (from >= to) {
					continue;
				}
				out.set(i, s.substring(0, from) + open + s.substring(from, to) + close + s.substring(to));
				if (i == el) {
					// The caret lands after the closing code. Example: selecting "b" in "abc" with
					// bold gives "a&lb&rc", and col = 2 + 2 + 2 = 6, just past "&r".
					col = to + open.length() + close.length();
				}
			}
		}
		area.setLines(out);
		area.setCursor(line, col);
		area.focus();
	}

	@Override
	public void escape() {
		escape(() -> !kept().equals(initial));
	}

	/// Saves, or first asks for confirmation naming the block lines that don't parse.
	@Override
	public void back() {
		List<String> lines = area.getLines();
		// Broken lines are listed 1-based and comma-separated, for example "3, 7", to match the
		// numbers shown in the preview's error labels.
		String bad = IntStream.range(0, lines.size())
				.filter(i -> DescriptionEditor.broken(lines.get(i)))
				.mapToObj(i -> String.valueOf(i + 1)).collect(Collectors.joining(", "));
		if (bad.isEmpty()) {
			finish();
			return;
		}
		Confirm.dialog(Component.translatable("embersquesting.editor.broken_title"),
				Component.translatable("embersquesting.editor.broken_confirm", bad),
				"embersquesting.editor.broken_keep", this::finish).show(getModularUI());
	}

	private void finish() {
		onDone.accept(kept());
		pop();
	}

	/// A `{` line that never parses back into a block.
	private static boolean broken(String line) {
		// Only lines starting with `{` can be broken. Other text is prose and never blocks saving.
		return line.trim().startsWith("{") && !(JsonForm.line(line) instanceof JsonObject);
	}

	/// The buffer without trailing blank lines.
	private List<String> kept() {
		List<String> kept = new ArrayList<>(area.getLines());
		// Only trailing blank lines are dropped; blank lines between paragraphs are kept.
		while (!kept.isEmpty() && kept.getLast().isBlank()) {
			kept.removeLast();
		}
		return kept;
	}

	private Button tool(String key, char code) {
		Button button = JsonForm.button(key, () -> format(code));
		button.addClass("eq_tool");
		return tip(button, key + ".tip");
	}

	/// Adds a translated hover tooltip to the button.
	private static Button tip(Button button, String key) {
		button.addEventListener("hoverTooltips", e ->
				e.hoverTooltips = new HoverTooltips(List.of(Component.translatable(key)), null, null, null, null));
		return button;
	}

	private void aligns(UIEvent e) {
		TreeNode<String, Runnable> items = new TreeNode<>("");
		for (Align align : Align.values()) {
			items.addContent(Component.translatable("embersquesting.editor.fmt.align." + align.getSerializedName()).getString(),
					() -> align(align));
		}
		EditorMenus.open(getModularUI(), e, items);
	}

	/// Wraps the paragraph under the caret in the alignment's tags, replacing any alignment
	/// tags it already has; left alignment just removes them.
	private void align(Align align) {
		List<String> out = new ArrayList<>(area.getLines());
		if (out.isEmpty()) {
			out.add("");
		}
		int line = Math.min(area.getCursorLine(), out.size() - 1);
		// Left is the default, so it needs no tags.
		String open = align == Align.LEFT ? "" : "<" + align.getSerializedName() + ">";
		String close = align == Align.LEFT ? "" : "</" + align.getSerializedName() + ">";
		// Code fences and the lines inside them are left alone.
		if (fenced(out, line)) {
			return;
		}
		// A blank line gets an empty pair with the caret inside.
		if (out.get(line).isBlank()) {
			out.set(line, open + close);
			area.setLines(out);
			area.setCursor(line, open.length());
			area.focus();
			return;
		}
		// Content block lines are not aligned.
		if (!DescriptionEditor.prose(out, line)) {
			return;
		}
		// The paragraph is the run of prose lines around the caret; existing tags are stripped first.
		int from = line;
		int to = line;
		while (from > 0 && prose(out, from - 1)) {
			from--;
		}
		while (to < out.size() - 1 && prose(out, to + 1)) {
			to++;
		}
		// The loop walks backwards so that removing a line never shifts the indices of lines not
		// yet visited.
		for (int i = to; i >= from; i--) {
			String s = out.get(i);
			java.util.regex.Matcher tag = Markdown.ALIGN_OPEN.matcher(s);
			if (tag.find()) {
				s = s.substring(tag.end());
			}
			tag = Markdown.ALIGN_CLOSE.matcher(s);
			if (tag.find()) {
				s = s.substring(0, tag.start());
			}
			// A line left blank by stripping is dropped, keeping the caret's line in step.
			if (s.isBlank() && to > from) {
				out.remove(i);
				to--;
				if (i < line) {
					line--;
				}
				continue;
			}
			out.set(i, s);
		}
		out.set(from, open + out.get(from));
		out.set(to, out.get(to) + close);
		area.setLines(out);
		// Lines may have been removed above or inside the paragraph, so the caret is clamped to
		// the paragraph's last line.
		area.setCursor(Math.min(line, to), 0);
		area.focus();
	}

	/// An editable body line: not blank, not a content block, not inside a code fence.
	private static boolean prose(List<String> lines, int index) {
		String line = lines.get(index);
		return !line.isBlank() && !(JsonForm.line(line) instanceof JsonObject) && !fenced(lines, index);
	}

	/**
	 * A line is inside a fence when an odd number of fence lines come before it. The fence lines
	 * themselves also count as fenced.
	 */
	private static boolean fenced(List<String> lines, int index) {
		boolean inside = false;
		for (int i = 0; i < index; i++) {
			if (lines.get(i).strip().startsWith("```")) {
				inside = !inside;
			}
		}
		return inside || lines.get(index).strip().startsWith("```");
	}

	private static Label paneTitle(String key) {
		Label label = new Label();
		label.setText(Component.translatable(key));
		label.addClass("eq_pane_title");
		return label;
	}

	/// Inserts a line at the caret, filling the caret's line if it is blank.
	public void insertLine(String line) {
		place(-1, line);
	}

	/// Inserts a content block of the given type; `item` appends to the item block under the
	/// caret when there is one.
	public void insert(String type) {
		switch (type) {
			case "item" -> {
				// The count lives in a one-element array so the picker's count callback can update
				// it before the item callback reads it.
				final int[] count = { 1 };
				int line = area.getCursorLine();
				JsonObject block = block();
				JsonArray items = block != null && "item".equals(QuestEditor.string(block, "type"))
						&& block.get("items") instanceof JsonArray array ? array : null;
				QuestScreen.layers().push(new ItemPicker(false, true, "", id -> {
					ItemContent.Stack stack = new ItemContent.Stack(id, count[0]);
					if (items != null) {
						items.add(ItemContent.Stack.CODEC.encodeStart(JsonOps.INSTANCE, stack).getOrThrow());
						// `items` is the array inside `block`, so adding to it changes
						// `block.toString()`. The result rewrites the line that held the caret
						// when the picker opened.
						place(line, block.toString());
					} else {
						place(-1, encode(new ItemContent(List.of(stack), 16, Align.CENTER)));
					}
				}, n -> count[0] = n));
			}
			case "entity" -> QuestScreen.layers().push(new RefPicker(RefField.Kind.ENTITY, "", id ->
					place(-1, encode(new EntityContent(id, "", 64, 0, 200, 0, false, EntityContent.Pose.WALK)))));
			case "recipe" -> QuestScreen.layers().push(new RecipePicker("", ref ->
					place(-1, encode(new RecipeContent(List.of(ref), Align.CENTER)))));
			case "video" -> QuestScreen.layers().push(
					new ResourcePicker(ResourcePicker.Kind.VIDEO, "", this::placeVideo));
			case "audio" -> QuestScreen.layers().push(
					new ResourcePicker(ResourcePicker.Kind.AUDIO, "", id -> place(-1, encode(new AudioContent(id)))));
			default -> QuestScreen.layers().push(ContentEditor.content(ContentEditor.template(type),
					text -> place(-1, text)));
		}
	}

	/// The video block is sized from the video's dimensions when they can be read.
	private void placeVideo(String id) {
		net.minecraft.resources.Identifier source = net.minecraft.resources.Identifier.tryParse(id);
		(source == null ? java.util.concurrent.CompletableFuture.<int[]>completedFuture(null)
				: MediaPlayer.size(source)).thenAcceptAsync(size -> {
			int[] fill = size == null ? new int[] { 0, 0 } : VideoContent.fill(size[0], size[1]);
			place(-1, encode(new VideoContent(id, fill[0], fill[1])));
		}, net.minecraft.client.Minecraft.getInstance());
	}

	/// Open the content editor for the block line carrying the caret, editing it in place.
	public void editBlock() {
		JsonObject json = block();
		if (json != null) {
			int line = area.getCursorLine();
			QuestScreen.layers().push(ContentEditor.content(json, text -> place(line, text)));
		}
	}

	/// The description editor on top of the layer stack, if any.
	@Nullable
	public static DescriptionEditor open() {
		EditorLayers layers = QuestScreen.layers();
		// `layers()` can be null when no quest screen is open, which yields null here.
		return layers != null && layers.top() instanceof DescriptionEditor editor ? editor : null;
	}

	@Nullable
	private JsonObject block() {
		List<String> lines = area.getLines();
		int line = area.getCursorLine();
		// A caret outside the buffer counts as having no block.
		return line >= 0 && line < lines.size() && JsonForm.line(lines.get(line)) instanceof JsonObject json
				? json : null;
	}

	/// Replaces line `at`; for a negative `at`, fills the caret's line if blank, otherwise
	/// inserts a fresh line below it.
	private void place(int at, String text) {
		List<String> out = new ArrayList<>(area.getLines());
		int line = at;
		if (line < 0) {
			// The cursor line is clamped to the size, and a value equal to the size means
			// appending at the end.
			line = Math.min(area.getCursorLine(), out.size());
			if (line < out.size() && out.get(line).isBlank()) {
				out.set(line, text);
			} else {
				// A non-blank line is kept, and the new text goes on the line below it.
				line = Math.min(line + 1, out.size());
				out.add(line, text);
			}
		} else {
			out.set(line, text);
		}
		area.setLines(out);
		area.setCursor(line, 0);
		preview();
	}

	/// A content block as a one-line JSON string.
	private static String encode(Content content) {
		return Contents.CODEC.encodeStart(JsonOps.INSTANCE, content).getOrThrow().toString();
	}

	public void palette() {
		QuestScreen.layers().push(new BlockPalette(this::insert));
	}

	/// Menu of effect tags that wrap the selection.
	private void effects(UIEvent e) {
		TreeNode<String, Runnable> items = new TreeNode<>("");
		for (String tag : EFFECTS) {
			items.addContent(Component.translatable("embersquesting.editor.effect." + tag).getString(),
					() -> wrap("<" + tag + ">", "</" + tag + ">"));
		}
		EditorMenus.open(getModularUI(), e, items);
	}

	/// Moves a line to another index and puts the caret on it.
	private void move(int from, int to) {
		List<String> out = new ArrayList<>(area.getLines());
		// Targets outside the buffer, such as "up" on the first line or "down" on the last, do
		// nothing.
		if (from == to || to < 0 || to >= out.size()) {
			return;
		}
		// The line is removed before it is re-added, so `to` indexes the shortened list. Example:
		// moving line 2 to 3 puts it after the old line 3.
		out.add(to, out.remove(from));
		area.setLines(out);
		area.setCursor(to, 0);
		preview();
	}

	private @Nullable String checkedText;
	private int checkedLine = -1;
	private int idle;
	// The source as last typed, tracked apart from what the preview shows.
	private String typed = "";

	private void tick() {
		// Only re-check the caret's line when it or its text changed.
		List<String> lines = area.getLines();
		int line = area.getCursorLine();
		String text = line >= 0 && line < lines.size() ? lines.get(line) : null;
		// `block()` parses JSON, so the button state is refreshed only when the caret line or its
		// text changes, not on every tick.
		if (line != checkedLine || !Objects.equals(text, checkedText)) {
			checkedLine = line;
			checkedText = text;
			editBlock.setActive(block() != null);
		}
		// The preview re-renders everything, so rebuild only after ten idle ticks.
		String now = String.join("\n", area.getLines());
		if (!now.equals(typed)) {
			typed = now;
			idle = 0;
		} else if (now.equals(seen)) {
			// Unchanged and settled — nothing to count up toward.
		} else if (++idle >= 10) {
			preview();
		}
	}

	private void preview() {
		String now = String.join("\n", area.getLines());
		// An unchanged source skips the rebuild entirely. Setting `typed` as well stops `tick`
		// from scheduling another rebuild for the same text.
		if (now.equals(seen)) {
			return;
		}
		seen = now;
		typed = now;
		view.clearAllScrollViewChildren();
		UIElement content = new UIElement().addClass("eq_desc_content");
		List<String> source = area.getLines();
		List<Either<String, Content>> text = new ArrayList<>();
		for (int i = 0; i < source.size(); i++) {
			String line = source.get(i);
			Content block = JsonForm.line(line) instanceof JsonObject json
					? Contents.CODEC.parse(JsonOps.INSTANCE, json).result().orElse(null) : null;
			// Unparsable block lines show an error in place.
			if (block == null && DescriptionEditor.broken(line)) {
				// Prose gathered so far is rendered before the error label so the preview keeps
				// source order. The list is copied because it is cleared right after.
				QuestPanel.describe(content, List.copyOf(text), null);
				text.clear();
				Label bad = new Label();
				bad.addClass("eq_form_error");
				bad.setText(Component.translatable("embersquesting.editor.broken_line", i + 1));
				content.addChild(bad);
				continue;
			}
			if (block == null) {
				text.add(Either.left(line));
				continue;
			}
			// Prose so far renders before the block.
			QuestPanel.describe(content, List.copyOf(text), null);
			text.clear();
			content.addChild(block(i, block));
		}
		// The last run of prose is passed without copying, since the list is not reused
		// afterwards.
		QuestPanel.describe(content, text, null);
		view.addScrollViewChild(content);
	}

	private UIElement block(int line, Content block) {
		UIElement handle = new UIElement().addClass("eq_block_handle");
		Label grip = new Label();
		grip.setText(Component.literal("\u2261"));
		grip.addClass("eq_block_grip");
		grip.style(s -> s.tooltips(Component.translatable("embersquesting.editor.block.drag")));
		grip.addEventListener("mouseDown", e -> {
			if (e.button == 0) {
				e.stopPropagation();
				// The payload carries the line index as it stood when this preview was built.
				// Every move calls `preview()`, which rebuilds the handles with fresh indices.
				grip.startDrag(new Grab(line), null);
			}
		});
		handle.addEventListener("dragPerform", e -> {
			Object dragged = e.dragHandler.draggingObject;
			if (dragged instanceof Grab grab) {
				move(grab.line(), line);
			}
		});
		handle.addChildren(
				JsonForm.glyph("\u25b2", "embersquesting.editor.block.up", () -> move(line, line - 1)),
				grip,
				JsonForm.glyph("\u25bc", "embersquesting.editor.block.down", () -> move(line, line + 1))
		);
		UIElement view = ContentViews.build(block, null);
		view.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0));
		UIElement row = new UIElement().addClass("eq_desc_block");
		row.addChildren(handle, view);
		return row;
	}

	/// The drag payload: the block line the drop moves, not the zone it lands in.
	private record Grab(int line) {}

	/// Colour menu with a swatch per legacy colour code.
	private void colors(UIEvent e) {
		TreeBuilder.Menu items = TreeBuilder.Menu.start();
		for (ChatFormatting format : ChatFormatting.values()) {
			TextColor color = TextColor.fromLegacyFormat(format);
			// Formats without a colour, such as bold or reset, get no swatch.
			if (color == null) {
				continue;
			}
			// `toString()` of a formatting value is the section sign followed by its code, so
			// `charAt(1)` is the code letter.
			char code = format.toString().charAt(1);
			// The colour value has no alpha, so full opacity is added for the swatch.
			IGuiTexture swatch = new ColorRectTexture(0xFF000000 | color.getValue());
			items.leaf(swatch, Component.literal("&" + code + " ")
					.append(Component.translatable("embersquesting.editor.fmt.color." + color.serialize())),
					() -> format(code));
		}
		Menu<Pair<IGuiTexture, Component>, Runnable> menu =
				new Menu<>(items.build(), pair -> TreeBuilder.Menu.uiProvider(pair));
		menu.setOnNodeClicked(TreeBuilder.Menu::handle);
		menu.setCloseOnClick(true);
		menu.addClass("eq_menu");
		// Opens at the click position.
		UIElement root = getModularUI().ui.rootElement;
		menu.layout(l -> {
			// Menu coordinates are relative to the root element, so the root's position is
			// subtracted from the click position.
			l.left(e.x - root.getPositionX());
			l.top(e.y - root.getPositionY());
		});
		root.addChild(menu);
	}
}

/*
 * Builds a layer that edits a set of quests together. The ids are resolved to quests and each
 * quest is encoded. The shared values go into json, which the form edits, and initial keeps a
 * frozen copy of them. On back, the difference between initial and json over KEYS is laid onto a
 * fresh encoding of each quest. Each result is decoded through Quest.CODEC, and all PutQuest ops
 * go out in a single ClientEditor.send call. A decode failure or a refused send shows the error
 * label and leaves the layer open.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

/**
 * The layer that edits several quests at once: the values all selected quests
 * share are shown once, and any field changed is written to every one of
 * them. Fields that differ are listed as mixed and stay untouched unless
 * edited. All resulting quest edits are sent together.
 */
public final class MassEditor extends Layer {

    /** Quest fields the form covers: the editor options minus aliases, plus repeat. */
    static final Set<String> KEYS = Stream.concat(
                    QuestEditor.OPTIONS.stream().filter(key -> !key.equals("aliases")), Stream.of("repeat"))
            .collect(Collectors.toSet());

    private final List<Quest> quests;
    private final JsonObject json;
    /**
     * Taken as a deep copy before the form is bound to json, so dirty() and apply compare against
     * the values as they were when the layer opened; without the copy, every edit would show on
     * both sides and nothing would ever count as changed.
     */
    private final JsonObject initial;

    private final Label error = new Label();

    public MassEditor(Collection<String> ids) {
        super(
                "eq_layer_centered",
                Component.translatable("embersquesting.editor.mass_edit", ids.size()));

        // Resolve the ids once; ids with no quest behind them are skipped.
        QuestBook book = ClientQuests.book();
        // At least one id must resolve, because common and mixed both read the first encoded
        // quest.
        quests = ids.stream()
                .map(book::quest)
                .filter(Objects::nonNull)
                .toList();

        List<JsonObject> encoded = quests.stream().map(QuestEditor::encode).toList();
        // Only keys present and equal on every quest land here; a key that differs, or is missing
        // from the first quest, is left out, so the form shows it empty.
        json = MassEdit.common(encoded, KEYS);
        initial = json.deepCopy();

        addClass("eq_mass_edit");
        size(460);

        List<EditorSchema.Field> fields = EditorSchema.QUEST.stream()
                .filter(field -> KEYS.contains(field.key()))
                .toList();

        UIElement form = new UIElement().addClass("eq_form");

        form.addChild(hint(Component.translatable("embersquesting.editor.mass_edit.hint", quests.size())));

        // A key absent from every quest compares null to null and is not listed; repeat set on two
        // of three quests is listed.
        List<String> mixed = MassEdit.mixed(encoded, KEYS);
        if (!mixed.isEmpty()) {
            // Each key is shown by its schema field's label, or by the raw key when no field has
            // that key, and then translated.
            String names = mixed.stream()
                    .map(key -> fields.stream()
                            .filter(field -> field.key().equals(key))
                            .findFirst()
                            .map(EditorSchema.Field::label)
                            .orElse(key))
                    .map(label -> Component.translatable("embersquesting.editor.field." + label)
                            .getString())
                    .collect(Collectors.joining(", "));
            form.addChild(
                    hint(Component.translatable("embersquesting.editor.mass_edit.mixed", names)));
        }

        form.addChild(QuestEditor.repeat(
                JsonForm.build(
                                json,
                                fields,
                                quests.stream().map(Quest::id).collect(Collectors.toSet()))
                        .layout(l -> l.paddingAll(0)),
                json));

        ScrollerView view = Scrollers.contain(new ScrollerView());
        // The scroller is up to 320 tall but no taller than the screen height minus 110, and never
        // under 48; on a screen 300 tall that gives 190.
        view.layout(l -> l.height(room(320, 110)));
        view.addScrollViewChild(form);
        error.addClass("eq_form_error");
        error.setDisplay(false);
        body.addChildren(view, error);

        // Done runs back, which both sends and closes; cancel asks for confirmation only when
        // dirty().
        footer.addChildren(cancel(this::dirty), primary("embersquesting.editor.done", this::back));
    }

    private static Label hint(Component text) {
        Label label = new Label();
        label.addClass("eq_hint");
        label.setText(text);
        label.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        return label;
    }

    private boolean dirty() {
        return MassEdit.changed(initial, json, KEYS);
    }

    @Override
    public void escape() {
        escape(this::dirty);
    }

    @Override
    public void back() {
        // Unchanged form = nothing to send.
        if (!dirty()) {
            pop();
            return;
        }

        List<EditOp> ops = new ArrayList<>();
        for (Quest quest : quests) {
            // Encoding the current quest means untouched fields keep each quest's own value. If a
            // shared title is changed from A to B, every quest gets B, while a mixed field nobody
            // edited stays as it was.
            JsonObject edited = MassEdit.apply(QuestEditor.encode(quest), initial, json, KEYS);

            // Each quest keeps its own id and chapter; the edited quest must
            // decode before anything is sent.
            edited.addProperty("id", quest.id());
            edited.addProperty("chapter", quest.chapter());
            DataResult<Quest> result = Quest.CODEC.parse(JsonOps.INSTANCE, edited);
            // The first quest that fails to decode stops the whole batch before anything is sent,
            // so no partial edit goes out.
            if (result.isError()) {
                fail(Component.translatable(
                        "embersquesting.editor.mass_edit.invalid",
                        quest.id(),
                        result.error().orElseThrow().message()));
                return;
            }
            ops.add(new EditOp.PutQuest(result.getOrThrow()));
        }

        // When the send is refused, the form and its edits stay in place so Done can be pressed
        // again.
        if (!ClientEditor.send(ops)) {
            fail(Component.translatable("embersquesting.editor.busy"));
            return;
        }
        pop();
    }

    private void fail(Component text) {
        error.setText(text);
        error.setDisplay(true);
    }
}

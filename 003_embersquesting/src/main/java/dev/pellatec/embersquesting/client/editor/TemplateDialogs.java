/*
 * Both public methods go through name(), which shows a confirm dialog with a text field prefilled
 * with an id derived from the quest's or chapter's title, and on confirm passes the field text to
 * ClientEditor.saveTemplate together with the quest or chapter id and a flag that is true only for
 * chapters.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import dev.pellatec.embersquesting.client.ui.Confirm;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * Name prompts for saving a quest or a chapter as a template.
 */
public final class TemplateDialogs {
    private TemplateDialogs() {}

    public static void saveQuest(ModularUI ui, Quest quest) {
        name(ui, "embersquesting.editor.save_template", Description.title(quest).getString(),
                name -> ClientEditor.saveTemplate(name, quest.id(), false));
    }

    public static void saveChapter(ModularUI ui, Chapter chapter) {
        name(ui, "embersquesting.editor.save_chapter_template", chapter.title(),
                name -> ClientEditor.saveTemplate(name, chapter.id(), true));
    }

    private static void name(ModularUI ui, String key, String title, Consumer<String> save) {
        var field = new TextField();
        // The validator limits input to lowercase letters, digits and underscores.
        field.setTextValidator(s -> s.matches("[a-z0-9_]*"));
        // The collision check always returns false, so the suggested name is not checked against
        // existing templates.
        field.setText(ClientEditor.uniqueId(title, "template", s -> false), false);
        field.layout(l -> l.widthPercent(100));
        var dialog = Confirm.dialog(Component.translatable(key),
                Component.translatable("embersquesting.editor.template_name"),
                "embersquesting.editor.save", () -> save.accept(field.getText()));
        dialog.addContent(field);
        dialog.show(ui);
    }
}

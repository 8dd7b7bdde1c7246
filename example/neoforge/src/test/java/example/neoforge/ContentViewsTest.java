/*
 * Checks what a quest's description panel builds for each content type, and what it shows when a
 * source is missing or a type is unknown. Setup writes a client config, a UI XML file and a
 * "pages" chapter with three quests, then registers the KubeJS plugin's event groups and adds a
 * client listener for the "hello" script content. Each test selects a quest on the quest screen
 * and reads the panel's children as view kinds or as their visible label texts.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.event.TargetedEventHandler;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.kubejs.EqKubeEvents;
import dev.pellatec.embersquesting.kubejs.EqKubeJSPlugin;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.server.ServerQuests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a quest's description shows in the quest panel: each content type decoded and built as its view. */
class ContentViewsTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // start takes alternating paths and contents; "all" lists one description entry per
        // content type in the order the first test expects, "broken" has an unknown type
        // "sparkles", and "missing" points at sources that do not exist.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                "config/embersquesting/pack/assets/eqpack/ui/box.xml",
                "<ldlib2-ui><root><label id=\"box_text\" text=\"From XML\"/></root></ldlib2-ui>",
                "config/embersquesting/chapters/pages/chapter.json", "{\"title\": \"Pages\"}",
                "config/embersquesting/chapters/pages/all.json", """
                {"title": "All", "tasks": [{"type": "checkmark"}], "description": [
                  "Plain text",
                  {"type": "image", "item": "minecraft:stone"},
                  {"type": "item", "items": [{"item": "minecraft:emerald", "count": 2}]},
                  {"type": "entity", "entity": "minecraft:pig"},
                  {"type": "label", "text": "A label"},
                  {"type": "scene", "layers": [["s"]], "key": {"s": "minecraft:stone"}},
                  {"type": "ui", "xml": "eqpack:ui/box.xml"},
                  {"type": "script", "id": "hello", "data": {"name": "Ada"}},
                  {"type": "divider", "style": "dots"},
                  {"type": "button", "buttons": [{"label": "Copy", "click": {"action": "copy", "value": "x"}}]},
                  {"type": "locate", "kind": "structure", "ref": "minecraft:village"},
                  {"type": "recipe", "recipe": "minecraft:stick"},
                  {"type": "video", "source": "eqpack:media/clip.mpg"},
                  {"type": "audio", "source": "eqpack:media/tone.wav"}
                ]}""",
                "config/embersquesting/chapters/pages/broken.json",
                "{\"title\": \"Broken\", \"description\": [\"Before\", {\"type\": \"sparkles\"}]}",
                "config/embersquesting/chapters/pages/missing.json", """
                {"title": "Missing", "tasks": [{"type": "checkmark"}], "description": [
                  {"type": "image", "texture": "eqpack:textures/none.png"},
                  {"type": "ui", "xml": "eqpack:ui/none.xml"},
                  {"type": "script", "id": "nobody"},
                  {"type": "entity", "entity": "minecraft:nothing"}
                ]}""");
        // KubeJS loads the plugin, and a client script answers the "hello" content.
        List<EventGroup> groups = new ArrayList<>();
        EqKubeJSPlugin plugin = new EqKubeJSPlugin();
        // The registry only records each group so the test can reach its handlers afterwards.
        plugin.registerEvents(new EventGroupRegistry() {
            @Override public void register(EventGroup group) { groups.add(group); }
        });
        plugin.init();
        @SuppressWarnings("unchecked")
        var content = (TargetedEventHandler<String>) groups.getFirst().getHandlers().get("content");
        content.listen("hello", event -> {
            var e = (EqKubeEvents.ContentKubeEvent) event;
            // For the "hello" entry with data {"name": "Ada"} this label reads "Hi Ada", the text
            // the first test expects after "From XML".
            return e.getRoot().addChild(new Label().setText(Component.literal("Hi " + e.getData().get("name"))));
        });
    }

    @Test
    void everyContentTypeBuildsItsView() {
        UIElement desc = show("pages/all");
        // Plain text becomes "eq_paragraph"; video and audio views carry no class of their own, so
        // kinds falls back to their type name MediaSlot.
        assertEquals(List.of("eq_paragraph", "eq_content_image", "eq_content_items", "eq_content_entity", "eq_content_label",
                "eq_content_scene", "eq_content_ui", "eq_content_script", "eq_divider_dots", "eq_content_buttons", "eq_locate",
                "eq_recipe_list", "MediaSlot", "MediaSlot"), kinds(desc));
        // Only the first six visible, non-empty label texts are compared, so labels after "Locate"
        // may change freely.
        assertEquals(List.of("A label", "Materials (1)", "From XML", "Hi Ada", "Copy", "Locate"), texts(desc).subList(0, 6));
    }

    @Test
    void unknownTypeKeepsTheQuestOutAndMissingSourcesSaySo() {
        // The description line is tried first as a plain string and then as a content object, and
        // the problem reports both failures under "description[1]".
        assertEquals(List.of("description[1]: Failed to parse either. First: Not a string: {\"type\":\"sparkles\"}; "
                + "Second: Unknown content type: sparkles"), ServerQuests.book().problems().stream()
                .filter(p -> p.file().endsWith("broken.json")).map(Problem::message).toList());
        // A quest with a parse problem never reaches the client book, so selecting it is not
        // tested.
        assertNull(ClientQuests.book().quest("pages/broken"));
        UIElement desc = show("pages/missing");
        // Each missing source is reported by a label in place of its view, one per entry in file
        // order.
        assertEquals(List.of("Image not found: eqpack:textures/none.png", "UI file not found: eqpack:ui/none.xml",
                "No script content: nobody", "Unknown entities: minecraft:nothing"), texts(desc));
    }

    private static UIElement show(String quest) {
        QuestScreen.select(quest);
        // orElseThrow fails the test when the selected quest shows no "eq_panel_desc" element.
        return QuestScreen.current().modularUI.ui.rootElement.selectId("eq_panel_desc").findFirst().orElseThrow();
    }

    /** Per description line, the class that names its view (or the view's type when it has none of its own). */
    private static List<String> kinds(UIElement desc) {
        return desc.getChildren().stream().map(row -> {
            // A row marked "eq_content" wraps its view as its first child; any other row is the
            // view itself.
            UIElement view = row.hasClass("eq_content") ? row.getChildren().getFirst() : row;
            // The generic "eq_divider" and "eq_content" classes are skipped, so a dotted divider
            // yields "eq_divider_dots".
            return view.getClasses().stream().filter(c -> !c.equals("eq_divider") && !c.equals("eq_content")).findFirst()
                    .orElse(view.getClass().getSimpleName());
        }).toList();
    }

    private static List<String> texts(UIElement root) {
        // root.stream() walks the descendants as well, and hidden or empty labels are dropped so
        // only shown text counts.
        return root.stream().filter(e -> e instanceof Label && e.isDisplayed()).map(e -> ((Label) e).getText().getString())
                .filter(t -> !t.isEmpty()).toList();
    }
}

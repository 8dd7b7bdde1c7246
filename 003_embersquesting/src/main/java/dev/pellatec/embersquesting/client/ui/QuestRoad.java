package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The chapter as a road: quests in dependency order as stops joined by segments, each stop styled by its quest's state.
 */
final class QuestRoad {

    /**
     * Indexed by QuestState ordinal, so this order has to match the enum; eq_unknown is always
     * added by name.
     */
    private static final String[] STATES = {"eq_locked", "eq_available", "eq_in_progress", "eq_failed", "eq_completed", "eq_claimed", "eq_unknown"};

    private final UIElement road;

    private final Consumer<String> onSelect;

    private final List<Stop> stops = new ArrayList<>();

    /**
     * toned is a single-slot array that holds the text colour last used for the title, so the tick
     * listener can see when it changes.
     */
    private record Stop(Quest quest, UIElement element, UIElement icon, Label title, UIElement segment, int[] toned) {}

    QuestRoad(UIElement road, Consumer<String> onSelect) {
        this.road = road;
        this.onSelect = onSelect;
        // Each tick, show a segment only where its stop sits on the same row as the previous one.
        road.addEventListener("tick", event -> joinRows());
    }

    private void joinRows() {
        for (int i = 1; i < stops.size(); i++) {
            // Stops that wrap to a new row hide the segment before them; the first stop's segment
            // is never added to the road.
            stops.get(i).segment.setVisible(stops.get(i).element.getPositionY() == stops.get(i - 1).element.getPositionY());
        }
    }

    void build(List<Quest> quests) {
        road.clearAllChildren();
        stops.clear();
        if (quests.isEmpty()) {
            var empty = new Label();
            empty.setText(Component.translatable("embersquesting.ui.empty_chapter"));
            road.addChild(empty.addClass("eq_road_empty"));
            return;
        }
        // Quests with a dependency the book can't resolve.
        Set<String> unseen = new HashSet<>();
        for (var quest : quests) {
            var deps = quest.deps();
            var gone = List.of(deps.all(), deps.any(), deps.min()).stream()
                .flatMap(Collection::stream)
                .anyMatch(ref -> ClientQuests.book().canonical(ref) == null);
            if (gone) {
                unseen.add(quest.id());
            }
        }
        for (var quest : RoadOrder.order(quests, MapMath.deps(ClientQuests.book(), quests), unseen)) {
            // Segments take no hits, so the cursor reaches the stops.
            var segment = new UIElement().addClass("eq_road_segment");
            segment.setAllowHitTest(false);
            // The first stop has no segment before it.
            if (!stops.isEmpty()) {
                road.addChild(segment);
            }
            var element = new UIElement().addClass("eq_road_stop");
            var icon = new UIElement().addClass("eq_road_icon");
            var title = new Label();
            title.addClass("eq_road_label");
            element.addChildren(icon, new UIElement().addClass("eq_road_marker"), title);
            // Left click selects the quest.
            element.addEventListener("mouseDown", event -> {
                if (event.button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                    QuestToasts.click();
                    onSelect.accept(quest.id());
                }
            });
            road.addChild(element);
            var stop = new Stop(quest, element, icon, title, segment, new int[1]);
            // Re-render the title whenever the label's text colour changes.
            title.addEventListener("tick", event -> {
                // Toning depends on the label's colour, which can change with styles after build,
                // so the title is re-rendered when it does.
                if (stop.toned[0] != title.getTextStyle().textColor()) {
                    title(stop);
                }
            });
            stops.add(stop);
        }
    }

    /** The stop element of the given quest, or {@code null} when it isn't on the road. */
    @Nullable UIElement stop(String id) {
        for (var stop : stops) {
            if (stop.quest.id().equals(id)) {
                return stop.element;
            }
        }
        return null;
    }

    /** Applies state classes, marks the selected and current stops and the walked segments, and refreshes icons and titles. */
    void update(Predicate<String> selected) {
        // The first available or in-progress stop is current; a segment counts as walked when the stop before it is done.
        boolean current = false;
        boolean done = false;
        for (var stop : stops) {
            var state = ClientQuests.state(stop.quest.id());
            var unknown = QuestNode.unknown(stop.quest, state);
            stop.element.removeClasses(STATES);
            stop.element.addClass(unknown ? "eq_unknown" : STATES[state.ordinal()]);
            QuestScreen.mark(stop.element, "eq_selected", selected.test(stop.quest.id()));
            // Only the first available or in-progress stop in road order is marked current.
            boolean here = !current && (state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS);
            current |= here;
            QuestScreen.mark(stop.element, "eq_road_current", here);
            // The walked mark comes from the previous stop's state; done is updated only after
            // this stop's segment is marked.
            QuestScreen.mark(stop.segment, "eq_road_done", done);
            done = QuestNode.done(state);
            // Unknown quests show no icon.
            IGuiTexture texture = unknown ? IGuiTexture.EMPTY : QuestNode.texture(stop.quest);
            stop.icon.style(style -> style.backgroundTexture(texture));
            title(stop);
        }
    }

    private static void title(Stop stop) {
        stop.toned[0] = stop.title.getTextStyle().textColor();
        var unknown = QuestNode.unknown(stop.quest, ClientQuests.state(stop.quest.id()));
        stop.title.setText(Description.tone(unknown ? Description.unknownTitle(stop.quest) : Description.title(stop.quest), stop.toned[0]));
    }
}

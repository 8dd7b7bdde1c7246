/*
 * A panel for one locate action in a quest. The locate button sends a request to the server and
 * marks the search as pending in LocateResults. Each tick relabels the button and refreshes the
 * result line when the result version changes. The result line reads from LocateResults, and the
 * waypoint button, when shown, adds the found position to the map from Waypoints. The button's
 * cooldown comes from two places: LocateResults, and ClickUses under the slot key questId#key.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ClickUses;
import dev.pellatec.embersquesting.client.LocateResults;
import dev.pellatec.embersquesting.client.Waypoints;
import dev.pellatec.embersquesting.client.ui.ClickActions;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.net.C2SLocatePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.content.LocateContent;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Locate action view: a button sends the locate request to the server, its result shows here, and
 * the waypoint button adds the found position to the installed map.
 */
final class LocateView extends UIElement {
    private final LocateContent content;
    private final String questId;
    private final String key;

    private final Button locate = new Button();
    private final Label result = new Label();
    private final Button waypoint = new Button();
    private final GateView gate;

    /**
     * The last button state shown: -2 while searching, otherwise the wait. Starting at -1 makes
     * the constructor's first tick write the label, since -1 never equals the searching marker.
     */
    private long left = -1;
    /**
     * The LocateResults version last rendered. A new version means a result or rejection arrived,
     * so refresh runs.
     */
    private int version = -1;
    /**
     * Counts ticks so refresh also runs every 20th tick, keeping distance text current as the
     * player moves.
     */
    private int ticks;

    LocateView(LocateContent content, String questId) {
        this.content = content;
        this.questId = questId;
        this.key = content.key();

        addClass("eq_locate");
        layout(l -> l.widthPercent(100));

        // The descriptive label is only added when the content defines one.
        if (!content.label().isEmpty()) {
            var label = new Label();
            label.setText(Description.line(
                content.label(),
                Minecraft.getInstance().level.registryAccess()
            ));
            label.addClass("eq_locate_label");
            label.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            label.layout(l -> l.widthPercent(100));
            addChild(label);
        }

        locate.addClass("eq_locate_button");
        locate.setOnClick(e -> ClickActions.confirm(content.gate(), this::send));

        // The same slot key is used by the gate and by the ClickUses cooldown in wait, so both
        // read one counter.
        var slot = questId + "#" + key;
        gate = new GateView(slot, content.gate(), false, () -> wait(slot), false);
        gate.tip(locate);

        waypoint.addClass("eq_locate_waypoint");
        waypoint.setOnClick(e -> mark());

        result.addClass("eq_locate_result");
        result.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        result.layout(l -> l.widthPercent(100));

        addChildren(
            new UIElement().addClass("eq_locate_buttons").addChildren(locate, waypoint),
            gate,
            result
        );
        addEventListener("tick", e -> tick());
        tick();
    }

    private void send() {
        // Skips the request when there is no quest, a search is already pending, or the gate
        // blocks. This stops double clicks from sending twice.
        if (questId.isEmpty() || LocateResults.searching(questId, key) || gate.block() != null) {
            return;
        }
        // Marks the search as pending before sending, so the immediate tick below shows the
        // searching text and disables the button.
        LocateResults.sent(questId, key);
        NetworkHelper.getInstance().sendToServer(new C2SLocatePayload(questId, key));
        tick();
    }

    private long wait(String slot) {
        // The longer of the two cooldowns wins. For example, a locate cooldown of 3 and a click
        // cooldown of 10 show a wait of 10.
        return Math.max(
            LocateResults.cooldown(questId, key),
            ClickUses.remaining(slot, content.gate().cooldown())
        );
    }

    private void mark() {
        var found = LocateResults.get(questId, key);
        if (found == null || found.pos().isEmpty()) {
            return;
        }
        Waypoints.add(questId, found.pos().get(), found.name(), content.outputs().removeOnComplete());
        // Refreshes at once so the waypoint button turns to its added state without waiting for a
        // tick.
        refresh();
    }

    private void tick() {
        gate.refresh();

        var searching = LocateResults.searching(questId, key);
        var wait = wait(questId + "#" + key);
        var state = searching ? -2 : wait;
        locate.setActive(!searching && !questId.isEmpty() && gate.block() == null);
        if (state != left) {
            left = state;
            locate.setText(searching ? Component.translatable("embersquesting.locate.searching")
                : wait == 0 ? Component.translatable("embersquesting.locate.button")
                : Component.translatable("embersquesting.locate.wait", wait));
        }

        if (version != LocateResults.version() || ++ticks % 20 == 0) {
            refresh();
        }
    }

    private void refresh() {
        version = LocateResults.version();
        var found = LocateResults.get(questId, key);
        // A rejection is only shown while there is no result.
        var rejected = found == null && LocateResults.rejected(questId, key);
        result.setDisplay(found != null || rejected);

        var player = Minecraft.getInstance().player;
        // Counts as here when the player is in the same dimension and within 8 blocks horizontally
        // of the block centre. For example, offsets of 5 and 5 give about 7.07, so it counts.
        if (found != null && found.pos().filter(p -> p.dimension().equals(player.level().dimension())
            && Vec3.atCenterOf(p.pos()).subtract(player.position()).horizontalDistance() < 8).isPresent()) {
            // The player is already standing at the found position.
            var at = found.pos().get().pos();
            result.setText(content.outputs().coords()
                ? Component.translatable("embersquesting.locate.here_at",
                    found.name(), at.getX(), at.getY(), at.getZ())
                : Component.translatable("embersquesting.locate.here", found.name()));
        } else if (found != null) {
            result.setText(LocateResults.text(found, content.outputs().coords(), player));
        } else if (rejected) {
            result.setText(Component.translatable("embersquesting.locate.rejected"));
        }

        var map = content.outputs().waypoint() ? Waypoints.map() : null;
        // The waypoint button needs three things: the content must ask for waypoints, a map must
        // be installed, and the result must carry a position.
        var show = map != null && found != null && found.pos().isPresent();
        waypoint.setDisplay(show);
        if (show) {
            var marked = Waypoints.has(questId, found.pos().get());
            // Disabled once that position is already marked, so it cannot be added twice.
            waypoint.setActive(!marked);
            waypoint.setText(Component.translatable(marked
                ? "embersquesting.locate.waypoint_added"
                : "embersquesting.locate.waypoint", map.name()));
        }
    }
}

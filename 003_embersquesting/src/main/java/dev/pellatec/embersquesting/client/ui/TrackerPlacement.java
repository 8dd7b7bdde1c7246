package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.editor.JsonForm;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Lets the player drag the tracker to where it should sit on the HUD. The HUD document itself is
 * shown over the world, so the tracker lands exactly where it will be drawn; letting go snaps it
 * to the nearest corner or edge and keeps the offset from there. Done or cancel goes back to the
 * settings page with the draft it came from.
 */
public final class TrackerPlacement extends ModularUIScreen {
    private final ClientSettings draft;
    private final UIElement frame;
    private final UIElement tracker;
    private ClientSettings.Tracker placed;
    /** The tracker's offsets when the drag began. */
    private float[] grab = new float[2];
    /** Where the tracker's top-left must stay after a corner change, until the layout follows. */
    @Nullable
    private float[] pending;

    private TrackerPlacement(UI ui, ClientSettings draft) {
        super(new ModularUI(ui), Component.translatable("embersquesting.ui.placement.title"));
        modularUI.getTaffyTree().enableRounding();
        this.draft = draft;
        placed = draft.tracker();
        frame = QuestHud.find(ui, ui.rootElement, "eq_hud_frame");
        tracker = QuestHud.find(ui, frame, "eq_hud_tracker");
        // Toasts have no place here.
        ui.selectId("eq_hud_toasts").forEach(toasts -> toasts.setDisplay(false));
        // The player's own pins when any would show, so the size is the real one; else a sample.
        if (QuestHud.fill(tracker, placed, ClientPins.all()) == 0) {
            tracker.clearAllChildren();
            tracker.addChild(QuestHud.sample(placed));
        }
        tracker.addClass("eq_placement_target");
        QuestHud.anchor(frame, placed.corner());

        tracker.addEventListener("mouseDown", e -> {
            if (e.button != 0) return;
            // The drawn offsets, lift included, so the tracker does not jump when the drag starts.
            grab = QuestHud.place(frame, tracker, placed);
            tracker.startDrag(this, null);
        });
        tracker.addEventListener("dragSourceUpdate", this::drag);
        tracker.addEventListener("dragEnd", e -> {
            if (e.dragHandler.draggingObject == this) snap();
        });
        tracker.addEventListener("layoutChanged", e -> QuestHud.place(frame, tracker, placed));
        ui.rootElement.addEventListener("tick", e -> {
            // One tick after a corner change the layout has followed, and the offsets are taken
            // from the new origin.
            if (pending != null) settle();
            QuestHud.place(frame, tracker, placed);
        });

        var bar = new UIElement().addClass("eq_placement_bar");
        bar.layout(l -> l.positionType(TaffyPosition.ABSOLUTE).top(4).left(0).right(0)
                .flexDirection(FlexDirection.ROW).justifyContent(AlignContent.CENTER).gapAll(4));
        bar.addChildren(
                QuestHud.label("eq_hint", Component.translatable("embersquesting.ui.placement.hint")),
                JsonForm.button("embersquesting.ui.reset", () -> placed = placed.at(placed.corner(), 0, 0)),
                JsonForm.button("embersquesting.ui.cancel", () -> back(draft)),
                JsonForm.button("embersquesting.ui.done", () -> back(draft.withTracker(placed))));
        ui.rootElement.addChild(bar);
    }

    /** Opens the placement over the world, starting from the draft's tracker. */
    public static void open(ClientSettings draft) {
        Minecraft.getInstance().gui.setScreen(new TrackerPlacement(QuestHud.load(), draft));
    }

    @Override
    public void onClose() {
        // Escape is a cancel.
        back(draft);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void drag(UIEvent e) {
        if (e.dragHandler.draggingObject != this) return;
        var moved = placed.at(placed.corner(), Math.round(grab[0] + e.x - e.dragStartX),
                Math.round(grab[1] + e.y - e.dragStartY));
        // Kept as clamped, so dragging past an edge and back does not leave slack.
        var at = QuestHud.place(frame, tracker, moved);
        placed = moved.at(moved.corner(), Math.round(at[0]), Math.round(at[1]));
    }

    /** Re-anchors to the corner or edge nearest the tracker's centre, keeping it where it is. */
    private void snap() {
        float[] origin = QuestHud.origin(frame, tracker, placed);
        // The drawn offsets, so a preset tracker's lift counts too.
        float[] at = QuestHud.place(frame, tracker, placed);
        float scale = placed.scale() / 100f;
        float left = origin[0] + at[0], top = origin[1] + at[1];
        String corner = ClientSettings.nearest(
                (left + tracker.getSizeWidth() * scale / 2) / frame.getSizeWidth(),
                (top + tracker.getSizeHeight() * scale / 2) / frame.getSizeHeight());
        if (corner.equals(placed.corner())) return;
        pending = new float[] {left, top};
        QuestHud.anchor(frame, corner);
        placed = placed.at(corner, Math.round(at[0]), Math.round(at[1]));
    }

    private void settle() {
        float[] origin = QuestHud.origin(frame, tracker, placed);
        placed = placed.at(placed.corner(), Math.round(pending[0] - origin[0]), Math.round(pending[1] - origin[1]));
        pending = null;
    }

    /** Back to the settings page, editing {@code settings}. */
    private static void back(ClientSettings settings) {
        // Closed first: a pop-out book would otherwise leave this screen open in the game window.
        Minecraft.getInstance().gui.setScreen(null);
        QuestScreen.settings(settings);
    }
}

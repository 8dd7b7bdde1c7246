package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;
import com.lowdragmc.lowdraglib2.gui.util.DrawerHelperClient;

import dev.pellatec.embersquesting.client.ui.MapFrame;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.NodeLayout;
import dev.pellatec.embersquesting.quest.Quest;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/**
 * The transform cage around one selected decoration or quest node. Square handles resize it; decorations also get a rotate handle above the top edge.
 */
public final class ResizeDrag extends UIElement {
	/**
	 * Handle square side in unscaled units.
	 */
	private static final float SIDE = 6;
	/**
	 * Grab box side in unscaled units.
	 */
	private static final float GRAB = 8;
	/**
	 * Rotate handle distance above the top edge, in unscaled units.
	 */
	private static final float RISE = 14;
	/**
	 * Rotate disc diameter in unscaled units.
	 */
	private static final float ROUND = 8;

	private final NodeDrag.Group group;
	/**
	 * Number of resize handles; the rotate handle, if any, takes the next index.
	 */
	private final int handles;
	private final Resize resize;
	private final @Nullable Rotate rotate;
	private int handle = -1;

	private ResizeDrag(NodeDrag.Group group, int handles, Resize resize, @Nullable Rotate rotate) {
		this.group = group;
		this.handles = handles;
		this.resize = resize;
		this.rotate = rotate;
		setDisplay(false);
		layout(l -> {
			l.positionType(TaffyPosition.ABSOLUTE);
			l.left(0);
			l.top(0);
			l.widthPercent(100);
			l.heightPercent(100);
		});
		addEventListener("mouseDown", this::down);
		addEventListener("dragSourceUpdate", this::move);
		addEventListener("dragEnd", this::end);
	}

	private static void disc(GUIContext g, float x, float y, float r, float t, int color) {
		for (float row = -r; row < r; row += t) {
			// The chord is solved at the band midline or a band grazing the radius would round down to nothing and leave the circle one short at that height.
			float mid = row + t / 2;
			float half = (float) Math.sqrt(Math.max(0, r * r - mid * mid));
			// The height is clipped to r - row so the last band does not run past the bottom edge.
			DrawerHelperClient.drawSolidRect(g, x - half, y + row, half * 2, Math.min(t, r - row), color);
		}
	}

	private static void place(UIElement element, float x, float y, float width, float height) {
		element.layout(l -> { l.left(x); l.top(y); l.width(width); l.height(height); });
	}

	/**
	 * The cage for one decoration, with resize and rotate handles.
	 */
	public static void attach(UIElement box, Decoration decoration, NodeDrag.Group group) {
		float grid = group.grid;
		box.addChild(new ResizeDrag(group, Decorations.HANDLES.length, (h, drag, commit) -> {
			Decoration edited = Decorations.resize(decoration, h, drag.x / grid, drag.y / grid, KeyState.isShiftDown(), KeyState.isCtrlDown());
			// On commit an unchanged or refused edit snaps the box back to the decoration.
			if (commit && (edited.equals(decoration) || !Decorations.replace(group.chapter, decoration, edited))) {
				place(box, decoration.x() * grid, decoration.y() * grid, decoration.width() * grid, decoration.height() * grid);
				return;
			}
			place(box, edited.x() * grid, edited.y() * grid, edited.width() * grid, edited.height() * grid);
			if (commit)
				group.selection.moved(decoration, edited);
		}, (at, commit) -> {
			// The angle is measured from the box centre, in the same content frame as the box's
			// position.
			float angle = Decorations.rotation(at.x - box.getPositionX() - box.getSizeWidth() / 2, at.y - box.getPositionY() - box.getSizeHeight() / 2, KeyState.isShiftDown());
			Decoration turned = Decorations.rotated(decoration, angle);
			if (commit && (turned.equals(decoration) || !Decorations.replace(group.chapter, decoration, turned))) {
				box.transform(t -> t.rotation(decoration.rotation()));
				return;
			}
			box.transform(t -> t.rotation(angle));
			if (commit)
				group.selection.moved(decoration, turned);
		}));
	}

	/**
	 * The cage for one selected quest. No rotate handle, a node has no angle.
	 */
	public static void attach(QuestNode node, Quest quest, NodeDrag.Group group) {
		NodeLayout look = quest.layout();
		// The quest cage always has 4 resize handles, the first four entries of HANDLES.
		node.addChild(new ResizeDrag(group, 4, (h, drag, commit) -> {
			float size = NodeDrag.size(look.size(), h, drag.x, drag.y, KeyState.isShiftDown());
			Quest edited = quest.withLayout(new NodeLayout(size, look.offset(), look.iconSize(), look.iconOffset()));
			// Sends only when the size really changed. A busy editor shows a toast and puts the
			// node back at its old size.
			if (commit && size != look.size() && !ClientEditor.send(List.of(new EditOp.PutQuest(edited)))) {
				Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
				edited = quest;
			}
			place(node, QuestNode.left(edited), QuestNode.top(edited), QuestNode.extent(edited), QuestNode.extent(edited));
		}, null));
	}

	/**
	 * Shows or hides every cage on the owner.
	 */
	public static void show(UIElement owner, boolean shown) {
		for (UIElement child : owner.getChildren())
			if (child instanceof ResizeDrag resize)
				resize.setDisplay(shown);
	}

	private void down(UIEvent event) {
		if (event.button != 0 || !ClientEditor.active()) return;
		Vector2f at = getLocalMouse(event.x, event.y);
		handle = at(at.x, at.y);
		if (handle < 0) return;
		// Grab claims the press or the body under the cage drags the decoration instead.
		event.stopPropagation();
		startDrag(this, null);
	}

	private void move(UIEvent event) {
		// Reacts only to drags this cage started itself, not to drags of the body underneath.
		if (event.dragHandler.draggingObject == this)
			apply(event, false);
	}

	private void end(UIEvent event) {
		// A drag that never claimed a handle commits nothing. Resetting to -1 afterwards stops a
		// stray dragEnd from committing again.
		if (handle < 0) return;
		apply(event, true);
		handle = -1;
	}

	private void apply(UIEvent event, boolean commit) {
		// The index equal to handles is reserved for the rotate handle. Every lower index is a
		// resize handle.
		if (handle == handles && rotate != null)
			// Mouse in the content root's frame, the same frame as the box position.
			rotate.apply(group.graph.contentRoot.getLocalMouse(event.x, event.y), commit);
		else
			resize.apply(handle, group.delta(event), commit);
	}

	/**
	 * Index of the handle under the point, {@code handles} for the rotate handle, or -1.
	 */
	private int at(float x, float y) {
		// The grab box is divided by the zoom so it stays 8 screen pixels wide at any scale.
		float half = GRAB / 2 / group.graph.getScale();
		for (int i = 0; i < handles; i++) {
			float[] f = Decorations.HANDLES[i];
			if (Math.abs(x - getPositionX() - f[0] * getSizeWidth()) <= half
					&& Math.abs(y - getPositionY() - f[1] * getSizeHeight()) <= half)
				return i;
		}
		if (rotate != null && Math.abs(x - getPositionX() - getSizeWidth() / 2) <= half
				&& Math.abs(y - getPositionY() + RISE / group.graph.getScale()) <= half)
			return handles;
		return -1;
	}

	@Override
	public boolean isIntersectWithPoint(double localX, double localY) {
		// Only the handles take the mouse.
		return at((float) localX, (float) localY) >= 0;
	}

	@Override
	public void drawBackgroundAdditional(IGUIContext context) {
		if (!(context instanceof GUIContext g)) return;
		float scale = group.graph.getScale();
		float side = SIDE / scale;
		// One screen pixel in unscaled units, so borders keep a constant width at any zoom.
		float t = 1 / scale;
		int line = MapFrame.line(group.graph);
		for (int i = 0; i < handles; i++) {
			float[] f = Decorations.HANDLES[i];
			float x = getPositionX() + f[0] * getSizeWidth() - side / 2;
			float y = getPositionY() + f[1] * getSizeHeight() - side / 2;
			// Dark border, line colour inside.
			DrawerHelperClient.drawSolidRect(g, x, y, side, side, 0xC0000000);
			DrawerHelperClient.drawSolidRect(g, x + t, y + t, side - 2 * t, side - 2 * t, line);
		}
		if (rotate == null) return;
		// Stem first, then the disc over it.
		float x = getPositionX() + getSizeWidth() / 2, y = getPositionY() - RISE / scale;
		float r = ROUND / 2 / scale;
		// The stem starts at the disc's lower edge and reaches the top edge of the box.
		DrawerHelperClient.drawSolidRect(g, x - t / 2, y + r, t, RISE / scale - r, 0xC0000000);
		disc(g, x, y, r, t, 0xC0000000);
		// The inner disc is one pixel smaller, which leaves a dark ring around the line colour.
		disc(g, x, y, r - t, t, line);
	}

	private interface Resize {
		void apply(int handle, Vector2f delta, boolean commit);
	}

	private interface Rotate {
		void apply(Vector2f at, boolean commit);
	}
}

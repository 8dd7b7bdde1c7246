package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.image.Animated;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Lines;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Route;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/// The dependency lines between quest nodes on the map. Lines are drawn as
/// vertex-coloured or textured quads at the map's current zoom; in the editor
/// the selected line's bend points and handles can be added, dragged and
/// removed.
public final class DependencyLines extends UIElement {
	/// Which live view currently renders the graph; rebuilds release this.
	@Nullable private static DependencyLines current;

	/** The selected line's key; static, so it outlives a rebuilt view. */
	@Nullable private static String selected;

	private enum State { LOCKED, ACTIVE, COMPLETE }

	/** A control handle on the selected edge. */
	private enum Part { POINT, IN, OUT }

	private static final float ARROW_ANGLE = 7.8F;
	/** Route points are in grid units of this many graph units. */
	private static final float GRID = 32.0F;

	private static final class Edge {
		final QuestNode from;
		final QuestNode to;
		/** The map's pannable layer; its offset feeds the path. */
		final UIElement root;
		final MapMath.Link link;
		final String key;
		/** The key the target quest stores this route under. */
		final String routeKey;
		final QuestStyles.LineStyle look;
		final Lines.Mode mode;
		@Nullable Route route;
		LinePath path;
		float minX, minY, maxX, maxY;
		/** Absolute endpoints and layer offset at the last build; untouched
		 * endpoints skip the rebuild on re-sync. */
		float ax, ay, bx, by, ox, oy;
		MapMath.LineStyle style;
		State state = State.LOCKED;
		boolean lit;
		boolean hoverLit;
		/** Connected to a selected or hovered quest. */
		boolean touched;
		/** This direction is the one that runs toward the focus. */
		boolean into;
		MapMath.Show show = MapMath.Show.SHOWN;

		Edge(QuestNode from, QuestNode to, UIElement root, MapMath.Link link, String routeKey,
			@Nullable Route route, QuestStyles.LineStyle look, Lines.Mode mode) {
			this.from = from;
			this.to = to;
			this.root = root;
			this.link = link;
			this.routeKey = routeKey;
			this.route = route;
			this.look = look;
			this.mode = mode;
			this.key = to.quest.id() + "<" + from.quest.id();
			build();
		}

		List<Route.Point> points() {
			return route == null ? List.of() : route.points();
		}

		/** Rebuilds the polyline only when anything it samples has moved. */
		void sync() {
			// Exact float comparison is intended here: any change to a sampled value, however
			// small, forces a rebuild.
			if (centerX(from) != ax || centerY(from) != ay
				|| centerX(to) != bx || centerY(to) != by || root.getPositionX() != ox
				|| root.getPositionY() != oy) {
				build();
			}
		}

		/** (Re)samples the polyline from the node centres through the route's
		 * points, which are in grid units, and updates the bounds. */
		void build() {
			ax = centerX(from);
			ay = centerY(from);
			bx = centerX(to);
			by = centerY(to);
			ox = root.getPositionX();
			oy = root.getPositionY();
			path = LinePath.of(ax, ay, bx, by, points(), ox, oy, GRID);
			// Bounds start inverted, so the first path point sets them.
			minX = minY = Float.MAX_VALUE;
			maxX = maxY = -Float.MAX_VALUE;
			for (int i = 0; i < path.size(); i++) {
				minX = Math.min(minX, path.x(i));
				minY = Math.min(minY, path.y(i));
				maxX = Math.max(maxX, path.x(i));
				maxY = Math.max(maxY, path.y(i));
			}
		}
	}

	private final Map<String, QuestNode> nodes;
	private final List<Edge> edges = new ArrayList<>();
	private final Map<String, List<String>> parents;
	/** Hidden markers whose style colours supply the line tones. */
	private final UIElement pending = marker("eq_lines");
	private final UIElement done = marker("eq_lines_done");
	private final UIElement warning = marker("eq_lines_exclusive");
	private final boolean smooth;
	private final boolean dotted;
	private final boolean editing;
	private final GraphView graph;

	private final Matrix3x2f inverse = new Matrix3x2f();
	private final Vector2f corner = new Vector2f();
	private float minX;
	private float minY;
	private float maxX;
	private float maxY;
	/** The node change count last restyled against: re-tone only on change. */
	private long seen = -1;

	@Nullable private QuestNode hovered;

	// Per-frame context. The buffers are lazily created with the scope.
	private boolean focused;
	private Matrix3x2f pose;
	private @Nullable ScreenRectangle scissor;
	private @Nullable Mesh lines;
	private @Nullable Mesh under;
	/** One textured mesh per distinct ribbon texture. */
	private final Map<Identifier, Mesh> ribbons = new LinkedHashMap<>();
	/** The mesh the next polyline vertices go to. */
	private Mesh buffer;
	// Per-frame values, resolved once in drawBackgroundAdditional.
	private float feather;
	private float thickness;
	private float flow;
	private boolean straight;
	private final Vector2f origin = new Vector2f();
	private final Vector2f along = new Vector2f();
	private final Vector2f across = new Vector2f();
	private final Vector2f at = new Vector2f();
	private final float[] probe = new float[4];

	// Editing state: the hovered edge and a drag in progress.
	@Nullable private Edge hoverEdge;
	@Nullable private Edge dragEdge;
	private List<Route.Point> draft = List.of();
	private int dragIndex;
	/** The route as it stood when this drag picked the point up. */
	private List<Route.Point> dragFrom = List.of();
	private Part dragPart = Part.POINT;
	/** Whether this drag keeps its opposite handle pointing the other way. */
	private boolean mirror;

	// The theme's outline colour and width for this frame.
	private int outline;
	private float outlineWidth;

	/* Counts for this frame: drawn = lines put on screen, outlined = lines
	 * given an outline. */
	int drawn;
	int outlined;
	private static int last;
	private static int lastOutlined;

	DependencyLines(Map<String, QuestNode> nodes, GraphView view, float x, float y,
			float width, float height, boolean smooth, boolean dotted, QuestStyles.Style look) {
		this.nodes = nodes;
		this.smooth = smooth;
		this.dotted = dotted;
		graph = view;
		editing = ClientEditor.active();
		layout(l -> {
			l.positionType(TaffyPosition.ABSOLUTE);
			l.left(x);
			l.top(y);
			l.width(width);
			l.height(height);
		});
		setAllowHitTest(editing);
		// Outside the editor a selection left over from an earlier view is cleared, since nothing
		// could edit it.
		if (!editing) selected = null;
		addChildren(pending, done, warning);

		QuestBook book = ClientQuests.book();
		List<MapMath.Dep> deps =
			MapMath.deps(book, nodes.values().stream().map(n -> n.quest).toList());
		for (MapMath.Dep dep : deps) {
			// Draw each mutual exclusion once (lexically smaller end first).
			if (dep.link() == MapMath.Link.EXCLUSIVE && dep.from().compareTo(dep.to()) > 0
				&& deps.contains(new MapMath.Dep(dep.to(), dep.from(), dep.link()))) {
				continue;
			}
			QuestNode to = nodes.get(dep.to());
			// Find the route stored under any key that resolves to this predecessor.
			String routeKey = dep.from();
			Route stored = null;
			// Loops over every stored key rather than stopping at the first match, so when several
			// keys resolve to the same predecessor the last one seen wins.
			for (Map.Entry<String, Route> entry : to.quest.routes().entrySet()) {
				if (dep.from().equals(book.canonical(entry.getKey()))) {
					routeKey = entry.getKey();
					stored = entry.getValue();
				}
			}
			String style = stored == null ? null : stored.style().orElse(null);
			QuestNode from = nodes.get(dep.from());
			// A "hidden" route never shows; otherwise both quests' reveal
			// settings decide. The editor keeps every line.
			Lines.Mode mode = "hidden".equals(style) ? Lines.Mode.NEVER
				: Lines.between(from.quest.reveal().lines(), to.quest.reveal().lines());
			if (mode == Lines.Mode.NEVER && !editing) continue;
			edges.add(new Edge(from, to, view.contentRoot, dep.link(),
				routeKey, stored, QuestStyles.line(look, style), mode));
		}
		parents = MapMath.parents(deps);
		if (editing) {
			addEventListener("mouseDown", this::down);
			addEventListener("doubleClick", this::doubleClick);
			addEventListener("dragSourceUpdate", this::move);
			addEventListener("dragEnd", this::end);
		}
		// The newest view replaces any earlier one as the target of the static lookups.
		current = this;
	}

	/** Forgets the current lines when they sit under the given element. */
	static void release(UIElement map) {
		// Cleared only when the lines belong to the map being torn down, so a newer view
		// registered elsewhere is not forgotten.
		if (current != null && map.isAncestorOf(current)) current = null;
	}

	/** Lines drawn in the last frame. */
	public static int lastDrawn() {
		return last;
	}

	/** Lines outlined in the last frame. */
	public static int lastOutlined() {
		return lastOutlined;
	}

	/** The polyline of the line from `from` to `to`, or null when there is no
	 * such line or no current view. */
	public static float @Nullable [] polyline(String from, String to) {
		if (current == null) return null;
		for (Edge edge : current.edges) {
			if (edge.from.quest.id().equals(from) && edge.to.quest.id().equals(to)) {
				return edge.path.points();
			}
		}
		return null;
	}

	/** The selected line's key. */
	public static @Nullable String selectedEdge() {
		return selected;
	}

	static boolean deselect() {
		boolean had = selected != null;
		selected = null;
		return had;
	}

	/** Drops the selected line's route if it has one; with no selected line,
	 * just deselects. */
	static boolean clearSelected() {
		Edge edge = current == null ? null : current.edge(selected);
		if (edge == null) return deselect();
		// A line without a route still counts as handled and stays selected.
		if (edge.route != null) {
			edge.route = null;
			edge.build();
			ClientEditor.send(List.of(
				new EditOp.SetRoute(edge.to.quest.id(), edge.routeKey, Optional.empty())));
		}
		return true;
	}

	int total() {
		return edges.size();
	}

	private static UIElement marker(String style) {
		UIElement element = new UIElement().addClass(style);
		element.setVisible(false);
		return element;
	}

	private @Nullable Edge edge(@Nullable String key) {
		if (key == null) return null;
		for (Edge edge : edges) {
			if (edge.key.equals(key)) return edge;
		}
		return null;
	}

	/** The search radius in screen pixels, which zooming must not shrink. */
	private float reach() {
		// Dividing by the zoom holds the reach at four screen pixels; at scale 2 it is 2 graph
		// units.
		return 4 / graph.getScale();
	}

	private @Nullable Edge pathAt(float px, float py) {
		Edge best = null;
		float near = reach();
		for (Edge edge : edges) {
			if (px < edge.minX - near || px > edge.maxX + near
				|| py < edge.minY - near || py > edge.maxY + near) continue;
			LinePath.Hit hit = edge.path.nearest(px, py);
			// Tightening the reach to each hit means the closest line wins when bounding boxes
			// overlap.
			if (hit.distance() <= near) {
				best = edge;
				near = hit.distance();
			}
		}
		return best;
	}

	/** The bend or handle nearest (px, py) within reach; writes which part. */
	private int controlAt(Edge edge, float px, float py) {
		float near = reach();
		// Mid-drag, follow the control wherever the mouse has drawn it.
		List<Route.Point> points = edge == dragEdge ? draft : edge.points();
		for (int i = 0; i < points.size(); i++) {
			// Handles are tested before the point itself, so a handle lying over its point can
			// still be grabbed.
			for (Part part : List.of(Part.OUT, Part.IN, Part.POINT)) {
				float[] handle = handle(edge, points.get(i), part);
				if (handle != null && Math.hypot(px - handle[0], py - handle[1]) <= near) {
					dragPart = part;
					return i;
				}
			}
		}
		return -1;
	}

	/** Where a control draws, or null for handles the point does not have. */
	private static float @Nullable [] handle(Edge edge, Route.Point point, Part part) {
		return switch (part) {
			case POINT -> new float[] {edge.ox + point.x() * GRID, edge.oy + point.y() * GRID};
			case IN -> point.in().map(h -> new float[] {
				edge.ox + (point.x() + h[0]) * GRID, edge.oy + (point.y() + h[1]) * GRID}).orElse(null);
			case OUT -> point.out().map(h -> new float[] {
				edge.ox + (point.x() + h[0]) * GRID, edge.oy + (point.y() + h[1]) * GRID}).orElse(null);
		};
	}

	@Override
	public boolean isIntersectWithPoint(double x, double y) {
		float px = (float) x;
		float py = (float) y;
		edges.forEach(Edge::sync);
		// The selected edge's grip owns its handles even where they stand on a
		// card or peek under a hovered one: that is how you grab them at all.
		Edge sticky = edge(selected);
		// Skipped during a drag so the drag's own hover handling is not replaced by the sticky
		// grip.
		if (sticky != null && dragEdge == null && controlAt(sticky, px, py) >= 0) {
			hoverEdge = sticky;
			return true;
		}
		// A quest card under the pointer hides any line beneath it from hit testing.
		for (QuestNode node : nodes.values()) {
			if (px >= node.getPositionX() && px <= node.getPositionX() + node.getSizeWidth()
				&& py >= node.getPositionY() && py <= node.getPositionY() + node.getSizeHeight()) {
				hoverEdge = null;
				return false;
			}
		}
		hoverEdge = pathAt(px, py);
		return hoverEdge != null;
	}

	private void down(UIEvent event) {
		Vector2f at = getLocalMouse(event.x, event.y);
		Edge selectedEdge = edge(selected);
		int bend = selectedEdge == null ? -1 : controlAt(selectedEdge, at.x, at.y);
		if (event.button == 1) {
			// A right click on a bend point removes it; handles are ignored.
			if (bend < 0 || dragPart != Part.POINT) return;
			event.stopPropagation();
			List<Route.Point> points = new ArrayList<>(selectedEdge.points());
			points.remove(bend);
			save(selectedEdge, points);
			return;
		}
		if (event.button != 0) return;
		if (bend >= 0) {
			event.stopPropagation();
			dragFrom = selectedEdge.points();
			draft = new ArrayList<>(dragFrom);
			Route.Point grabbed = draft.get(bend);
			// Alt-dragging a bare point pulls out mirrored handles; a handle
			// keeps its twin mirrored when the two were linked.
			if (dragPart == Part.POINT) {
				mirror = KeyState.isAltDown()
					&& grabbed.in().isEmpty() && grabbed.out().isEmpty();
				// The grab becomes an out-handle drag so pulling away from the point draws the
				// handles out.
				if (mirror) dragPart = Part.OUT;
			} else {
				mirror = linked(grabbed);
			}
			dragEdge = selectedEdge;
			dragIndex = bend;
			startDrag(this, null);
			return;
		}
		// Press only selects; deletion belongs to the explicit secondary click.
		Edge picked = pathAt(at.x, at.y);
		if (picked != null) {
			event.stopPropagation();
			selected = picked.key;
		}
	}

	private void doubleClick(UIEvent event) {
		if (event.button != 0) return;
		Vector2f at = getLocalMouse(event.x, event.y);
		// A double click on a handle is swallowed, so no bend is inserted
		// under it.
		Edge selectedEdge = edge(selected);
		if (selectedEdge != null && controlAt(selectedEdge, at.x, at.y) >= 0) {
			event.stopPropagation();
			return;
		}
		Edge picked = pathAt(at.x, at.y);
		if (picked == null) return;
		event.stopPropagation();
		selected = picked.key;
		// Insert a bend at the nearest point on the path.
		LinePath.Hit hit = picked.path.nearest(at.x, at.y);
		// Endpoints are passed in grid units relative to the layer so the insert can place the new
		// bend in order along the path.
		save(picked, LinePath.insert(picked.points(), picked.path.insertIndex(hit.index()),
			(hit.x() - picked.ox) / GRID, (hit.y() - picked.oy) / GRID,
			(picked.ax - picked.ox) / GRID, (picked.ay - picked.oy) / GRID,
			(picked.bx - picked.ox) / GRID, (picked.by - picked.oy) / GRID));
	}

	private static boolean linked(Route.Point point) {
		// Two handles count as linked when they are opposite within 0.001 grid units on each axis.
		return point.in().isPresent() && point.out().isPresent()
			&& Math.abs(point.in().get()[0] + point.out().get()[0]) < 0.001F
			&& Math.abs(point.in().get()[1] + point.out().get()[1]) < 0.001F;
	}

	private void move(UIEvent event) {
		if (event.dragHandler.draggingObject != this || dragEdge == null) return;
		Vector2f at = getLocalMouse(event.x, event.y);
		float x = (at.x - dragEdge.ox) / GRID;
		float y = (at.y - dragEdge.oy) / GRID;
		Route.Point point = draft.get(dragIndex);
		// Alt on a point that already had handles breaks the mirror.
		Route.Point base = dragFrom.get(dragIndex);
		// Alt only breaks the mirror for a point that already had handles before this drag; a bare
		// point keeps the mirror Alt gave it.
		if (KeyState.isAltDown() && (base.in().isPresent() || base.out().isPresent())) {
			mirror = false;
		}
		// A mirrored handle's twin points the opposite way at the same length.
		float[] vector = {x - point.x(), y - point.y()};
		Optional<float[]> opposite = Optional.of(new float[] {-vector[0], -vector[1]});
		draft.set(dragIndex, switch (dragPart) {
			case POINT -> new Route.Point(x, y, point.in(), point.out());
			case IN -> new Route.Point(point.x(), point.y(), Optional.of(vector), mirror ? opposite : point.out());
			case OUT -> new Route.Point(point.x(), point.y(), mirror ? opposite : point.in(), Optional.of(vector));
		});
		// The route is rebuilt live so the drawn path follows the drag before anything is sent.
		dragEdge.route = new Route(List.copyOf(draft),
			dragEdge.route == null ? Optional.empty() : dragEdge.route.style());
		dragEdge.build();
	}

	private void end(UIEvent event) {
		if (dragEdge == null) return;
		Edge edge = dragEdge;
		dragEdge = null;
		// An unchanged drag sends no edit.
		if (!draft.equals(dragFrom)) save(edge, draft);
	}

	/** Applies the route locally and sends the edit. */
	private void save(Edge edge, List<Route.Point> points) {
		Optional<String> style = edge.route == null ? Optional.empty() : edge.route.style();
		// A route with no points and no style is dropped entirely, not stored empty.
		Optional<Route> route = points.isEmpty() && style.isEmpty() ? Optional.<Route>empty()
			: Optional.<Route>of(new Route(List.copyOf(points), style));
		edge.route = route.orElse(null);
		edge.build();
		ClientEditor.send(List.of(new EditOp.SetRoute(edge.to.quest.id(), edge.routeKey, route)));
	}

	@Override
	public void drawBackgroundAdditional(IGUIContext context) {
		if (!(context instanceof GUIContext ctx)) return;
		QuestNode near = hovered();
		// Restyling walks every edge, so it runs only when a node changed or the hovered node
		// switched.
		if (seen != QuestNode.changes || near != hovered) {
			seen = QuestNode.changes;
			hovered = near;
			restyle();
		}
		edges.forEach(Edge::sync);
		view(ctx);
		pose = ctx.pose.pose;
		scissor = ctx.peekScissor();
		lines = null;
		under = null;
		ribbons.clear();
		// One screen pixel in graph units; the feather is one physical pixel.
		float unit = 1f / graph.getScale();
		feather = unit / (float) UISurface.current().guiScale();
		drawn = 0;
		outlined = 0;
		// The map setting can turn all lines off.
		String line = ClientSettings.get().map().lines();
		if (line.equals("none")) {
			last = 0;
			lastOutlined = 0;
			return;
		}
		// Theme values for this frame.
		thickness = ThemePalettes.number("line_width", 1.5F);
		flow = ThemePalettes.number("line_speed", 0F);
		Integer halo = ThemePalettes.argb("line_outline");
		outline = halo == null ? 0 : halo;
		outlineWidth = ThemePalettes.number("line_outline_width", 1F);
		Integer into = ThemePalettes.argb("line_requires");
		Integer outOf = ThemePalettes.argb("line_required_for");
		Edge sticky = edge(selected);
		// Decide how each line shows this frame.
		for (Edge edge : edges) {
			edge.show = MapMath.show(edge.mode, line, lit(edge, sticky),
				edge.hoverLit || edge == sticky || editing && edge == hoverEdge,
				edge.touched, editing);
		}
		// Outlines first, then the unlit lines, then the lit ones on top.
		for (Edge edge : edges) {
			if (edge.show == MapMath.Show.HIDDEN || !visible(edge)) continue;
			// Lit lines draw at strength 1.25 and unlit ones at 0.75, and the outline uses the
			// same strength so it matches the fill drawn over it.
			if (outline(edge, dimmed(edge, sticky), lit(edge, sticky) ? 1.25f : .75f, unit)) outlined++;
		}
		for (Edge edge : edges) {
			if (edge.show == MapMath.Show.HIDDEN || lit(edge, sticky) || !visible(edge)) continue;
			drawn++;
			draw(edge, dimmed(edge, sticky) ? dim(color(edge)) : color(edge), .75f, unit, false);
		}
		for (Edge edge : edges) {
			if (edge.show == MapMath.Show.HIDDEN || !lit(edge, sticky) || !visible(edge)) continue;
			drawn++;
			// Lit lines take the theme's requires / required-for colour by
			// direction; mutual exclusions keep their own.
			Integer tint = edge.lit && edge.link != MapMath.Link.EXCLUSIVE
				? (edge.into ? into : outOf) : null;
			int paint = tint == null ? color(edge) : tint;
			draw(edge, dimmed(edge, sticky) ? dim(paint) : paint, 1.25f, unit, edge.lit);
		}
		if (sticky != null) controls(sticky, unit);
		last = drawn;
		lastOutlined = outlined;
		// Outlines below ribbons, plain lines and controls on top.
		if (under != null) ctx.addGuiElement(under);
		ribbons.values().forEach(ctx::addGuiElement);
		if (lines != null) ctx.addGuiElement(lines);
	}

	/** Highlighted: in focus, selected, or hovered in the editor. */
	private boolean lit(Edge edge, @Nullable Edge sticky) {
		return edge.lit || edge == sticky || editing && edge == hoverEdge;
	}

	/** Behind the focus? Selection and hover never demote a line; faint can. */
	private boolean dimmed(Edge edge, @Nullable Edge sticky) {
		return edge.show == MapMath.Show.FAINT || focused && !lit(edge, sticky);
	}

	/** The graph-space rectangle currently on screen, computed once per frame
	 * by inverting the ambient pose; off-screen lines are never emitted. */
	private void view(GUIContext ctx) {
		ScreenRectangle clip = ctx.peekScissor();
		// With no scissor active nothing is culled.
		if (clip == null) {
			minX = minY = -Float.MAX_VALUE;
			maxX = maxY = Float.MAX_VALUE;
			return;
		}
		inverse.set(ctx.pose.pose).invert();
		inverse.transformPosition(corner.set(clip.left(), clip.top()));
		minX = maxX = corner.x;
		minY = maxY = corner.y;
		inverse.transformPosition(corner.set(clip.right(), clip.bottom()));
		// Grows the visible rectangle by 26 graph units on every side, so lines just off screen
		// whose width or arrowheads still reach in are kept.
		minX = Math.min(minX, corner.x) - 26;
		minY = Math.min(minY, corner.y) - 26;
		maxX = Math.max(maxX, corner.x) + 26;
		maxY = Math.max(maxY, corner.y) + 26;
	}

	private boolean visible(Edge edge) {
		return edge.maxX >= minX && edge.minX <= maxX
			&& edge.maxY >= minY && edge.minY <= maxY;
	}

	/** The hovered quest node, or null. */
	private @Nullable QuestNode hovered() {
		for (QuestNode node : nodes.values()) {
			if (node.isSelfOrChildHover()) return node;
		}
		return null;
	}

	private void restyle() {
		Set<String> picked = new HashSet<>();
		for (QuestNode node : nodes.values()) {
			if (node.selected()) picked.add(node.quest.id());
		}
		// Hovering owns the highlight while it lasts; rubber-band picks hold
		// only while nothing is under the pointer.
		Set<String> focus = hovered != null ? Set.of(hovered.quest.id()) : picked;
		focused = !focus.isEmpty();
		Set<String> dependencies = MapMath.ancestors(parents, focus);
		for (Edge edge : edges) {
			boolean open = QuestNode.done(edge.from.state());
			String from = edge.from.quest.id();
			String to = edge.to.quest.id();
			edge.style = MapMath.style(edge.link, open);
			edge.state = !open ? State.LOCKED
				: QuestNode.done(edge.to.state()) ? State.COMPLETE : State.ACTIVE;
			// Lines leading into the focus or one of its ancestors.
			edge.into = focus.contains(to) || dependencies.contains(to);
			// Mutual exclusions light only when they touch the focus directly, never through an
			// ancestor.
			edge.lit = focus.contains(from) || focus.contains(to) || (edge.link != MapMath.Link.EXCLUSIVE
				&& dependencies.contains(to));
			edge.hoverLit = edge.lit && hovered != null;
			edge.touched = picked.contains(from) || picked.contains(to)
				|| hovered != null && (hovered == edge.from || hovered == edge.to);
		}
	}

	/** The line style's own colour for the edge's progress; none for exclusions. */
	private static @Nullable Integer own(Edge edge) {
		if (edge.link == MapMath.Link.EXCLUSIVE) return null;
		return switch (edge.state) {
			case LOCKED -> edge.look.locked();
			case ACTIVE -> edge.look.active();
			case COMPLETE -> edge.look.complete();
		};
	}

	private int color(Edge edge) {
		Integer own = own(edge);
		if (own != null) return own;
		return switch (edge.style.tone()) {
			case PENDING -> pending.getStyle().color();
			case DONE -> done.getStyle().color();
			case WARNING -> warning.getStyle().color();
		};
	}

	/** Same hue at a fraction of its opacity. */
	private static int dim(int argb) {
		// Keeps the colour channels and scales only alpha; an opaque 0xFF becomes round(255 *
		// 0.35) = 89.
		return Math.round((argb >>> 24) * 0.35F) << 24 | (argb & 0xFFFFFF);
	}

	/** A line brightened toward white, for travel cues within one hue. */
	private static int glow(int argb) {
		// Averages each channel with 255, halfway to white: a red of 0x40 becomes (64 + 255) >> 1
		// = 159.
		int red = ((argb >> 16 & 0xFF) + 255) >> 1;
		int green = ((argb >> 8 & 0xFF) + 255) >> 1;
		int blue = ((argb & 0xFF) + 255) >> 1;
		return argb & 0xFF000000 | red << 16 | green << 8 | blue;
	}

	/** One line's trimmed span and geometry: the fill and its halo build from
	 * exactly this, so the halo can never open a notch the fill didn't have. */
	private record Span(float half, float arrow, QuestStyles.Arrows arrows,
			float start, float end, float a, float b) {
	}

	/** Trim node overlap and give way to the arrowheads; null when nothing
	 * of the line is left between them. */
	private @Nullable Span span(Edge edge, float strength, float scale) {
		QuestStyles.LineStyle look = edge.look;
		LinePath path = edge.path;
		// The base width is defined at strength 0.75, so unlit lines draw at the theme width and
		// lit lines at 1.25 draw about 1.67 times as wide.
		float half = (look.width() == null ? thickness : look.width()) / 2f * scale * strength / 0.75f;
		float arrow = MapMath.arrow(scale * strength, scale, ARROW_ANGLE);
		QuestStyles.Arrows arrows = look.arrows() != null ? look.arrows()
			: edge.link == MapMath.Link.EXCLUSIVE ? QuestStyles.Arrows.BOTH : QuestStyles.Arrows.END;
		float start = path.exit(centerX(edge.from), centerY(edge.from), edge.from.getSizeWidth() / 2,false);
		float end = path.exit(centerX(edge.to), centerY(edge.to), edge.to.getSizeWidth() / 2, true);
		float a = start + (arrows == QuestStyles.Arrows.BOTH ? arrow : 0);
		float b = end - (arrows == QuestStyles.Arrows.NONE ? 0 : arrow);
		// Nothing to draw when the node trims and arrowheads together use up the whole length, as
		// with two quests placed very close.
		if (b - a <= 0) return null;
		// An axis-aligned straight line needs no feather.
		straight = path.size() == 2 && (path.x(0) == path.x(1) || path.y(0) == path.y(1));
		return new Span(half, arrow, arrows, start, end, a, b);
	}

	/**
	 * Draws the line's outline beneath its fill, when the line style or the
	 * theme sets a visible one. Returns whether the line counts as outlined.
	 */
	private boolean outline(Edge edge, boolean dim, float strength, float scale) {
		QuestStyles.LineStyle look = edge.look;
		int tone = look.outline() != null ? look.outline() : outline;
		float ring = look.outlineWidth() != null ? look.outlineWidth() : outlineWidth;
		if (tone >>> 24 == 0 || ring <= 0) return false;
		Span span = span(edge, strength, scale);
		if (span == null) return true;
		if (dim) tone = dim(tone);
		LinePath path = edge.path;
		// The ring width, scaled like the fill.
		float width = ring * scale * strength / 0.75f;
		float a = span.a();
		float b = span.b();
		// With a head at the start the ring stops a ring width short of it, so the head's own
		// outline closes the gap; with no head the ring runs a ring width past the trimmed start,
		// clamped to the path.
		float first = span.arrows() == QuestStyles.Arrows.BOTH ? a + width : Math.max(a - width, 0);
		float last = span.arrows() == QuestStyles.Arrows.NONE
			? Math.min(b + width, path.length()) : b - width;
		this.buffer = under();
		Animated image = look.texture() == null ? null : Images.get(look.texture());
		if (image != null) {
			// Ribbons get a plain band as wide as the ribbon plus the ring.
			stroke(path, first, last, (look.width() == null
				? image.height() : look.width()) / 2f + width, tone);
		} else {
			// The halo wears the fill's own dash so the ring hugs the pattern.
			QuestStyles.Dash dash = look.dash() != null ? look.dash()
				: edge.style.dashed() ? QuestStyles.Dash.PLAIN : QuestStyles.Dash.SOLID;
			if (dotted) {
				float dot = scale * strength * 3;
				float gap = dash.on() > 0 ? dot * 2.5f : dot * 1.2f;
				// Grow each dot by the ring, but not past the trimmed ends.
				float round = Math.min(width, gap / 2);
				for (float at = a; at < b; at += dot + gap) {
					stroke(path, Math.max(at - round, first), Math.min(Math.min(at + dot, b) + round, last), dot / 2 + width, tone);
				}
			} else if (dash.on() > 0) {
				float round = Math.min(width, dash.off() * scale / 2);
				for (float at = a; at < b; at += (dash.on() + dash.off()) * scale) {
					stroke(path, Math.max(at - round, first), Math.min(Math.min(at + dash.on() * scale, b) + round, last), span.half() + width, tone);
				}
			} else {
				stroke(path, first, last, span.half() + width, tone);
			}
		}
		if (span.arrows() == QuestStyles.Arrows.NONE) return true;
		float arrow = span.arrow();
		float arrowSide = arrow * 0.6F;
		// Enlarge the head so its slanted sides sit a full ring outside the
		// fill's head.
		float tipWidth = arrow + width * (float) Math.hypot(arrowSide, arrow) / arrowSide;
		float tipLength = tipWidth + width;
		path.sample(span.end(), probe);
		frame(probe[0] - probe[2] * arrow, probe[1] - probe[3] * arrow, probe[2], probe[3]);
		head(-width, tipLength, tipLength * arrowSide / arrow, span.half() + width, tone, scale);
		if (span.arrows() == QuestStyles.Arrows.BOTH) {
			path.sample(span.start(), probe);
			frame(probe[0] + probe[2] * arrow, probe[1] + probe[3] * arrow, -probe[2], -probe[3]);
			head(-width, tipLength, tipLength * arrowSide / arrow, span.half() + width, tone, scale);
		}
		return true;
	}

	private void draw(Edge edge, int tone, float strength, float scale, boolean travelling) {
		Span span = span(edge, strength, scale);
		if (span == null) return;
		QuestStyles.LineStyle look = edge.look;
		LinePath path = edge.path;
		float half = span.half();
		float arrow = span.arrow();
		float start = span.start();
		float end = span.end();
		float a = span.a();
		float b = span.b();
		QuestStyles.Arrows arrows = span.arrows();
		Animated image = look.texture() == null ? null : Images.get(look.texture());
		if (image != null) {
			Integer own = own(edge);
			int tint = own == null ? 0xFFFFFFFF : own;
			if (dimmed(edge, edge(selected))) tint = dim(tint);
			float width = look.width() == null ? image.height() : (float) look.width();
			boolean alive = edge.state == State.ACTIVE;
			// Lit lines scroll at the theme's flow speed; otherwise only active
			// lines scroll, at the style's own speed.
			float speed = travelling && flow > 0 ? flow * 32 : alive ? look.speed() : 0;
			// Folding the clock to one hour keeps the float product small enough to stay precise;
			// the scroll jumps once per hour wrap.
			float phase = speed * (Util.getMillis() % 3600000) / 1000
				* (look.backward() ? 1 : -1);
			// Only active lines animate their texture frames; all others stay on frame 0.
			buffer = ribbon(image.texture(alive ? image.frame(Images.time()) : 0));
			ribbon(path, a, b, width / 2, tint, phase, image.width() * width / image.height());
		} else {
			buffer = lines();
			QuestStyles.Dash dash = look.dash() != null ? look.dash()
				: edge.style.dashed() ? QuestStyles.Dash.PLAIN : QuestStyles.Dash.SOLID;
			if (dotted) {
				float dot = scale * strength * 3;
				float gap = dash.on() > 0 ? dot * 2.5f : dot * 1.2f;
				for (float at = a; at < b; at += dot + gap) stroke(path, at, Math.min(at + dot, b), dot / 2, tone);
			} else if (dash.on() > 0) {
				for (float at = a; at < b; at += (dash.on() + dash.off()) * scale) {
					stroke(path, at, Math.min(at + dash.on() * scale, b), half, tone);
				}
			} else {
				stroke(path, a, b, half, tone);
			}
			if (travelling && flow > 0) {
				// A brighter dash every 32 units slides along the line.
				float period = 32f;
				// The final modulo keeps the phase inside one 32-unit period, and the loop starts
				// one period early so a dash entering at the start is not cut off.
				float phase = (Util.getMillis() % 3600000) / 1000f * flow * period % period;
				int beat = glow(tone);
				for (float at = a + phase - period; at < b; at += period) {
					stroke(path, Math.max(at, a), Math.min(at + period / 3, b), half, beat);
				}
			}
		}
		if (arrows == QuestStyles.Arrows.NONE) return;
		// Arrowheads go on the plain line mesh.
		buffer = lines();
		path.sample(end, probe);
		frame(probe[0] - probe[2] * arrow, probe[1] - probe[3] * arrow, probe[2], probe[3]);
		head(0, arrow, arrow * 0.6F, half, tone, scale);
		if (arrows == QuestStyles.Arrows.BOTH) {
			path.sample(start, probe);
			frame(probe[0] + probe[2] * arrow, probe[1] + probe[3] * arrow, -probe[2], -probe[3]);
			head(0, arrow, arrow * 0.6F, half, tone, scale);
		}
	}

	/** Sets up the transformed frame an arrowhead is built in: origin, the
	 * direction along the line, and the one across it. */
	private void frame(float ax, float ay, float dx, float dy) {
		pose.transformPosition(origin.set(ax, ay));
		pose.transformDirection(along.set(dx, dy));
		pose.transformDirection(across.set(-dy, dx));
	}

	/** The polyline strip from distance `from` to `to`, endpoints interpolated
	 * and interior vertices between; x,y pairs in draw order. */
	private float[] strip(LinePath path, float from, float to) {
		int first = path.segment(from);
		int end = path.segment(to);
		// Room for both interpolated endpoints plus every interior vertex of the segments spanned;
		// vertices at or outside the distance range are skipped below.
		float[] xy = new float[2 * (end - first + 2)];
		path.sample(from, probe);
		xy[0] = probe[0];
		xy[1] = probe[1];
		int n = 1;
		for (int i = first + 1; i <= end; i++) {
			if (path.at(i) <= from || path.at(i) >= to) continue;
			xy[2 * n] = path.x(i);
			xy[2 * n + 1] = path.y(i);
			n++;
		}
		path.sample(to, probe);
		xy[2 * n] = probe[0];
		xy[2 * n + 1] = probe[1];
		n++;
		// Trims the array only when interior vertices were skipped for lying at or beyond the
		// ends; with none skipped the preallocated size already fits exactly.
		return n * 2 == xy.length ? xy : Arrays.copyOf(xy, n * 2);
	}

	/** Per-vertex miter normals of a strip: the sum of neighbouring segment
	 * normals, so joins meet flush instead of notching at the centreline. */
	private static float[] normals(float[] xy) {
		int n = xy.length / 2;
		float[] out = new float[xy.length];
		for (int i = 0; i < n; i++) {
			float nx = 0, ny = 0;
			// Each vertex sums the normals of the one or two segments touching it, so end vertices
			// take a single segment's normal and interior ones the sum of two.
			for (int s = Math.max(i - 1, 0); s < Math.min(i + 1, n - 1); s++) {
				float dx = xy[2 * s + 2] - xy[2 * s];
				float dy = xy[2 * s + 3] - xy[2 * s + 1];
				float len = (float) Math.hypot(dx, dy);
				if (len > 0) {
					nx -= dy / len;
					ny += dx / len;
				}
			}
			float len = (float) Math.hypot(nx, ny);
			if (len == 0) { // No direction to go by: fall back to a fixed normal.
				out[2 * i + 1] = 1;
				continue;
			}
			// The miter grows with turn sharpness; cap it so zigzags stay sane.
			// The end points take the plain normal.
			float miter = i > 0 && i < n - 1 ? Math.min(2, 2 / len) : 1 / len;
			out[2 * i] = nx / len * miter;
			out[2 * i + 1] = ny / len * miter;
		}
		return out;
	}

	/**
	 * A stroke following the path between distances, half-width `half`: a
	 * band of solid quads, plus a feather band fading to transparent on each
	 * side when smoothing is on and the line is not axis-aligned straight.
	 */
	private void stroke(LinePath path, float from, float to, float half, int argb) {
		if (to <= from) return;
		float[] xy = strip(path, from, to);
		float[] nm = normals(xy);
		boolean soft = smooth && !straight;
		int clear = argb & 0xFFFFFF;
		// The feather straddles the stroke's edge, half inside and half outside.
		float wide = soft ? Math.max(half - feather / 2, 0) : half;
		float fade = half + feather / 2;
		for (int i = 0; i < xy.length / 2 - 1; i++) {
			band(xy, nm, i, -wide, wide, argb, argb);
			if (!soft) continue;
			band(xy, nm, i, wide, fade, argb, clear);
			band(xy, nm, i, -fade, -wide, clear, argb);
		}
	}

	/** One quad of a stroke's ribbon, its colours ordered `klo` at the near
	 * offset and `khi` at the far one. */
	private void band(float[] xy, float[] nm, int i, float lo, float hi, int klo, int khi) {
		int j = i + 1;
		float ax = xy[2 * i] + nm[2 * i] * lo;
		float ay = xy[2 * i + 1] + nm[2 * i + 1] * lo;
		float bx = xy[2 * i] + nm[2 * i] * hi;
		float by = xy[2 * i + 1] + nm[2 * i + 1] * hi;
		float cx = xy[2 * j] + nm[2 * j] * hi;
		float cy = xy[2 * j + 1] + nm[2 * j + 1] * hi;
		float dx = xy[2 * j] + nm[2 * j] * lo;
		float dy = xy[2 * j + 1] + nm[2 * j + 1] * lo;
		// Emit every quad in the same winding.
		if ((cx - ax) * (dy - by) - (cy - ay) * (dx - bx) > 0) {
			put(dx, dy, klo).put(cx, cy, khi).put(bx, by, khi).put(ax, ay, klo);
		} else {
			put(ax, ay, klo).put(bx, by, khi).put(cx, cy, khi).put(dx, dy, klo);
		}
	}

	private DependencyLines put(float x, float y, int argb) {
		pose.transformPosition(at.set(x, y));
		buffer.vertex(at.x, at.y, argb);
		return this;
	}

	/** A textured strip along the path, the texture repeating every `width`
	 * units and shifted by `scroll`. */
	private void ribbon(LinePath path, float from, float to, float half, int argb, float scroll, float width) {
		float[] xy = strip(path, from, to);
		float[] nm = normals(xy);
		float at = from;
		for (int i = 0; i < xy.length / 2 - 1; i++) {
			float len = (float) Math.hypot(xy[2 * i + 2] - xy[2 * i], xy[2 * i + 3] - xy[2 * i + 1]);
			float end = at + len;
			// Split each segment at texture repeats, so no quad straddles one.
			float start = (at + scroll) / width;
			float stop = (end + scroll) / width;
			for (float cell = start; cell < stop;) {
				float base = (float) Math.floor(cell);
				float next = Math.min(base + 1, stop);
				textured(xy, nm, i, (cell - start) / (stop - start), (next - start) / (stop - start),
					half, cell - base, next - base, argb);
				// Stops if a float step fails to advance, which would otherwise loop forever at
				// very large coordinates.
				if (next <= cell) break;
				cell = next;
			}
			at = end;
		}
	}

	private void textured(float[] xy, float[] nm, int i, float t0, float t1,
			float half, float u0, float u1, int tint) {
		int j = i + 1;
		float cx0 = lerp(xy[2 * i], xy[2 * j], t0);
		float cy0 = lerp(xy[2 * i + 1], xy[2 * j + 1], t0);
		float cx1 = lerp(xy[2 * i], xy[2 * j], t1);
		float cy1 = lerp(xy[2 * i + 1], xy[2 * j + 1], t1);
		float nx0 = lerp(nm[2 * i], nm[2 * j], t0) * half;
		float ny0 = lerp(nm[2 * i + 1], nm[2 * j + 1], t0) * half;
		float nx1 = lerp(nm[2 * i], nm[2 * j], t1) * half;
		float ny1 = lerp(nm[2 * i + 1], nm[2 * j + 1], t1) * half;
		float ax = cx0 - nx0;
		float ay = cy0 - ny0;
		float bx = cx0 + nx0;
		float by = cy0 + ny0;
		float cx = cx1 + nx1;
		float cy = cy1 + ny1;
		float dx = cx1 - nx1;
		float dy = cy1 - ny1;
		if ((cx - ax) * (dy - by) - (cy - ay) * (dx - bx) > 0) {
			uv(dx, dy, u1, 0, tint);
			uv(cx, cy, u1, 1, tint);
			uv(bx, by, u0, 1, tint);
			uv(ax, ay, u0, 0, tint);
		} else {
			uv(ax, ay, u0, 0, tint);
			uv(bx, by, u0, 1, tint);
			uv(cx, cy, u1, 1, tint);
			uv(dx, dy, u1, 0, tint);
		}
	}

	private void uv(float x, float y, float u, float v, int tint) {
		pose.transformPosition(at.set(x, y));
		buffer.vertex(at.x, at.y, u, v, tint);
	}

	private Mesh lines() {
		if (lines == null) {
			lines = new Mesh(RenderPipelines.GUI, TextureSetup.noTexture(), scissor, false);
		}
		return lines;
	}

	/** The outline mesh, drawn beneath the fills. */
	private Mesh under() {
		if (under == null) {
			under = new Mesh(RenderPipelines.GUI, TextureSetup.noTexture(), scissor, false);
		}
		return under;
	}

	private Mesh ribbon(Identifier texture) {
		// One mesh is built per texture, drawing with a repeat sampler so coordinates past 1 tile
		// the texture along the ribbon.
		return ribbons.computeIfAbsent(texture, t -> {
			AbstractTexture resource = Minecraft.getInstance()
				.getTextureManager().getTexture(t);
			return new Mesh(RenderPipelines.GUI_TEXTURED,
				TextureSetup.singleTexture(resource.getTextureView(),
					RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)),
				scissor, true);
		});
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/** Draws the selected line's bend points and their handles, each handle
	 * joined to its point by a thin lead. */
	private void controls(Edge edge, float scale) {
		buffer = lines();
		int paint = 0xFFFFFFFF;
		int shade = 0xC0000000;
		for (Route.Point point : edge.points()) {
			for (Part part : List.of(Part.IN, Part.OUT)) {
				float[] handle = handle(edge, point, part);
				if (handle == null) continue;
				segment(edge.ox + point.x() * GRID, edge.oy + point.y() * GRID,
					handle[0], handle[1], scale * .5f, paint);
				disc(handle[0], handle[1], scale * 3f, shade);
				disc(handle[0], handle[1], scale * 2f, paint);
			}
			float x = edge.ox + point.x() * GRID;
			float y = edge.oy + point.y() * GRID;
			square(x, y, scale * 3.5f, shade);
			square(x, y, scale * 2.5f, paint);
		}
	}

	/** A thin quad from one point to another; nothing for a zero length. */
	private void segment(float ax, float ay, float bx, float by, float half, int argb) {
		float len = (float) Math.hypot(bx - ax, by - ay);
		if (len == 0) return;
		float nx = -(by - ay) / len * half;
		float ny = (bx - ax) / len * half;
		put(ax - nx, ay - ny, argb).put(ax + nx, ay + ny, argb)
			.put(bx + nx, by + ny, argb).put(bx - nx, by - ny, argb);
	}

	private void square(float cx, float cy, float size, int argb) {
		put(cx - size, cy - size, argb).put(cx - size, cy + size, argb)
			.put(cx + size, cy + size, argb).put(cx + size, cy - size, argb);
	}

	private void disc(float cx, float cy, float radius, int argb) {
		// Four triangles each covering two eighths of the circle, drawn as quads whose last two
		// vertices share a point, give an octagon.
		for (int i = 0; i < 8; i += 2) {
			double a0 = Math.PI * i / 4;
			double a1 = Math.PI * (i + 1) / 4;
			double a2 = Math.PI * (i + 2) / 4;
			put(cx, cy, argb)
				.put(cx + radius * (float) Math.cos(a0), cy + radius * (float) Math.sin(a0), argb)
				.put(cx + radius * (float) Math.cos(a1), cy + radius * (float) Math.sin(a1), argb)
				.put(cx + radius * (float) Math.cos(a2), cy + radius * (float) Math.sin(a2), argb);
		}
	}

	/** An arrowhead in the frame's space: base at `base` along the frame,
	 * apex at `base + length`, half `width` across, over a shaft of half-width
	 * `half`. Feathered on its slanted sides when smooth. */
	private void head(float base, float length, float width, float half, int argb, float scale) {
		float apex = base + length;
		if (!smooth) {
			// Unsmoothed, build the head from tapering solid steps.
			int steps = Math.max(3, Math.round(length / scale));
			float step = length / steps;
			for (int i = 0; i < steps; i++) {
				float taper = width * (steps - i) / steps;
				quad(base + i * step, -taper, argb, base + i * step, taper, argb,
					base + (i + 1) * step, taper, argb, base + (i + 1) * step, -taper, argb);
			}
			return;
		}
		int clear = argb & 0xFFFFFF;
		float hyp = (float) Math.sqrt(width * width + length * length);
		// Offsets the slanted sides outward by one feather along their normal, whose components
		// are width/hyp and length/hyp.
		float ax = feather * width / hyp;
		float ay = feather * length / hyp;
		float fade = half + feather / 2;
		// The solid head, its feathered slanted sides, then feathered base
		// corners where the head is wider than the shaft.
		quad(base, -width, argb, base, width, argb, apex, 0, argb, apex, 0, argb);
		quad(base, width, argb, base + ax, width + ay, clear, apex + ax, ay, clear, apex, 0, argb);
		quad(base, -width, argb, apex, 0, argb, apex + ax, -ay, clear, base + ax, -width - ay, clear);
		// Base corners need feathering only where the head is wider than the shaft's fade; on
		// straight lines there is no fade to match.
		if (!straight && width > fade) {
			quad(base - feather, fade, clear, base - feather, width, clear, base, width, argb, base, fade, argb);
			quad(base - feather, -width, clear, base - feather, -fade, clear, base, -fade, argb, base, -width, argb);
		}
	}

	/** Builds a quad in the frame's space, always emitted in the same winding. */
	private void quad(float al, float aw, int ak, float bl, float bw, int bk,
			float cl, float cw, int ck, float dl, float dw, int dk) {
		if ((cl - al) * (dw - bw) - (cw - aw) * (dl - bl) > 0) {
			vertex(dl, dw, dk);
			vertex(cl, cw, ck);
			vertex(bl, bw, bk);
			vertex(al, aw, ak);
		} else {
			vertex(al, aw, ak);
			vertex(bl, bw, bk);
			vertex(cl, cw, ck);
			vertex(dl, dw, dk);
		}
	}

	/**
	 * Builds positions from the frame's already transformed origin and axes, so unlike put it
	 * applies no pose.
	 */
	private void vertex(float along, float across, int argb) {
		buffer.vertex(origin.x + this.along.x * along + this.across.x * across,
			origin.y + this.along.y * along + this.across.y * across, argb);
	}

	private static float centerX(QuestNode node) {
		return node.getPositionX() + node.getSizeWidth() / 2f;
	}

	private static float centerY(QuestNode node) {
		return node.getPositionY() + node.getSizeHeight() / 2f;
	}
}

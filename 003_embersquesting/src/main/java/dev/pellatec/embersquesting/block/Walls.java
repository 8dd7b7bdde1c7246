package dev.pellatec.embersquesting.block;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * A wall of quest screens is a rectangle in the face plane, every cell of which is some screen.
 * Placing and breaking screen blocks splits the neighbourhood into rectangular pieces.
 *
 * The horizontal axis is the world direction {@code facing.getCounterClockWise()}, the vertical axis points up.
 */
public final class Walls {
    /** The largest supported side length. */
    public static final int MAX = 7;

    public record Cell(int u, int v) {
    }

    public record Rect(int u, int v, int width, int height) {
        public boolean contains(Cell cell) {
            return cell.u() >= u && cell.u() < u + width
                    && cell.v() >= v && cell.v() < v + height;
        }

        /** The corner with the smallest coordinates. */
        public Cell min() {
            return new Cell(u, v);
        }

        public List<Cell> cells() {
            var cells = new ArrayList<Cell>(width * height);
            for (var dv = 0; dv < height; dv++) {
                for (var du = 0; du < width; du++) {
                    cells.add(new Cell(u + du, v + dv));
                }
            }
            return cells;
        }
    }

    public record Wall(Rect rect, @Nullable QuestLink link, @Nullable UUID owner) {
    }

    private Walls() {
    }

    /**
     * The rectangle of largest area inside the cells that contains the anchor, with no side longer than {@link #MAX}.
     * Falls back to the anchor alone.
     */
    public static Rect largest(Set<Cell> cells, Cell anchor) {
        var best = new Rect(anchor.u(), anchor.v(), 1, 1);
        for (var width = MAX; width >= 1; width--) {
            for (var height = MAX; height >= 1; height--) {
                // Any size no larger in area than the current best is skipped. Equal areas keep
                // the first one found, which is the widest.
                if (width * height <= best.width() * best.height()) continue;
                // Tries every placement of this size that still covers the anchor. For example, a
                // width of 3 tries u offsets of -2, -1 and 0.
                for (var dv = -height + 1; dv <= 0; dv++) {
                    for (var du = -width + 1; du <= 0; du++) {
                        var rect = new Rect(anchor.u() + du, anchor.v() + dv, width, height);
                        if (width * height > best.width() * best.height() && cells.containsAll(rect.cells())) best = rect;
                    }
                }
            }
        }
        return best;
    }

    /** The walls after a screen is placed at the anchor: first the piece formed around it, then the rest of the walls it overlaps. */
    public static List<Wall> placed(Map<Cell, Wall> walls, Cell anchor) {
        // The anchor must be in the map. Only cells with the same owner, including a null owner,
        // can join the piece.
        var owner = walls.get(anchor).owner();
        var piece = largest(walls.entrySet().stream()
                .filter(entry -> Objects.equals(entry.getValue().owner(), owner))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet()), anchor);

        // First link found, starting at the piece's corner and then along its cells.
        var cells = piece.cells();
        // The corner cell's link is tried first, so an existing wall whose corner is kept keeps
        // its link.
        var link = walls.get(piece.min()).link();
        for (var i = 0; link == null && i < cells.size(); i++) link = walls.get(cells.get(i)).link();

        var formed = new ArrayList<Wall>(List.of(new Wall(piece, link, owner)));
        // One visit per overlapped wall.
        var touched = new LinkedHashSet<Wall>();
        cells.forEach(cell -> touched.add(walls.get(cell)));
        for (var wall : touched) reform(walls, wall, piece::contains, formed);
        return formed;
    }

    /** Reforms the wall around an anchor that is about to become empty, keeping its link and owner. */
    public static List<Wall> broken(Map<Cell, Wall> walls, Cell anchor) {
        var formed = new ArrayList<Wall>();
        reform(walls, walls.get(anchor), anchor::equals, formed);
        return formed;
    }

    /** Splits the part of an old wall that is not being taken into pieces, each around the first remaining cell in scan order. */
    private static void reform(Map<Cell, Wall> walls, Wall old, Predicate<Cell> taken, List<Wall> formed) {
        var left = new TreeSet<>(SCAN);
        for (var cell : old.rect().cells()) {
            // Only cells still showing this exact wall are kept, so cells that already belong to
            // another wall are left alone.
            if (!taken.test(cell) && Objects.equals(walls.get(cell), old)) left.add(cell);
        }
        while (!left.isEmpty()) {
            // The first cell in scan order is the bottom-left one, so every piece grows up and to
            // the right from it.
            var piece = largest(left, left.iterator().next());
            formed.add(new Wall(piece, old.link(), old.owner()));
            piece.cells().forEach(left::remove);
        }
    }

    /** By row from the lowest, then by column. */
    private static final Comparator<Cell> SCAN = Comparator.<Cell>comparingInt(Cell::v).thenComparingInt(Cell::u);
}

package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A curved leader from a quest toward a prerequisite. The endpoints are not stored here; the
 * route only shapes the edge between them. The style names a look and is resolved client-side.
 */
public record Route(List<Point> points, Optional<String> style) {
    /** The style that hides a leader entirely. */
    public static final String HIDDEN = "hidden";

    /**
     * A handle must be exactly two floats; a list of any other length fails to decode.
     */
    private static final Codec<float[]> HANDLE = Codec.FLOAT.listOf(2, 2)
            .xmap(list -> new float[]{list.get(0), list.get(1)}, handle -> List.of(handle[0], handle[1]));

    /** A vertex, with the optional handles that curve the leader through it. */
    public static final Codec<Point> POINT = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.fieldOf("x").forGetter(Point::x),
            Codec.FLOAT.fieldOf("y").forGetter(Point::y),
            HANDLE.optionalFieldOf("in").forGetter(Point::in),
            HANDLE.optionalFieldOf("out").forGetter(Point::out)
    ).apply(instance, Point::new));

    public static final Codec<Route> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            POINT.listOf().optionalFieldOf("points", List.of()).forGetter(Route::points),
            Codec.STRING.optionalFieldOf("style").forGetter(Route::style)
    ).apply(instance, Route::new));

    /** The same route offset by a delta, for when the quests it leads between have moved. */
    public Route shift(float dx, float dy) {
        // Handles are kept as they are, so they are read as offsets relative to the moved vertex
        // rather than as absolute positions.
        return new Route(this.points.stream()
                .map(p -> new Point(p.x + dx, p.y + dy, p.in, p.out))
                .toList(), this.style);
    }

    /**
     * A vertex with optional in and out handles, each an {@code [x, y]} pair.
     */
    public record Point(float x, float y, Optional<float[]> in, Optional<float[]> out) {
        public Point(float x, float y) {
            this(x, y, Optional.empty(), Optional.empty());
        }

        @Override
        public boolean equals(Object o) {
            // Float.compare counts NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
            return o instanceof Point p
                    && Float.compare(this.x, p.x) == 0 && Float.compare(this.y, p.y) == 0
                    && same(this.in, p.in) && same(this.out, p.out);
        }

        @Override
        public int hashCode() {
            // Hashes array contents so that it matches equals; the record default would hash the
            // array references.
            return Objects.hash(x, y, in.map(Arrays::hashCode), out.map(Arrays::hashCode));
        }

        // Records compare arrays by reference; these handles are compared by content.
        private static boolean same(Optional<float[]> a, Optional<float[]> b) {
            return a.isPresent() == b.isPresent() && (a.isEmpty() || Arrays.equals(a.get(), b.get()));
        }
    }
}

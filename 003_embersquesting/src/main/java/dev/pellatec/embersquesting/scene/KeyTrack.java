package dev.pellatec.embersquesting.scene;

import dev.pellatec.embersquesting.quest.content.SceneAnimation;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A playable track: the authored keys indexed by time, with neighbor lookup for
 * spline interpolation and scrubbing.
 */
public final class KeyTrack<K extends SceneAnimation.Key> {

    /** A span between two keys (clamped to the track's ends at the edges). */
    public record Segment<K>(K prePre, K pre, K next, K nextNext, float t) {

        /** True when both ends are the same key (a hold). */
        public boolean held() {
            // Reference equality: true only for the same key object, as returned at or beyond the
            // track's ends.
            return pre == next;
        }
    }

    /**
     * Keyed by integer key time. A later key with the same time replaces an earlier one.
     */
    private final TreeMap<Integer, K> keys = new TreeMap<>();

    public KeyTrack(List<K> keys) {
        keys.forEach(k -> this.keys.put(k.t(), k));
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public List<K> keys() {
        // An immutable copy in ascending time order.
        return List.copyOf(keys.values());
    }

    /**
     * Only for a non-empty track: firstEntry() is null when empty and getValue() then throws.
     */
    public K first() {
        return keys.firstEntry().getValue();
    }

    public K last() {
        return keys.lastEntry().getValue();
    }

    /**
     * The segment at {@code time}: eased progress in {@code [0, 1]} from the
     * {@code pre} key toward {@code next}. Before the first key or after the last
     * one, that key is held. Null when the track is empty.
     */
    @Nullable
    public Segment<K> sample(float time) {
        if (keys.isEmpty()) {
            return null;
        }

        // Keys are whole numbers, so the fractional part of time only feeds the progress below.
        Map.Entry<Integer, K> pre = keys.floorEntry(Mth.floor(time));

        if (pre == null) {
            K first = first();

            // Before the first key, every slot holds the first key with progress 0.
            return new Segment<>(first, first, first, first, 0.0F);
        }

        Map.Entry<Integer, K> next = keys.higherEntry(pre.getKey());

        // At or past the last key, that key is held with progress 0 and its ease is not applied.
        if (next == null) {
            K last = pre.getValue();

            return new Segment<>(last, last, last, last, 0.0F);
        }

        // At the track's ends, a missing neighbour is replaced by the segment's own end key, so
        // splines still get four points.
        Map.Entry<Integer, K> prePre = keys.lowerEntry(pre.getKey());
        Map.Entry<Integer, K> nextNext = keys.higherEntry(next.getKey());
        // Keys at 10 and 20 with time 14.5 give (14.5 - 10) / 10 = 0.45.
        float t = Mth.clamp((time - pre.getKey()) / (float) (next.getKey() - pre.getKey()), 0.0F, 1.0F);

        return new Segment<>(
            prePre == null ? pre.getValue() : prePre.getValue(),
            pre.getValue(),
            next.getValue(),
            nextNext == null ? next.getValue() : nextNext.getValue(),
            next.getValue().ease().apply(t));
    }
}

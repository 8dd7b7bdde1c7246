package dev.pellatec.embersquesting.client.world;

import dev.pellatec.embersquesting.client.ui.QuestPanel;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** Column-based planning for the world reveal: which land is veiled and in what order it opens. */
final class WorldReveal {
    /** How many columns around each trail point are kept clear of the veil. */
    static final int TRAIL = 2;

    private static final int[][] AROUND = {
        {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1},
    };

    private WorldReveal() {}

    static long column(int x, int z) {
        // z is masked to 32 bits so a negative z doesn't sign-extend over x. For example, (1, -1)
        // packs to 0x1_FFFFFFFF, which z() reads back as -1.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    static int x(long column) {
        return (int) (column >> 32);
    }

    static int z(long column) {
        return (int) column;
    }

    /** A quest counts as open when it is not locked or its tasks are already open. */
    static boolean open(@Nullable Quest quest, QuestState state) {
        return state != QuestState.LOCKED || quest != null && QuestPanel.tasksOpen(quest, state);
    }

    /** Whether the dependencies are satisfied, given which quests are open. */
    static boolean next(Dependencies deps, Predicate<String> open) {
        return deps.all().stream().allMatch(open)
                && (deps.any().isEmpty() || deps.any().stream().anyMatch(open))
                && deps.min().stream().filter(open).count()
                        >= Math.min(deps.minCount(), deps.min().size());
    }

    /** Smooth noise of up to three columns that roughens the veil border. */
    private static double wobble(int x, int z) {
        return 3 * Math.sin(0.22 * x + 1.7 * Math.sin(0.124 * z))
                * Math.sin(0.188 * z + 1.3 * Math.sin(0.092 * x));
    }

    /**
     * Veils the land columns that lie closer to a closed site than to any open one. Each site is
     * {x, z, open flag}; trails are packed as (x << 16 | z & 0xffff).
     */
    static Set<Long> lobes(Collection<Long> land, List<int[]> sites,
            Collection<Integer> trails) {
        Set<Long> veiled = new HashSet<>();
        // When every site is open, nothing is veiled.
        if (sites.stream().allMatch(s -> s[2] != 0)) return veiled;
        // Columns near a trail are never veiled.
        Set<Long> near = new HashSet<>();
        for (int c : trails) {
            // Trails pack 16-bit coordinates: the arithmetic shift gives a signed x, and the short
            // cast sign-extends z.
            int tx = c >> 16;
            int tz = (short) c;
            for (int dx = -TRAIL; dx <= TRAIL; dx++) {
                for (int dz = -TRAIL; dz <= TRAIL; dz++) {
                    near.add(column(tx + dx, tz + dz));
                }
            }
        }
        for (long c : land) {
            if (near.contains(c)) continue;
            int x = x(c);
            int z = z(c);
            long open = Long.MAX_VALUE;
            long shut = Long.MAX_VALUE;
            for (int[] s : sites) {
                long d = (long) (x - s[0]) * (x - s[0]) + (long) (z - s[1]) * (z - s[1]);
                if (s[2] != 0) open = Math.min(open, d);
                else shut = Math.min(shut, d);
            }
            // A column is veiled when it is nearer a closed site than an open one after the wobble
            // is added. With no open sites, open stays at Long.MAX_VALUE, so every column off a
            // trail is veiled.
            if (Math.sqrt((double) shut) + wobble(x, z) < Math.sqrt((double) open)) veiled.add(c);
        }
        return veiled;
    }

    /**
     * Step distance, up to {@code reach}, from each unveiled land column to the nearest veiled one.
     */
    static Map<Long, Integer> shore(Collection<Long> land, Set<Long> veiled, int reach) {
        Map<Long, Integer> shore = new HashMap<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        Set<Long> open = new HashSet<>(land);
        open.removeAll(veiled);
        for (long c : veiled) {
            for (int[] o : AROUND) {
                long n = column(x(c) + o[0], z(c) + o[1]);
                // putIfAbsent makes sure each column is queued once, at its first and smallest
                // distance.
                if (open.contains(n) && shore.putIfAbsent(n, 1) == null) queue.add(n);
            }
        }
        while (!queue.isEmpty()) {
            long c = queue.poll();
            int d = shore.get(c);
            // The search stops growing at reach, so columns further out get no entry.
            if (d == reach) continue;
            for (int[] o : AROUND) {
                long n = column(x(c) + o[0], z(c) + o[1]);
                if (open.contains(n) && shore.putIfAbsent(n, d + 1) == null) queue.add(n);
            }
        }
        return shore;
    }

    /** Land columns whose centre lies outside the given radius from the origin. */
    static Set<Long> beyond(Collection<Long> land, float radius) {
        Set<Long> veiled = new HashSet<>();
        for (long c : land) {
            float x = x(c) + 0.5f;
            float z = z(c) + 0.5f;
            if (x * x + z * z > radius * radius) veiled.add(c);
        }
        return veiled;
    }

    /** Fog start and end, pulled in by however far {@code all} exceeds {@code reach}. */
    static float[] fog(float start, float end, float reach, float all) {
        // Both ends move in by the same overshoot, so the fog band keeps its width of end - start.
        float near = start - Math.max(0f, all - reach);
        return new float[] {near, near + end - start};
    }

    /**
     * Orders the fresh columns into rings spreading out from the columns that were already there;
     * parts not touching them start from a seed, or else from the first unvisited column. Each ring
     * is split into pieces of at most {@code cap} columns.
     */
    static List<long[]> rings(Set<Long> fresh, Set<Long> before, List<Long> seeds, int cap) {
        List<Long> cells = new ArrayList<>(fresh);
        // Sorting makes both the fallback seed and the order within each ring the same on every
        // run.
        cells.sort(null);
        Map<Long, Integer> depth = new HashMap<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        for (long c : cells) {
            for (int[] o : AROUND) {
                if (before.contains(column(x(c) + o[0], z(c) + o[1]))) {
                    depth.put(c, 0);
                    queue.add(c);
                    break;
                }
            }
        }
        int deepest = spread(queue, depth, fresh, -1);
        while (depth.size() < fresh.size()) {
            Long seed = null;
            search: {
                for (long s : seeds) {
                    if (fresh.contains(s) && !depth.containsKey(s)) {
                        seed = s;
                        break search;
                    }
                }
                for (long c : cells) {
                    if (!depth.containsKey(c)) {
                        seed = c;
                        break;
                    }
                }
            }
            // Each disconnected part starts one ring deeper than the deepest ring so far, so it
            // opens only after the parts before it.
            depth.put(seed, deepest + 1);
            queue.add(seed);
            deepest = spread(queue, depth, fresh, deepest + 1);
        }
        TreeMap<Integer, List<Long>> by = new TreeMap<>();
        for (long c : cells) by.computeIfAbsent(depth.get(c), k -> new ArrayList<>()).add(c);
        List<long[]> out = new ArrayList<>();
        for (List<Long> ring : by.values()) {
            for (int i = 0; i < ring.size(); i += cap) {
                // Rings larger than cap are cut into consecutive pieces. For example, a ring of 10
                // with cap 4 gives 4, 4 and 2.
                List<Long> part = ring.subList(i, Math.min(ring.size(), i + cap));
                out.add(part.stream().mapToLong(Long::longValue).toArray());
            }
        }
        return out;
    }

    private static int spread(ArrayDeque<Long> queue, Map<Long, Integer> depth, Set<Long> fresh,
            int deepest) {
        while (!queue.isEmpty()) {
            long c = queue.poll();
            int d = depth.get(c);
            deepest = Math.max(deepest, d);
            for (int[] o : AROUND) {
                long n = column(x(c) + o[0], z(c) + o[1]);
                if (fresh.contains(n) && !depth.containsKey(n)) {
                    depth.put(n, d + 1);
                    queue.add(n);
                }
            }
        }
        return deepest;
    }
}

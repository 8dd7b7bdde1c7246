/*
 * Builds small quest books for a world preview, one for each pairing of Size and Shape, and caches
 * them in SAMPLES so each is built once. SMALL TREE comes from handwritten JSON with fixed states.
 * Every other pairing is generated: a layout method (tree, line, ring or grid) returns one Spot
 * per quest, and each Spot names its dependencies by index in that same list. The constructor
 * turns those spots into quest JSON and decodes it through Quest.CODEC. It marks the first 40% of
 * quests completed, the quests up to 70% available and the rest locked, then wraps everything in a
 * QuestBook with the single preview chapter.
 */
package dev.pellatec.embersquesting.client.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Defaults;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.StringRepresentable;

/** Sample quest chapters, in several sizes and shapes, for the world preview. */
public final class WorldSample {

    /**
     * Chapter id that every sample quest is filed under and that keys the book's chapter map.
     */
    public static final String CHAPTER = "eq_world_preview";

    /**
     * Quests for SMALL TREE; their ids are names rather than numbered ids, and each dependency
     * names a quest listed earlier.
     */
    private static final String QUESTS = """
            [
              {"id": "eq_preview_wood", "chapter": "eq_world_preview", "title": "Gather Wood", "icon": "minecraft:oak_log", "x": 0, "y": 1},
              {"id": "eq_preview_stone", "chapter": "eq_world_preview", "title": "Into Stone", "icon": "minecraft:cobblestone", "x": 2, "y": 0,
                "deps": {"all": ["eq_preview_wood"]}},
              {"id": "eq_preview_table", "chapter": "eq_world_preview", "title": "Workbench", "icon": "minecraft:crafting_table", "x": 2, "y": 2,
                "deps": {"all": ["eq_preview_wood"]}},
              {"id": "eq_preview_furnace", "chapter": "eq_world_preview", "title": "Smelting", "icon": "minecraft:furnace", "x": 4, "y": 0,
                "deps": {"all": ["eq_preview_stone"]}},
              {"id": "eq_preview_diamond", "chapter": "eq_world_preview", "title": "Diamonds", "icon": "minecraft:diamond", "x": 4, "y": 2, "shape": "diamond",
                "deps": {"all": ["eq_preview_table"]}},
              {"id": "eq_preview_bread", "chapter": "eq_world_preview", "title": "Harvest", "icon": "minecraft:wheat", "x": 2, "y": 4,
                "deps": {"all": ["eq_preview_table"]}},
              {"id": "eq_preview_iron", "chapter": "eq_world_preview", "title": "Iron Age", "icon": "minecraft:iron_ingot", "x": 6, "y": 0,
                "deps": {"all": ["eq_preview_furnace"]}},
              {"id": "eq_preview_star", "chapter": "eq_world_preview", "title": "The Goal", "icon": "minecraft:nether_star", "x": 6, "y": 2, "shape": "star",
                "deps": {"all": ["eq_preview_diamond"]}}
            ]""";

    /**
     * The iron and star quests have no entry here, so state() reports them as LOCKED.
     */
    private static final Map<String, QuestState> STATES = Map.of(
        "eq_preview_wood", QuestState.COMPLETED,
        "eq_preview_stone", QuestState.COMPLETED,
        "eq_preview_table", QuestState.COMPLETED,
        "eq_preview_furnace", QuestState.AVAILABLE,
        "eq_preview_diamond", QuestState.AVAILABLE,
        "eq_preview_bread", QuestState.AVAILABLE);

    /**
     * Each quest takes the pair at its index modulo 12, so MEDIUM and LARGE samples repeat titles;
     * for example, quest 13 reuses the pair of quest 1.
     */
    private static final String[][] ITEMS = {
        {"minecraft:oak_log", "Gather Wood"}, {"minecraft:cobblestone", "Into Stone"},
        {"minecraft:crafting_table", "Workbench"}, {"minecraft:furnace", "Smelting"},
        {"minecraft:diamond", "Diamonds"}, {"minecraft:wheat", "Harvest"},
        {"minecraft:iron_ingot", "Iron Age"}, {"minecraft:nether_star", "The Goal"},
        {"minecraft:coal", "Fuel"}, {"minecraft:glass", "Glassworks"},
        {"minecraft:redstone", "Redstone"}, {"minecraft:ender_pearl", "Far Lands"}};

    /**
     * The key is size.ordinal() * 4 + shape.ordinal(), which is distinct for each of the 16
     * pairings; for example, MEDIUM RING is 2 * 4 + 2 = 10.
     */
    private static final Map<Integer, WorldSample> SAMPLES = new ConcurrentHashMap<>();

    /**
     * Must stay below SAMPLES: static fields initialize top to bottom, and of() would find SAMPLES
     * still null if this ran first.
     */
    public static final WorldSample DEFAULT = of(Size.SMALL, Shape.TREE);

    private final Size size;
    private final Shape shape;
    private final List<Quest> quests;
    private final Map<String, QuestState> states;
    private final QuestBook book;

    private WorldSample(Size size, Shape shape) {
        this.size = size;
        this.shape = shape;
        if (size == Size.SMALL && shape == Shape.TREE) {
            quests = parse(JsonParser.parseString(QUESTS));
            states = STATES;
        } else {
            int n = size.count;
            List<Spot> spots = switch (shape) {
                // A fixed seed per pairing makes the random tree come out the same on every build.
                case TREE -> tree(n, new Random(size.ordinal() * 31L + shape.ordinal()));
                case LINE -> line(n);
                case RING -> ring(n);
                case GRID -> grid(n);
            };
            // Integer division: with 8 quests, done is 3 and open is 5, so quests 0–2 are
            // completed, 3–4 available and 5–7 locked.
            int done = n * 4 / 10; // completed
            int open = n * 7 / 10; // completed + currently available

            JsonArray json = new JsonArray();
            Map<String, QuestState> table = new HashMap<>();
            for (int i = 0; i < n; i++) {
                Spot spot = spots.get(i);
                String[] item = ITEMS[i % ITEMS.length];

                JsonObject quest = new JsonObject();
                quest.addProperty("id", id(i));
                quest.addProperty("chapter", CHAPTER);
                quest.addProperty("title", item[1]);
                quest.addProperty("icon", item[0]);
                quest.addProperty("x", spot.x);
                quest.addProperty("y", spot.y);
                // The last available quest is drawn as a diamond and the final quest as a star.
                if (i == open - 1) quest.addProperty("shape", "diamond");
                else if (i == n - 1) quest.addProperty("shape", "star");

                if (!spot.deps.isEmpty()) {
                    JsonArray refs = new JsonArray();
                    spot.deps.forEach(dep -> refs.add(id(dep)));
                    JsonObject deps = new JsonObject();
                    // Only the ring's closing quest and every grid cell use "any"; all other
                    // generated quests need every listed dependency.
                    deps.add(spot.any ? "any" : "all", refs);
                    quest.add("deps", deps);
                }
                json.add(quest);
                // The index can stand for progress order because every layout adds a quest only
                // after the quests it depends on.
                table.put(id(i), i < done ? QuestState.COMPLETED : i < open ? QuestState.AVAILABLE : QuestState.LOCKED);
            }
            quests = parse(json);
            states = Map.copyOf(table);
        }

        // Both branches reach this line, so every sample has a book with one chapter and its
        // quests indexed by id.
        book = new QuestBook(Map.of(CHAPTER, chapter()), QuestBook.index(quests, Quest::id), Map.of(), List.of());
    }

    public static WorldSample of(Size size, Shape shape) {
        // computeIfAbsent builds each pairing at most once, and later calls get the same instance.
        return SAMPLES.computeIfAbsent(size.ordinal() * Shape.values().length + shape.ordinal(),
            key -> new WorldSample(size, shape));
    }

    public Size size() { return size; }

    public Shape shape() { return shape; }

    public Chapter chapter() {
        return new Chapter(CHAPTER, "Preview", "minecraft:grass_block", 0, Scope.SOLO,
            List.of(), "", "main", "", Defaults.NONE, "");
    }

    public List<Quest> quests() { return quests; }

    /**
     * Any id without an entry, including ids from other books, counts as LOCKED.
     */
    public QuestState state(String questId) { return states.getOrDefault(questId, QuestState.LOCKED); }

    QuestBook book() { return book; }

    private static List<Quest> parse(JsonElement json) {
        // getOrThrow throws if the JSON doesn't decode, so computeIfAbsent then stores nothing for
        // that pairing.
        return Quest.CODEC.listOf().parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    /**
     * Both quest ids and dependency references go through this function, so they match; for
     * example, quest 5 becomes eq_preview_5.
     */
    private static String id(int i) { return "eq_preview_" + i; }

    /**
     * deps are indexes of earlier spots in the same list, and any picks "any" over "all" for them.
     */
    private record Spot(double x, double y, List<Integer> deps, boolean any) {}

    /** A quest tree: every node grows from one parent; the root has 2 children, the others 1 to 3. */
    private static List<Spot> tree(int n, Random random) {
        // parent[i] is node i's parent, and parents walks the nodes in creation order as the next
        // one to get children, so the tree fills breadth first with every parent index below its
        // child's.
        int[] parent = new int[n];
        int parents = 0;
        int made = 1; // the root is node 0
        while (made < n) {
            // A draw of 0–4 gives 1 child, 5–8 gives 2 and 9 gives 3; the root still draws but
            // always gets 2.
            int choice = random.nextInt(10);
            int branches = parents == 0 ? 2 : choice < 5 ? 1 : choice < 9 ? 2 : 3;
            // The made < n check cuts the last parent's branches short once n nodes exist.
            for (int b = 0; b < branches && made < n; b++) parent[made++] = parents;
            parents++;
        }
        List<List<Integer>> kids = new ArrayList<>();
        int[] depth = new int[n];
        for (int i = 0; i < n; i++) {
            kids.add(new ArrayList<>());
            if (i > 0) {
                kids.get(parent[i]).add(i); // children are created in left-to-right order
                depth[i] = depth[parent[i]] + 1;
            }
        }
        double[] row = new double[n];
        // A one-element array lets the recursive place calls share one counter for the next free
        // row.
        double[] next = new double[1];
        place(0, kids, row, next); // a parent sits centred over its children

        List<Spot> spots = new ArrayList<>();
        // Depth sets the column, two units apart, and place supplies the row.
        for (int i = 0; i < n; i++) spots.add(new Spot(depth[i] * 2, row[i], i == 0 ? List.of() : List.of(parent[i]), false));
        return spots;
    }

    /**
     * Lays out the tree in post-order: leaves take rows 0, 2, 4 and so on in visiting order, and a
     * parent takes the midpoint of its first and last child, so a parent over leaves at rows 2 and
     * 6 sits at row 4.
     */
    private static void place(int i, List<List<Integer>> kids, double[] row, double[] next) {
        List<Integer> ks = kids.get(i);
        if (ks.isEmpty()) {
            row[i] = next[0];
            next[0] += 2;
            return;
        }
        ks.forEach(k -> place(k, kids, row, next));
        row[i] = (row[ks.getFirst()] + row[ks.getLast()]) / 2;
    }

    /**
     * A single chain laid out back and forth row by row, with one side quest branching off the
     * last available quest.
     */
    private static List<Spot> line(int n) {
        // One quest is held back for the side branch.
        int chain = n - 1;
        // For 8 quests the chain is 7 and sqrt(14) rounds up to 4 columns; the count is never
        // below 3.
        int columns = Math.max(3, (int) Math.ceil(Math.sqrt(chain * 2)));
        // Same as open - 1 in the constructor; for 8 quests it is 4.
        int branchAt = (n * 7 / 10) - 1; // the last available quest
        List<Spot> spots = new ArrayList<>();
        for (int i = 0; i < chain; i++) {
            int row = i / columns;
            int col = i % columns;
            double x = (row % 2 == 0 ? col : columns - 1 - col) * 2; // runs back and forth row by row
            // after the side quest every index is shifted by one
            List<Integer> deps = i == 0 ? List.of() : List.of(i - 1 > branchAt ? i : i - 1);
            // Rows are 4 apart, leaving room for the side quest 2 above or below.
            spots.add(new Spot(x, row * 4, deps, false));
            if (i == branchAt) { // this quest also opens a side quest off the chain
                // At the first cell of a later row the chain comes straight down from the row
                // above, so the side quest goes below instead of onto that link.
                boolean onEdge = i % columns == 0 && row > 0;
                spots.add(new Spot(x, row * 4 + (onEdge ? 2 : -2), List.of(i), false));
            }
        }
        return spots;
    }

    /**
     * An entry quest in the middle opens the top of a ring; the ring splits both ways and meets
     * again at a last quest that either side can unlock.
     */
    private static List<Spot> ring(int n) {
        int cycle = n - 1;
        // Gives about 2.5 units of circumference per quest, with a floor of 2.5; for 8 quests, 7 *
        // 2.5 / 2π ≈ 2.79.
        double radius = Math.max(2.5, cycle * 2.5 / (2 * Math.PI));
        int rest = cycle - 2; // quests around the ring, without the first and the last
        // With an odd count, left gets the extra quest; for 8 quests, rest is 5, right is 2 and
        // left is 3.
        int right = rest / 2;
        int left = (rest + 1) / 2;
        List<Spot> spots = new ArrayList<>();
        spots.add(new Spot(0, 0, List.of(), false)); // the entry, over the ring's centre
        spots.add(around(0, cycle, radius, List.of(0), false));
        // up and down hold the list index of the newest quest on each side; both start at the
        // ring's first quest, index 1.
        int up = 1;
        int down = 1;
        for (int i = 1; i <= left; i++) { // each side grows from the ring's first quest
            // Steps 1, 2, … run one way from the top and steps cycle - 1, cycle - 2, … run the
            // other, so every dependency is already in the list.
            spots.add(around(i, cycle, radius, List.of(up), false));
            up = spots.size() - 1;
            if (i <= right) {
                spots.add(around(cycle - i, cycle, radius, List.of(down), false));
                down = spots.size() - 1;
            }
        }
        // left + 1 equals cycle - right - 1, the one step left between the sides; when right is 0,
        // down is still 1.
        spots.add(around(left + 1, cycle, radius, List.of(up, down), true));
        return spots;
    }

    private static Spot around(int step, int cycle, double radius, List<Integer> deps, boolean any) {
        double angle = -Math.PI / 2 + 2 * Math.PI * step / cycle; // the ring starts at the top and runs right
        // Coordinates round to the nearest half unit, so 2.79 becomes 3.0.
        return new Spot(Math.round(Math.cos(angle) * radius * 2) / 2D,
                Math.round(Math.sin(angle) * radius * 2) / 2D, deps, any);
    }

    /** Each cell opens once the quest to its left or the one above is done — "any" logic throughout. */
    private static List<Spot> grid(int n) {
        // For 8 quests this gives 3 columns: two full rows and a last row of two cells.
        int columns = (int) Math.ceil(Math.sqrt(n));
        // Number the cells diagonal by diagonal, so every quest comes after the ones it needs.
        List<int[]> cells = new ArrayList<>();
        for (int i = 0; i < n; i++) cells.add(new int[] {i % columns, i / columns});
        // The left and upper neighbours lie one diagonal lower, so they sort first; for 8 quests,
        // cell (1,1) gets index 4, after (1,0) at 1 and (0,1) at 2.
        cells.sort(Comparator.comparingInt((int[] c) -> c[0] + c[1]).thenComparingInt(c -> c[1]));
        Map<Integer, Integer> idAt = new HashMap<>();
        // Maps a cell's row-major number to its index after sorting, which the dependency lookups
        // below need.
        for (int i = 0; i < n; i++) idAt.put(cells.get(i)[1] * columns + cells.get(i)[0], i);

        List<Spot> spots = new ArrayList<>();
        for (int[] c : cells) {
            List<Integer> deps = new ArrayList<>();
            // The left and upper cells always exist here, because rows fill from the left and
            // every row above the last is full.
            if (c[0] > 0) deps.add(idAt.get(c[1] * columns + c[0] - 1));
            if (c[1] > 0) deps.add(idAt.get((c[1] - 1) * columns + c[0]));
            spots.add(new Spot(c[0] * 2, c[1] * 2, deps, true));
        }
        return spots;
    }

    /** How many quests the preview contains. */
    public enum Size implements StringRepresentable {
        TINY(4), SMALL(8), MEDIUM(16), LARGE(32);

        private final int count;

        Size(int count) { this.count = count; }

        public int count() { return count; }

        @Override
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    /** How those quests hang together. */
    public enum Shape implements StringRepresentable {
        TREE, LINE, RING, GRID;

        @Override
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}

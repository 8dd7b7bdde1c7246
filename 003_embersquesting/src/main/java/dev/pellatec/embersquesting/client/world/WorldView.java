package dev.pellatec.embersquesting.client.world;

import com.lowdragmc.lowdraglib2.client.scene.SceneRenderContext;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.SceneEditor;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.math.Ray;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.client.ui.ClickActions;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.QuestWindow;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.BlockClick;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Lines;
import dev.pellatec.embersquesting.quest.Marker;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.tasks.BlockRef;

import dev.vfyjxf.taffy.style.TaffyPosition;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The chapter world view: the quest map raised into a small voxel world by {@link WorldBuilder}
 * and shown through LDLib2's scene renderer. Quests stand on pedestals, a figure walks to the
 * quest picked, land beyond the open quests stays under a veil, and the theme's mobs, blocks and
 * machines come alive. Worlds are built on the mesher thread and kept, so a chapter shown again
 * opens at once.
 */
public final class WorldView extends UIElement {

    /** The id a world definition is checked and previewed under before it has a file. */
    public static final Identifier PREVIEW_ID = Identifier.fromNamespaceAndPath("embersquesting", "preview");

    /** Built worlds kept with their meshes. */
    private static final int KEEP = 4;
    /** The camera a world opens with: looking down the diagonal, a little steeper than isometric. */
    private static final float YAW = -135, PITCH = 35;
    /** Share of the open area a fitted view fills. */
    private static final float FILL = 0.85f;
    private static final float MIN_ZOOM = 3;
    /** Orthographic clip depth either side of the eye. */
    private static final int DEPTH = 256;
    /** The figure's pace in blocks per tick, a walk at view scale. */
    private static final double WALK = 0.17;
    /** Columns opened per reveal step, and the ticks between steps. */
    private static final int CAP = 48, REVEAL = 2;
    /** Ticks an ambient particle is reckoned to stay aloft. */
    private static final int LIFE = 60;
    /** A click may drift this many GUI pixels between press and release. */
    private static final int SLOP = 4;

    /** Saved cameras by chapter. */
    private static final Map<String, Saved> VIEWS = new HashMap<>();
    /** Built worlds by what they were built from, least recently shown first. */
    private static final LinkedHashMap<Key, Built> KEPT = new LinkedHashMap<>(16, 0.75f, true);
    /** When each view last drew, so the per-frame passes see every world on screen. */
    private static final Map<WorldView, Long> DRAWN = new WeakHashMap<>();
    /** The eye's distance from the world being drawn, while a world view draws. */
    private static float fog;

    /** What a world is built from; equal keys build equal worlds. */
    private record Key(String chapter, Identifier theme, WorldDef def, String world, String icon,
            List<WorldBuilder.Node> nodes) {}

    /** A chapter to show, its quests and where their states come from. */
    private record Source(Key key, Chapter chapter, WorldTheme theme, List<Quest> quests, QuestBook book,
            Function<String, QuestState> states) {}

    private record Saved(Vector3f center, float zoom, float yaw, float pitch) {}

    private final Consumer<String> click;
    private Runnable leave = () -> {};
    private final UIElement overlay = new UIElement() {
        @Override
        public void drawBackgroundAdditional(IGUIContext context) {
            if (context instanceof GUIContext ctx && built != null) overlay(built, ctx);
        }
    };

    private @Nullable Source source;
    private @Nullable Built built;
    private @Nullable Future<Built> pending;
    private @Nullable Key pendingKey;
    /** A camera move waiting for the view to have a size. */
    private @Nullable Runnable aiming;
    private Map<String, QuestState> states = Map.of();
    private final Map<String, Integer> glow = new HashMap<>();
    private final ArrayDeque<long[]> reveals = new ArrayDeque<>();
    private float coverLeft, coverTop, coverRight, coverBottom;
    private @Nullable String selected, marked, recalled;
    private @Nullable String hoverSite;
    private @Nullable LivingEntity hoverMob;
    private @Nullable BlockPos hoverBlock;
    private double downX, downY;
    private int pressed = -1;
    private int ticks;

    /** The figure: the player walking the world, drawn at the mobs' scale. */
    private @Nullable RemotePlayer figure;
    private boolean figureBroken;
    private final ArrayDeque<int[]> path = new ArrayDeque<>();
    private @Nullable WorldBuilder.Site resting, heading;
    /** The quest opened once the figure arrives. */
    private @Nullable String waiting;
    private long stepped;

    private float alive;
    private int markers, blank;
    private long plan, raise, power, compile;
    private float slowest;
    private long lastFrame;

    public WorldView(Consumer<String> click) {
        this.click = click;
        addClass("eq_world_view");
        // The view fills what it sits in; the parts drawn over it are reported through cover().
        layout(l -> l.positionType(TaffyPosition.ABSOLUTE).left(0).top(0).widthPercent(100).heightPercent(100));
        overlay.setAllowHitTest(false);
        overlay.layout(l -> l.positionType(TaffyPosition.ABSOLUTE).left(0).top(0).widthPercent(100).heightPercent(100));
        addChild(overlay);
        addEventListener("tick", e -> advance());
        addEventListener("mouseDown", e -> {
            double[] at = QuestWindow.cursor();
            downX = at[0];
            downY = at[1];
            pressed = e.button;
        });
        addEventListener("mouseUp", e -> {
            double[] at = QuestWindow.cursor();
            // Only a left press released where it started is a click; anything else turned the
            // camera.
            if (e.button == pressed && e.button == 0 && Math.abs(at[0] - downX) <= SLOP
                    && Math.abs(at[1] - downY) <= SLOP) press();
            pressed = -1;
        });
        addEventListener("hoverTooltips", e -> {
            var b = built;
            if (b == null || source == null || !b.theme.def().display().tooltips()) return;
            var quest = hoverSite == null ? null : quest(hoverSite);
            if (quest != null) {
                e.hoverTooltips = HoverTooltips.create(QuestNode.tooltip(quest, state(quest.id())).toArray());
            } else if (hoverBlock != null) {
                var rule = rule(b, hoverBlock);
                if (rule != null && !rule.tooltip().isEmpty()) e.hoverTooltips = HoverTooltips.create(rule.tooltip().stream()
                        .map(line -> Description.line(line, b.world.registryAccess())).toArray());
            }
        });
    }

    // ---------------------------------------------------------------- what is shown

    /** Shows a chapter of the client's book, building its world if need be; null shows nothing. */
    public void show(@Nullable String chapterId) {
        var book = ClientQuests.book();
        var chapter = chapterId == null ? null : book.chapters().get(chapterId);
        if (chapter == null) {
            load(null);
            return;
        }
        load(source(chapter, WorldTheme.of(chapter),
                book.quests().values().stream().filter(q -> q.chapter().equals(chapterId)).toList(),
                book, ClientQuests::state));
    }

    /** Previews a world definition on the default sample; null clears the preview. */
    public void preview(@Nullable WorldDef def) {
        preview(def, WorldSample.DEFAULT);
    }

    /** Previews a world definition on a sample chapter; a null definition clears the preview. */
    public void preview(@Nullable WorldDef def, WorldSample sample) {
        load(def == null ? null : source(sample.chapter(), new WorldTheme(PREVIEW_ID, def), sample.quests(),
                sample.book(), sample::state));
    }

    private static Source source(Chapter chapter, WorldTheme theme, List<Quest> quests, QuestBook book,
            Function<String, QuestState> states) {
        var nodes = quests.stream().map(q -> node(q, book)).toList();
        // The chapter's world and icon are in the key since they can change the ground of a theme
        // with the same id and definition.
        return new Source(new Key(chapter.id(), theme.id(), theme.def(), chapter.world(), chapter.icon(), nodes),
                chapter, theme, quests, book, states);
    }

    /** A quest as the builder takes it: a star stands as the goal, a diamond as a challenge, no shape as a pad. */
    private static WorldBuilder.Node node(Quest quest, QuestBook book) {
        var deps = Stream.of(quest.deps().all(), quest.deps().any(), quest.deps().min())
                .flatMap(List::stream).map(book::canonical).filter(Objects::nonNull).distinct().toList();
        int design = switch (quest.shape()) {
            case "star" -> 1;
            case "diamond" -> 2;
            case "none" -> 3;
            default -> 0;
        };
        return new WorldBuilder.Node(quest.id(), quest.x(), quest.y(), deps,
                quest.reveal().lines().in() != Lines.Mode.NEVER, design, WorldBuilder.kind(quest));
    }

    private void load(@Nullable Source next) {
        source = next;
        if (next == null) {
            pending = null;
            swap(null);
            return;
        }
        if (built != null && built.key.equals(next.key())) return;
        var kept = KEPT.get(next.key());
        if (kept != null) {
            install(kept);
            return;
        }
        if (pending != null && next.key().equals(pendingKey)) return;
        // The old world leaves at once, so the sky stands in while the new one is built instead
        // of the wrong chapter.
        swap(null);
        var key = next.key();
        var theme = next.theme();
        pendingKey = key;
        blank = 0;
        pending = WorldMesher.submit(() -> build(key, theme));
    }

    /** Plans and raises a world, on the mesher thread; nothing else sees it until it is installed. */
    private static Built build(Key key, WorldTheme theme) {
        long start = System.nanoTime();
        var layout = WorldBuilder.plan(key.nodes(), key.chapter(), theme);
        long planned = System.nanoTime();
        var b = new Built(key, theme, layout);
        var world = b.world;
        WorldBuilder.raise(layout, theme, new WorldBuilder.Placer() {
            private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

            @Override
            public void put(int x, int y, int z, BlockState state) {
                world.setBlock(new BlockPos(x, y, z), state, 18);
            }

            @Override
            public BlockState get(int x, int y, int z) {
                return world.getBlockState(at.set(x, y, z));
            }

            @Override
            public WorldStructures.Structure structure(String id) {
                return WorldStructures.get(id);
            }

            @Override
            public void entity(int x, int y, int z, WorldStructures.Part part) {
                world.machines.load(new WorldMachines.Load(new BlockPos(x, y, z), part.state().getBlock(),
                        part.nbt(), part.client()));
            }
        });
        for (int z = layout.minZ; z < layout.minZ + layout.d; z++) {
            for (int x = layout.minX; x < layout.minX + layout.w; x++) {
                int i = layout.at(x, z);
                if (!layout.land[i]) continue;
                long column = WorldReveal.column(x, z);
                b.land.add(column);
                // The veil cuts a column down to its ground, so its floor is the ground level.
                world.floors.put(column, layout.level[i]);
            }
        }
        for (BlockPos pos : world.core) if (exposed(world, pos)) b.shell.add(pos);
        // The spot over each pedestal is drawn even while empty, so a marker put there later
        // needs no new block set.
        for (var site : layout.sites()) b.shell.add(top(site));
        b.terrain = WorldMobs.scan(theme, layout, world);
        b.plan = (planned - start) / 1_000_000;
        b.raise = (System.nanoTime() - planned) / 1_000_000;
        return b;
    }

    /**
     * Whether any face of the block can be seen. Anything above a column's ground may go under
     * the veil, so it never counts as covering what it touches.
     */
    private static boolean exposed(Diorama world, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (!world.getBlockState(n).isSolidRender()
                    || n.getY() > world.floors.getOrDefault(WorldReveal.column(n.getX(), n.getZ()), Integer.MAX_VALUE)) {
                return true;
            }
        }
        return false;
    }

    /** Takes the finished build when it is for what is still wanted. */
    private void finish() {
        var job = pending;
        pending = null;
        try {
            var b = Objects.requireNonNull(job).get();
            if (source != null && b.key.equals(source.key())) install(b);
            else release(b);
        } catch (InterruptedException | ExecutionException e) {
            Constants.LOGGER.warn("Could not build the world view for chapter {}",
                    pendingKey == null ? "-" : pendingKey.chapter(), e);
        }
    }

    /** Puts a built world on show: machines start and its stage is made the first time. */
    private void install(Built b) {
        if (b.stage == null) {
            long start = System.nanoTime();
            WorldMachines.start(b.world, b.world.machines);
            long powered = System.nanoTime();
            b.power = (powered - start) / 1_000_000;
            b.stage = new Stage(b);
            b.compile = (System.nanoTime() - powered) / 1_000_000;
        }
        plan = b.plan;
        raise = b.raise;
        power = b.power;
        compile = b.compile;
        slowest = 0;
        KEPT.put(b.key, b);
        trim();
        // A world moves to the view that asks for it, such as the screen that replaced the last.
        if (b.shownBy != null && b.shownBy != this) b.shownBy.swap(null);
        swap(b);
        var src = Objects.requireNonNull(source);
        update(b, false);
        b.live.clear();
        for (BlockPos pos : b.shell) {
            if (WorldBlocks.usable(b.world, pos) || WorldMachines.usable(b.world, pos) || rule(b, pos) != null) {
                b.live.add(pos);
            }
        }
        var saved = VIEWS.get(src.key().chapter());
        var center = src.chapter().centerOn().orElse(null);
        var centerSite = b.layout.site(src.chapter().centerQuest());
        if (saved != null) {
            aim(() -> {
                var scene = stage(b).scene;
                scene.setCameraYawAndPitch(saved.yaw(), saved.pitch());
                scene.setZoom(saved.zoom());
                scene.setCenter(saved.center());
            });
        } else if (centerSite != null) {
            focus(centerSite.id());
        } else if (center != null && center.quest().isEmpty()) {
            // A point center is in chapter units, placed like a node's middle.
            var layout = b.layout;
            aim(() -> aim(b, new Vector3f(layout.cellX(center.x() + 0.5f), 1.5f, layout.cellZ(center.y() + 0.5f)),
                    stage(b).scene.getZoom()));
        } else {
            fit();
        }
        // The figure comes back where it was recalled, or starts at the chapter's centre quest or
        // its first open quest.
        var start = recalled != null ? b.layout.site(recalled) : centerSite;
        if (start == null || hidden(b, start)) {
            start = b.layout.sites().stream().filter(s -> !hidden(b, s)).findFirst().orElse(null);
        }
        if (start != null) place(b, start);
        if (recalled != null) selected = recalled;
        recalled = null;
    }

    /** Changes the world on show; the old one stays kept, or is released when it is not. */
    private void swap(@Nullable Built b) {
        var old = built;
        if (old != null) {
            removeChild(stage(old));
            stage(old).view = null;
            old.shownBy = null;
            if (!KEPT.containsValue(old)) release(old);
        }
        built = b;
        figure = null;
        figureBroken = false;
        path.clear();
        resting = heading = null;
        waiting = null;
        hoverSite = null;
        hoverMob = null;
        hoverBlock = null;
        reveals.clear();
        glow.clear();
        states = Map.of();
        if (b != null) {
            b.shownBy = this;
            stage(b).view = this;
            addChildAt(stage(b), 0);
        }
    }

    private static void trim() {
        Iterator<Built> it = KEPT.values().iterator();
        while (KEPT.size() > KEEP && it.hasNext()) {
            var b = it.next();
            it.remove();
            if (b.shownBy == null) release(b);
        }
    }

    private static void release(Built b) {
        if (b.mobs != null) b.mobs.clear();
        if (b.stage != null) renderer(b.stage.scene).releaseResource();
    }

    /** Drops every kept world, saved camera and machine state; built worlds are made again. */
    public static void forget() {
        VIEWS.clear();
        KEPT.values().forEach(b -> {
            if (b.shownBy == null) release(b);
        });
        KEPT.clear();
        WorldMachines.forget();
        WorldBlocks.clear();
    }

    /** How far a world view's eye stands from the world it draws, while it draws; 0 otherwise. */
    public static float particleFog() {
        return fog;
    }

    // ---------------------------------------------------------------- ticking

    private void advance() {
        if (pending != null && pending.isDone()) finish();
        var b = built;
        if (b == null || source == null || !isDisplayed()) return;
        ticks++;
        update(b, true);
        if (!reveals.isEmpty() && ticks % REVEAL == 0) {
            for (long column : reveals.removeFirst()) b.world.veiled.remove(column);
            remesh(b);
        }
        var map = ClientSettings.get().map();
        if (map.mobs() && b.mobs == null && !b.crowdFailed) {
            try {
                b.mobs = new WorldMobs(b.theme, b.layout, b.world, b.key.chapter().hashCode(),
                        Objects.requireNonNull(b.terrain));
            } catch (RuntimeException e) {
                b.crowdFailed = true;
                Constants.LOGGER.warn("Could not put mobs in the world view", e);
            }
        } else if (!map.mobs() && b.mobs != null) {
            b.mobs.clear();
            b.mobs = null;
        }
        walk(b);
        if (b.mobs != null) {
            if (figure != null) b.mobs.player(figure.getX(), figure.getY(), figure.getZ());
            else b.mobs.lose();
        }
        WorldMachines.tick(b.world, b.world.machines);
        particles(b);
        var sounds = b.theme.def().sounds().orElse(null);
        // Every five seconds one chance in `odds` of a sound, and one of those in four the rare one.
        if (sounds != null && map.sounds() && ticks % 100 == 0 && b.world.random.nextInt(sounds.odds()) == 0) {
            var id = Identifier.tryParse(b.world.random.nextInt(4) == 0 ? sounds.rare() : sounds.common());
            if (id != null) BuiltInRegistries.SOUND_EVENT.getOptional(id).ifPresent(sound ->
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0F, 0.25F)));
        }
    }

    /** Follows the quests' states: the veil, the glow, the markers and a burst for each quest done. */
    private void update(Built b, boolean animate) {
        var src = Objects.requireNonNull(source);
        Map<String, QuestState> now = new HashMap<>();
        for (Quest q : src.quests()) now.put(q.id(), src.states().apply(q.id()));
        if (now.equals(states)) return;
        var before = states;
        states = now;
        var map = ClientSettings.get().map();
        var display = b.theme.def().display();
        var marker = src.chapter().marker();
        glow.clear();
        for (var site : b.layout.sites()) {
            var state = now.get(site.id());
            int color = display.glow() ? WorldGlow.color(state, state == QuestState.COMPLETED, map.pedestals(), b.theme.tint()) : 0;
            if (marker.type() == Marker.Type.GLOW && marked(state, marker)) {
                color = 0x66000000 | marker.color().orElse(WorldGlow.ACCENT) & 0xFFFFFF;
            }
            if (color != 0) glow.put(site.id(), color);
            boolean done = state == QuestState.COMPLETED || state == QuestState.CLAIMED;
            var was = before.get(site.id());
            if (animate && display.celebration() && done && was != QuestState.COMPLETED && was != QuestState.CLAIMED) {
                burst(b, site);
            }
        }
        veil(b, now, animate && !before.isEmpty());
        mark(b, now, marker);
    }

    /**
     * Veils the land nearer closed quests than open ones. A quest counts as open once it is not
     * locked, or once everything it needs is, so the next step ahead shows too. Land that opens
     * while the view is up comes out ring by ring from the land already shown.
     */
    private void veil(Built b, Map<String, QuestState> now, boolean animate) {
        var src = Objects.requireNonNull(source);
        Set<String> open = new HashSet<>();
        for (Quest q : src.quests()) if (WorldReveal.open(q, now.get(q.id()))) open.add(q.id());
        Set<String> seen = new HashSet<>(open);
        for (Quest q : src.quests()) {
            if (WorldReveal.next(q.deps(), ref -> open.contains(src.book().canonical(ref)))) seen.add(q.id());
        }
        List<int[]> sites = new ArrayList<>();
        List<Long> seeds = new ArrayList<>();
        for (var site : b.layout.sites()) {
            boolean on = seen.contains(site.id());
            sites.add(new int[] {site.x(), site.z(), on ? 1 : 0});
            if (on) seeds.add(WorldReveal.column(site.x(), site.z()));
        }
        List<Integer> trails = new ArrayList<>();
        for (var route : b.layout.routes()) {
            if (seen.contains(route.from()) && seen.contains(route.to())) for (int cell : route.cells()) trails.add(cell);
        }
        Set<Long> want = WorldReveal.lobes(b.land, sites, trails);
        var veiled = b.world.veiled;
        // A reveal still running is finished first, so the rings below start from settled land.
        boolean changed = !reveals.isEmpty();
        while (!reveals.isEmpty()) for (long column : reveals.removeFirst()) veiled.remove(column);
        Set<Long> fresh = new HashSet<>();
        for (long column : veiled) if (!want.contains(column)) fresh.add(column);
        changed |= !fresh.isEmpty();
        for (long column : want) changed |= veiled.add(column);
        if (animate && !fresh.isEmpty()) {
            Set<Long> shown = new HashSet<>(b.land);
            shown.removeAll(veiled);
            reveals.addAll(WorldReveal.rings(fresh, shown, seeds, CAP));
        } else {
            fresh.forEach(veiled::remove);
        }
        if (changed) remesh(b);
    }

    /** Sets the chapter's banner or block marker over the quests it marks, and clears it elsewhere. */
    private void mark(Built b, Map<String, QuestState> now, Marker marker) {
        BlockState block = switch (marker.type()) {
            case BANNER -> BannerBlock.byColor(b.theme.banner()).defaultBlockState();
            case BLOCK -> marker.block().isEmpty() ? null : WorldDefs.state(marker.block());
            default -> null;
        };
        boolean changed = false;
        for (var site : b.layout.sites()) {
            var pos = top(site);
            var here = b.world.getBlockState(pos);
            boolean want = block != null && marked(now.get(site.id()), marker);
            // Only an empty spot or a marker is touched, so nothing the builder put there is lost.
            if (want && here.isAir()) changed |= b.world.setBlock(pos, block, 18);
            else if (!want && (here == block || here.getBlock() instanceof BannerBlock)) {
                changed |= b.world.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
            }
        }
        if (changed) remesh(b);
    }

    /** Whether a quest carries the chapter's marker: once available, and while in progress if it says so. */
    private static boolean marked(@Nullable QuestState state, Marker marker) {
        return state == QuestState.AVAILABLE || marker.progress() && state == QuestState.IN_PROGRESS;
    }

    private void particles(Built b) {
        var def = b.theme.def();
        var random = b.world.random;
        alive *= 1 - 1f / LIFE;
        if (def.display().particles() && !b.land.isEmpty()) {
            if (b.mote == null) b.mote = ambient(def.particles());
            while (alive < def.particles().count()) {
                long column = b.land.get(random.nextInt(b.land.size()));
                if (!b.world.veiled.contains(column)) {
                    b.world.addParticle(b.mote, WorldReveal.x(column) + random.nextDouble(),
                            b.world.floors.get(column) + 1.5 + random.nextDouble() * 5,
                            WorldReveal.z(column) + random.nextDouble(), 0, 0, 0);
                }
                alive++;
            }
        }
        if (ticks % 10 != 0) return;
        var marker = Objects.requireNonNull(source).chapter().marker();
        ParticleOptions marking = marker.type() == Marker.Type.PARTICLES ? marking(marker, b.theme) : null;
        for (var site : b.layout.sites()) {
            if (hidden(b, site)) continue;
            var state = states.get(site.id());
            double y = 1 + site.top() + 0.4;
            if (marking != null && marked(state, marker)) {
                b.world.addParticle(marking, site.x() + 0.5, y, site.z() + 0.5, 0, 0.04, 0);
            }
            if (def.display().sparks() && state == QuestState.COMPLETED) {
                b.world.addParticle(ParticleTypes.END_ROD, site.x() + random.nextDouble(), y + random.nextDouble(),
                        site.z() + random.nextDouble(), 0, 0.02, 0);
            }
        }
    }

    /** The particle a theme's style floats; dust and motes take the theme's colour. */
    private static ParticleOptions ambient(WorldDef.Particles particles) {
        return switch (particles.style()) {
            case "fireflies" -> ParticleTypes.FIREFLY;
            case "embers" -> ParticleTypes.SMALL_FLAME;
            case "deep_embers" -> ParticleTypes.LAVA;
            case "void" -> ParticleTypes.PORTAL;
            case "dust" -> new DustParticleOptions(particles.color() & 0xFFFFFF, 1.0F);
            case "sand" -> new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState());
            case "snow" -> ParticleTypes.SNOWFLAKE;
            case "spores" -> ParticleTypes.SPORE_BLOSSOM_AIR;
            case "souls" -> ParticleTypes.SOUL;
            case "bubbles" -> ParticleTypes.BUBBLE_POP;
            default -> new DustParticleOptions(particles.color() & 0xFFFFFF, 0.6F);
        };
    }

    /** The marker's particle: one without options as named, or dust in the marker's colour. */
    private static ParticleOptions marking(Marker marker, WorldTheme theme) {
        var id = Identifier.tryParse(marker.particle());
        var type = id == null ? null : BuiltInRegistries.PARTICLE_TYPE.getOptional(id).orElse(null);
        if (type instanceof SimpleParticleType simple) return simple;
        return new DustParticleOptions(marker.color().orElse(theme.tint()) & 0xFFFFFF, 1.0F);
    }

    private static void burst(Built b, WorldBuilder.Site site) {
        var random = b.world.random;
        for (int i = 0; i < 12; i++) {
            b.world.addParticle(ParticleTypes.HAPPY_VILLAGER, site.x() + random.nextDouble(),
                    1 + site.top() + random.nextDouble(), site.z() + random.nextDouble(), 0, 0.05, 0);
        }
        if (b.mobs != null) b.mobs.alert(site.x() + 0.5, 1 + site.top(), site.z() + 0.5);
    }

    private static void remesh(Built b) {
        stage(b).scene.needCompileCache();
    }

    // ---------------------------------------------------------------- the figure

    /** Puts the figure beside a pedestal at once, resting there. */
    private void place(Built b, WorldBuilder.Site site) {
        int[] cell = beside(b, site, site.x(), site.z());
        if (cell == null) return;
        if (figure == null) {
            var world = b.world;
            figure = new RemotePlayer(DummyWorld.ClientSupport.asClientWorld(world), Minecraft.getInstance().getGameProfile());
        }
        path.clear();
        figure.setPos(cell[0] + 0.5, stand(b, cell[0], cell[1]), cell[1] + 0.5);
        figure.setOldPosAndRot();
        face(site);
        resting = site;
        heading = null;
    }

    /** Sends the figure to a pedestal; true when it has a walk ahead of it. */
    private boolean go(Built b, WorldBuilder.Site site) {
        if (figure == null || heading == null && resting == site) {
            if (figure == null) place(b, site);
            return false;
        }
        int fx = Mth.floor(figure.getX()), fz = Mth.floor(figure.getZ());
        int[] goal = beside(b, site, fx, fz);
        var found = goal == null ? null : WorldWalk.find((x, z) -> walkable(b, x, z), fx, fz, goal[0], goal[1], 10,
                4 * (Math.abs(goal[0] - fx) + Math.abs(goal[1] - fz)) + 40);
        if (found == null) {
            // No way over the land: the figure steps straight there.
            place(b, site);
            return false;
        }
        if (resting != null && resting != site) leave.run();
        resting = null;
        heading = site;
        path.clear();
        path.addAll(found);
        if (path.isEmpty()) arrive();
        return heading != null;
    }

    private void walk(Built b) {
        var f = figure;
        if (f == null) return;
        f.setOldPosAndRot();
        stepped = Util.getMillis();
        var cell = path.peekFirst();
        if (cell == null) return;
        double tx = cell[0] + 0.5, tz = cell[1] + 0.5;
        double dx = tx - f.getX(), dz = tz - f.getZ(), len = Math.sqrt(dx * dx + dz * dz);
        float y = stand(b, cell[0], cell[1]);
        if (len <= WALK) {
            f.setPos(tx, Float.isNaN(y) ? f.getY() : y, tz);
            path.removeFirst();
        } else {
            f.setPos(f.getX() + dx / len * WALK, Float.isNaN(y) ? f.getY() : y, f.getZ() + dz / len * WALK);
        }
        if (len > 1.0E-4) turn((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90);
        f.tickCount++;
        f.calculateEntityAnimation(false);
        if (path.isEmpty()) arrive();
    }

    private void arrive() {
        var site = heading;
        heading = null;
        if (site == null) return;
        resting = site;
        face(site);
        if (site.id().equals(waiting)) {
            waiting = null;
            click.accept(site.id());
        }
    }

    private void face(WorldBuilder.Site site) {
        if (figure != null) turn((float) (Mth.atan2(site.z() + 0.5 - figure.getZ(), site.x() + 0.5 - figure.getX())
                * Mth.RAD_TO_DEG) - 90);
    }

    private void turn(float yaw) {
        var f = Objects.requireNonNull(figure);
        f.setYRot(yaw);
        f.setYHeadRot(yaw);
        f.setYBodyRot(yaw);
    }

    /** The walkable cell beside a pedestal nearest to a point, or null when it stands walled in. */
    private int @Nullable [] beside(Built b, WorldBuilder.Site site, int fromX, int fromZ) {
        int[] best = null;
        long far = Long.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = site.x() + dx, z = site.z() + dz;
                long d = (long) (x - fromX) * (x - fromX) + (long) (z - fromZ) * (z - fromZ);
                if ((dx != 0 || dz != 0) && d < far && walkable(b, x, z)) {
                    best = new int[] {x, z};
                    far = d;
                }
            }
        }
        return best;
    }

    /** Land the figure may cross: not a pedestal, not a pond, not veiled, and with room to stand. */
    private static boolean walkable(Built b, int x, int z) {
        var l = b.layout;
        if (!l.inside(x, z)) return false;
        int i = l.at(x, z);
        // 0x12 is the builder's pedestal and pond flags.
        return l.land[i] && (l.flags[i] & 0x12) == 0 && !b.world.veiled.contains(WorldReveal.column(x, z))
                && !Float.isNaN(stand(b, x, z));
    }

    /** Where a body stands in a column near its ground: on a solid block with two clear above; NaN when none. */
    private static float stand(Built b, int x, int z) {
        var l = b.layout;
        if (!l.inside(x, z)) return Float.NaN;
        int level = l.level[l.at(x, z)];
        var at = new BlockPos.MutableBlockPos();
        for (int y = level + 2; y >= level - 2; y--) {
            if (b.world.getBlockState(at.set(x, y, z)).isSolid()
                    && !b.world.getBlockState(at.set(x, y + 1, z)).isSolid()
                    && !b.world.getBlockState(at.set(x, y + 2, z)).isSolid()) {
                return y + 1;
            }
        }
        return Float.NaN;
    }

    // ---------------------------------------------------------------- clicks

    private void press() {
        var b = built;
        if (b == null) return;
        if (hoverSite != null) {
            QuestToasts.click();
            pick(hoverSite);
        } else if (hoverMob != null && b.mobs != null) {
            switch (ClientSettings.get().map().clicks()) {
                case "pat" -> b.mobs.pat(hoverMob);
                case "hit" -> {
                    // The blow comes from the figure, or from the camera's side when there is none.
                    var eye = renderer(stage(b).scene).getEyePos();
                    b.mobs.hit(hoverMob, figure != null ? figure.getX() : eye.x, figure != null ? figure.getZ() : eye.z);
                }
                default -> {}
            }
        } else if (hoverBlock != null) {
            use(b, hoverBlock);
        }
    }

    /** A block click: the chapter's rule for the block runs its action, and the block reacts unless the rule says not to. */
    private void use(Built b, BlockPos pos) {
        var rule = rule(b, pos);
        var chapter = Objects.requireNonNull(source).chapter().id();
        if (rule != null) {
            rule.click().filter(a -> ClickAction.ACTIONS.contains(a.action()) && !a.value().isBlank()).ifPresent(action -> {
                QuestToasts.click();
                ClickActions.run(chapter, chapter, action);
            });
        }
        if (rule != null && !rule.use()) return;
        var done = WorldBlocks.use(b.world, pos);
        if (done == WorldBlocks.Use.NONE && WorldMachines.use(b.world, pos)) done = WorldBlocks.Use.REMESH;
        if (done == WorldBlocks.Use.REMESH) remesh(b);
        if (done != WorldBlocks.Use.NONE && b.mobs != null) b.mobs.alert(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    private @Nullable BlockClick rule(Built b, BlockPos pos) {
        var state = b.world.getBlockState(pos);
        if (source == null || state.isAir()) return null;
        for (var rule : source.chapter().blocks()) if (BlockRef.matches(rule.block(), state)) return rule;
        return null;
    }

    // ---------------------------------------------------------------- drawing

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        if (!(context instanceof GUIContext ctx)) return;
        var b = built;
        var theme = b != null ? b.theme : source != null ? source.theme() : null;
        if (theme != null) {
            // The sky: four bands between the theme's five stops, top to bottom. With no world up
            // yet it is also the cover over the view.
            int[] sky = theme.sky();
            int x0 = Mth.floor(getPositionX()), x1 = Mth.ceil(getPositionX() + getSizeWidth());
            float top = getPositionY(), band = getSizeHeight() / 4;
            for (int i = 0; i < 4; i++) {
                ctx.graphics.fillGradient(x0, Mth.floor(top + band * i), x1, Mth.ceil(top + band * (i + 1)), sky[i], sky[i + 1]);
            }
        }
        if (b == null) {
            if (pending != null) blank++;
            return;
        }
        long now = System.nanoTime();
        // A gap over a second is the view coming back, not a slow frame.
        if (lastFrame != 0 && now - lastFrame < 1_000_000_000L) slowest = Math.max(slowest, (now - lastFrame) / 1.0E6F);
        lastFrame = now;
        if (aiming != null && getSizeHeight() > 0) {
            var move = aiming;
            aiming = null;
            move.run();
        }
        frame(b);
    }

    /** The per-frame passes over every world on screen: due block jobs, machine hooks and ambient block effects. */
    private void frame(Built b) {
        long now = Util.getMillis();
        DRAWN.put(this, now);
        List<WorldView> views = new ArrayList<>();
        List<Level> live = new ArrayList<>();
        Set<String> mods = new HashSet<>();
        DRAWN.forEach((view, at) -> {
            if (now - at < 1000 && view.built != null) {
                views.add(view);
                live.add(view.built.world);
                mods.addAll(view.built.world.machines.mods());
            }
        });
        // The positions come back without their world, so every shown world holding one remeshes.
        for (BlockPos pos : WorldBlocks.frame(live)) {
            for (var view : views) if (view.built != null && view.built.world.core.contains(pos)) remesh(view.built);
        }
        WorldMachines.frame(live, mods);
        if (b.theme.def().display().blockParticles()) WorldBlocks.ambient(b.world, b.shell, b.world.random);
    }

    /** Drawn over the world: finds what the mouse is on, then the floating quest icons and name plates. */
    private void overlay(Built b, GUIContext ctx) {
        hover(b);
        markers = 0;
        var src = source;
        var display = b.theme.def().display();
        if (src == null || !display.labels()) return;
        var mc = Minecraft.getInstance();
        float bob = display.iconMotion() ? Mth.sin(Util.getMillis() / 400f) * 0.08f : 0;
        ctx.enableScissor(getPositionX(), getPositionY(), getSizeWidth(), getSizeHeight());
        for (Quest q : src.quests()) {
            var site = b.layout.site(q.id());
            if (site == null || hidden(b, site)) continue;
            float[] at = project(b, site.x() + 0.5f, 2 + site.top() + bob, site.z() + 0.5f);
            if (at == null) continue;
            var state = state(q.id());
            ctx.graphics.item(QuestNode.icon(q, QuestNode.iconState(q, state)), Math.round(at[0]) - 8, Math.round(at[1]) - 8);
            markers++;
            if (display.namePlates() && (q.id().equals(hoverSite) || q.id().equals(selected))) {
                Component title = QuestNode.tooltip(q, state).getFirst();
                ctx.graphics.text(mc.font, title, Math.round(at[0] - mc.font.width(title) / 2f), Math.round(at[1]) + 10,
                        0xFFFFFFFF, true);
            }
        }
        ctx.disableScissor();
    }

    /** Finds the quest, mob or live block under the mouse, in that order. */
    private void hover(Built b) {
        hoverSite = null;
        hoverMob = null;
        hoverBlock = null;
        if (!isSelfOrChildHover() || source == null) return;
        double[] mouse = QuestWindow.cursor();
        float near = Float.MAX_VALUE;
        for (var site : b.layout.sites()) {
            float[] r = hidden(b, site) ? null : box(b, site.x(), 1, site.z(), site.x() + 1, 2.5f + site.top(), site.z() + 1);
            if (r != null && inside(r, mouse) && r[4] < near) {
                near = r[4];
                hoverSite = site.id();
            }
        }
        if (hoverSite != null) return;
        if (b.mobs != null) {
            for (var e : b.mobs.entities()) {
                float w = e.getBbWidth() * WorldMobs.SIZE / 2, h = e.getBbHeight() * WorldMobs.SIZE;
                float x = (float) e.getX(), y = (float) e.getY(), z = (float) e.getZ();
                float[] r = box(b, x - w, y, z - w, x + w, y + h, z + w);
                if (r != null && inside(r, mouse) && r[4] < near) {
                    near = r[4];
                    hoverMob = e;
                }
            }
        }
        if (hoverMob != null) return;
        var ray = stage(b).getMouseRay().orElse(null);
        var hit = ray == null ? null : trace(b.world, ray);
        if (hit != null && b.live.contains(hit)) hoverBlock = hit;
    }

    private static boolean inside(float[] r, double[] mouse) {
        return mouse[0] >= r[0] && mouse[0] <= r[2] && mouse[1] >= r[1] && mouse[1] <= r[3];
    }

    /** The first block a ray meets that is drawn, by stepping through the grid cell by cell. */
    private static @Nullable BlockPos trace(Diorama world, Ray ray) {
        var o = ray.startPos();
        var d = ray.getDirection();
        int x = Mth.floor(o.x), y = Mth.floor(o.y), z = Mth.floor(o.z);
        int sx = d.x > 0 ? 1 : -1, sy = d.y > 0 ? 1 : -1, sz = d.z > 0 ? 1 : -1;
        float dx = span(d.x), dy = span(d.y), dz = span(d.z);
        float tx = first(o.x, x, d.x) * dx, ty = first(o.y, y, d.y) * dy, tz = first(o.z, z, d.z) * dz;
        var at = new BlockPos.MutableBlockPos();
        for (float t = 0; t <= ray.length(); ) {
            at.set(x, y, z);
            if (!world.getBlockState(at).isAir() && !world.hides(at)) return at.immutable();
            if (tx < ty && tx < tz) {
                x += sx;
                t = tx;
                tx += dx;
            } else if (ty < tz) {
                y += sy;
                t = ty;
                ty += dy;
            } else {
                z += sz;
                t = tz;
                tz += dz;
            }
        }
        return null;
    }

    /** The ray length that crosses one cell along an axis; an axis the ray runs flat to is never crossed. */
    private static float span(float d) {
        return d == 0 ? Float.MAX_VALUE : Math.abs(1 / d);
    }

    /** The share of a cell between the start and its first border along an axis. */
    private static float first(float o, int cell, float d) {
        return d == 0 ? 1 : d > 0 ? cell + 1 - o : o - cell;
    }

    /** Drawn with the world: glow and shadow discs, beams, the mobs and the figure. */
    private void render(Built b, SceneRenderContext ctx) {
        var src = source;
        if (src == null) return;
        var marker = src.chapter().marker();
        var display = b.theme.def().display();
        RenderUtils.drawImmediate(RenderTypes.debugQuads(), quads -> {
            var pose = new PoseStack().last();
            for (var site : b.layout.sites()) {
                if (hidden(b, site)) continue;
                float x = site.x() + 0.5f, z = site.z() + 0.5f;
                boolean lit = display.hoverGlow() && site.id().equals(hoverSite);
                if (display.rings() && (site.id().equals(marked) || site.id().equals(selected))) {
                    disc(quads, pose, x, 1.01f, z, 1.6f, 0x55FFFFFF);
                }
                int color = glow.getOrDefault(site.id(), lit ? 0x40FFFFFF : 0);
                if (color != 0) disc(quads, pose, x, 1.02f, z, lit ? 1.4f : 1.2f, lit ? color | 0x30000000 : color);
                if (marker.type() == Marker.Type.BEAM && marked(states.get(site.id()), marker)) {
                    beam(quads, pose, x, 1 + site.top(), z, 0x59000000 | marker.color().orElse(b.theme.tint()) & 0xFFFFFF);
                }
            }
            if (b.mobs != null) for (float[] d : b.mobs.shadows()) disc(quads, pose, d[0], d[1] + 0.02f, d[2], d[3], 0x50000000);
        });
        if (b.mobs != null) b.mobs.render(ctx);
        var f = figure;
        if (f == null || figureBroken) return;
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        if (dispatcher.camera == null) return;
        float partial = Mth.clamp((Util.getMillis() - stepped) / 50f, 0, 1);
        var pose = new PoseStack();
        pose.translate(Mth.lerp(partial, f.xo, f.getX()), Mth.lerp(partial, f.yo, f.getY()), Mth.lerp(partial, f.zo, f.getZ()));
        pose.scale(WorldMobs.SIZE, WorldMobs.SIZE, WorldMobs.SIZE);
        try {
            submit(dispatcher, ctx, f, partial, pose);
        } catch (RuntimeException e) {
            figureBroken = true;
            Constants.LOGGER.warn("Stopped drawing the figure in the world view, it failed to render", e);
        }
    }

    /** Submits the figure with a caller-owned matrix, fully lit and without its own shadow, as the mobs are. */
    private static void submit(EntityRenderDispatcher dispatcher, SceneRenderContext ctx, RemotePlayer figure,
            float partial, PoseStack pose) {
        EntityRenderState state = dispatcher.extractEntity(figure, partial);
        state.lightCoords = 0x00F000F0;
        state.shadowPieces.clear();
        state.shadowRadius = 0;
        dispatcher.submit(state, ctx.cameraState(), 0.0, 0.0, 0.0, pose, ctx.submitStorage());
    }

    /** A flat square of colour lying on the ground. */
    private static void disc(VertexConsumer quads, PoseStack.Pose pose, float x, float y, float z, float r, int argb) {
        quads.addVertex(pose, x - r, y, z - r).setColor(argb);
        quads.addVertex(pose, x - r, y, z + r).setColor(argb);
        quads.addVertex(pose, x + r, y, z + r).setColor(argb);
        quads.addVertex(pose, x + r, y, z - r).setColor(argb);
    }

    /** Two crossed panes of light rising from a pedestal, fading out at the top. */
    private static void beam(VertexConsumer quads, PoseStack.Pose pose, float x, float y, float z, int argb) {
        int clear = argb & 0xFFFFFF;
        float r = 0.2f, h = y + 12;
        quads.addVertex(pose, x - r, y, z).setColor(argb);
        quads.addVertex(pose, x + r, y, z).setColor(argb);
        quads.addVertex(pose, x + r, h, z).setColor(clear);
        quads.addVertex(pose, x - r, h, z).setColor(clear);
        quads.addVertex(pose, x, y, z - r).setColor(argb);
        quads.addVertex(pose, x, y, z + r).setColor(argb);
        quads.addVertex(pose, x, h, z + r).setColor(clear);
        quads.addVertex(pose, x, h, z - r).setColor(clear);
    }

    /** A world point in GUI coordinates with its depth, or null when it is behind the camera. */
    private float @Nullable [] project(Built b, float x, float y, float z) {
        var scene = stage(b).scene;
        Vector3f win = renderer(scene).project(new Vector3f(x, y, z));
        if (win.z < 0 || win.z > 1) return null;
        float scale = Minecraft.getInstance().getWindow().getGuiScale();
        // Window coordinates grow upward from the scene's bottom edge.
        return new float[] {scene.getContentX() + win.x / scale, scene.getContentY() + scene.getPaddingHeight() - win.y / scale, win.z};
    }

    /** The GUI rectangle a world box covers, {x0, y0, x1, y1, depth of its middle}, or null when part of it is behind the camera. */
    private float @Nullable [] box(Built b, float x0, float y0, float z0, float x1, float y1, float z1) {
        float[] out = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, 0};
        for (int i = 0; i < 8; i++) {
            float[] p = project(b, (i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
            if (p == null) return null;
            out[0] = Math.min(out[0], p[0]);
            out[1] = Math.min(out[1], p[1]);
            out[2] = Math.max(out[2], p[0]);
            out[3] = Math.max(out[3], p[1]);
            out[4] += p[2] / 8;
        }
        return out;
    }

    // ---------------------------------------------------------------- the camera and the selection

    /** Frames the chapter's quests, with a margin, in the part of the view nothing covers. */
    public void fit() {
        var b = built;
        if (b == null) return;
        var l = b.layout;
        aim(() -> {
            float w = l.questMaxX - l.questMinX + 1 + 2 * WorldBuilder.PAD;
            float d = l.questMaxZ - l.questMinZ + 1 + 2 * WorldBuilder.PAD;
            float radius = 0.5f * Mth.sqrt(w * w + d * d);
            // The open area is smaller than the view by the covers; the quests' circle must fit
            // its shorter side.
            float open = Math.max(1, Math.min(getSizeHeight() - coverTop - coverBottom, getSizeWidth() - coverLeft - coverRight));
            aim(b, new Vector3f((l.questMinX + l.questMaxX + 1) / 2f, 1.5f, (l.questMinZ + l.questMaxZ + 1) / 2f),
                    Mth.clamp(radius * getSizeHeight() / (FILL * open), MIN_ZOOM, maxZoom(b)));
        });
    }

    /** Brings a quest's pedestal to the middle of the open area at the current zoom. */
    public void focus(String questId) {
        var b = built;
        var site = b == null ? null : b.layout.site(questId);
        if (site == null) return;
        aim(() -> aim(b, new Vector3f(site.x() + 0.5f, 1 + site.top(), site.z() + 0.5f), stage(b).scene.getZoom()));
    }

    /** Zooms in by a factor; below 1 zooms out. */
    public void zoom(float by) {
        var b = built;
        if (b == null) return;
        var scene = stage(b).scene;
        scene.setZoom(Mth.clamp(scene.getZoom() / by, MIN_ZOOM, maxZoom(b)));
    }

    /** Remembers the camera for the chapter shown, to come back to when it is shown again. */
    public void saveView() {
        var b = built;
        if (b == null || source == null) return;
        var scene = stage(b).scene;
        VIEWS.put(source.key().chapter(), new Saved(new Vector3f(scene.getCenter()), scene.getZoom(),
                scene.getRotationYaw(), scene.getRotationPitch()));
    }

    /** How far the parts drawn over the view reach in from each edge, in GUI pixels. */
    public void cover(float left, float top, float right, float bottom) {
        coverLeft = left;
        coverTop = top;
        coverRight = right;
        coverBottom = bottom;
    }

    private void aim(Runnable move) {
        if (built != null && getSizeHeight() > 0) move.run();
        else aiming = move;
    }

    /** Points the camera so the target shows in the middle of the open area, at a zoom of half the view's height in blocks. */
    private void aim(Built b, Vector3f target, float zoom) {
        var scene = stage(b).scene;
        scene.setZoom(zoom);
        var r = renderer(scene);
        var forward = new Vector3f(r.getLookAt()).sub(r.getEyePos()).normalize();
        var right = new Vector3f(forward).cross(0, 1, 0).normalize();
        var up = new Vector3f(right).cross(forward);
        float perPixel = 2 * zoom / Math.max(1, getSizeHeight());
        // The open area's middle sits this far right of and below the view's; the camera looks
        // the other way by as much, so the target lands in it.
        float ox = (coverLeft - coverRight) / 2f, oy = (coverTop - coverBottom) / 2f;
        scene.setCenter(new Vector3f(target).sub(right.mul(ox * perPixel)).add(up.mul(oy * perPixel)));
    }

    private static float maxZoom(Built b) {
        return 2 * b.layout.radius() + 16;
    }

    /**
     * Moves the selection to the nearest quest in a direction on screen: x to the right and z
     * down, which on the ground is toward the camera.
     */
    public void step(int axisX, int axisZ) {
        var b = built;
        if (b == null) return;
        var r = renderer(stage(b).scene);
        var forward = new Vector3f(r.getLookAt()).sub(r.getEyePos());
        forward.y = 0;
        if (forward.lengthSquared() < 1.0E-6F) forward.set(0, 0, -1);
        forward.normalize();
        float wx = -forward.z * axisX - forward.x * axisZ, wz = forward.x * axisX - forward.z * axisZ;
        var from = selected == null ? null : b.layout.site(selected);
        if (from == null) {
            // With nothing selected the quest nearest the middle of the view is taken.
            var center = stage(b).scene.getCenter();
            from = b.layout.sites().stream().filter(s -> !hidden(b, s))
                    .min((p, q) -> Float.compare(dist(p, center.x, center.z), dist(q, center.x, center.z))).orElse(null);
            if (from != null) selected = from.id();
            return;
        }
        WorldBuilder.Site best = null;
        float score = Float.MAX_VALUE;
        for (var s : b.layout.sites()) {
            if (s == from || hidden(b, s)) continue;
            float dx = s.x() - from.x(), dz = s.z() - from.z();
            float along = dx * wx + dz * wz;
            if (along <= 0) continue;
            // Straying off the line costs twice what going along it does.
            float across = Math.abs(dx * wz - dz * wx);
            if (along + 2 * across < score) {
                score = along + 2 * across;
                best = s;
            }
        }
        if (best != null) selected = best.id();
    }

    private static float dist(WorldBuilder.Site s, float x, float z) {
        return (s.x() + 0.5f - x) * (s.x() + 0.5f - x) + (s.z() + 0.5f - z) * (s.z() + 0.5f - z);
    }

    /** The quest the selection is on, or null. */
    public @Nullable String selected() {
        return selected;
    }

    /** Marks the quest open on screen; the selection moves to it. */
    public void mark(@Nullable String questId) {
        marked = questId;
        if (questId != null) selected = questId;
    }

    /**
     * Picks a quest as a click on its pedestal does: the figure walks there and the quest opens,
     * once it arrives when the settings say to wait.
     */
    public void pick(String questId) {
        var b = built;
        var site = b == null ? null : b.layout.site(questId);
        if (site == null || hidden(b, site)) return;
        selected = questId;
        waiting = null;
        if (go(b, site) && ClientSettings.get().map().waitForFigure()) waiting = questId;
        else click.accept(questId);
    }

    /** Puts the figure back at a quest without walking, as the view is opened again. */
    public void recall(String questId) {
        var b = built;
        var site = b == null ? null : b.layout.site(questId);
        if (b == null) {
            recalled = questId;
            return;
        }
        if (site == null || hidden(b, site)) return;
        place(b, site);
        selected = questId;
    }

    /** Runs when the figure walks away from the quest it stood at. */
    public void onLeave(Runnable leave) {
        this.leave = leave;
    }

    /** Whether the mouse is on something the view answers a click on. */
    public boolean hovering() {
        return hoverSite != null || hoverMob != null || hoverBlock != null;
    }

    /** The GUI rectangle {x0, y0, x1, y1} around a quest's pedestal and icon, or null when it is not in sight. */
    public float @Nullable [] rect(String questId) {
        var b = built;
        var site = b == null ? null : b.layout.site(questId);
        if (site == null || hidden(b, site)) return null;
        float[] r = box(b, site.x(), 1, site.z(), site.x() + 1, 2.5f + site.top(), site.z() + 1);
        return r == null ? null : new float[] {r[0], r[1], r[2], r[3]};
    }

    private static boolean hidden(Built b, WorldBuilder.Site site) {
        return b.world.veiled.contains(WorldReveal.column(site.x(), site.z()));
    }

    /** Where a marker stands: the first free block over the pedestal. */
    private static BlockPos top(WorldBuilder.Site site) {
        return new BlockPos(site.x(), Mth.ceil(1 + site.top()), site.z());
    }

    private @Nullable Quest quest(String id) {
        if (source == null) return null;
        for (Quest q : source.quests()) if (q.id().equals(id)) return q;
        return null;
    }

    private QuestState state(String id) {
        var state = states.get(id);
        return state != null ? state : QuestState.LOCKED;
    }

    private static Stage stage(Built b) {
        return Objects.requireNonNull(b.stage);
    }

    private static WorldSceneRenderer renderer(Scene scene) {
        return (WorldSceneRenderer) scene.getRenderer();
    }

    // ---------------------------------------------------------------- stats for the debug overlay

    public @Nullable WorldTheme theme() {
        return built == null ? null : built.theme;
    }

    public int mobCount() {
        return built == null || built.mobs == null ? 0 : built.mobs.count();
    }

    public int babies() {
        return built == null || built.mobs == null ? 0 : built.mobs.babies();
    }

    /** Ambient particles the view reckons are aloft. */
    public int particles() {
        return Math.round(alive);
    }

    public boolean loading() {
        return pending != null;
    }

    public long buildMillis() {
        return plan + raise + power;
    }

    /** The last build's plan, raise and power times in milliseconds. */
    public long[] buildSplit() {
        return new long[] {plan, raise, power};
    }

    /** Milliseconds spent making the last world's stage. */
    public long compileMillis() {
        return compile;
    }

    /** Frames drawn under the sky alone while the last world was built. */
    public int blankFrames() {
        return blank;
    }

    /** The longest gap between two frames of this view since its world went up, in milliseconds. */
    public float slowestFrame() {
        return slowest;
    }

    /** Blocks the scene is given to draw. */
    public int shellSize() {
        return built == null ? 0 : built.shell.size();
    }

    /** Blocks in the world. */
    public int coreSize() {
        return built == null ? 0 : built.world.core.size();
    }

    /** Blocks that answer a click. */
    public int liveBlocks() {
        return built == null ? 0 : built.live.size();
    }

    /** Built worlds kept with their meshes. */
    public int keptMeshes() {
        return KEPT.size();
    }

    /** Where the figure is headed and how far it has to go; empty when it stands still. */
    public String trip() {
        return heading == null ? "" : "to " + heading.id() + ", " + path.size() + " steps";
    }

    /** The cell the figure rests on, {x, z}, or null while it walks or there is none. */
    public int @Nullable [] resting() {
        return figure == null || heading != null ? null : new int[] {Mth.floor(figure.getX()), Mth.floor(figure.getZ())};
    }

    /** Quest icons drawn in the last frame. */
    public int markers() {
        return markers;
    }

    public @Nullable WorldMachines.State machines() {
        return built == null ? null : built.world.machines;
    }

    // ---------------------------------------------------------------- the world and its stage

    /**
     * The level a world view shows. It keeps every block it holds, and the veil: the columns under
     * it are cut down to their floor.
     */
    public static final class Diorama extends DummyWorld {
        /** Veiled columns, packed by {@link WorldReveal#column}. */
        public final LongSet veiled = new LongOpenHashSet();
        /** The ground level of each land column, which the veil leaves standing. */
        public final Long2IntMap floors = new Long2IntOpenHashMap();
        /** Every block placed and not taken away again. */
        final Set<BlockPos> core = new HashSet<>();
        final WorldMachines.State machines = new WorldMachines.State();

        @Override
        public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
            boolean changed = super.setBlock(pos, state, flags, recursionLeft);
            if (changed) {
                var at = pos.immutable();
                if (state.isAir()) core.remove(at);
                else core.add(at);
                machines.placed(at, state.getBlock() instanceof EntityBlock);
            }
            return changed;
        }

        boolean hides(BlockPos pos) {
            return hides(pos, veiled, floors);
        }

        /** Whether the veil hides a block: it stands above its veiled column's floor; a veiled column without a floor hides whole. */
        public static boolean hides(BlockPos pos, LongSet veiled, Long2IntMap floors) {
            long column = WorldReveal.column(pos.getX(), pos.getZ());
            return veiled.contains(column) && (!floors.containsKey(column) || pos.getY() > floors.get(column));
        }
    }

    /** One built world, with the stage that draws it once it has been shown. */
    private static final class Built {
        final Key key;
        final WorldTheme theme;
        final WorldBuilder.Layout layout;
        final Diorama world = new Diorama();
        /** The blocks with a face that can be seen, which is all the scene draws. */
        final Set<BlockPos> shell = new HashSet<>();
        /** Land columns, packed by {@link WorldReveal#column}. */
        final List<Long> land = new ArrayList<>();
        final Set<BlockPos> live = new HashSet<>();
        long plan, raise, power, compile;
        @Nullable WorldMobs.Terrain terrain;
        @Nullable WorldMobs mobs;
        boolean crowdFailed;
        @Nullable ParticleOptions mote;
        @Nullable Stage stage;
        @Nullable WorldView shownBy;

        Built(Key key, WorldTheme theme, WorldBuilder.Layout layout) {
            this.key = key;
            this.theme = theme;
            this.layout = layout;
        }
    }

    /**
     * The scene of one world. A scene editor with its bars hidden, since that is where the scene
     * renderer hands over the pass that draws with the world.
     */
    private static final class Stage extends SceneEditor {
        final Built built;
        @Nullable WorldView view;

        Stage(Built built) {
            this.built = built;
            topBar.setDisplay(false);
            gizmoBar.setDisplay(false);
            layout(l -> l.positionType(TaffyPosition.ABSOLUTE).left(0).top(0).widthPercent(100).heightPercent(100));
            scene.layout(l -> l.widthPercent(100).heightPercent(100));
            scene.createScene(built.world);
            scene.useOrtho(true);
            scene.setTickWorld(true);
            scene.setIntractable(true);
            scene.setRenderSelect(false);
            scene.setRenderFacing(false);
            // No render hook, so the mesh is built off the render thread.
            scene.setRenderedCore(built.shell, null, false);
            scene.useCacheBuffer();
            scene.setCameraYawAndPitch(YAW, PITCH);
            scene.setBeforeWorldRender(s -> {
                float z = scene.getZoom();
                renderer(scene).setCameraOrtho(-z, z, -z, z, -DEPTH, DEPTH);
                // Ground worlds fog from their middle; an orthographic eye stands far from it.
                fog = built.theme.form() == WorldTheme.Form.ISLAND ? 0 : renderer(scene).getEyePos().length();
            });
        }

        @Override
        protected void renderAfterWorld(SceneRenderContext ctx) {
            super.renderAfterWorld(ctx);
            if (view != null) view.render(built, ctx);
            fog = 0;
        }
    }
}

/*
 * lays out a quest scene as an interactive 3D view: blocks from blueprint layers or a structure
 * file go into a private dummy world, authored steps and a timeline are replayed tick by tick, and
 * a toolbar, subtitles, callouts and a materials box surround it. The constructor loads and
 * measures the blocks, configures the scene, then calls retime() and reset(). The "tick" listener
 * drives tick(), which advances clock() or run() and through them steps() and apply(). Seeking
 * rebuilds the world with reset() and replays silently up to the target. The block and entity
 * render hooks read fade(), which combines reveal, removal and loop-ending progress.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.client.scene.ISceneBlockRenderHook;
import com.lowdragmc.lowdraglib2.client.scene.ISceneEntityRenderHook;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.SceneEditor;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.utils.data.BlockPosFace;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.TrackedDummyWorld;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.DisplayEntities;
import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.content.outline.Outliner;
import dev.pellatec.embersquesting.client.editor.EditorLayers;
import dev.pellatec.embersquesting.client.editor.JsonForm;
import dev.pellatec.embersquesting.client.guide.BuildGuide;
import dev.pellatec.embersquesting.client.guide.GuidePlan;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestPanel;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.QuestWindow;
import dev.pellatec.embersquesting.platform.ClientHelper;
import dev.pellatec.embersquesting.quest.content.Blueprint;
import dev.pellatec.embersquesting.quest.content.EntityContent;
import dev.pellatec.embersquesting.quest.content.GuideKey;
import dev.pellatec.embersquesting.quest.content.SceneAnimation;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.scene.KeyTrack;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;

/**
 * the element holds a viewport with the scene, the callout layer and the subtitle label, plus an
 * optional bottom toolbar, a materials box and notices for unknown blocks, entities or structures.
 * Most fields are playback or layout state shared by the tick handler, the render callbacks and
 * the mouse listeners.
 */
public final class SceneView extends UIElement {

    /**
     * a block to place: its state, optional block-entity data loaded after placement, and an
     * optional extra tag passed to the client helper. A null nbt means place() loads no
     * block-entity data, even when the state has a block entity.
     */
    private record Block(BlockState state, @Nullable CompoundTag nbt, @Nullable CompoundTag client) {

        @Override
        @Nullable
        public CompoundTag nbt() {
            return nbt;
        }

        @Override
        @Nullable
        public CompoundTag client() {
            return client;
        }
    }

    /**
     * an entity read from a structure file, with its saved tag and the position it is placed at;
     * reset() spawns a fresh copy each time the world is rebuilt.
     */
    private record Captured(CompoundTag nbt, Vec3 pos) {}

    /**
     * one row of the materials box: the need, the required count, the slot that gets the
     * eq_scene_missing class when short, and the check mark shown when the inventory holds enough.
     */
    private record Material(SceneMaterials.Need need, int count, UIElement slot, UIElement check) {}

    /**
     * every setBlock that reports a change bumps edits; tick() compares that counter to recompile
     * a still scene's cached buffer and ghosts() compares it to rebake the ghost mesh. Writes that
     * change nothing do not count.
     */
    private final TrackedDummyWorld world = new TrackedDummyWorld() {

        @Override
        public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
            boolean changed = super.setBlock(pos, state, flags, recursionLeft);
            if (changed) {
                SceneView.this.edits++;
            }
            return changed;
        }
    };

    /**
     * fraction of the view the fitted box may fill, leaving a 20 percent margin; fit() and flat()
     * both scale by it.
     */
    private static final float FILL = 0.8f;
    private static final float FOV = 30f;
    /**
     * ratio tan(30°)/tan(15°), about 0.5774/0.2679 ≈ 2.155. With perspective fitting, authored
     * zooms are multiplied by it to become camera distances and authoredPose() divides it back
     * out, so an authored zoom of 10 becomes a distance of about 21.5.
     */
    private static final float LENS = (float) (Math.tan(Math.toRadians(FOV)) / Math.tan(Math.toRadians(FOV / 2)));
    /**
     * seekTime() replays every tick up to the target, but only the final 200 ticks also tick the
     * world, the puppet and the walkers.
     */
    private static final int FAST_FORWARD = 200;
    /**
     * ticks a removed block spends sinking and darkening before run() turns it into air.
     */
    private static final int FADE = 8;
    /**
     * length of the loop-ending fade; clock() starts ending at this count unless the scene is
     * still.
     */
    private static final int END = 10;
    private final SceneContent content;
    @Nullable
    private final String quest;
    /**
     * starting blocks in insertion order; reset() places all of them again on every rebuild. A
     * structure block at a blueprint position replaces the earlier entry.
     */
    private final Map<BlockPos, Block> base = new LinkedHashMap<>();
    /**
     * guide keys for the cells that must be built; optional cells get no entry here. tagged()
     * looks keys up here for tag-based tooltips and names.
     */
    private final Map<BlockPos, GuideKey> keys = new LinkedHashMap<>();
    /**
     * keys of the finished build from GuidePlan.built() over the base keys and the steps; the
     * materials box and the build-guide button are derived from these.
     */
    private final Map<BlockPos, GuideKey> built = new LinkedHashMap<>();
    /**
     * blueprint cells left out of the optional-aware cell list; the drop hook tints them while
     * editing.
     */
    private final Set<BlockPos> optional = new HashSet<>();
    /**
     * block filter last installed by slice(); connect() reinstalls it after settling, or
     * core::contains while it is still null.
     */
    @Nullable
    private Predicate<BlockPos> filter;
    private final List<Captured> captured = new ArrayList<>();
    /**
     * every position that can hold a block: the base cells plus every step placement, or just the
     * origin when there are none. It bounds the camera fit, the layer range, slicing, reveals and
     * the block filter, so positions outside it are neither rendered nor let through the filter.
     */
    private final Set<BlockPos> core = new HashSet<>();
    private final List<Material> materials = new ArrayList<>();
    private final Label caption = new Label();
    /**
     * screen positions of callout anchors, rebuilt each frame by project() and read by the
     * callouts through projected::get; anchors off screen have no entry.
     */
    private final Map<Vec3, Vector3f> projected = new HashMap<>();
    private final SceneCallouts callouts = new SceneCallouts(projected::get, world.registryAccess());
    private final Button play = new Button().noText();
    private final Label timeLabel = new Label();
    private final Label layer = new Label();
    private final UIElement picked = new UIElement();
    private final ItemStackTexture pickedIcon = new ItemStackTexture(ItemStack.EMPTY);
    private final Label pickedName = new Label();
    private final Label pickedHint = new Label();
    /**
     * detects a second click on the same position with the same button; click() cancels it when
     * the press became a drag.
     */
    private final DoubleClick<BlockPos> clicks = new DoubleClick<>();
    @Nullable
    private BlockPos selected;
    /**
     * button pressed over the scene, or -1; mouseUp only counts as a click when it releases this
     * same button.
     */
    private int pressed = -1;
    /**
     * toggles ghost mode; slice() swaps its icon class to match.
     */
    private final Button mode = JsonForm.icon("eq_sc_ghost", "embersquesting.content.ghost_hint", () -> ghost(!ghost()));
    private final ScenePuppet puppet;
    /**
     * animators of entities spawned with the WALK pose; cleared on reset and strided each tick
     * only while the world ticks.
     */
    private final List<EntityAnimator> walkers = new ArrayList<>();
    private final boolean editing;
    private final UIElement tools = new UIElement();
    private final UIElement progress = new UIElement();
    private final UIElement track = new UIElement();
    private final UIElement progressFill = new UIElement();
    private final List<UIElement> marks = new ArrayList<>();
    /**
     * keyframe ticks of the current timeline, rebuilt by retime(); they place the progress marks,
     * drive snapping in at() and feed the previous/next buttons.
     */
    private List<Integer> keyframes = List.of();
    /**
     * start tick of each step in step order; stepStart() extends it past the last step.
     */
    private final List<Integer> starts;
    /**
     * timeline spanning all steps with no camera, reveal, puppet or caption data, used whenever no
     * non-empty timeline is authored; null when there are no steps.
     */
    @Nullable
    private final SceneAnimation stepTimeline;
    /**
     * puppet prompt cues, plus one stack per distinct cue item so prompts reuse stacks instead of
     * building them every frame.
     */
    private List<SceneSampler.Cue> cues = List.of();
    private Map<String, ItemStack> cueItems = Map.of();
    private final Outliner outliner = new Outliner();
    /**
     * every rendered block is lifted by fade()[0] and darkened by fade()[1], so revealing, removed
     * and loop-ending blocks move without any world change.
     */
    private final ISceneBlockRenderHook drop = new ISceneBlockRenderHook() {

        @Override
        public void applyBESR(Level level, BlockPos pos, BlockEntity blockEntity, PoseStack poseStack, float partialTicks) {
            // block entity renderers get the same lift as the block model so both stay together.
            poseStack.translate(0, fade(pos, partialTicks)[0], 0);
        }

        @Override
        public Vector3f getOffset(Level level, BlockPos pos, BlockState state) {
            return new Vector3f(0, fade(pos, partialTicks())[0], 0);
        }

        @Override
        public int getColorMultiplier(Level level, BlockPos pos, BlockState state) {
            // the shade scales all channels. On an optional cell while editing at full brightness,
            // shade is 255, r = round(255 × 0.6) = 153, g = round(255 × 0.76) = 194 and blue stays
            // 255; with tint 1 all three channels equal the shade.
            int shade = Math.round(fade(pos, partialTicks())[1] * 255);
            // optional cells are tinted while editing
            float tint = editing && optional.contains(pos) ? 0.6f : 1f;
            int r = Math.round(shade * tint);
            int g = Math.round(shade * (0.4f + 0.6f * tint));
            // packed as opaque ARGB with blue taken straight from the shade.
            return 0xFF000000 | r << 16 | g << 8 | shade;
        }
    };

    private final ISceneEntityRenderHook rise = new ISceneEntityRenderHook() {

        // entities follow the block they stand on: hidden with it, or lifted while it fades
        @Override
        public void applyEntity(Level level, Entity entity, PoseStack poseStack, float partialTicks) {
            // taking the position 0.01 lower makes an entity resting at y = 65.0 resolve to cell
            // 64; when that cell is neither hidden, revealing nor fading, the cell one lower is
            // checked instead.
            BlockPos feet = BlockPos.containing(entity.getPosition(partialTicks).subtract(0, 0.01, 0));
            BlockPos below = hidden.contains(feet) || reveals.containsKey(feet) || fading.containsKey(feet) ? feet : feet.below();
            // hidden ground shrinks the entity to a ten-thousandth of its size; revealing, fading
            // or loop-ending ground lifts it by the same offset the block gets.
            if (hidden.contains(below)) {
                poseStack.scale(0.0001f, 0.0001f, 0.0001f);
            } else if (reveals.containsKey(below) || fading.containsKey(below) || ending > 0) {
                poseStack.translate(0, fade(below, partialTicks)[0], 0);
            }
        }
    };

    /**
     * the editor host's scene when editing, otherwise a new one owned by this view.
     */
    private final Scene scene;
    /**
     * footprint of the lowest base layer; the shadow and flash strips run along its edges.
     */
    private final AABB plate;
    /**
     * true when any step or the timeline moves the camera; reset() snaps back to home only then,
     * so a still camera keeps the user's rotation across loops.
     */
    private boolean moves;
    /**
     * true when the world must tick: requested by the content, puppet or transform steps exist, or
     * an authored timeline replaces the step timeline.
     */
    private boolean ticking;
    private final boolean layered;
    /**
     * true when no zoom is authored, so the camera is fitted to the content and refitted when the
     * view resizes.
     */
    private final boolean fits;
    /**
     * lowest and highest y in core; they bound the layer slice.
     */
    private final int bottom;
    private final int top;
    /**
     * pose the camera returns to; tick() refits it when the view size or overlay band changes.
     */
    private SceneCamera.Pose home;
    @Nullable
    private SceneCamera camera;
    /**
     * hoverItem() caches the hovered face, the state found there and its pick-block stack,
     * recomputing only when the face or state changes.
     */
    @Nullable
    private BlockPosFace hoverFace;
    @Nullable
    private BlockState hoverState;
    private ItemStack hoverStack = ItemStack.EMPTY;
    /**
     * cursor position at mouse down; dragged() compares against it so camera drags never count as
     * clicks.
     */
    private double downX;
    private double downY;
    /**
     * positions below the current slice drawn as translucent ghosts when ghost mode is on.
     */
    private Set<BlockPos> ghosts = Set.of();
    /**
     * true when every layer is shown rather than a single slice.
     */
    private boolean all = true;
    private boolean ghost;
    /**
     * view size the current fit was computed for; zero until the first laid-out tick.
     */
    private float fitWidth;
    private float fitHeight;
    /**
     * largest overlay height seen (toolbar plus caption). It only grows, so room reserved for a
     * caption once stays reserved and the fit does not jump back.
     */
    private float band;
    /**
     * toolbar height, 18 once a toolbar exists, else 0.
     */
    private int overlay;
    /**
     * toolbar widths at which the time label, the layer label and the spare elements still fit;
     * tick() hides each when the toolbar is narrower.
     */
    private int roomTime;
    private int roomLayer;
    private int roomBare;
    /**
     * separator and group hidden first on narrow toolbars.
     */
    private final List<UIElement> spare = new ArrayList<>();
    /**
     * set while seekTime() replays: removals become instant and no place, remove or transform
     * outlines appear.
     */
    private boolean quiet;
    /**
     * Page Up/Down states from the previous tick, so a held key steps only once.
     */
    private boolean pageUp;
    private boolean pageDown;
    /**
     * index of the last applied step, -1 before the first.
     */
    private int step;
    private boolean broken;
    /**
     * play state at the start of a scrub, restored when the drag ends.
     */
    private boolean resume;

    /**
     * latest reveal start tick; once t passes it with nothing hidden, apply() skips the reveal
     * work.
     */
    private int revealEnd;
    /**
     * unknown block or entity names in first-seen order, joined into the notices.
     */
    private final Set<String> badBlocks = new LinkedHashSet<>();
    private final Set<String> badEntities = new LinkedHashSet<>();
    /**
     * fitted poses per yaw/pitch pair; cleared whenever the view size, overlay band or timeline
     * changes because the fit depends on them.
     */
    private final Map<Long, SceneCamera.Pose> frames = new HashMap<>();
    /**
     * block states and edit count the ghost mesh was last baked from.
     */
    private Map<BlockPos, BlockState> ghosted = Map.of();
    private int edits;
    private int ghostedAt;
    /**
     * set when a timeline change during a drag needs a full replay; settle() performs it later.
     */
    private boolean stale;
    /**
     * removed positions mapped to the tick their fade started; run() turns each into air after
     * FADE ticks and finishFades() clears the rest at the end.
     */
    private final Map<BlockPos, Integer> fading = new HashMap<>();
    /**
     * ticks left before a loop restarts; while positive, time stands still and fade() sinks every
     * block.
     */
    private int ending;
    /**
     * true for a scene with no block changes or reveals; it is compiled once into a cache buffer
     * and recompiled only when edits moves.
     */
    private boolean still;
    private int compiled;
    /**
     * strength of the completion flash on the plate edges, set to 0.9 when a one-shot timeline
     * ends and multiplied by 0.85 every tick.
     */
    private float flash;
    private List<Ghost.Vertex> ghostMesh = List.of();
    @Nullable
    private KeyTrack<SceneAnimation.CameraKey> cameras;
    /**
     * ghost blocks are textured, coloured quads from the block atlas using the position_tex_color
     * shaders and a GREATER_THAN_OR_EQUAL depth comparison.
     */
    private static final RenderType GHOST = RenderType.create(
            "eq_scene_ghost",
            RenderSetup.builder(RenderPipeline
                    .builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexShader("core/position_tex_color")
                    .withFragmentShader("core/position_tex_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withLocation(Identifier.fromNamespaceAndPath("embersquesting", "pipeline/scene_ghost"))
                    .build()).withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                    .createRenderSetup());
    /**
     * light-direction buffer created on first render and shared by every scene view.
     */
    @Nullable
    private static GpuBuffer lights;
    private boolean playing = true;
    private int slice;
    /**
     * tick counter used to recheck the inventory every 20 ticks.
     */
    private int age;
    /**
     * current timeline tick; shown is the tick last applied, which differs from time while a scrub
     * previews another position.
     */
    private int time;
    /**
     * 1 while playing forward, -1 while a ping-pong timeline runs back towards 0.
     */
    private int dir = 1;
    private int duration;
    private float shown;
    /**
     * set once the user moves the camera away from the pose the timeline last applied; camera keys
     * are then ignored until followCamera(true).
     */
    private boolean manual;
    private boolean follow = true;
    @Nullable
    private SceneCamera.Pose applied;
    @Nullable
    private SceneAnimation anim;
    /**
     * reveal start and easing per position; hidden holds the positions whose reveal has not
     * started at shown.
     */
    private Map<BlockPos, SceneSampler.Timed> reveals = Map.of();
    private Set<BlockPos> hidden = Set.of();
    private String stepCaption = "";
    private String subtitle = "";
    @Nullable
    private UIEventListener tips;
    @Nullable
    private Runnable afterWorld;
    @Nullable
    private IntConsumer onTime;

    public SceneView(SceneContent content, @Nullable String quest, boolean fill) {
        this(content, quest, fill, false);
    }

    /**
     * big keeps the toolbar and hover behaviour even when fill is set.
     */
    SceneView(SceneContent content, @Nullable String quest, boolean fill, boolean big) {
        this(content, quest, fill, big, null);
    }

    /**
     * a non-null host means editing mode: the host's scene is reused and the host becomes the root
     * placed in the viewport.
     */
    private SceneView(SceneContent content, @Nullable String quest, boolean fill, boolean big, @Nullable SceneEditor host) {
        this.content = content;
        this.quest = quest;
        this.editing = host != null;
        scene = host != null ? host.scene : new Scene();
        starts = SceneSampler.stepStarts(content.steps());
        // the step timeline ends at the tick after the last step, so its duration covers every
        // step.
        stepTimeline = content.steps().isEmpty() ? null : new SceneAnimation(
                stepStart(content.steps().size()),
                Optional.empty(),
                List.of(),
                SceneAnimation.Reveal.NONE,
                SceneAnimation.Puppet.NONE,
                List.of());
        // an empty authored timeline falls back to the step timeline; cameras is sampled only from
        // the chosen one.
        anim = timeline(content.timeline().orElse(null));
        cameras = anim == null ? null : SceneSampler.track(anim.camera());
        // toolbar, tooltips and mouse handling exist for standalone and enlarged views, not for
        // embedded fill views.
        boolean controls = !fill || big;
        addClass("eq_content_scene");
        // load() must run first: the built keys, core and bounds below all read base and keys.
        load();
        built.putAll(GuidePlan.built(keys, content.steps()));
        content.entities().forEach(this::check);
        // step placements join core so their cells are rendered and let through the filter;
        // unparseable block strings are reported but their positions still count.
        for (SceneContent.Step s : content.steps()) {
            for (SceneContent.Place place : s.place()) {
                core.add(place.pos());
                if (block(place.block()) == null) {
                    badBlocks.add(place.block());
                }
            }
            s.spawn().forEach(this::check);
        }
        // with no blocks at all core holds the origin, so bounds(), bottom and top never see an
        // empty set.
        if (core.isEmpty()) {
            core.add(BlockPos.ZERO);
        }
        bottom = core.stream().mapToInt(Vec3i::getY).min().orElse(0);
        top = core.stream().mapToInt(Vec3i::getY).max().orElse(0);
        // the puppet is given the block bounds, without the entity framing that fit() adds.
        puppet = new ScenePuppet(world, bounds());
        plate = plate();
        // flags() must run before setTickWorld reads ticking.
        flags();
        this.scene.createScene(world);
        this.scene.setTickWorld(ticking);
        this.scene.setIntractable(content.interactive() && controls);
        this.scene.useOrtho(content.ortho());
        this.scene.setCameraYawAndPitch(content.yaw(), content.pitch());
        this.scene.setRenderedCore(core, drop, content.ortho());
        ((WorldSceneRenderer) this.scene.getRenderer()).setSceneEntityRenderHook(rise);
        fits = content.zoom() <= 0;
        // an authored zoom is used as it is; otherwise the field of view is fixed at FOV, the same
        // angle LENS is derived from, and the camera is fitted to the content.
        if (content.zoom() > 0) {
            zoom(content.zoom());
        } else if (fits) {
            ((WorldSceneRenderer) this.scene.getRenderer()).setFov(FOV);
            pose(frame(content.yaw(), content.pitch()));
        }
        // before each world render the orthographic bounds are rebuilt from the current zoom and
        // this view's light directions are bound.
        this.scene.setBeforeWorldRender(s -> {
            if (this.scene.isUseOrtho()) {
                float z = this.scene.getZoom();
                ((WorldSceneRenderer) this.scene.getRenderer())
                        .setCameraOrtho(-z, z, -z, z, -64, 64);
            }
            RenderSystem.setShaderLights(lights().slice());
        });
        // after the world: ghosts first, then the puppet prompt, then anchors are projected for
        // the callouts, plate strips and outlines are drawn, the external hook runs, and item
        // lighting is restored for the GUI drawn afterwards.
        this.scene.setAfterWorldRender(s -> {
            float partialTicks = partialTicks();
            PoseStack pose = new PoseStack();
            ghosts(pose);
            prompt(partialTicks);
            project();
            strips(pose);
            outliner.render(pose, partialTicks);
            if (afterWorld != null) {
                afterWorld.run();
            }
            Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
        });
        scene.addClass("eq_scene");
        UIElement root = host != null ? host : scene;
        root.layout(l -> l.widthPercent(100).heightPercent(100));
        UIElement viewport = new UIElement().addClass("eq_scene_viewport");
        // fill views grow into the available height; others use the authored height.
        viewport.layout(l -> {
            l.widthPercent(100);
            if (fill) {
                l.flexGrow(1).minHeight(0);
            } else {
                l.height(content.height());
            }
        });
        caption.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        caption.addClass("eq_scene_subtitle");
        caption.setAllowHitTest(false);
        // the caption overlays the bottom of the view and moves above the toolbar later if one
        // exists.
        caption.layout(l -> l.positionType(TaffyPosition.ABSOLUTE).left(0).bottom(0).widthPercent(100));
        caption.setDisplay(false);
        viewport.addChildren(root, callouts, caption);
        addChild(viewport);
        // home is read back from the scene after zooming or fitting so it matches what is shown.
        home = pose();
        // retime() sets reveals and duration, which reset() and the still test below need.
        retime();
        // a still scene never changes blocks, so its geometry is compiled once into a cache
        // buffer; tick() recompiles it when edits moves.
        still = !editing && reveals.isEmpty() && content.steps().stream()
                .allMatch(step -> step.place().isEmpty() && step.remove().isEmpty());
        if (still) {
            this.scene.useCacheBuffer().syncCompile();
        }
        reset();
        if (!editing) {
            this.scene.setRenderSelect(false);
            this.scene.setRenderFacing(false);
        }
        if (controls) {
            // a tag-based need shows its own tooltip; otherwise the item tooltip is used with its
            // tooltip image inserted at index min(1, size), right after the first line.
            tips = e -> {
                ItemStack stack = hoverItem();
                if (!stack.isEmpty()) {
                    SceneMaterials.Need tagged = tagged(hoverFace.pos());
                    if (tagged != null) {
                        e.hoverTooltips = new HoverTooltips(
                                List.copyOf(tagged.tooltip()), null, null, null, stack);
                    } else {
                        java.util.List<Object> lines = new java.util.ArrayList<>(
                                Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
                        stack.getTooltipImage().ifPresent(image -> lines.add(Math.min(1, lines.size()), image));
                        e.hoverTooltips = new HoverTooltips(lines, null, null, null, stack);
                    }
                }
            };
            this.scene.addEventListener("hoverTooltips", tips);
            if (!editing) {
                // the press is kept from the parent when it is over the scene and either the scene
                // is interactive and the button is not the right one, or a left or right press
                // lands on a block.
                this.scene.addEventListener("mouseDown", e -> {
                    double[] at = QuestWindow.cursor();
                    downX = at[0];
                    downY = at[1];
                    pressed = e.button;
                    if (this.scene.isHover() && (content.interactive() && e.button != 1 || e.button < 2
                            && this.scene.getLastHoverPosFace() != null)) {
                        e.stopPropagation();
                    }
                });
                // only a release of the same left or right button while still hovering counts as a
                // click.
                this.scene.addEventListener("mouseUp", e -> {
                    if (e.button == pressed && e.button < 2 && this.scene.isHover()) {
                        click(e.button);
                    }
                    pressed = -1;
                });
                // interactive scenes stop the wheel event so it does not reach parent elements.
                if (content.interactive()) {
                    this.scene.addEventListener("mouseWheel", UIEvent::stopPropagation);
                }
                // pick panel in the top left corner showing the selected block; it and its
                // children ignore hit tests so they never intercept the scene's mouse input.
                picked.addClass("eq_scene_pick");
                picked.layout(l -> l.positionType(TaffyPosition.ABSOLUTE).left(4).top(4));
                UIElement icon = new UIElement().addClass("eq_scene_pick_icon");
                icon.style(s -> s.backgroundTexture(pickedIcon));
                UIElement text = new UIElement().addClass("eq_scene_pick_text");
                pickedName.addClass("eq_scene_pick_name");
                pickedHint.addClass("eq_scene_pick_hint");
                text.addChildren(pickedName, pickedHint);
                picked.addChildren(icon, text);
                for (UIElement e : List.of(picked, icon, text, pickedName, pickedHint)) {
                    e.setAllowHitTest(false);
                }
                picked.setDisplay(false);
                viewport.addChild(picked);
            }
        }
        // layers need more than one y level, visible controls and slicing not switched off; all
        // starts false for layered views, so they open on a single slice.
        layered = top > bottom && controls && content.slice() != SceneContent.Slice.OFF;
        all = !layered;
        tools.addClass("eq_scene_tools");
        tools.layout(l -> l.positionType(TaffyPosition.ABSOLUTE).left(0).bottom(0).widthPercent(100).height(18));
        Font font = Minecraft.getInstance().font;
        List<UIElement> groups = new ArrayList<>();
        boolean animated = anim != null && controls && !editing;
        // widths are measured once: the time label for the full duration, the layer label for the
        // wider of the "all" text and "N/N" at the full layer count.
        int timeWidth = font.width(Component.translatable("embersquesting.content.seconds", seconds(duration))) + 4;
        int layerWidth = Math.max(font.width(Component.translatable("embersquesting.content.all")),
                        font.width(layers() + "/" + layers())) + 4;
        // animated toolbar: play, previous and next keyframe, the progress bar, then a group with
        // the time label and restart.
        if (animated) {
            play.addClass("eq_icon_btn").addClass("eq_sc_pause");
            play.setOnClick(e -> playing(!playing));
            play.addEventListener("hoverTooltips", e ->
                    e.hoverTooltips = new HoverTooltips(List.of(Component.translatable(playing
                    ? "embersquesting.content.pause"
                    : "embersquesting.content.play")), null, null, null, null));

            tools.addChildren(group(play, JsonForm.icon("eq_sc_prev", "embersquesting.content.keyframe_prev",
                    this::previousKeyframe), JsonForm.icon("eq_sc_next",
                    "embersquesting.content.keyframe_next", this::nextKeyframe)), progress());
            timeLabel.addClass("eq_scene_time").addClass("eq_scene_tool_text");
            timeLabel.layout(l -> l.width(timeWidth));
            timeLabel.addEventListener("hoverTooltips", e -> e.hoverTooltips =
                    new HoverTooltips(List.of(
                            Component.translatable("embersquesting.content.timeline.time", seconds(time), seconds(duration))),
                            null,
                            null,
                            null,
                            null));
            groups.add(group(
                    timeLabel,
                    JsonForm.icon(
                            "eq_sc_restart", "embersquesting.content.restart", () -> {
                        // restart always resumes playing from tick 0.
                        playing = true;
                        swap(play, true, "eq_sc_pause", "eq_sc_play");
                        seekTime(0);
                    })));
            // fills the bar and time label for the initial tick.
            moved();
        }
        if (layered) {
            layer.addClass("eq_scene_layer").addClass("eq_scene_tool_text");
            layer.layout(l -> l.width(layerWidth));
            groups.add(group(
                    JsonForm.icon(
                            "eq_sc_layer_down", "embersquesting.content.layer_down", () -> step(-1)),
                    layer,
                    JsonForm.icon(
                            "eq_sc_layer_up", "embersquesting.content.layer_up", () -> step(1)),
                    JsonForm.icon("eq_sc_all", "embersquesting.content.all_hint", () -> {
                        all = true;
                        slice();
                    }),
                    mode.addClass("eq_scene_mode")));
            // ghost mode is on unless the content asks for layers shown up to the slice; the slice
            // starts at the bottom layer.
            ghost = content.slice() != SceneContent.Slice.UPTO;
            slice = bottom;
            slice();
        } else if (!hidden.isEmpty()) {
            slice();
        }
        UIElement extra = new UIElement().addClass("eq_scene_group");
        // the build-guide button appears only when some built key shows a non-air block.
        if (controls && !editing && content.worldPreview()
                && built.values().stream().anyMatch(key -> !key.shown().isAir())) {
            Button build = new Button().noText();
            build.addClass("eq_icon_btn").addClass("eq_sc_build");
            build.setOnClick(e -> guide());
            build.addEventListener("hoverTooltips", e -> {
                int pins = BuildGuide.pinned(content, quest);
                e.hoverTooltips = new HoverTooltips(pins == 0
                        ? List.of(Component.translatable("embersquesting.content.guide"))
                        : List.of(
                                Component.translatable("embersquesting.content.guide"),
                                Component.translatable("embersquesting.content.guide_pins", pins)
                                        .withStyle(ChatFormatting.GRAY)),
                        null,
                        null,
                        null,
                        null);
            });
            extra.addChild(build);
        }
        if (!fill) {
            extra.addChild(JsonForm.icon(
                    "eq_sc_enlarge", "embersquesting.content.enlarge", this::enlarge));
        }
        if (!extra.getChildren().isEmpty()) {
            groups.add(extra);
        }
        // without a progress bar in the row, a filler element goes first.
        if (!animated && !groups.isEmpty()) {
            tools.addChild(new UIElement().addClass("eq_scene_fill"));
        }
        // spareAt picks the group hidden first on narrow toolbars: the layer group (index 1) when
        // both animation and layers exist, the time group (index 0) when only animation does, none
        // otherwise. The separator before group 1 is hidden with it.
        int spareAt = animated ? layered ? 1 : 0 : -1;
        for (int i = 0; i < groups.size(); i++) {
            if (i > 0) {
                UIElement sep = new UIElement().addClass("eq_scene_sep");
                tools.addChild(sep);
                if (i == 1 && spareAt >= 0) {
                    spare.add(sep);
                }
            }
            tools.addChild(groups.get(i));
            if (i == spareAt) {
                spare.add(groups.get(i));
            }
        }
        if (!tools.getChildren().isEmpty()) {
            // thresholds from icon and group counts. Animated and layered with one extra icon:
            // icons = 9, groups = 3, leaves = 12, roomBare = 2 + 144 + 2 + 24 + 22 = 194;
            // roomLayer adds the layer label width plus 2, roomTime the time label width plus 2.
            int icons = (animated ? 4 : 0) + (layered ? 4 : 0) + extra.getChildren().size();
            int leaves = icons + groups.size();
            roomBare = 2 + icons * 16 + groups.size() - 1
                    + (animated ? 24 : 0) + 2 * (leaves - 1);
            roomLayer = roomBare + (layered ? layerWidth + 2 : 0);
            roomTime = roomLayer + (animated ? timeWidth + 2 : 0);
            overlay = 18;
            viewport.addChild(tools);
            caption.layout(l -> l.bottom(18));
        }
        // the materials box is built only for non-fill views that ask for it and have at least one
        // need.
        if (content.materials() && !fill) {
            Map<SceneMaterials.Need, Integer> counts = SceneMaterials.needs(built.values());
            if (!counts.isEmpty()) {
                addChild(materials(counts));
                stock();
            }
        }
        if (broken) {
            addChild(ContentViews.missing(Component.translatable(
                    "embersquesting.content.bad_structure", content.structure())));
        }
        if (!badBlocks.isEmpty()) {
            addChild(ContentViews.missing(Component.translatable(
                    "embersquesting.content.bad_block", String.join(", ", badBlocks))));
        }
        if (!badEntities.isEmpty()) {
            addChild(ContentViews.missing(Component.translatable(
                    "embersquesting.content.missing_entity", String.join(", ", badEntities))));
        }
        // the editor drives playback itself, so editing views start paused.
        if (editing) {
            playing = false;
        }
        addEventListener("tick", e -> tick());
    }

    /**
     * moves decides whether reset() restores the home pose; ticking decides whether the world,
     * puppet and walkers tick.
     */
    private void flags() {
        moves = content.steps().stream().anyMatch(s -> s.camera().isPresent())
                || anim != null && !anim.camera().isEmpty();
        boolean puppets = content.steps().stream().anyMatch(s -> !s.puppet().isEmpty());
        boolean transforms = content.steps().stream().anyMatch(s -> !s.transform().isEmpty());
        ticking = content.tick() || puppets || transforms || anim != null && anim != stepTimeline;
    }

    /**
     * null or empty authored timelines fall back to the step timeline, which is itself null when
     * there are no steps.
     */
    @Nullable
    private SceneAnimation timeline(@Nullable SceneAnimation authored) {
        return authored == null || authored.empty() ? stepTimeline : authored;
    }

    /**
     * derives all timing from anim: reveals per position, a duration covering the last reveal
     * start plus the reveal length, keyframes, cues and cue stacks. distinct() before toMap keeps
     * duplicate cue items from clashing. Marks are rebuilt only once the progress bar is attached.
     */
    private void retime() {
        reveals = anim == null
                ? Map.of()
                : SceneSampler.reveals(anim.reveal(), core, base.keySet());
        int length = anim == null ? 0 : anim.reveal().length();
        int last = reveals.values().stream()
                .mapToInt(timed -> timed.at() + length)
                .max()
                .orElse(0);
        revealEnd = reveals.values().stream().mapToInt(SceneSampler.Timed::at).max().orElse(0);
        duration = anim == null
                ? 0
                : SceneSampler.duration(anim, stepStart(content.steps().size()), last);
        keyframes = anim == null ? List.of() : SceneSampler.keyframes(anim.captions(), starts, duration);
        cues = anim == null
                ? List.of()
                : SceneSampler.cues(anim.puppet(), content.steps());
        cueItems = cues.stream()
                .map(SceneSampler.Cue::item)
                .distinct()
                .collect(Collectors.toMap(item -> item, ScenePuppet::stack));
        if (progress.getParent() != null) {
            marks();
        }
    }

    /**
     * marks sit at the keyframe's share of the duration; keyframe 50 in a 200-tick timeline sits
     * at 25 percent of the track.
     */
    private void marks() {
        marks.forEach(track::removeChild);
        marks.clear();
        for (Integer integer : keyframes) {
            int t = integer;
            UIElement mark = new UIElement().addClass("eq_scene_keyframe");
            mark.setAllowHitTest(false);
            mark.layout(l -> l.leftPercent(100f * t / duration));
            track.addChild(mark);
            marks.add(mark);
        }
    }

    /**
     * a left press pauses, remembering the play state, and starts a drag owned by this view; drag
     * updates scrub, and the drop seeks fully and restores playback.
     */
    private UIElement progress() {
        progress.addClass("eq_scene_progress");
        progress.style(s -> s.tooltips(Component.translatable("embersquesting.content.timeline.scrub_hint")));
        track.addClass("eq_scene_track");
        track.setAllowHitTest(false);
        progressFill.addClass("eq_scene_progress_fill");
        progressFill.setAllowHitTest(false);
        progressFill.layout(l -> l.heightPercent(100).widthPercent(0));
        track.addChild(progressFill);
        progress.addChild(track);
        marks();
        progress.addEventListener("mouseDown", e -> {
            if (e.button != 0) {
                return;
            }
            e.stopPropagation();
            resume = playing;
            playing = false;
            scrub(at(e.x));
            progress.startDrag(this, null);
        });
        progress.addEventListener("dragSourceUpdate", e -> {
            if (e.dragHandler.draggingObject == this) {
                scrub(at(e.x));
            }
        });
        progress.addEventListener("dragEnd", e -> {
            if (e.dragHandler.draggingObject == this) {
                seekTime(at(e.x));
                playing = resume;
            }
        });
        return progress;
    }

    /**
     * finds the last step whose start is at or before tick; with starts [0, 40, 90] and tick 50
     * that is step 1. Another step means the blocks differ, so a full seekTime() is needed; within
     * the same step preview() only re-applies camera, puppet, captions and reveals.
     */
    private void scrub(int tick) {
        int at = -1;
        while (at + 1 < starts.size() && starts.get(at + 1) <= tick) {
            at++;
        }
        if (at != step) {
            seekTime(tick);
        } else {
            preview(tick);
        }
        bar(tick);
    }

    /**
     * an unlaid-out bar of zero width maps every position to tick 0.
     */
    private int at(float x) {
        float width = progress.getSizeWidth();
        if (width <= 0) {
            return 0;
        }
        float local = x - progress.getPositionX();
        // with width 200 and duration 100, a cursor at 101 pixels snaps to a keyframe at 50 (drawn
        // at 100 pixels, 1 away); at 150 pixels with no keyframe within 4 pixels it maps to
        // round(0.75 × 100) = 75.
        int snap = -1;
        // keyframes within a few pixels of the cursor snap
        float best = 4;
        for (Integer integer : keyframes) {
            int t = integer;
            float d = Math.abs(local - width * t / duration);
            if (d <= best) {
                best = d;
                snap = t;
            }
        }
        return snap >= 0 ? snap : Math.round(Mth.clamp(local / width, 0, 1) * duration);
    }

    /**
     * exactly one of the two classes remains: yes when on, no when off.
     */
    static void swap(UIElement element, boolean on, String yes, String no) {
        element.removeClass(on ? no : yes);
        element.addClass(on ? yes : no);
    }

    /**
     * calls setDisplay only on a real change, since tick() calls this every tick.
     */
    static void show(UIElement element, boolean on) {
        if (element.isDisplayed() != on) {
            element.setDisplay(on);
        }
    }

    private static UIElement group(UIElement... children) {
        return new UIElement().addClass("eq_scene_group").addChildren(children);
    }

    /**
     * shift-click removes the pinned guide; a plain click places it, sets the screen to null and
     * calls QuestWindow.shut().
     */
    private void guide() {
        if (Minecraft.getInstance().hasShiftDown()) {
            BuildGuide.remove(content, quest);
        } else {
            BuildGuide.place(content, quest);
            Minecraft.getInstance().gui.setScreen(null);
            QuestWindow.shut();
        }
    }

    /**
     * the enlarged view of the same content is pushed on the quest screen's layers when there are
     * any, otherwise shown on this element's UI.
     */
    private void enlarge() {
        SceneZoom zoom = new SceneZoom(content, quest);
        EditorLayers layers = QuestScreen.layers();
        if (layers != null) {
            layers.push(zoom);
        } else {
            zoom.show(getModularUI());
        }
    }

    /**
     * one slot per need in the iteration order of counts, each icon showing the need's icon at the
     * required count; needs accepting more than one stack re-read need.icon() every tick.
     */
    private UIElement materials(Map<SceneMaterials.Need, Integer> counts) {
        UIElement box = new UIElement().addClass("eq_scene_materials");
        UIElement list = new UIElement().addClass("eq_scene_materials_list");
        counts.forEach((need, count) -> {
            ItemStack stack = need.icon();
            UIElement slot = new UIElement().addClass("eq_scene_slot");
            UIElement icon = new UIElement().addClass("eq_content_slot");
            icon.setAllowHitTest(false);
            icon.layout(l -> l.width(16).height(16));
            ItemStackTexture texture = new ItemStackTexture(stack.copyWithCount(count));
            icon.style(s -> s.backgroundTexture(texture));
            if (need.stacks().size() > 1) {
                icon.addEventListener("tick", e -> texture
                        .setItems(need.icon().copyWithCount(count)));
            }
            UIElement check = new UIElement().addClass("eq_scene_check");
            check.setAllowHitTest(false);
            check.setDisplay(false);
            slot.addChildren(icon, check);
            list.addChild(QuestPanel.lookup(slot, stack));
            // the first tooltip line becomes the count and the need's name; the lookup hint is
            // added only when RecipeLookup reports itself present.
            List<Component> tip = new ArrayList<>(need.tooltip());
            tip.set(0, Component.translatable("embersquesting.content.count", count)
                    .append(" ")
                    .append(need.name()));
            if (RecipeLookup.present()) {
                tip.add(Component.translatable("embersquesting.ui.lookup_hint")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            slot.style(s -> s.tooltips(tip.toArray(Component[]::new)));
            materials.add(new Material(need, count, slot, check));
        });
        Label title = new Label();
        // the title shows the total of all counts, so needs of 12 and 4 give 16.
        title.setText(Component.translatable(
                "embersquesting.content.materials",
                counts.values().stream().mapToInt(Integer::intValue).sum()));
        title.addClass("eq_scene_materials_title").addClass("eq_scene_text");
        Button fold = new Button().noText();
        fold.addClass("eq_icon_btn").addClass("eq_sc_collapse");
        fold.style(s -> s.tooltips(Component.translatable("embersquesting.content.materials_toggle")));
        // folding hides or shows the slot list and swaps the button's icon class to match.
        fold.setOnClick(e -> {
            list.setDisplay(!list.isDisplayed());
            swap(fold, list.isDisplayed(), "eq_sc_collapse", "eq_sc_expand");
        });
        UIElement head = new UIElement().addClass("eq_scene_materials_head");
        head.addChildren(title, fold);
        box.addChildren(head, list);
        return box;
    }

    /**
     * counts matching items over the non-equipment slots plus slot 40, the offhand. A need is met
     * once the total reaches its count: stacks of 20 and 30 meet a need of 48, showing the check
     * and removing eq_scene_missing.
     */
    private void stock() {
        Inventory inventory = Minecraft.getInstance().player.getInventory();
        for (Material material : materials) {
            int have = 0;
            for (ItemStack stack : inventory.getNonEquipmentItems()) {
                have += material.need().accepts(stack) ? stack.getCount() : 0;
            }
            ItemStack offhand = inventory.getItem(40);
            have += material.need().accepts(offhand) ? offhand.getCount() : 0;
            boolean enough = have >= material.count();
            material.check().setDisplay(enough);
            if (enough) {
                material.slot().removeClass("eq_scene_missing");
            } else {
                material.slot().addClass("eq_scene_missing");
            }
        }
    }

    /**
     * the optional-aware cell list marks required positions; the full list gives every cell's
     * state. Parsed cells go into base, required ones also into keys and the rest into optional;
     * unparseable strings are reported. Structure blocks follow and replace blueprint cells at the
     * same positions.
     */
    private void load() {
        Map<BlockPos, String> needed = Blueprint.cells(
                content.layers(), content.key(), content.optional());
        Blueprint.cells(content.layers(), content.key())
                .forEach((pos, state) -> {
                    GuideKey key = GuideKey.parse(state);
                    if (key != null) {
                        base.put(pos, new Block(key.shown(), key.nbt(), null));
                        if (needed.containsKey(pos)) {
                            keys.put(pos, key);
                        } else {
                            optional.add(pos);
                        }
                    } else {
                        badBlocks.add(state);
                    }
                });
        if (!content.structure().isEmpty()) {
            structure(content.structure());
        }
        core.addAll(base.keySet());
    }

    /**
     * a missing or unreadable resource marks the view broken and adds nothing from the structure.
     */
    private void structure(String id) {
        Identifier rl = Identifier.tryParse(id);
        Optional<Resource> resource = rl == null
                ? Optional.empty()
                : Minecraft.getInstance().getResourceManager().getResource(rl);
        if (resource.isEmpty()) {
            broken = true;
            return;
        }
        CompoundTag tag;
        try (InputStream in = resource.get().open()) {
            tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            broken = true;
            return;
        }
        // files with several palettes use the first one.
        ListTag palette = tag.contains("palettes")
                ? tag.getListOrEmpty("palettes").getListOrEmpty(0)
                : tag.getListOrEmpty("palette");
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            String name = palette.getCompoundOrEmpty(i).getStringOr("Name", "");
            Identifier block = Identifier.tryParse(name);
            // unknown names are reported, yet the state read from the entry is still added so
            // palette indices stay aligned.
            if (block == null || !BuiltInRegistries.BLOCK.containsKey(block)) {
                badBlocks.add(name);
            }
            states.add(NbtUtils.readBlockState(
                    BuiltInRegistries.BLOCK, palette.getCompoundOrEmpty(i)));
        }
        ListTag blocks = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompoundOrEmpty(i);
            ListTag pos = entry.getListOrEmpty("pos");
            int index = entry.getIntOr("state", 0);
            // an out-of-range palette index marks the structure broken but the remaining entries
            // are still read; malformed positions and air are skipped.
            if (index < 0 || index >= states.size()) {
                broken = true;
                continue;
            }
            if (pos.size() != 3 || states.get(index).isAir()) {
                continue;
            }
            BlockPos at = new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0));
            base.put(at, new Block(
                    states.get(index),
                    entry.getCompound("nbt").orElse(null),
                    entry.getCompound("client").orElse(null)));
            // structure blocks get exact guide keys and always count as required.
            keys.put(at, GuideKey.exact(states.get(index)));
        }
        ListTag entities = tag.getListOrEmpty("entities");
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entry = entities.getCompoundOrEmpty(i);
            ListTag pos = entry.getListOrEmpty("pos");
            ListTag block = entry.getListOrEmpty("blockPos");
            // entities use their exact position, or their block position centred in x and z;
            // entries with neither, or whose tag has no id, are skipped.
            Vec3 at = pos.size() == 3
                    ? new Vec3(
                            pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0))
                    : block.size() == 3
                            ? new Vec3(
                                    block.getIntOr(0, 0) + 0.5, block.getIntOr(1, 0), block.getIntOr(2, 0) + 0.5)
                            : null;
            if (at != null && entry.getCompoundOrEmpty("nbt").getString("id").isPresent()) {
                captured.add(new Captured(entry.getCompoundOrEmpty("nbt"), at));
            }
        }
    }

    /**
     * null for strings that do not parse; the result carries no client tag.
     */
    @Nullable
    private static Block block(String state) {
        GuideKey key = GuideKey.parse(state);
        return key == null ? null : new Block(key.shown(), key.nbt(), null);
    }

    /**
     * loads saved data only when the block has some and the placed state created a block entity;
     * load failures are logged and leave the plain block in place.
     */
    private void place(BlockPos pos, Block block) {
        world.setBlockAndUpdate(pos, block.state());
        BlockEntity entity = block.nbt() == null ? null : world.getBlockEntity(pos);
        if (entity != null) {
            try {
                entity.loadWithComponents(TagValueInput.create(
                        ProblemReporter.DISCARDING, world.registryAccess(), block.nbt()));
                if (block.client() != null) {
                    ClientHelper.getInstance().loadClientTag(entity, block.client(), world.registryAccess());
                }
            } catch (RuntimeException | LinkageError e) {
                Constants.LOGGER.warn("Could not load block entity data for {} in a scene", block.state(), e);
            }
        }
    }

    /**
     * the block filter is cleared while SceneSettle.settle() runs and then reinstalled, falling
     * back to core::contains before any slice() has run.
     */
    private void connect(Collection<BlockPos> placed) {
        world.setBlockFilter(null);
        SceneSettle.settle(world, placed);
        world.setBlockFilter(filter != null ? filter : core::contains);
    }

    /**
     * unknown entity ids are collected for the missing-entity notice.
     */
    private void check(SceneContent.SceneEntity spec) {
        if (BuiltInRegistries.ENTITY_TYPE
                .getOptional(Identifier.tryParse(spec.entity()))
                .isEmpty()) {
            badEntities.add(spec.entity());
        }
    }

    /**
     * entities that cannot be created are skipped. Yaw goes to view, head and body, pitch is 0,
     * and walking entities are kept for striding.
     */
    private void spawn(SceneContent.SceneEntity spec) {
        Entity entity = ContentViews.entity(spec.entity(), spec.nbt(), world);
        if (entity != null) {
            entity.snapTo(spec.pos().x, spec.pos().y, spec.pos().z, spec.yaw(), 0);
            entity.setYHeadRot(spec.yaw());
            entity.setYBodyRot(spec.yaw());
            EntityAnimator animator = EntityAnimator.of(entity, spec.pose());
            if (spec.pose() == EntityContent.Pose.WALK) {
                walkers.add(animator);
            }
            world.addEntity(entity);
        }
    }

    private void spawn(Captured spec) {
        // the UUID is dropped from a copy, leaving the stored tag intact, so each respawn gets its
        // own identity; creation failures are logged and skip the entity.
        CompoundTag nbt = spec.nbt().copy();
        nbt.remove("UUID");
        try {
            DisplayEntities.load(
                            TagValueInput.create(ProblemReporter.DISCARDING, world.registryAccess(), nbt),
                            world)
                    .ifPresent(entity -> {
                        entity.snapTo(spec.pos().x, spec.pos().y, spec.pos().z, entity.getYRot(), entity.getXRot());
                        entity.setYHeadRot(entity.getYRot());
                        entity.setYBodyRot(entity.getYRot());
                        world.addEntity(entity);
                    });
        } catch (RuntimeException | LinkageError e) {
            Constants.LOGGER.warn("Could not create a captured entity in a scene", e);
        }
    }


    /**
     * rebuilds tick 0: entities, blocks, puppet, callouts, fades and step outlines are cleared
     * while slice, hover and selection outlines survive; base blocks and entities are recreated
     * and everything due at tick 0 is applied.
     */
    private void reset() {
        List<Entity> spawned = new ArrayList<>();
        // entities are copied to a list first so removing them does not change the collection
        // being walked.
        world.getAllRenderedEntities().forEach(spawned::add);
        spawned.forEach(entity -> world.removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED));
        world.clear();
        puppet.clear();
        walkers.clear();
        callouts.clear();
        fading.clear();
        ending = 0;
        outliner.prune(slot -> !slot.equals("slice")
                && !slot.equals("hover")
                && !slot.equals("select"));
        layerBox();
        camera = null;
        if (moves) {
            pose(home);
        }
        base.forEach(this::place);
        connect(base.keySet());
        captured.forEach(this::spawn);
        content.entities().forEach(this::spawn);
        step = -1;
        time = 0;
        dir = 1;
        manual = false;
        applied = null;
        stepCaption = "";
        subtitle("");
        steps();
        if (anim != null) {
            // fire(-1, 0) covers actions due at tick 0, which clock() never reaches because its
            // first call fires from 0 to 1.
            fire(-1, 0);
            apply(0);
        }
        moved();
    }

    private void steps() {
        // applies every step whose start has been reached, possibly several in one tick.
        while (step + 1 < content.steps().size() && stepStart(step + 1) <= time) {
            advance();
        }
    }

    private void advance() {
        SceneContent.Step next = content.steps().get(++step);
        Set<BlockPos> placed =
                next.place().stream().map(SceneContent.Place::pos).collect(Collectors.toSet());
        // removals become air at once while quiet or when the same step places something there;
        // otherwise the block fades for FADE ticks under a red outline.
        for (BlockPos pos : next.remove()) {
            if (quiet || placed.contains(pos)) {
                world.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            } else {
                fading.put(pos, time);
                outliner.show("remove:" + pos, new AABB(pos), 8)
                        .colored(Outliner.RED)
                        .lineWidth(1 / 24f);
            }
        }
        // placing cancels any pending fade at the position. The green outline lasts the step
        // length clamped to 10–30 ticks: 5 gives 10, 60 gives 30.
        for (SceneContent.Place place : next.place()) {
            Block block = block(place.block());
            fading.remove(place.pos());
            if (block != null) {
                place(place.pos(), block);
                if (!quiet) {
                    outliner.show(
                                    "place:" + place.pos(), new AABB(place.pos()), Math.clamp(next.ticks(), 10, 30))
                            .colored(Outliner.GREEN)
                            .lineWidth(1 / 24f);
                }
            }
        }
        // only this step's placements are settled, with the filter lifted.
        connect(placed);
        next.spawn().forEach(this::spawn);
        // transforms animate only outside quiet replay.
        next.transform().forEach(transform -> SceneTransform.apply(world, transform, !quiet));
        if (!quiet) {
            for (int i = 0; i < next.transform().size(); i++) {
                outliner.show(
                                "transform:" + i,
                                AABB.ofSize(next.transform().get(i).at(), 1, 1, 1),
                                20)
                        .colored(Outliner.BLUE)
                        .lineWidth(1 / 24f);
            }
        }
        // when the timeline has puppet keys, step actions that SceneSampler counts as keyed are
        // left to those keys.
        boolean keyed = anim != null && !anim.puppet().keys().isEmpty();
        next.puppet().stream()
                .filter(action -> !keyed || !SceneSampler.keyedAction(action.action()))
                .forEach(action -> puppet.act(action, next.ticks()));
        // step cameras are ignored when the timeline has camera keys of its own.
        next.camera().filter(target -> anim == null || anim.camera().isEmpty()).ifPresent(target -> {
            SceneCamera.Pose from = pose();
            // with auto-fit and no explicit zoom or centre the target is the fitted pose for that
            // angle; otherwise an authored zoom is scaled by lens() (10 becomes about 21.5 in
            // perspective) and a missing zoom or centre comes from the current pose.
            SceneCamera.Pose to = fits && target.zoom() <= 0 && target.center().isEmpty()
                    ? frame(target.yaw(), target.pitch())
                    : new SceneCamera.Pose(
                            target.yaw(),
                            target.pitch(),
                            target.zoom() > 0
                                    ? target.zoom() * (fits ? lens() : 1)
                                    : from.zoom(),
                            target.center().orElse(from.center()));
            camera = new SceneCamera(from, to, target.ticks());
        });
        stepCaption = next.caption();
    }

    private void subtitle(String text) {
        // skips the label update when the same text is already shown in the matching display
        // state.
        if (text.equals(subtitle) && caption.isDisplayed() == !text.isEmpty()) {
            return;
        }
        subtitle = text;
        caption.setText(text.isEmpty() ? Component.empty() : Description.line(text, world.registryAccess()));
        caption.setDisplay(!text.isEmpty());
    }

    private void clock() {
        // at the end of forward play pending fades finish first. LOOP counts ending down before
        // reset (1 tick for still scenes, 10 otherwise), ONCE pauses and flashes, PING_PONG turns
        // around and continues below.
        if (dir > 0 && time >= duration) {
            finishFades();
            switch (mode()) {
                case LOOP -> {
                    ending = still ? 1 : 10;
                    return;
                }
                case ONCE -> {
                    playing(false);
                    flash = 0.9f;
                    return;
                }
                case PING_PONG -> {
                    dir = -1;
                }
            }
        }
        // backward play steps time down and resets on reaching 0, which also sets dir back to 1.
        if (dir < 0) {
            if (--time <= 0) {
                reset();
                return;
            }
        } else {
            // forward play advances time, runs fades, camera and steps, and fires timeline actions
            // between the old and new tick.
            time++;
            run();
            fire(time - 1, time);
        }
        apply(time);
        moved();
    }

    private void finishFades() {
        fading.keySet().forEach(pos -> world.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
        fading.clear();
    }

    /**
     * an authored mode wins; otherwise the content's loop flag chooses LOOP or ONCE. Callers reach
     * this only with a timeline.
     */
    private SceneAnimation.Mode mode() {
        return anim.mode().orElse(content.loop() ? SceneAnimation.Mode.LOOP : SceneAnimation.Mode.ONCE);
    }

    private void fire(int from, int to) {
        SceneSampler.fired(anim.puppet().actions(), from, to).forEach(puppet::act);
    }

    /**
     * applies everything sampled from the timeline at t without touching blocks or steps; t may be
     * fractional during previews.
     */
    private void apply(float t) {
        shown = t;
        if (anim == null) {
            return;
        }
        // a pose that no longer matches the last applied one means the user moved the camera, so
        // following stops until followCamera(true).
        if (follow && !manual && !anim.camera().isEmpty()) {
            if (applied != null && !near(applied, pose())) {
                manual = true;
            } else {
                SceneSampler.camera(cameras, t, this::resolve).ifPresent(p -> {
                    pose(p);
                    applied = pose();
                });
            }
        }
        // the puppet is hidden or shown only when the sampled state differs from its current one.
        if (!anim.puppet().actions().isEmpty()) {
            boolean gone = SceneSampler.vanished(anim.puppet().actions(), t);
            if (gone != puppet.hidden()) {
                puppet.hide(gone);
            }
        }
        if (!anim.puppet().keys().isEmpty()) {
            SceneSampler.puppet(anim.puppet().keys(), t)
                    .ifPresentOrElse(puppet::pose, puppet::remove);
        }
        SceneAnimation.Caption cue = SceneSampler.captionAt(anim.captions(), t, duration)
                .orElse(null);
        boolean narrow = narrow();
        // the step caption is shown when no timeline caption is active, or when the active one is
        // anchored in the world and the view is wide enough for its callout; narrow views show
        // every caption as a subtitle.
        subtitle(cue == null || !cue.at().isEmpty() && !narrow ? stepCaption : cue.text());
        // callout opacity ramps over 5 ticks at both ends: a cue from 100 to 140 gives 0.4 at t =
        // 102 and at t = 138 and 1 in between; without an end the fade-out term stays 1.
        callouts.caption(
                narrow ? null : cue,
                cue == null
                        ? 0
                        : Math.min(
                                1,
                                Math.min(
                                        (t - cue.t()) / 5f,
                                        cue.until().map(end -> (end - t) / 5f).orElse(1f))));
        // nothing to do once every reveal has started and nothing is left hidden.
        if (reveals.isEmpty() || t >= revealEnd && hidden.isEmpty()) {
            return;
        }
        // a position stays hidden while t is before its reveal start; slice() reruns only when
        // that set changes.
        Set<BlockPos> next = reveals.entrySet().stream()
                .filter(e -> t < e.getValue().at())
                .map(Map.Entry::getKey)
                .collect(Collectors.toUnmodifiableSet());
        if (next.equals(hidden)) {
            return;
        }
        hidden = next;
        slice();
    }

    private static boolean near(SceneCamera.Pose a, SceneCamera.Pose b) {
        // yaw is compared through wrapDegrees so 359.995 and -0.005 count as equal.
        return Math.abs(Mth.wrapDegrees(a.yaw() - b.yaw())) < 0.01f
                && Math.abs(a.pitch() - b.pitch()) < 0.01f
                && Math.abs(a.zoom() - b.zoom()) < 0.001f
                && a.center().distanceToSqr(b.center()) < 1e-6;
    }

    private SceneCamera.Pose resolve(SceneAnimation.CameraKey key) {
        // camera keys without a zoom take the fitted zoom for their own angle, or home's zoom when
        // not fitting; missing centres follow the same choice.
        SceneCamera.Pose fitted = fits ? frame(key.yaw(), key.pitch()) : home;
        float zoom = key.zoom() > 0 ? key.zoom() * (fits ? lens() : 1) : fitted.zoom();
        return new SceneCamera.Pose(key.yaw(), key.pitch(), zoom, key.center().orElse(fitted.center()));
    }

    // returns {vertical offset, brightness} for a block that is revealing, fading out or ending the loop
    private float[] fade(BlockPos pos, float partialTicks) {
        // p is reveal progress (1 when not revealing), q removal progress over FADE ticks, e
        // loop-ending progress over END ticks. A block 4 ticks into removal while paused has q =
        // 0.5, giving a lift of 0.5 × drop and brightness 0.33 + 0.67 × 0.5 ≈ 0.665. Paused views
        // use partial 0 so nothing drifts between ticks.
        float partial = playing ? partialTicks : 0;
        SceneSampler.Timed timed = reveals.get(pos);
        float p = anim == null || timed == null
                ? 1
                : SceneSampler.reveal(timed.at(), shown, anim.reveal().length(), timed.ease());
        Integer start = fading.get(pos);
        float q = start == null
                ? 0
                : Mth.clamp(
                        (time - start + (ending > 0 ? 0 : partial)) / (float) FADE, 0, 1);
        // ending counts down from 10 to 1, so e climbs from 0 to about 1 before the reset; still
        // scenes keep e at 0.
        float e = ending > 0 && !still
                ? Mth.clamp(1 - (ending - partial) / (float) END, 0, 1)
                : 0;
        float drop = anim == null ? 1 : anim.reveal().drop();

        // the terms add up, so causes combine, and brightness never falls below 0.33.
        return new float[] {drop * (1 - p + q + e), Mth.clamp(0.33f + 0.67f * (p * (1 - q) * (1 - e)), 0, 1)};
    }

    private void moved() {
        // the editor keeps its own time display, so only non-editing timelines update the bar; the
        // listener is told every time.
        if (anim != null && !editing) {
            bar(time);
        }
        if (onTime != null) {
            onTime.accept(time);
        }
    }

    private void bar(int tick) {
        timeLabel.setText(Component.translatable("embersquesting.content.seconds", seconds(tick)));
        // a tick of 50 in a 200-tick timeline fills 25 percent; a zero duration leaves the bar
        // empty.
        float done = duration > 0 ? 100f * tick / duration : 0;
        progressFill.layout(l -> l.widthPercent(done));
    }

    private boolean narrow() {
        float w = scene.getSizeWidth();
        // widths below 120 count as narrow; an unlaid-out width of 0 does not.
        return w > 0 && w < 120;
    }

    private static String seconds(int ticks) {
        // 50 ticks give "2.5"; Locale.ROOT keeps the decimal point the same in every locale.
        return String.format(Locale.ROOT, "%.1f", ticks / 20f);
    }

    private void tick() {
        // a still scene recompiles its cache buffer only after a block change.
        if (still && edits != compiled) {
            compiled = edits;
            scene.needCompileCache();
        }
        float width = scene.getSizeWidth();
        float height = scene.getSizeHeight();
        float shown = overlay + (caption.isDisplayed() ? caption.getSizeHeight() : 0);
        // refits only when the size is known, the size or overlay band changed, and the zoom still
        // equals home's, so a user who zoomed keeps that zoom.
        if (fits && width > 0 && height > 0
                 && (width != fitWidth || height != fitHeight || shown > band)
                && scene.getZoom() == home.zoom()) {
            fitWidth = width;
            fitHeight = height;
            band = Math.max(band, shown);
            frames.clear();
            home = frame(content.yaw(), content.pitch());
            zoom(home.zoom());
            scene.setCenter(home.center().toVector3f());
        }
        // toolbar parts appear only while the toolbar is at least as wide as their threshold.
        float wide = tools.getSizeWidth();
        if (wide > 0) {
            show(timeLabel, wide >= roomTime);
            show(layer, wide >= roomLayer);
            spare.forEach(e -> show(e, wide >= roomBare));
        }
        hoverItem();
        if (!editing) {
            // the selection is dropped once its block turns to air, and the hover outline skips
            // the selected block.
            if (selected != null && world.getBlockState(selected).isAir()) {
                select(null, 0);
            }
            if (hoverFace != null && !hoverFace.pos().equals(selected)) {
                outliner.chase("hover", new AABB(hoverFace.pos()))
                        .colored(Outliner.WHITE)
                        .lineWidth(1 / 48f);
            } else {
                outliner.remove("hover");
            }
        }
        keys();
        if (ticking) {
            puppet.tick();
        }
        outliner.tick();
        // a flash of 0.9 falls below the 0.02 drawing threshold after about 24 ticks.
        flash *= 0.85f;
        if (!materials.isEmpty() && ++age % 20 == 0) {
            stock();
        }
        // a loop ending takes precedence over the clock; without a timeline time counts up without
        // limit while steps keep running.
        if (playing) {
            if (ending > 0) {
                if (--ending == 0) {
                    reset();
                }
            } else if (anim != null) {
                clock();
            } else {
                time++;
                run();
                moved();
            }
        }
        // puppet animation runs every tick, even when paused.
        puppet.animate();
        if (ticking) {
            walkers.forEach(EntityAnimator::stride);
        }
    }

    private void run() {
        // a fade started at tick 12 becomes air once time reaches 20.
        fading.entrySet().removeIf(e -> {
            if (time - e.getValue() < FADE) {
                return false;
            }
            world.setBlockAndUpdate(e.getKey(), Blocks.AIR.defaultBlockState());
            return true;
        });
        if (camera != null) {
            pose(camera.next());
            if (camera.done()) {
                camera = null;
            }
        }
        steps();
    }

    private void keys() {
        // Page Up/Down step layers only on the press edge and only while the pointer is over a
        // layered scene; the previous state is recorded regardless.
        long window = QuestWindow.keyboard();
        boolean up = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_PAGE_UP) == GLFW.GLFW_PRESS;
        boolean down = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_PAGE_DOWN) == GLFW.GLFW_PRESS;
        if (layered && scene.isHover()) {
            if (up && !pageUp) {
                step(1);
            }
            if (down && !pageDown) {
                step(-1);
            }
        }
        pageUp = up;
        pageDown = down;
    }

    private ItemStack hoverItem() {
        BlockPosFace face = scene.isHover() ? scene.getLastHoverPosFace() : null;
        if (face == null) {
            hoverFace = null;
            return ItemStack.EMPTY;
        }
        BlockState state = world.getBlockState(face.pos());
        // states are compared by identity, which is enough because block states are shared
        // instances.
        if (!face.equals(hoverFace) || state != hoverState) {
            hoverFace = face;
            hoverState = state;
            hoverStack = item(face.pos());
        }
        return hoverStack;
    }

    private ItemStack item(BlockPos pos) {
        // pick-block failures yield an empty stack, which suppresses the tooltip and pick panel.
        try {
            return ClientHelper.getInstance()
                    .pickBlock(world.getBlockState(pos), world, pos, Minecraft.getInstance().player);
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * empty when the block has no pickable item; otherwise the tag-based need's tooltip or the
     * item tooltip.
     */
    public List<Component> tooltip(BlockPos pos) {
        ItemStack stack = item(pos);
        SceneMaterials.Need tagged = tagged(pos);
        return stack.isEmpty() ? List.of() : tagged != null ? tagged.tooltip() : Screen.getTooltipFromItem(Minecraft.getInstance(), stack);
    }

    private SceneMaterials.@Nullable Need tagged(BlockPos pos) {
        GuideKey key = keys.get(pos);
        // only tag keys whose cell currently holds a matching block give a need; a replaced or
        // removed block falls back to the plain item.
        return key != null && key.tag() != null && key.matches(world.getBlockState(pos), Rotation.NONE)
                ? SceneMaterials.Need.of(key)
                : null;
    }

    public void selectBlock(@Nullable BlockPos pos) {
        select(pos, 0);
    }

    @Nullable
    public BlockPos selectedBlock() {
        return selected;
    }

    private void click(int button) {
        // a press that moved more than 4 pixels was a camera drag, so it neither selects nor
        // counts towards a double click.
        if (dragged()) {
            clicks.cancel();
            return;
        }
        BlockPosFace face = scene.getLastHoverPosFace();
        BlockPos pos = face == null ? null : face.pos();
        // a double click opens recipes (left) or uses (right) of the block
        if (clicks.click(pos, button, Util.getMillis())) {
            select(pos, button);
            if (button == 0) {
                RecipeLookup.recipes(item(pos));
            } else {
                RecipeLookup.uses(item(pos));
            }
            return;
        }
        // a single click selects a new block, or clears the selection when it hits the selected
        // block or empty space.
        select(pos != null && !pos.equals(selected) ? pos : null, button);
    }

    private void select(@Nullable BlockPos pos, int button) {
        selected = pos;
        ItemStack stack = pos == null ? ItemStack.EMPTY : item(pos);
        if (pos == null) {
            outliner.remove("select");
        } else {
            outliner.chase("select", new AABB(pos))
                    .colored(ThemePalettes.token("accent", 0x8CBA51))
                    .lineWidth(1 / 32f);
        }
        // the panel is hidden when nothing is selected or the block gives no item; a tag-based
        // need shows all its stacks and its name.
        picked.setDisplay(!stack.isEmpty());
        SceneMaterials.Need tagged = pos == null ? null : tagged(pos);
        pickedIcon.setItems(tagged != null
                ? tagged.stacks().toArray(ItemStack[]::new)
                : new ItemStack[] {stack});
        pickedName.setText(tagged != null ? tagged.name() : stack.getHoverName());
        pickedHint.setText(Component.translatable(button == 1
                ? "embersquesting.content.uses_hint"
                : "embersquesting.content.recipes_hint"));
        pickedHint.setDisplay(RecipeLookup.present());
    }

    private boolean dragged() {
        double[] at = QuestWindow.cursor();
        // a move of more than 4 GUI pixels on either axis since the press counts as a drag.
        return Math.abs(at[0] - downX) > 4 || Math.abs(at[1] - downY) > 4;
    }

    private SceneCamera.Pose pose() {
        Vector3f center = scene.getCenter();
        return new SceneCamera.Pose(
                scene.getRotationYaw(), scene.getRotationPitch(), scene.getZoom(), new Vec3(center.x, center.y, center.z));
    }

    private void pose(SceneCamera.Pose pose) {
        // zoom goes first so the orthographic bounds match before the centre and angles change.
        zoom(pose.zoom());
        scene.setCenter(new Vector3f((float) pose.center().x, (float) pose.center().y, (float) pose.center().z));
        scene.setCameraYawAndPitch(pose.yaw(), pose.pitch());
    }

    public int layer() {
        // 0 means all layers; otherwise a 1-based index from the bottom.
        return all ? 0 : slice - bottom + 1;
    }

    public void resetCamera() {
        camera = null;
        pose(home);
    }

    public int layers() {
        return top - bottom + 1;
    }

    public boolean layered() {
        return layered;
    }

    public boolean ghost() {
        return ghost;
    }

    public int step() {
        return step;
    }

    public void layer(int index) {
        all = index <= 0;
        // with bottom 64 and top 70, index 3 gives slice 66, index 0 shows all, and 20 clamps to
        // 70.
        slice = Math.max(bottom, Math.min(top, bottom + index - 1));
        slice();
    }

    public void ghost(boolean on) {
        ghost = on;
        slice();
    }

    public void jump(int index) {
        if (content.steps().isEmpty()) {
            return;
        }
        // out-of-range indices clamp to the first or last step.
        seekTime(stepStart(Math.max(0, Math.min(content.steps().size() - 1, index))));
    }

    public static SceneView editing(SceneContent content, SceneEditor host) {
        return new SceneView(content, null, true, true, host);
    }

    public Scene scene() {
        return scene;
    }

    public int time() {
        return time;
    }

    public int duration() {
        return duration;
    }

    public boolean playing() {
        return playing;
    }

    public void playing(boolean on) {
        // pressing play after a finished timeline restarts it from tick 0.
        if (on && anim != null && SceneSampler.ended(mode(), time, duration)) {
            seekTime(0);
        }
        playing = on;
        swap(play, on, "eq_sc_pause", "eq_sc_play");
    }

    public void seekTime(int tick) {
        // seeking always rebuilds from tick 0 in quiet mode, so the cost grows with the target
        // tick.
        int target = Mth.clamp(tick, 0, duration());
        stale = false;
        quiet = true;
        reset();
        boolean keyed = anim != null && !anim.puppet().keys().isEmpty();
        for (int i = 1; i <= target; i++) {
            time = i;
            run();
            // only the last ticks before the target are simulated in full
            boolean late = target - i < FAST_FORWARD;
            if (anim != null) {
                List<SceneAnimation.PuppetAction> due = SceneSampler.fired(
                        anim.puppet().actions(),
                        i - 1,
                        i);
                // puppet keys are sampled only near the target or when an action fires, which
                // keeps long seeks cheap.
                if (keyed && (late || !due.isEmpty())) {
                    SceneSampler.puppet(anim.puppet().keys(), i)
                            .ifPresentOrElse(
                                    puppet::pose,

                                    puppet::remove);
                }
                due.forEach(puppet::act);
            }
            // with a target of 1000, only ticks 801 to 1000 tick the world, puppet and walkers.
            if (ticking && late) {
                world.tickWorld();
                puppet.tick();
                walkers.forEach(EntityAnimator::stride);
            }
        }
        time = target;
        quiet = false;
        apply(target);
        moved();
    }

    public void preview(float tick) {
        // only re-applies the timeline at the clamped tick; blocks and steps stay where the last
        // seek left them.
        apply(Mth.clamp(tick, 0, duration()));
    }

    public void animation(@Nullable SceneAnimation anim, boolean dragging) {
        SceneAnimation old = this.anim;
        // swaps in an edited timeline, clearing fitted poses and recomputing flags and timing;
        // time is clamped to the new duration.
        this.anim = timeline(anim);
        cameras = this.anim == null ? null : SceneSampler.track(this.anim.camera());
        frames.clear();
        flags();
        scene.setTickWorld(ticking);
        retime();
        time = Math.min(time, duration());
        applied = null;
        if (this.anim == null && !hidden.isEmpty()) {
            hidden = Set.of();
            slice();
        }
        // a full replay is needed when there was or is no timeline, when the puppet actions
        // changed, or when puppet keys appeared or vanished; during a drag it is deferred through
        // stale.
        if (old == null
                || this.anim == null
                || !old.puppet().actions().equals(this.anim.puppet().actions())
                || old.puppet().keys().isEmpty() != this.anim.puppet().keys().isEmpty()) {
            if (!dragging) {
                seekTime(time);
                return;
            }
            stale = true;
        }
        apply(time);
        moved();
    }

    public void settle() {
        // runs the replay deferred during a drag, if one is pending.
        if (stale) {
            seekTime(time);
        }
    }

    public void followCamera(boolean on) {
        if (on == follow) {
            return;
        }
        // turning following back on clears the manual override and snaps to the sampled pose at
        // the current tick.
        follow = on;
        if (on) {
            manual = false;
            applied = null;
            apply(time);
        }
    }

    public SceneCamera.Pose authoredPose() {
        // the current pose rounded to tenths with the lens factor removed, so a fitted perspective
        // distance of 21.55 is saved as zoom 10.0.
        SceneCamera.Pose p = pose();
        return new SceneCamera.Pose(
                tenth(Mth.wrapDegrees(p.yaw())),
                tenth(p.pitch()),
                tenth(fits ? p.zoom() / lens() : p.zoom()),
                new Vec3(tenth((float) p.center().x), tenth((float) p.center().y), tenth((float) p.center().z)));
    }

    private static float tenth(float v) {
        // 12.34 becomes 12.3 and -0.06 becomes -0.1.
        return Math.round(v * 10) / 10f;
    }

    public SceneCamera.Pose sampledCamera(float tick) {
        // falls back to the current pose without a camera track or when the track gives nothing at
        // that tick.
        return cameras == null
                ? pose()
                : SceneSampler.camera(cameras, tick, this::resolve)
                        .orElseGet(this::pose);
    }

    public Optional<Vec3> sampledPuppet(float tick) {
        return anim == null
                ? Optional.empty()
                : SceneSampler.puppet(anim.puppet().keys(), tick).map(SceneSampler.PuppetPose::pos);
    }

    public int stepStart(int index) {
        int n = content.steps().size();
        // past the last step it returns the tick after the last step ends; with no steps it
        // returns 0.
        return index < n
                ? starts.get(index)
                : n == 0
                        ? 0
                        : SceneSampler.after(starts.get(n - 1), content.steps().get(n - 1).ticks(), Optional.empty());
    }

    public List<Integer> keyframes() {
        return keyframes;
    }

    public void previousKeyframe() {
        // SceneSampler decides which earlier keyframe to land on, also given whether the timeline
        // is playing.
        seekTime(SceneSampler.previousKeyframe(keyframes, time, playing));
    }

    public void nextKeyframe() {
        // jumps to the first later keyframe in list order; with none it goes to 0 on looping
        // timelines and to the end otherwise.
        keyframes.stream()
                .filter(t -> t > time)
                .findFirst()
                .ifPresentOrElse(
                        this::seekTime, () -> seekTime(anim != null && mode() == SceneAnimation.Mode.LOOP ? 0 : duration));
    }

    public Optional<SceneSampler.Prompted> prompt() {
        return SceneSampler.prompt(cues, shown);
    }

    private void prompt(float partial) {
        // while playing forward the prompt is sampled between ticks, capped at the duration; it is
        // hidden on narrow views, in reverse play or when the puppet has no anchor.
        float now = playing && ending == 0 && dir > 0 ? Math.min(shown + partial, duration) : shown;
        SceneSampler.Prompted due =
                cues.isEmpty() || narrow() || dir < 0
                        ? null
                        : SceneSampler.prompt(cues, now).orElse(null);
        Vec3 at = due == null ? null : puppet.promptAnchor(partial);
        if (at == null) {
            callouts.hidePrompt();
            return;
        }
        callouts.prompt(due.cue().kind(), cueItems.get(due.cue().item()), at, due.shown(), due.pressed());
    }

    public void onAfterWorld(@Nullable Runnable hook) {
        afterWorld = hook;
    }

    public void onTime(@Nullable IntConsumer listener) {
        onTime = listener;
    }

    private void step(int by) {
        // from all, down starts at the top slice and up at the bottom; going up past the top
        // returns to all, and going down stops at the bottom. With layers 0–3, up from 3 gives all
        // and down from 0 stays 0.
        if (all) {
            all = false;
            slice = by < 0 ? top : bottom;
        } else if (slice + by > top) {
            all = true;
        } else {
            slice = Math.max(bottom, slice + by);
        }
        slice();
    }

    private void slice() {
        // rendered cells are the current slice, or everything up to it when not ghosting; hidden
        // reveal cells are always left out.
        List<BlockPos> rendered = core.stream()
                .filter(pos -> visible(pos)
                        && (all || pos.getY() == slice || !ghost && pos.getY() < slice))
                .toList();
        ghosts = !all && ghost
                ? core.stream()
                        .filter(pos -> visible(pos) && pos.getY() < slice)
                        .collect(Collectors.toUnmodifiableSet())
                : Set.of();
        // the centre is saved and restored around setRenderedCore so the camera stays where it
        // was.
        Vector3f center = new Vector3f(scene.getCenter());
        scene.setRenderedCore(rendered, drop, false);
        // the world filter keeps every visible cell up to the slice, including ghosted ones, while
        // only the render list drops them.
        filter = pos -> core.contains(pos) && visible(pos) && (all || pos.getY() <= slice);
        world.setBlockFilter(filter);
        scene.setCenter(center);
        layerBox();
        layer.setText(
                all
                        ? Component.translatable("embersquesting.content.all")
                        : Component.literal(slice - bottom + 1 + "/" + layers()));
        Component tip = all
                ? Component.translatable("embersquesting.content.layer_all", layers())
                : Component.translatable("embersquesting.content.layer", slice - bottom + 1, layers());
        layer.style(s -> s.tooltips(tip));
        swap(mode, ghost, "eq_sc_ghost", "eq_sc_ghost_off");
    }

    private void layerBox() {
        // the outline spans the full x/z extent of core at the slice height.
        if (all) {
            outliner.remove("slice");
            return;
        }
        int minX = core.stream().mapToInt(Vec3i::getX).min().orElse(0);
        int minZ = core.stream().mapToInt(Vec3i::getZ).min().orElse(0);
        int maxX = core.stream().mapToInt(Vec3i::getX).max().orElse(0);
        int maxZ = core.stream().mapToInt(Vec3i::getZ).max().orElse(0);
        outliner.chase("slice", new AABB(minX, slice, minZ, maxX + 1, slice + 1, maxZ + 1))
                .colored(Outliner.WHITE);
    }

    private boolean visible(BlockPos pos) {
        return !hidden.contains(pos);
    }

    private AABB bounds() {
        // one block past the max on each axis, so a single block at the origin gives a 1×1×1 box.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : core) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        return new AABB(minX, minY, minZ, maxX + 1D, maxY + 1D, maxZ + 1D);
    }

    private AABB plate() {
        // uses the lowest base y; with no base blocks the plate falls back to the core bounds.
        int y = base.keySet().stream().mapToInt(Vec3i::getY).min().orElse(0);
        AABB box = null;
        for (BlockPos pos : base.keySet()) {
            if (pos.getY() == y) {
                box = box == null ? new AABB(pos) : box.minmax(new AABB(pos));
            }
        }
        return box == null ? bounds() : box;
    }

    private AABB framed() {
        // widens the block bounds by the bounding boxes of every entity, puppet position and
        // captured entity, so fitting keeps them in view; unknown types add nothing.
        AABB box = bounds();
        for (SceneContent.SceneEntity spec : content.entities()) {
            box = with(
                    box,
                    BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(spec.entity())).orElse(null),
                    spec.pos());
        }
        for (SceneContent.Step s : content.steps()) {
            for (SceneContent.SceneEntity spec : s.spawn()) {
                box = with(
                        box,
                        BuiltInRegistries.ENTITY_TYPE
                                .getOptional(Identifier.tryParse(spec.entity()))
                                .orElse(null),
                        spec.pos());
            }
            for (SceneContent.Puppet action : s.puppet()) {
                if (action.action() == SceneContent.Puppet.Action.APPEAR
                        || action.action() == SceneContent.Puppet.Action.MOVE
                                && action.to().isPresent()) {
                    box = with(box, EntityTypes.PLAYER, action.to().orElse(Vec3.ZERO));
                }
            }
        }
        for (Captured spec : captured) {
            box = with(
                    box,
                    BuiltInRegistries.ENTITY_TYPE
                            .getOptional(Identifier.tryParse(
                                    spec.nbt().getStringOr("id", "")))
                            .orElse(null),
                    spec.pos());
        }
        if (anim != null) {
            for (SceneAnimation.PuppetKey key : anim.puppet().keys()) {
                box = with(box, EntityTypes.PLAYER, key.pos());
            }
        }
        return box;
    }

    private static AABB with(AABB box, @Nullable EntityType<?> type, Vec3 pos) {
        return type == null
                ? box
                : box.minmax(type.getDimensions().makeBoundingBox(pos));
    }

    // fitted poses are cached per yaw/pitch pair, keyed by their packed float bits
    private SceneCamera.Pose frame(float yaw, float pitch) {
        // yaw and pitch bits are packed into the high and low halves of one long, so 45°/30° and
        // 30°/45° get different keys.
        return frames.computeIfAbsent(
                (long) Float.floatToIntBits(yaw) << 32
                        | Integer.toUnsignedLong(Float.floatToIntBits(pitch)),
                k -> fit(yaw, pitch));
    }

    private SceneCamera.Pose fit(float yawDegrees, float pitchDegrees) {
        // dir points from the centre towards the camera, right is horizontal, and up completes the
        // frame.
        AABB box = framed();
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        Vec3 dir = new Vec3(
                Math.cos(pitch) * Math.cos(yaw), Math.sin(pitch), Math.cos(pitch) * Math.sin(yaw));
        Vec3 right = new Vec3(-dir.z, 0, dir.x).normalize();
        Vec3 up = right.cross(dir);
        // lift is the share of height covered by overlays, capped at 0.3; a band of 18 in a
        // 120-high view gives 0.15.
        double lift = fitHeight > 0 ? Math.min(0.3, band / fitHeight) : 0;
        if (scene.isUseOrtho()) {
            return flat(yawDegrees, pitchDegrees, box, right, up, lift);
        }
        double tan = Math.tan(Math.toRadians(((WorldSceneRenderer) scene.getRenderer()).getFov() / 2));
        // with a 30° field of view and aspect 1.5, wide ≈ 0.268 × 0.8 × 1.5 ≈ 0.322; with lift
        // 0.15, high ≈ 0.182 and shift ≈ 0.040.
        double wide = tan * FILL * (fitWidth > 0 ? fitWidth / fitHeight : 1.5);
        double high = tan * FILL * (1 - lift);
        double shift = tan * lift;
        List<Vec3> corners = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            corners.add(new Vec3(
                    (i & 1) == 0 ? box.minX : box.maxX,
                    (i & 2) == 0 ? box.minY : box.maxY,
                    (i & 4) == 0 ? box.minZ : box.maxZ));
        }
        Vec3 center = box.getCenter();
        double distance = 1;
        // each pass finds the distance at which every corner fits sideways within wide and
        // vertically within the asymmetric band high ± shift (at least 1), then recentres on the
        // projected extent; four passes let distance and centre settle together.
        for (int pass = 0; pass < 4; pass++) {
            distance = 1;
            for (Vec3 corner : corners) {
                Vec3 v = corner.subtract(center);
                double y = v.dot(up);
                distance = Math.max(
                        distance,
                        v.dot(dir)
                                + Math.max(Math.abs(v.dot(right)) / wide, Math.max(y / (high + shift), -y / (high - shift))));
            }
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (Vec3 corner : corners) {
                Vec3 v = corner.subtract(center);
                // depth is the corner's distance along the view axis, floored at 0.1 so near
                // corners cannot divide by zero.
                double depth = Math.max(0.1, distance - v.dot(dir));
                minX = Math.min(minX, v.dot(right) / depth);
                maxX = Math.max(maxX, v.dot(right) / depth);
                minY = Math.min(minY, v.dot(up) / depth);
                maxY = Math.max(maxY, v.dot(up) / depth);
            }
            // shifting the centre down by shift times the distance moves the content up, clear of
            // the overlay band.
            center = center.add(right.scale((minX + maxX) / 2 * distance))
                    .add(up.scale(((minY + maxY) / 2 - shift) * distance));
        }
        return new SceneCamera.Pose(yawDegrees, pitchDegrees, (float) distance, center);
    }

    private SceneCamera.Pose flat(
            float yaw, float pitch, AABB box, Vec3 right, Vec3 up, double lift) {
        // an unlaid-out view assumes aspect 1.5.
        double aspect = fitWidth > 0 ? fitWidth / fitHeight : 1.5;
        Vec3 center = box.getCenter();
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            Vec3 v = new Vec3(
                            (i & 1) == 0 ? box.minX : box.maxX,
                            (i & 2) == 0 ? box.minY : box.maxY,
                            (i & 4) == 0 ? box.minZ : box.maxZ)
                    .subtract(center);
            minX = Math.min(minX, v.dot(right));
            maxX = Math.max(maxX, v.dot(right));
            minY = Math.min(minY, v.dot(up));
            maxY = Math.max(maxY, v.dot(up));
        }
        // a box spanning 4 across and 2 up with aspect 1.5 and no lift gives max(2 / 0.8, 1 × 1.5
        // / 0.8) = 2.5.
        double zoom = Math.max((maxX - minX) / 2 / FILL, (maxY - minY) / 2 * aspect / (FILL * (1 - lift)));
        center = center.add(right.scale((minX + maxX) / 2))
                .add(up.scale((minY + maxY) / 2 - lift * zoom / aspect));
        return new SceneCamera.Pose(yaw, pitch, (float) zoom, center);
    }

    private float lens() {
        // orthographic zoom is already the view's half-size, so no lens conversion applies.
        return scene.isUseOrtho() ? 1 : LENS;
    }

    private void zoom(float z) {
        scene.setZoom(z);
        if (scene.isUseOrtho()) {
            ((WorldSceneRenderer) scene.getRenderer()).setCameraOrtho(-z, z, -z, z, -64, 64);
        }
    }

    private void project() {
        // rebuilt every frame after the world render so callouts follow the camera.
        projected.clear();
        float scale = Minecraft.getInstance().getWindow().getGuiScale();
        float left = Mth.floor(scene.getContentX());
        float top = Mth.floor(scene.getContentY());
        float bottom = Mth.ceil(scene.getContentY() + scene.getPaddingHeight());
        for (Vec3 at : callouts.anchors()) {
            Vector3f win = ((WorldSceneRenderer) scene.getRenderer()).project(at.toVector3f());
            // window pixels are divided by the GUI scale and y is flipped because the projection
            // counts from the bottom.
            float x = left + win.x / scale - callouts.getPositionX();
            float y = bottom - win.y / scale - callouts.getPositionY();
            // anchors behind the camera, beyond the far plane or more than 40 pixels outside the
            // callout area are dropped.
            if (win.z < 0 || win.z > 1
                    || x <= -40
                    || y <= -40
                    || x >= callouts.getSizeWidth() + 40
                    || y >= callouts.getSizeHeight() + 40) {
                continue;
            }
            projected.put(at, new Vector3f(x, y, win.z));
        }
    }

    private void strips(PoseStack pose) {
        // a dark shadow strip is drawn every frame; the flash strip is added while flash is above
        // 0.02 and shrinks with it.
        RenderUtils.drawImmediate(
                RenderTypes.debugQuads(),
                quads -> {
                    strips(pose.last(), quads, 1 / 1024f, 4, 0, 0.4f);
                    if (flash > 0.02f) {
                        strips(pose.last(), quads, 2 / 1024f, 0.5f + flash * 0.75f, 0xC6FFC9, 0.67f * flash);
                    }
                });
    }

    private void strips(
            PoseStack.Pose pose, VertexConsumer quads, float above, float length, int rgb, float alpha) {
        // strips sit just above the plate's bottom face to avoid depth fighting with it.
        float y = (float) plate.minY + above;
        float x0 = (float) plate.minX;
        float x1 = (float) plate.maxX;
        float z0 = (float) plate.minZ;
        float z1 = (float) plate.maxZ;
        // each edge gets a strip pointing outward: the minZ edge towards -z, the maxZ edge towards
        // +z, and likewise in x.
        strip(pose, quads, y, x0, z0, x1, z0, 0, -length, rgb, alpha);
        strip(pose, quads, y, x1, z1, x0, z1, 0, length, rgb, alpha);
        strip(pose, quads, y, x0, z1, x0, z0, -length, 0, rgb, alpha);
        strip(pose, quads, y, x1, z0, x1, z1, length, 0, rgb, alpha);
    }

    private static void strip(
            PoseStack.Pose pose,
            VertexConsumer quads,
            float y,
            float ax,
            float az,
            float bx,
            float bz,
            float dx,
            float dz,
            int rgb,
            float alpha) {
        float r = (rgb >> 16 & 255) / 255f;
        float g = (rgb >> 8 & 255) / 255f;
        float b = (rgb & 255) / 255f;
        // the inner edge uses the given alpha and the outer edge alpha 0, so each strip fades
        // outward.
        quads.addVertex(pose, ax, y, az).setColor(r, g, b, alpha);
        quads.addVertex(pose, bx, y, bz).setColor(r, g, b, alpha);
        quads.addVertex(pose, bx + dx, y, bz + dz).setColor(r, g, b, 0);
        quads.addVertex(pose, ax + dx, y, az + dz).setColor(r, g, b, 0);
    }

    private void ghosts(PoseStack pose) {
        // ghost mode off or nothing below the slice means nothing to draw.
        if (ghosts.isEmpty()) {
            return;
        }
        Map<BlockPos, BlockState> want = new HashMap<>();
        for (BlockPos pos : ghosts) {
            want.put(pos, world.getBlockState(pos));
        }
        // rebaked only when a block change happened since the last bake or the ghosted positions
        // or states differ; otherwise the cached vertices are redrawn.
        if (ghostedAt != edits || !want.equals(ghosted)) {
            bake(want);
        }
        if (ghostMesh.isEmpty()) {
            return;
        }
        PoseStack.Pose last = pose.last();
        RenderUtils.drawImmediate(GHOST, consumer -> {
            for (Ghost.Vertex v : ghostMesh) {
                consumer.addVertex(last, v.x, v.y, v.z)
                        .setUv(v.u, v.v)
                        .setColor(v.color);
            }
        });
    }

    private void bake(Map<BlockPos, BlockState> want) {
        // only MODEL-shaped states are tesselated; any fluid in a state is added separately, all
        // into one vertex list at world coordinates.
        ghosted = want;
        ghostedAt = edits;
        Minecraft mc = Minecraft.getInstance();
        ModelBlockRenderer blocks =
                new ModelBlockRenderer(mc.options.ambientOcclusion().get(), true, mc.getBlockColors());
        FluidStateModelSet fluidModels = mc.getModelManager().getFluidStateModelSet();
        FluidRenderer fluids = new FluidRenderer(fluidModels);
        ClientLevel region = DummyWorld.ClientSupport.asClientWorld(world);
        Ghost consumer = new Ghost();
        for (Map.Entry<BlockPos, BlockState> entry : want.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();
            if (state.getRenderShape() == RenderShape.MODEL) {
                blocks.tesselateBlock(
                        consumer::putBlockBakedQuad,
                        pos.getX(),
                        pos.getY(),
                        pos.getZ(),
                        region,
                        pos,
                        state,
                        mc.getModelManager().getBlockStateModelSet().get(state),
                        state.getSeed(pos));
            }
            FluidState fluid = state.getFluidState();
            if (!fluid.isEmpty()) {
                // fluid vertices come out relative to their chunk section
                consumer.offset(
                        pos.getX() - (pos.getX() & 0xF), pos.getY() - (pos.getY() & 0xF), pos.getZ() - (pos.getZ() & 0xF));
                // the offset set above rounds each coordinate down to its section, so a fluid at
                // (17, 5, -3) gets (16, 0, -16).
                ClientHelper.getInstance().renderFluid(fluids, fluidModels, fluid, region, pos, layer -> consumer, state);
                // the offset is cleared so the next block model is not shifted.
                consumer.offset(0, 0, 0);
            }
        }
        ghostMesh = consumer.vertices;
    }

    private void release() {
        ghostMesh = List.of();
    }

    private static float partialTicks() {
        // uses the game-time partial tick, so scene motion follows game time.
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    private static GpuBuffer lights() {
        // 128-byte std140 buffer with two normalised light directions, created once and reused by
        // every view.
        if (lights == null) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                lights = RenderSystem.getDevice()
                        .createBuffer(
                                () -> "Ember's Questing scene lights",
                                128,
                                Std140Builder.onStack(stack, Lighting.UBO_SIZE)
                                        .putVec3(new Vector3f(0.4f, -1, 0.7f).normalize())
                                        .putVec3(new Vector3f(-0.4f, -0.5f, 0.7f).normalize())
                                        .get());
            }
        }
        return lights;
    }

    @Override
    protected void onRemoved() {
        super.onRemoved();
        if (tips != null) {
            scene.removeEventListener("hoverTooltips", tips);
        }
        release();
        ghosted = Map.of();
    }

    /**
     * collects block and fluid vertices into a list instead of a GPU buffer; only position,
     * texture and colour are kept because the GHOST type uses exactly those.
     */
    private static final class Ghost implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();
        private float x;
        private float y;
        private float z;

        static final class Vertex {
            float x, y, z;
            float u, v;
            int color;
        }

        /**
         * added to every following vertex until changed.
         */
        void offset(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Vertex vertex = new Vertex();
            vertex.x = x + this.x;
            vertex.y = y + this.y;
            vertex.z = z + this.z;
            vertices.add(vertex);
            return this;
        }

        // ghosts are faint and tinted toward blue
        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // an opaque white vertex becomes alpha 56, red 178, green 209 and blue 255.
            vertices.getLast().color = (int) (alpha * 0.22f) << 24
                    | (int) (red * 0.7f) << 16
                    | (int) (green * 0.82f) << 8
                    | blue;
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            // unpacks ARGB and reuses the tinting above.
            return setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, color >>> 24);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            vertices.getLast().u = u;
            vertices.getLast().v = v;
            return this;
        }

        /**
         * lightmap, overlay, normal and line width are dropped since the ghost vertex format has
         * no place for them.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}

package dev.pellatec.embersquesting.client.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.pellatec.embersquesting.block.QuestLink;
import dev.pellatec.embersquesting.block.QuestScreenBlock;
import dev.pellatec.embersquesting.block.QuestScreenEntity;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.LinkRows;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Draws the linked quest's live state onto the front of a quest screen multiblock. The layout
/// is recorded as fill, text and item ops while extracting the render state and replayed at
/// submit time. Text scales down to fit the panel, never below `MIN`, and ellipsizes past that.
public class QuestScreenRenderer implements BlockEntityRenderer<QuestScreenEntity, QuestScreenRenderer.State> {
    /// Panel pixels per block at zoom 1.
    private static final float UNIT = 64.0F;
    /// Margin around the panel on each side, in blocks (one pixel).
    private static final float INSET = 0.0625F;
    /// Padding between the panel edge and its content, in panel pixels.
    private static final float FRAME = 3.0F;
    /// Smallest text scale.
    private static final float MIN = 0.5F;

    /// Size of the quest icon and heading row.
    private static final float HEAD = 14.0F;
    /// Height of one task line.
    private static final float LINE = 10.0F;
    // Panel colours (ARGB).
    private static final int FRAME_COLOR = 0xFF8A4A1C;
    private static final int PANEL = 0xFF1E150E;
    private static final int TRACK = 0xFF3A2C20;
    private static final int ACCENT = 0xFFE8913A;
    private static final int TEXT = 0xFFF4EBD8;
    private static final int DIM = 0xFFB8A58A;
    private static final int SUCCESS = 0xFF6FCF6F;
    /// Packed full-brightness light value.
    private static final int FULL_BRIGHT = 15728880;
    private final Font font;
    private final ItemModelResolver items;

    public QuestScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
        this.items = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(QuestScreenEntity entity, State state, float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTick, cameraPosition, breakProgress);
        // Ops from the previous frame must go, or a screen that stops being the controller would
        // keep drawing its old layout.
        state.ops.clear();
        // Only the controller block draws; the other blocks of the multiblock leave their op list
        // empty, so submit returns early for them.
        if (!entity.isController()) {
            return;
        }
        state.facing = entity.getBlockState().getValue(QuestScreenBlock.FACING);
        state.height = entity.height();
        state.zoom = ScreenFit.zoom(entity.width(), entity.height());
        // Panel size in panel pixels: the multiblock face minus one pixel on each side.
        float x1 = (entity.width() - INSET * 2) * UNIT / state.zoom;
        float y1 = (entity.height() - INSET * 2) * UNIT / state.zoom;
        // Outer frame band, then the inner panel drawn over it.
        fill(state, 0, 0, x1, y1, 0, FRAME_COLOR);
        // The inner panel sits a quarter of FRAME inside the band and slightly higher in z so it
        // covers the band without z-fighting.
        fill(state, FRAME / 4, FRAME / 4, x1 - FRAME / 4, y1 - FRAME / 4, 0.05F, PANEL);
        draw(state, entity, x1, y1, entity.getLevel());
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.ops.isEmpty()) {
            return;
        }

        pose.pushPose();
        // Rotation happens about the block centre so every facing puts the panel on the block's
        // front face.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-state.facing.toYRot()));
        // Top-left corner of the panel, just in front of the block face at z = 0.5.
        pose.translate(-(0.5 - INSET), state.height - 0.5 - INSET, 0.502D);
        // Panel pixels to blocks, with y flipped so layout runs downwards.
        pose.scale(state.zoom / UNIT, -state.zoom / UNIT, state.zoom / UNIT);

        for (Op op : state.ops) {
            switch (op) {
                // Fills use the text background type, which takes per-vertex colour and light with
                // no texture.
                case Fill f -> collector.submitCustomGeometry(pose, RenderTypes.textBackground(), (pos, buffer) -> {
                    buffer.addVertex(pos, f.x0, f.y0, f.z).setColor(f.color).setLight(FULL_BRIGHT);
                    buffer.addVertex(pos, f.x0, f.y1, f.z).setColor(f.color).setLight(FULL_BRIGHT);
                    buffer.addVertex(pos, f.x1, f.y1, f.z).setColor(f.color).setLight(FULL_BRIGHT);
                    buffer.addVertex(pos, f.x1, f.y0, f.z).setColor(f.color).setLight(FULL_BRIGHT);
                });
                case Text t -> {
                    pose.pushPose();
                    // Text sits at z 0.3, above every fill (0 to 0.15), so backgrounds never cover
                    // it.
                    pose.translate(t.x, t.y, 0.3F);
                    pose.scale(t.scale, t.scale, 1.0F);
                    collector.submitText(pose, 0, 0, t.text, false, Font.DisplayMode.POLYGON_OFFSET,
                            FULL_BRIGHT, t.color, 0, 0);
                    pose.popPose();
                }
                case Item it -> {
                    pose.pushPose();
                    // Items are placed by their centre, and y is flipped again because the pose
                    // already flips y for the layout.
                    pose.translate(it.x + it.size / 2.0F, it.y + it.size / 2.0F, 1.0F);
                    // Depth is squashed to a twentieth so a block model stays almost flat against
                    // the panel.
                    pose.scale(it.size, -it.size, it.size * 0.05F);
                    it.item.submit(pose, collector, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
                    pose.popPose();
                }
            }
        }

        pose.popPose();
    }

    /// A fitted line: the final component drawn (ellipsized if needed), its scale and the width
    /// it draws at.
    private record Fitted(Component text, float scale, float width) {
    }

    /// Lays the linked quest out in panel pixels: icon and title, a rule, then either one task
    /// with a progress bar or a list of task lines with a `+N` line for those that don't fit.
    private void draw(State state, QuestScreenEntity entity, float x1, float y1, Level level) {
        QuestLink link = entity.link();
        if (link == null) {
            message(state, Component.translatable("embersquesting.quest_screen.unlinked"), x1, y1, DIM);
            return;
        }
        QuestBook book = ClientQuests.book();
        Quest quest = book.quest(link.quest());
        QuestState progress = quest == null ? null : ClientQuests.state(quest.id());
        // Quests the viewer may not see show the same text as a missing quest, so hidden ones are
        // not revealed.
        if (quest == null || !LinkRows.shown(book, quest, progress, ClientQuests::chapterHidden)) {
            message(state, Component.translatable("embersquesting.quest_screen.unknown"), x1, y1, TEXT);
            return;
        }

        // The icon state also follows the owner, keeping it consistent with the progress below.
        QuestState viewer = entity.ownerState();
        item(state, QuestNode.icon(quest, QuestNode.iconState(quest, viewer)), FRAME, FRAME, HEAD, level);

        float left = HEAD + FRAME + 4.0F;
        Fitted title = fit(Description.title(quest), x1 - left - FRAME);
        text(state, title, left, FRAME + (HEAD - font.lineHeight) / 2.0F + 1.0F, ACCENT);

        float rule = FRAME + HEAD + 2.0F;
        fill(state, FRAME, rule, x1 - FRAME, rule + 0.75F, 0.1F, FRAME_COLOR);

        float top = rule + 3.0F;
        float bottom = y1 - FRAME;
        HolderLookup.Provider registries = level.registryAccess();
        // Progress comes from the screen owner's state, not the viewing player's.
        boolean done = viewer == QuestState.COMPLETED || viewer == QuestState.CLAIMED;
        long[] perTask = entity.ownerTasks();
        // A valid linked task index shows that task alone; an out-of-range index falls back to the
        // list unless the quest has exactly one task. A quest with no tasks gives -1 and an empty
        // list.
        int row = link.task() >= 0 && link.task() < quest.tasks().size() ? link.task()
                : quest.tasks().size() == 1 ? 0 : -1;
        if (row >= 0) {
            Task task = quest.tasks().get(row);
            task(state, registries, task, done ? task.target() : current(perTask, row, task), top, x1, level);
        } else {
            List<Task> tasks = quest.tasks();
            // When tasks overflow, one row is kept for the `+N` line, so at least one task is
            // always hidden behind it.
            int more = ScreenFit.rows(bottom - top, LINE, tasks.size());
            for (int i = 0; i < more; i++) {
                Task task = tasks.get(i);
                line(state, registries, task, done ? task.target() : current(perTask, i, task), top + i * LINE, x1);
            }
            if (more < tasks.size()) {
                text(state, fit(Component.translatable("embersquesting.quest_screen.more", tasks.size() - more),
                        x1 - FRAME * 2), FRAME, top + more * LINE + 1.0F, DIM);
            }
        }
    }

    /// One task's progress, clamped to its target; a missing entry reads as zero.
    private static long current(long[] perTask, int index, Task task) {
        // Stored progress can run past the target or be shorter than the task list; both cases are
        // handled here.
        return index < perTask.length ? Math.min(perTask[index], task.target()) : 0L;
    }

    /// The `current/target` count, formatted by the wrapped task for conditioned tasks.
    private static Component count(Task task, long value) {
        // The wrapped task formats the numbers, while the target still comes from the outer task.
        Task inner = task instanceof ConditionedTask proxy ? proxy.inner() : task;
        return Component.translatable("embersquesting.quest_screen.count", inner.count(value), inner.count(task.target()));
    }

    /// Single-task layout: icon and description, a progress bar, and the count centred below it.
    private void task(State state, HolderLookup.Provider registries, Task task, long value, float top, float x1, Level level) {
        float left = FRAME + LINE + 3.0F;
        float width = x1 - FRAME * 2 - LINE - 3.0F;

        item(state, task.icon(registries), FRAME, top, LINE, level);
        text(state, fit(task.describe(registries), width), left, top + 1.0F, TEXT);

        boolean success = value >= task.target();
        float rail = top + LINE + FRAME;
        // A target of zero or less counts as full so the bar never divides by zero.
        float ratio = task.target() <= 0 ? 1.0F : (float) value / task.target();
        fill(state, FRAME, rail, x1 - FRAME, rail + 4.0F, 0.1F, TRACK);
        // The bar is clamped to the track width even though `current` already clamps, since a
        // completed quest passes the target directly.
        fill(state, FRAME, rail, FRAME + (x1 - FRAME * 2) * Math.min(1.0F, ratio), rail + 4.0F, 0.15F,
                success ? SUCCESS : ACCENT);
        Component progress = success ? Component.literal("✔ ").append(count(task, value)) : count(task, value);
        Fitted fitted = fit(progress, x1 - FRAME * 2);
        text(state, fitted, FRAME + (x1 - FRAME * 2 - fitted.width()) / 2.0F, rail + LINE - FRAME, success ? SUCCESS : DIM);
    }

    /// One task line: completion glyph, the count right-aligned for unfinished counted tasks,
    /// and the description in the room that is left.
    private void line(State state, HolderLookup.Provider registries, Task task, long value, float y, float x1) {
        boolean done = value >= task.target();
        int color = done ? SUCCESS : DIM;
        Fitted mark = fit(Component.literal(done ? "✔" : "•"), 8.0F);
        text(state, mark, FRAME, y, color);

        float left = FRAME + 8.0F;
        float body = x1 - FRAME - left;
        float consumed = 0;

        // Tasks with a target of one show no count, since `0/1` says no more than the bullet.
        if (!done && task.target() > 1) {
            // The count may take at most 45% of the line, so the description always keeps the
            // larger share.
            Fitted count = fit(count(task, value), body * 0.45F);
            text(state, count, x1 - FRAME - count.width(), y, DIM);
            // The count's width plus a gap is taken from the description's room.
            consumed = count.width() + FRAME;
        }

        Fitted description = fit(task.describe(registries), body - consumed);
        text(state, description, left, y, done ? SUCCESS : TEXT);
    }

    /// Scales text down to fit `width`, no smaller than `MIN`, and ellipsizes what still overflows.
    private Fitted fit(Component text, float width) {
        int measured = font.width(text);
        float scale = ScreenFit.scale(measured, width, MIN);
        Component shown = ScreenFit.cut(measured, scale, width)
                ? Description.ellipsize(text, Math.max(0, (int) (width / scale))) : text;
        return new Fitted(shown, scale, font.width(shown) * scale);
    }

    private void text(State state, Fitted fitted, float x, float y, int color) {
        // Shrunk text is moved down by half the lost height so it stays vertically centred in its
        // row.
        state.ops.add(new Text(fitted.text().getVisualOrderText(), x, y + (1.0F - fitted.scale()) * font.lineHeight / 2.0F, fitted.scale(), color));
    }

    /// A word-wrapped message centred on the panel, shrunk down to half size while it doesn't fit.
    private void message(State state, Component component, float x1, float y1, int color) {
        float width = x1 - FRAME * 2;
        float space = y1 - FRAME * 2;
        int longest = 0;
        // Scale is chosen from the longest word, since a single word cannot be wrapped.
        for (String word : component.getString().split(" ")) {
            longest = Math.max(longest, font.width(word));
        }
        float scale = ScreenFit.scale(longest, width, 0.5F);
        List<FormattedCharSequence> lines = font.split(component, (int) (width / scale));
        // Scale steps down by an eighth until the lines fit the height or half size is reached.
        while (lines.size() * font.lineHeight * scale > space && scale > 0.5F) {
            scale = Math.max(0.5F, scale - 0.125F);
            lines = font.split(component, (int) (width / scale));
        }
        // At least one line is always drawn; lines that still don't fit at half size are dropped
        // from the bottom.
        int fit = Math.min(lines.size(), Math.max(1, (int) (space / (font.lineHeight * scale))));

        float top = FRAME + (space - fit * font.lineHeight * scale) / 2.0F;
        for (int i = 0; i < fit; i++) {
            FormattedCharSequence line = lines.get(i);
            state.ops.add(new Text(line, FRAME + (width - font.width(line) * scale) / 2.0F, top + i * font.lineHeight * scale,
                    scale, color));
        }
    }

    private void item(State state, ItemStack item, float x, float y, float size, Level level) {
        if (item.isEmpty()) {
            return;
        }
        ItemStackRenderState render = new ItemStackRenderState();
        // Item models are resolved while extracting, because the op list holds only render state
        // for submit.
        items.updateForTopItem(render, item, ItemDisplayContext.GUI, level, null, 0);
        state.ops.add(new Item(render, x, y, size));
    }

    private static void fill(State state, float x0, float y0, float x1, float y1, float z, int color) {
        state.ops.add(new Fill(x0, y0, x1, y1, z, color));
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // A screen can be wider than one block, so it must still render when the controller itself
        // is out of view.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(QuestScreenEntity entity) {
        BlockPos origin = entity.getBlockPos();
        Direction right = entity.getBlockState().getValue(QuestScreenBlock.FACING).getCounterClockWise();
        // The box spans from the controller to the far top corner, stepping counter-clockwise from
        // facing for the width.
        return AABB.encapsulatingFullBlocks(origin, origin.relative(right, entity.width() - 1).above(entity.height() - 1));
    }

    /// One recorded draw in panel pixels, replayed in `submit`.
    sealed interface Op permits Fill, Text, Item {
    }

    record Fill(float x0, float y0, float x1, float y1, float z, int color) implements Op {
    }

    record Text(FormattedCharSequence text, float x, float y, float scale, int color) implements Op {
    }

    record Item(ItemStackRenderState item, float x, float y, float size) implements Op {
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int height;
        float zoom;
        final List<Op> ops = new ArrayList<>();
    }
}

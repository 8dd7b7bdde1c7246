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

/**
 * Draws the linked quest <em>into the screen</em>: a detail card — title, a rule, then the quest's
 * tasks with item icons, text and progress bars. Unlinked and linked-but-unknown screens say so
 * instead of going blank.
 *
 * <p>Ops are <b>extracted</b> (which text and items to show, read from the entity) and
 * <b>submitted</b> (the {@code submit} method). It reads the {@link ClientQuests} snapshot.
 */
public class QuestScreenRenderer implements BlockEntityRenderer<QuestScreenEntity, QuestScreenRenderer.State> {

    private static final float UNIT = 64f;
    private static final float INSET = 0.0625f;
    private static final float PAD = 3f;
    private static final float MIN = 0.5f;
    private static final float HEAD = 14f;
    private static final float LINE = 10f;
    private static final int FRAME = 0xFF8A4A1C;
    private static final int PANEL = 0xFF1E150E;
    private static final int TRACK = 0xFF3A2C20;
    private static final int ACCENT = 0xFFE8913A;
    private static final int TEXT = 0xFFF4EBD8;
    private static final int DIM = 0xFFB8A58A;
    private static final int SUCCESS = 0xFF6FCF6F;

    private final Font font;
    private final ItemModelResolver items;

    public QuestScreenRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
        this.items = context.itemModelResolver();
    }

    /** Everything needed to paint one screen, extracted from the entity. */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int height;
        float zoom;
        final List<Op> ops = new ArrayList<>();
    }

    sealed interface Op {}

    /** A flat quad. Pixel coordinates in the screen plane, {@code z} toward the viewer. */
    private record Fill(float x0, float y0, float x1, float y1, float z, int color) implements Op {}

    /** Text, pre-shaped into its visual order. */
    private record Text(FormattedCharSequence text, float x, float y, float scale, int color)
            implements Op {}

    private record Icon(ItemStackRenderState item, float x, float y, float size) implements Op {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(QuestScreenEntity entity, State state, float partial, Vec3 cameraPos,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breaking) {
        BlockEntityRenderer.super.extractRenderState(entity, state, partial, cameraPos, breaking);
        // The state object is reused across frames, so stale ops from the previous extraction must
        // be dropped first.
        state.ops.clear();
        Level level = entity.getLevel();
        // Only the controller block paints; the other blocks of a multiblock screen keep an empty
        // op list, and submit skips them.
        if (!entity.isController() || level == null) {
            return;
        }

        Direction facing = entity.getBlockState().getValue(QuestScreenBlock.FACING);
        state.facing = facing;
        state.height = entity.height();
        state.zoom = ScreenFit.zoom(entity.width(), entity.height());

        // The panel spans the face less one pixel at each edge, measured in zoom-scaled pixels.
        float w = (entity.width() - 2 * INSET) * UNIT / state.zoom;
        float h = (entity.height() - 2 * INSET) * UNIT / state.zoom;

        List<Op> ops = state.ops;
        ops.add(new Fill(0, 0, w, h, 0, FRAME));
        // Each layer sits a little further toward the viewer so it draws over the last: frame at z
        // 0, panel 0.05, rules and bar track 0.1, bar fill 0.15, text 0.3, icons 1.
        ops.add(new Fill(0.75f, 0.75f, w - 0.75f, h - 0.75f, 0.05f, PANEL));

        draw(ops, entity, w, h, level);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.ops.isEmpty()) {
            return;
        }
        pose.pushPose();
        // Block centre, turned by the facing so the panel reads front-on.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-state.facing.toYRot()));
        // To the top-left corner, inset one pixel, just in front of the face; then into a Y-down
        // screen space.
        pose.translate(-0.5 + INSET, state.height - 0.5 - INSET, 0.502);
        // Y is negated so screen rows grow downward. One zoom-scaled pixel is zoom / 64 of a
        // block; at zoom 1 a 64-unit span covers exactly one block.
        pose.scale(state.zoom / UNIT, -state.zoom / UNIT, state.zoom / UNIT);

        // Every op is the same zoom-space geometry turned into vertices. The transform above is what
        // places it on the wall; nothing here needs to know where that is.
        for (Op op : state.ops) {
            switch (op) {
                case Fill fill -> collector.submitCustomGeometry(pose, RenderTypes.textBackground(),
                        (last, out) -> {
                            // 0xF000F0 is full block and sky light, so the screen glows the same
                            // in the dark as in daylight.
                            out.addVertex(last, fill.x0(), fill.y0(), fill.z()).setColor(fill.color()).setLight(0xF000F0);
                            out.addVertex(last, fill.x0(), fill.y1(), fill.z()).setColor(fill.color()).setLight(0xF000F0);
                            out.addVertex(last, fill.x1(), fill.y1(), fill.z()).setColor(fill.color()).setLight(0xF000F0);
                            out.addVertex(last, fill.x1(), fill.y0(), fill.z()).setColor(fill.color()).setLight(0xF000F0);
                        });
                case Text text -> {
                    pose.pushPose();
                    pose.translate(text.x(), text.y(), 0.3f);
                    pose.scale(text.scale(), text.scale(), 1f);
                    collector.submitText(pose, 0, 0, text.text(), false, Font.DisplayMode.POLYGON_OFFSET,
                            0xF000F0, text.color(), 0, 0);
                    pose.popPose();
                }
                case Icon icon -> {
                    pose.pushPose();
                    pose.translate(icon.x() + icon.size() / 2f, icon.y() + icon.size() / 2f, 1f);
                    // Y flips back because item models are built Y-up. Depth is squashed to 5% so
                    // a block-shaped icon stays near flat against the panel.
                    pose.scale(icon.size(), -icon.size(), icon.size() * 0.05f);
                    icon.item().submit(pose, collector, 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
                    pose.popPose();
                }
            }
        }
        pose.popPose();
    }

    // -- what to paint ---------------------------------------------------------------------------

    private void draw(List<Op> ops, QuestScreenEntity entity, float w, float h, Level level) {
        QuestLink link = entity.link();
        if (link == null) {
            message(ops, Component.translatable("embersquesting.quest_screen.unlinked"), w, h, DIM);
            return;
        }

        QuestBook book = ClientQuests.book();
        Quest quest = book.quest(link.quest());
        // State is looked up only for a resolved quest; the visibility check needs it to decide
        // whether a hidden quest may be shown.
        QuestState definitionState = quest == null ? null : ClientQuests.state(quest.id());
        if (quest == null || !LinkRows.shown(book, quest, definitionState, ClientQuests::chapterHidden)) {
            // Missing or hidden quests are shown as unknown.
            message(ops, Component.translatable("embersquesting.quest_screen.unknown"), w, h, TEXT);
            return;
        }

        QuestState owned = entity.ownerState();

        // Header: the quest's own icon, so the screen matches the node on the map.
        item(ops, QuestNode.icon(quest, QuestNode.iconState(quest, owned)), PAD, PAD, HEAD, level);
        float titleX = PAD + HEAD + 4;
        Fitted title = fit(Description.title(quest), w - titleX - PAD);
        text(ops, title, titleX, PAD + (HEAD - font.lineHeight) / 2 + 1, ACCENT);
        ops.add(new Fill(PAD, PAD + HEAD + 2, w - PAD, PAD + HEAD + 2.75f, 0.1f, FRAME));

        float body = PAD + HEAD + 5;
        var registries = level.registryAccess();
        // Once the owner has completed or claimed the quest, every task shows as full, whatever
        // the stored progress says.
        boolean claimed = owned == QuestState.COMPLETED || owned == QuestState.CLAIMED;
        long[] tasks = entity.ownerTasks();
        // A valid linked task index draws that task alone. Otherwise a quest with exactly one task
        // draws it alone too, and anything else falls through to the list (-1).
        int task = link.task() >= 0 && link.task() < quest.tasks().size() ? link.task()
                : quest.tasks().size() == 1 ? 0 : -1;
        if (task >= 0) {
            Task single = quest.tasks().get(task);
            task(ops, registries, single, claimed ? single.target() : current(tasks, task, single), body, w, level);
        } else {
            List<Task> all = quest.tasks();
            // Only as many rows as fit below the header are drawn. When some are left out, a
            // "more" line reports the count of hidden tasks.
            int rows = ScreenFit.rows(h - PAD - body, LINE, all.size());
            for (int i = 0; i < rows; i++) {
                Task row = all.get(i);
                line(ops, registries, row, claimed ? row.target() : current(tasks, i, row), body + i * LINE, w);
            }
            if (rows < all.size()) {
                text(ops, fit(Component.translatable("embersquesting.quest_screen.more", all.size() - rows),
                        w - 2 * PAD), PAD, body + rows * LINE + 1, DIM);
            }
        }
    }

    private static long current(long[] tasks, int task, Task definition) {
        // Progress past the target is clamped, and a missing entry, from a shorter progress array,
        // counts as 0.
        return task < tasks.length ? Math.min(tasks[task], definition.target()) : 0;
    }

    private static Component count(Task task, long current) {
        // Unwrap conditioned tasks so the count comes from the task being counted.
        Task inner = task instanceof ConditionedTask conditioned ? conditioned.inner() : task;
        // The numbers are formatted by the inner task, while the target still comes from the outer
        // task.
        return Component.translatable("embersquesting.quest_screen.count", inner.count(current), inner.count(task.target()));
    }

    /**
     * One task drawn across the panel: its item, its name, a bar with the count underneath, and a
     * tick once it is done.
     */
    private void task(List<Op> ops, HolderLookup.Provider registries, Task task, long current,
                      float y, float w, Level level) {
        float left = PAD;
        item(ops, task.icon(registries), left, y, LINE, level);
        text(ops, fit(task.describe(registries), w - 2 * PAD - (LINE + 3)), left + LINE + 3, y + 1, TEXT);

        float barY = y + LINE + 3;
        boolean done = current >= task.target();
        // A target of zero or less counts as complete, so the fill never divides by zero.
        float fraction = task.target() <= 0 ? 1f : (float) current / task.target();
        ops.add(new Fill(left, barY, w - PAD, barY + 4, 0.1f, TRACK));
        // The fill is capped at the full track width in case current ever exceeds the target.
        ops.add(new Fill(left, barY, left + (w - 2 * PAD) * Math.min(1f, fraction), barY + 4, 0.15f,
                done ? SUCCESS : ACCENT));

        Component count = done ? Component.literal("✔ ").append(count(task, current)) : count(task, current);
        Fitted caption = fit(count, w - 2 * PAD);
        text(ops, caption, left + (w - 2 * PAD - caption.width()) / 2, barY + 7, done ? SUCCESS : DIM);
    }

    private void line(List<Op> ops, HolderLookup.Provider registries, Task task, long current,
                      float y, float w) {
        boolean done = current >= task.target();
        text(ops, fit(Component.literal(done ? "✔" : "•"), LINE - 2), PAD, y, done ? SUCCESS : DIM);
        float x = PAD + LINE - 2;
        // Counts right-align so they line up down the panel; the description takes what is left.
        float countWidth = 0;
        // A count is left out for single-target tasks and finished ones; the bullet or tick
        // already says enough there.
        if (!done && task.target() > 1) {
            // The count may take at most 45% of the row, so the description keeps most of the
            // width.
            Fitted count = fit(count(task, current), (w - x - PAD) * 0.45f);
            text(ops, count, w - PAD - count.width(), y, DIM);
            countWidth = count.width() + PAD;
        }
        text(ops, fit(task.describe(registries), w - x - PAD - countWidth), x, y, done ? SUCCESS : TEXT);
    }

    // -- text ------------------------------------------------------------------------------------

    private record Fitted(Component text, float scale, float width) {}

    /** Shrinks what will not fit, then cuts what still will not. */
    private Fitted fit(Component text, float max) {
        int width = font.width(text);
        float scale = ScreenFit.scale(width, max, MIN);
        // The text is cut only once shrinking to the floor of MIN (0.5) still overflows. Dividing
        // max by scale gives the room in unscaled font units.
        if (ScreenFit.cut(width, scale, max)) {
            text = Description.ellipsize(text, Math.max(0, (int) (max / scale)));
        }
        // The width is measured after ellipsizing so callers that right-align or centre use the
        // final size.
        return new Fitted(text, scale, font.width(text) * scale);
    }

    private void text(List<Op> ops, Fitted fitted, float x, float y, int color) {
        // Keep the text vertically centred when it shrinks, so a shrunk title does not float.
        ops.add(new Text(fitted.text().getVisualOrderText(), x, y + (1 - fitted.scale()) * font.lineHeight / 2,
                fitted.scale(), color));
    }

    /** A whole-panel notice — unlinked, or an id that no longer resolves. */
    private void message(List<Op> ops, Component text, float w, float h, int color) {
        float room = w - 2 * PAD;
        float tall = h - 2 * PAD;
        // Scale for the widest word rather than the whole sentence, so the text wraps into the width
        // it has and is then shrunk further only if it does not fit the height.
        int widest = 0;
        for (String word : text.getString().split(" ")) {
            widest = Math.max(widest, font.width(word));
        }
        float scale = ScreenFit.scale(widest, room, MIN);
        List<FormattedCharSequence> lines = font.split(text, (int) (room / scale));
        // The scale drops in steps of 0.125 and re-wraps each time until the lines fit the height
        // or MIN is reached.
        while (lines.size() * font.lineHeight * scale > tall && scale > MIN) {
            scale = Math.max(MIN, scale - 0.125f);
            lines = font.split(text, (int) (room / scale));
        }
        // At least one line is always kept. At MIN, lines that still overflow are left off rather
        // than spilling past the panel.
        int visible = Math.min(lines.size(), Math.max(1, (int) (tall / (font.lineHeight * scale))));
        float top = PAD + (tall - visible * font.lineHeight * scale) / 2;
        for (int i = 0; i < visible; i++) {
            FormattedCharSequence line = lines.get(i);
            float x = PAD + (room - font.width(line) * scale) / 2;
            ops.add(new Text(line, x, top + i * font.lineHeight * scale, scale, color));
        }
    }

    private void item(List<Op> ops, ItemStack stack, float x, float y, float size, Level level) {
        if (stack.isEmpty()) {
            return;
        }
        // A new state per icon, so each op keeps its own stack until it is submitted.
        ItemStackRenderState state = new ItemStackRenderState();
        items.updateForTopItem(state, stack, ItemDisplayContext.GUI, level, null, 0);
        ops.add(new Icon(state, x, y, size));
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // A multiblock screen reaches past its controller block.
        return true;
    }

    public AABB getRenderBoundingBox(QuestScreenEntity entity) {
        // Span the whole face — panels stand upright, so width is horizontal.
        BlockPos pos = entity.getBlockPos();
        Direction facing = entity.getBlockState().getValue(QuestScreenBlock.FACING);
        Direction right = facing.getCounterClockWise();
        // The box runs from the controller toward the facing's counter-clockwise side, width - 1
        // blocks across and height - 1 blocks up.
        return AABB.encapsulatingFullBlocks(pos, pos.relative(right, entity.width() - 1).above(entity.height() - 1));
    }
}

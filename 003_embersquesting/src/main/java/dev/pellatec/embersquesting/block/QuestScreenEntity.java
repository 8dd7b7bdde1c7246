/*
 * Holds one screen's view of its wall: an offset to the controller, plus, on the controller only,
 * the wall size, link and the placer's task progress and quest state. Walls are rebuilt through
 * join, which QuestScreenBlock.apply calls for each screen. controller() follows the offset but
 * falls back to the screen itself unless the target is still a controller whose rectangle covers
 * this screen with the same placer. On the server the controller rechecks progress every 20 game
 * ticks and syncs only when tasks or state change; the update tag carries those values to clients.
 */
package dev.pellatec.embersquesting.block;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.server.Owners;
import dev.pellatec.embersquesting.server.ServerQuests;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * One screen of a wall: its offset from the controller that stores the quest, and the tasks and state of the
 * displayed quest for the placer.
 */
public class QuestScreenEntity extends QuestLinkEntity {
    /**
     * Controller position minus this position; ZERO marks the controller itself.
     */
    private BlockPos offset = BlockPos.ZERO;
    private int width = 1;
    private int height = 1;
    private long[] ownerTasks = new long[0];
    @Nullable
    private QuestState ownerState;

    public QuestScreenEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean input() {
        return true;
    }

    public boolean isController() {
        return offset.equals(BlockPos.ZERO);
    }

    public BlockPos controllerPos() {
        return worldPosition.offset(offset);
    }

    /** The block entity that actually holds the quest link. In an unjoined wall that is this one. */
    @Override
    public QuestScreenEntity controller() {
        // An unloaded or missing controller leaves this screen acting alone rather than failing.
        if (isController() || level == null || !level.isLoaded(controllerPos())) return this;
        if (!(level.getBlockEntity(controllerPos()) instanceof QuestScreenEntity screen)) return this;

        var wall = new Walls.Wall(new Walls.Rect(0, 0, screen.width, screen.height), screen.link(), screen.placerId());
        // The offset is revalidated against the controller's current rectangle and placer, so a
        // stale offset resolves to this screen.
        return screen.isController() && joins(wall, offset, getBlockState().getValue(QuestScreenBlock.FACING), placerId()) ? screen : this;
    }

    /** Whether the screen at the given offset from the controller lies inside the wall and shares its owner. */
    static boolean joins(Walls.Wall wall, BlockPos offset, Direction facing, @Nullable UUID placer) {
        var right = facing.getCounterClockWise();
        // The offset points to the controller, so it is negated to find this screen's cell. For
        // example, facing north (right is west), a screen 2 west and 1 above the controller has
        // offset (2, -1, 0) and cell (2, 1).
        var cell = new Walls.Cell(-offset.getX() * right.getStepX() - offset.getZ() * right.getStepZ(), -offset.getY());
        return Objects.equals(wall.owner(), placer) && wall.rect().contains(cell);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Only the controller carries the tasks. */
    public long[] ownerTasks() {
        return ownerTasks;
    }

    public @Nullable QuestState ownerState() {
        return ownerState;
    }

    //region Sync
    void tick() {
        // Only controllers refresh, once every 20 game ticks.
        if (!(isController() && level.getGameTime() % 20 == 0)) return;
        refresh();
    }

    /** Looks the displayed quest up in the book and the placer's progress, and syncs whatever has changed. */
    void refresh() {
        if (!(level instanceof ServerLevel server) || !isController()) return;

        var link = link();
        var placer = placer();
        // No quest is shown when the screen is unlinked, has no placer, or the book has no such
        // quest.
        var quest = link == null || placer == null ? null : ServerQuests.book().quest(link.quest());

        var tasks = new long[0];
        QuestState state = null;
        if (quest != null) {
            var store = Owners.lookup(ProgressStore.get(server.getServer()), server.getServer(), placer);
            var progress = store.forQuest(quest).get(quest.id());
            // The clone keeps the stored array separate from the progress object's own array for
            // the comparison below.
            tasks = progress == null ? tasks : progress.tasks.clone();
            state = Progression.state(ServerQuests.book(), store, quest, null);
        }

        // State compares by identity as an enum, and tasks compare by contents; if neither
        // changed, no sync is sent.
        if (state == ownerState && Arrays.equals(tasks, ownerTasks)) return;
        ownerTasks = tasks;
        ownerState = state;
        sync();
    }

    @Override
    void setLink(@Nullable QuestLink link) {
        // A link change is recomputed at once; refresh returns early on non-controllers and
        // clients.
        super.setLink(link);
        refresh();
    }

    /** Takes its place in the reformed wall: the controller keeps the wall's size and link, the others a single cell. */
    void join(BlockPos controller, Walls.Wall wall) {
        // The controller gets offset ZERO and keeps the wall's size and link; the other screens
        // are cleared to a single cell with no link.
        offset = controller.subtract(worldPosition);
        var main = isController();
        width = main ? wall.rect().width() : 1;
        height = main ? wall.rect().height() : 1;
        setLink(main ? wall.link() : null);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Reforms the neighbouring walls while this block is still present.
        QuestScreenBlock.removed(level, pos, state);
    }
    //endregion

    //region Network
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = super.getUpdateTag(registries);
        // These values go out in the update tag; loadAdditional reads them back, taking an empty
        // array and null state when they are absent.
        tag.putLongArray("owner_tasks", ownerTasks);
        if (ownerState != null) tag.putInt("owner_state", ownerState.ordinal());
        return tag;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        offset = BlockPos.of(input.getLongOr("controller", 0L));
        // Stored sizes are clamped to 1 through MAX, so out-of-range data cannot produce an empty
        // or oversized wall.
        width = Math.clamp(input.getIntOr("width", 1), 1, Walls.MAX);
        height = Math.clamp(input.getIntOr("height", 1), 1, Walls.MAX);
        ownerTasks = input.read("owner_tasks", Codec.LONG_STREAM).map(LongStream::toArray).orElseGet(() -> new long[0]);
        var state = input.getIntOr("owner_state", -1);
        // An unknown ordinal gives null instead of an index error.
        ownerState = state >= 0 && state < QuestState.values().length ? QuestState.values()[state] : null;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The offset is packed with asLong; ZERO packs to 0L, which is also the default
        // loadAdditional uses, so data without this key loads as a controller.
        output.putLong("controller", offset.asLong());
        output.putInt("width", width);
        output.putInt("height", height);
    }
    //endregion
}

/*
 * Completes when the player stands at a chosen spot, optionally only in one dimension. The spot is
 * either a ball (a centre `pos` with a `radius`) or a box (two corners, `from` and `to`). Each
 * tick, `tick` asks `inside` whether the player's current dimension and block position match. When
 * they do, progress is set to the target of 1; otherwise it is left as it was. `describe` picks
 * the point or the area text by which shape is present.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Be somewhere. Optionally one dimension, then a ball or a box. */
public record CoordinatesTask(
        Optional<ResourceKey<Level>> dimension,
        Optional<BlockPos> pos,
        int radius,
        Optional<BlockPos> from,
        Optional<BlockPos> to) implements Task {

    /**
     * Passes only the two shapes: `pos` alone, or `from` and `to` together. For example, `pos`
     * with `from` fails, `from` without `to` fails, and all three missing fails. A `radius` below
     * 0 is rejected by its range.
     */
    public static final MapCodec<CoordinatesTask> CODEC = RecordCodecBuilder.<CoordinatesTask>mapCodec(inst ->
            inst.group(
                    ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("dimension")
                            .forGetter(CoordinatesTask::dimension),
                    BlockPos.CODEC.optionalFieldOf("pos").forGetter(CoordinatesTask::pos),
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("radius", 0)
                            .forGetter(CoordinatesTask::radius),
                    BlockPos.CODEC.optionalFieldOf("from").forGetter(CoordinatesTask::from),
                    BlockPos.CODEC.optionalFieldOf("to").forGetter(CoordinatesTask::to)
            ).apply(inst, CoordinatesTask::new))
            .validate(t -> t.pos.isPresent() == (t.from.isEmpty() && t.to.isEmpty())
                    && t.from.isPresent() == t.to.isPresent()
                    ? DataResult.success(t)
                    : DataResult.error(
                    () -> "Needs either pos (with radius) or both from and to"));

    @Override
    public TaskType<?> type() {
        return Tasks.COORDINATES;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.MAP);
    }

    @Override
    public long target() {
        // Progress is only ever 0 or 1, since `tick` returns either 1 or the value it was given.
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        // Position is polled on the tick hook rather than caught as an event.
        return EnumSet.of(Hook.TICK);
    }

    /** Instantaneous rather than held. */
    @Override
    public long tick(ServerPlayer player, long current) {
        // Leaving the spot later returns `current` unchanged, so a progress of 1 is never taken
        // back here.
        return inside(player.level().dimension(), player.blockPosition()) ? 1 : current;
    }

    /** Whether this spot is the one asked for, dimension included. */
    public boolean inside(ResourceKey<Level> here, BlockPos at) {
        // A missing dimension matches every dimension. The ball test compares squared distance
        // with `radius` squared as a double, so a large radius cannot overflow int. With radius 3,
        // a block offset by (2, 2, 1) has distSqr 9 and counts as inside. Radius 0 admits only the
        // centre block. The box takes min and max on each axis, so corners may be given in any
        // order, and the bounds are inclusive. For example, `from` (10, 64, 0) and `to` (0, 70, 5)
        // admit x from 0 to 10.
        return dimension.map(d -> d.equals(here)).orElse(true) && (pos.isPresent()
                ? at.distSqr(pos.get()) <= (double) radius * radius
                : at.getX() >= Math.min(from.get().getX(), to.get().getX())
                && at.getX() <= Math.max(from.get().getX(), to.get().getX())
                && at.getY() >= Math.min(from.get().getY(), to.get().getY())
                && at.getY() <= Math.max(from.get().getY(), to.get().getY())
                && at.getZ() >= Math.min(from.get().getZ(), to.get().getZ())
                && at.getZ() <= Math.max(from.get().getZ(), to.get().getZ()));
    }

    @Override
    public Component describe() {
        // With `pos` present this is the single-point text; otherwise it is the area text built
        // from both corners.
        return pos.<Component>map(p -> Component.translatable("embersquesting.task.coordinates", text(p)))
                .orElseGet(() -> Component.translatable("embersquesting.task.coordinates.area",
                        text(from.get()), text(to.get())));
    }

    private static Component text(BlockPos p) {
        // Renders a position as "x, y, z".
        return Component.literal(p.getX() + ", " + p.getY() + ", " + p.getZ());
    }
}

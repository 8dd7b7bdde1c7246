/*
 * Defines a quest task that counts block placements toward count, either of any block or only of
 * blocks matching one BlockRef. Each placement event adds one, and the same optional block decides
 * both the icon and the wording.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/** A count of placed blocks, any block or one particular block. */
public record PlaceBlockTask(Optional<String> block, int count) implements Task {

    /**
     * A missing count means one placement, and a missing block means any block counts.
     */
    public static final MapCodec<PlaceBlockTask> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BlockRef.CODEC.optionalFieldOf("block").forGetter(PlaceBlockTask::block),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(PlaceBlockTask::count)
    ).apply(instance, PlaceBlockTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.PLACE_BLOCK;
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.PLACE_BLOCK);
    }

    @Override
    public long onPlaceBlock(ServerPlayer player, ServerLevel level, BlockPos pos,
                             BlockState state, long current) {
        // When a block is set and the placed state does not match it, progress is unchanged; every
        // other placement adds exactly one.
        return block.isPresent() && !BlockRef.matches(block.get(), state) ? current : current + 1;
    }

    @Override
    public ItemStack icon() {
        ItemStack shown = block.map(BlockRef::icon).orElse(ItemStack.EMPTY);
        // Bricks stand in when there is no block or when the block's icon is empty.
        return shown.isEmpty() ? new ItemStack(Items.BRICKS) : shown;
    }

    @Override
    public Component describe() {
        Component what = block.map(BlockRef::name).orElseGet(() -> Component.translatable("embersquesting.task.any_block"));
        // A count of 1 uses a phrasing without the number.
        return count == 1
                ? Component.translatable("embersquesting.task.place_block.one", what)
                : Component.translatable("embersquesting.task.place_block", count, what);
    }
}

/*
 * Defines a quest task counting a player's block breaks, where an optional block ref (a block or
 * tag, with optional state filters) and an optional tool ref narrow which breaks count. Only the
 * BREAK_BLOCK hook drives it, each qualifying break adding one toward count. The holds check
 * matches the main-hand stack by item id or item tag, and icon and describe build the quest-screen
 * view from the same refs.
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Task: break a given block, optionally with a given tool held.
 */
public record BreakBlockTask(Optional<String> block, Optional<String> tool, int count) implements Task {
    /**
     * Leaving out block lets any block count; count must be at least 1 and defaults to 1.
     */
    public static final MapCodec<BreakBlockTask> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    BlockRef.CODEC.optionalFieldOf("block").forGetter(BreakBlockTask::block),
                    Names.REF.optionalFieldOf("tool").forGetter(BreakBlockTask::tool),
                    Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(BreakBlockTask::count)
            ).apply(instance, BreakBlockTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.BREAK_BLOCK;
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.BREAK_BLOCK);
    }

    @Override
    public long onBreakBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state, long progress) {
        // The block filter is checked first, then the held tool; a failed check returns progress
        // unchanged, so with tool set to #minecraft:pickaxes, stone broken by a bare hand adds
        // nothing.
        if (block.isPresent() && !BlockRef.matches(block.get(), state)) return progress;
        if (tool.isPresent() && !holds(player.getMainHandItem(), tool.get())) return progress;
        return progress + 1;
    }

    /**
     * Whether the held stack is one the ref names — blind to components.
     */
    static boolean holds(net.minecraft.world.item.ItemStack held, String ref) {
        // A ref starting with # is read as an item tag once the # is stripped; any other ref must
        // equal the held item's registry id exactly.
        return ref.startsWith("#")
                ? held.is(net.minecraft.tags.TagKey.create(Registries.ITEM, Identifier.parse(ref.substring(1))))
                : BuiltInRegistries.ITEM.getKey(held.getItem()).equals(Identifier.parse(ref));
    }

    @Override
    public ItemStack icon() {
        ItemStack shown = block.map(BlockRef::icon).orElse(ItemStack.EMPTY);
        // No block, a tag ref or a block without an item all give an empty stack, so the iron
        // pickaxe stands in.
        return shown.isEmpty() ? new ItemStack(Items.IRON_PICKAXE) : shown;
    }

    @Override
    public net.minecraft.network.chat.Component describe() {
        var what = block.map(BlockRef::name).orElseGet(() -> net.minecraft.network.chat.Component.translatable("embersquesting.task.any_block"));
        if (tool.isPresent()) {
            var with = Names.named("item", tool.get());
            // A count of 1 picks the singular key that leaves out the number; otherwise count is
            // passed as the first argument.
            return count == 1
                    ? net.minecraft.network.chat.Component.translatable("embersquesting.task.break_block.tool.one", what, with)
                    : net.minecraft.network.chat.Component.translatable("embersquesting.task.break_block.tool", count, what, with);
        }
        return count == 1
                ? net.minecraft.network.chat.Component.translatable("embersquesting.task.break_block.one", what)
                : net.minecraft.network.chat.Component.translatable("embersquesting.task.break_block", count, what);
    }
}

package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.C2SListenPayload;

import java.util.function.Predicate;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server event taps: each hands its raw signal to {@link TaskRunner}, which does the matching
 * and the progress bookkeeping. Block and stat taps skip creative-mode players.
 */
public final class TaskEvents {

    private TaskEvents() {
    }

    /** Per-tick update for a player. */
    public static void tick(ServerPlayer player) {
        TaskRunner.tick(player);
    }

    /** Observation pass for a player. */
    public static void observe(ServerPlayer player) {
        TaskRunner.observe(player);
    }

    /** KILL: a player killed {@code target} — {@link TaskRunner#kill}. */
    public static void kill(ServerPlayer player, LivingEntity target, boolean indirect) {
        TaskRunner.kill(player, target, indirect);
    }

    /** BLOCK_BREAK: a broken block — {@link TaskRunner#breakBlock}. */
    public static void breakBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        // Creative-mode breaks never count. The position is made immutable because the tap may
        // pass a mutable position that changes later.
        if (!player.isCreative()) TaskRunner.breakBlock(player, level, pos.immutable(), state);
    }

    /** Whether the player holds the block's item in either hand. */
    public static boolean fromItem(ServerPlayer player, BlockState state) {
        Item from = state.getBlock().asItem();
        // Blocks without an item form map to AIR and never match, so an empty hand holding AIR
        // cannot count.
        return from != Items.AIR && (player.getMainHandItem().is(from) || player.getOffhandItem().is(from));
    }

    /** PLACE_BLOCK: a placed block — {@link TaskRunner#placeBlock}. */
    public static void placeBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        if (!player.isCreative()) TaskRunner.placeBlock(player, level, pos.immutable(), state);
    }

    /** LISTEN: forwarded from a {@code C2SListenPayload}. */
    public static void listen(ServerPlayer player, C2SListenPayload payload) {
        TaskRunner.listen(player, payload);
    }

    /** ADVANCEMENT: a granted advancement. */
    public static void advancement(ServerPlayer player, Identifier advancement) {
        TaskRunner.advancement(player, advancement);
    }

    /** STAT: a stat increase by {@code count}. */
    public static void stat(ServerPlayer player, Stat<?> stat, int count) {
        // Creative-mode stat increases do not count toward tasks.
        if (!player.isCreative()) TaskRunner.stat(player, stat, count);
    }

    /** CRITERION: an advancement criterion trigger firing with its predicate. */
    public static void criterion(ServerPlayer player, CriterionTrigger<?> trigger, Predicate<?> predicate) {
        TaskRunner.criterion(player, trigger, predicate);
    }
}

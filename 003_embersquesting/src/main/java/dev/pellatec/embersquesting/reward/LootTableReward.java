package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.tasks.Names;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Rolls a loot table once and hands the player everything it yields. */
public record LootTableReward(ResourceKey<LootTable> table) implements Reward {
    public static final MapCodec<LootTableReward> CODEC = ResourceKey.codec(Registries.LOOT_TABLE)
            .fieldOf("table").xmap(LootTableReward::new, LootTableReward::table);

    @Override
    public RewardType<?> type() {
        return Rewards.LOOT_TABLE;
    }

    @Override
    public void give(ServerPlayer player) {
        // Loot tables live in the reloadable registries; an unknown one is logged and skipped so
        // the other rewards still go through.
        LootTable loot = player.level().getServer().reloadableRegistries().lookup()
                .get(table).map(Holder::value).orElse(null);
        if (loot == null) {
            Constants.LOGGER.warn("Loot table reward names unknown loot table {}", table.identifier());
            return;
        }
        // Rolled as a gift to the player, at the player, with the player's luck.
        LootParams params = new LootParams.Builder(player.level())
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.GIFT);
        // Each stack goes to the inventory; what doesn't fit is dropped at the player rather than
        // lost.
        for (ItemStack stack : loot.getRandomItems(params)) {
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    @Override
    public Component describe() {
        // Only the table's id is used here, so a reward naming an unknown table still describes
        // itself.
        return Component.translatable("embersquesting.reward.loot_table", Names.humanize(table.identifier().toString()));
    }

    @Override
    public ItemStack icon() {
        // Every loot table reward shows the same bundle icon, whatever the table holds.
        return new ItemStack(Items.BUNDLE);
    }
}

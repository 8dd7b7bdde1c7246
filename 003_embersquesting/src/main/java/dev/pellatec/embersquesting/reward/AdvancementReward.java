/*
 * Grants a whole advancement at once. On give it looks the id up among the server's advancements,
 * then awards each criterion the player's progress still lists as remaining. The codec reads a
 * single "advancement" field, while describe and icon serve display only.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.tasks.Names;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Awards a single advancement by granting every criterion it still lacks, so it becomes fully earned.
 */
public record AdvancementReward(
        /** The advancement id. */
        Identifier advancement) implements Reward {
    public static final MapCodec<AdvancementReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("advancement").forGetter(AdvancementReward::advancement)
    ).apply(i, AdvancementReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.ADVANCEMENT;
    }

    @Override
    public void give(ServerPlayer player) {
        // An unknown id is only logged, and give returns without awarding anything.
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(advancement);
        if (holder == null) {
            Constants.LOGGER.warn("Advancement reward names unknown advancement {}", advancement);
            return;
        }
        PlayerAdvancements advancements = player.getAdvancements();
        // getOrStartProgress supplies progress even if the player has none yet. The loop then
        // awards only the criteria still remaining, so an advancement that is already complete
        // gets no award calls.
        for (String criterion : advancements.getOrStartProgress(holder).getRemainingCriteria()) {
            advancements.award(holder, criterion);
        }
    }

    @Override
    public Component describe() {
        // The advancement's display name comes from Names rather than the raw id.
        return Component.translatable("embersquesting.reward.advancement", Names.advancement(advancement));
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.KNOWLEDGE_BOOK);
    }
}

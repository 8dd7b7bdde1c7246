package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Offers the claimant a pick of one reward from a list rather than granting them all. {@link #give}
 * is not used; choice rewards are given through RewardEngine. Options may be any other reward type,
 * but not choices, random or table rewards.
 */
public record ChoiceReward(
        /** The options to pick from; exactly one is granted. */
        List<Reward> options) implements Reward {
    // The full reward codec includes this one, so the option codec is resolved on first use.
    private static final Codec<Reward> OPTION = Codec.lazyInitialized(() -> Rewards.MAP_CODEC.codec());

    /**
     * Validation rejects an empty options list and any option that is itself a choice, random or
     * table reward.
     */
    public static final MapCodec<ChoiceReward> CODEC = RecordCodecBuilder.<ChoiceReward>mapCodec(i -> i.group(
            OPTION.listOf().fieldOf("options").forGetter(ChoiceReward::options)
    ).apply(i, ChoiceReward::new)).validate(reward -> {
        if (reward.options.isEmpty()) {
            return DataResult.error(() -> "Choice reward needs at least one option");
        }
        // Options may not nest another choice, random or table reward.
        boolean nested = reward.options.stream().anyMatch(o ->
                o instanceof ChoiceReward || o instanceof RandomReward || o instanceof TableReward);
        return nested
                ? DataResult.error(() -> "Choice rewards cannot hold choice, random or table rewards")
                : DataResult.success(reward);
    });

    @Override
    public RewardType<?> type() {
        return Rewards.CHOICE;
    }

    @Override
    public void give(ServerPlayer player) {
        // Calling this directly always throws.
        throw new UnsupportedOperationException("Choice rewards are given through RewardEngine");
    }

}

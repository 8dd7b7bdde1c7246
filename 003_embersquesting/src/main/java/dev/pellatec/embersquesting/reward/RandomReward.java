/*
 * Grants rewards drawn by weight. Each of the rolls draws one option with probability weight over
 * total, or nothing with probability empty over total, and gives the drawn option's reward. The
 * codec rejects an empty option list, nested choice, random or table rewards, and weight sums
 * above Integer.MAX_VALUE, which keeps total from overflowing. percent turns a weight into a
 * display share, and the icon comes from the first option.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Weighted draws from alternative rewards; the empty weight is the odds of drawing nothing. */
public record RandomReward(List<Option> options, int rolls, int empty) implements Reward {
    public record Option(Reward reward, int weight) {
        /**
         * Lazy initialization defers reading Rewards.MAP_CODEC until first use; weight defaults to
         * 1 and must be positive.
         */
        static final Codec<Option> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
                Rewards.MAP_CODEC.forGetter(Option::reward),
                ExtraCodecs.POSITIVE_INT.optionalFieldOf("weight", 1).forGetter(Option::weight)
        ).apply(i, Option::new)));
    }

    public static final MapCodec<RandomReward> CODEC = RecordCodecBuilder.<RandomReward>mapCodec(i -> i.group(
            Option.CODEC.listOf().fieldOf("options").forGetter(RandomReward::options),
            ExtraCodecs.POSITIVE_INT.optionalFieldOf("rolls", 1).forGetter(RandomReward::rolls),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("empty", 0).forGetter(RandomReward::empty)
    ).apply(i, RandomReward::new)).validate(random -> {
        if (random.options.isEmpty()) return DataResult.error(() -> "Random reward needs at least one option");

        if (random.options.stream().anyMatch(option -> option.reward instanceof ChoiceReward
                || option.reward instanceof RandomReward
                || option.reward instanceof TableReward))
            return DataResult.error(() -> "Random rewards cannot hold choice, random or table rewards");

        // Summed as long so that an int overflow is caught here; e.g. weights 2,000,000,000 and
        // 200,000,000 exceed the limit and fail decoding.
        var total = random.options.stream().mapToLong(Option::weight).sum() + random.empty;
        return total > Integer.MAX_VALUE
                ? DataResult.error(() -> "Random reward weights add up to more than " + Integer.MAX_VALUE)
                : DataResult.success(random);
    });

    @Override
    public RewardType<?> type() {
        return Rewards.RANDOM;
    }

    public int total() {
        // The int sum cannot overflow once the codec has validated it; e.g. weights 3 and 1 with
        // empty 1 give 5.
        return options.stream().mapToInt(Option::weight).sum() + empty;
    }

    public static String percent(int weight, int total) {
        // Shares under 1% show as <1%, and rounding only reaches 100% when the weight is the whole
        // total; e.g. 199 of 200 is 99.5, rounds to 100 and is capped to 99%.
        var raw = weight * 100.0 / total;
        if (raw < 1) return "<1%";
        var shown = Math.min(Math.round(raw), weight == total ? 100 : 99);
        return shown + "%";
    }

    /** The drawn option, or -1 when the draw came up empty. */
    int pick(RandomSource random) {
        // A ticket in 0..total-1 walks the options in order; with weights 3 and 1 and empty 1,
        // tickets 0-2 pick option 0, ticket 3 picks option 1, and ticket 4 falls through to -1.
        var ticket = random.nextInt(total());
        for (var i = 0; i < options.size(); i++) {
            ticket -= options.get(i).weight;
            if (ticket < 0) return i;
        }
        return -1;
    }

    @Override
    public void give(ServerPlayer player) {
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        // Each roll draws independently, so the same option can be given several times.
        for (var roll = 0; roll < rolls; roll++) {
            var picked = pick(player.getRandom());
            if (picked >= 0) options.get(picked).reward.give(player, quest);
        }
    }

    @Override
    public Component describe() {
        return rolls == 1
                ? Component.translatable("embersquesting.reward.random")
                : Component.translatable("embersquesting.reward.random.many", rolls);
    }

    @Override
    public ItemStack icon() {
        // Relies on the codec's non-empty check, since getFirst throws on an empty list.
        return options.getFirst().reward.icon();
    }

    @Override
    public ItemStack icon(HolderLookup.Provider registries) {
        return options.getFirst().reward.icon(registries);
    }
}

/*
 * Reward that adds experience levels and points to a player and builds a singular or plural
 * description of them.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Grants experience levels and/or points. */
public record XpReward(int levels, int points) implements Reward {

    /**
     * Both fields are optional, default to 0 and reject negatives at decode time.
     */
    public static final MapCodec<XpReward> CODEC = RecordCodecBuilder.mapCodec(
        instance -> instance.group(
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("levels", 0).forGetter(XpReward::levels),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("points", 0).forGetter(XpReward::points))
            .apply(instance, XpReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.XP;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.EXPERIENCE_BOTTLE);
    }

    @Override
    public void give(ServerPlayer player) {
        // Zero amounts are skipped; when both are set, levels are added before points.
        if (levels > 0) {
            player.giveExperienceLevels(levels);
        }
        if (points > 0) {
            player.giveExperiencePoints(points);
        }
    }

    @Override
    public Component describe() {
        if (levels > 0 && points > 0) {
            return Component.translatable("embersquesting.reward.xp.both",
                count("levels", levels), count("points", points));
        }
        // With both at zero this falls through to the points branch and describes 0 points.
        return levels > 0 ? count("levels", levels) : count("points", points);
    }

    private static Component count(String unit, int amount) {
        // An amount of exactly 1 selects the ".one" key: count("levels", 1) uses
        // "embersquesting.reward.xp.levels.one", while count("points", 3) uses
        // "embersquesting.reward.xp.points", each with the amount as argument.
        return Component.translatable("embersquesting.reward.xp." + unit + (amount == 1 ? ".one" : ""), amount);
    }
}
